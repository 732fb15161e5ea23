package com.valdarex.tempo.web.start;

import com.sun.xml.ws.api.BindingID;
import com.sun.xml.ws.api.server.InstanceResolver;
import com.sun.xml.ws.api.server.WSEndpoint;
import com.sun.xml.ws.transport.http.servlet.ServletAdapterList;
import com.sun.xml.ws.transport.http.servlet.WSServletDelegate;

import java.io.IOException;
import java.util.Map;

import javax.jws.WebService;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.aop.support.AopUtils;
import org.springframework.context.ApplicationContext;
import org.springframework.web.context.support.WebApplicationContextUtils;

/**
 * The SOAP services on /ws/*: every bean of the context whose class carries @WebService, at
 * /ws/&lt;serviceName&gt; (WSDL at ?wsdl), run by the JAX-WS reference implementation.
 */
public class WebServiceServlet extends HttpServlet {
	private static final long serialVersionUID = 1L;

	private transient WSServletDelegate delegate;

	@Override
	public void init() throws ServletException {
		ApplicationContext app = WebApplicationContextUtils.getRequiredWebApplicationContext(getServletContext());
		ServletAdapterList adapters = new ServletAdapterList(getServletContext());
		for (Map.Entry<String, Object> bean : app.getBeansWithAnnotation(WebService.class).entrySet()) {
			@SuppressWarnings("unchecked")
			Class<Object> type = (Class<Object>) AopUtils.getTargetClass(bean.getValue());
			WebService ws = type.getAnnotation(WebService.class);
			String name = ws.serviceName().isEmpty() ? bean.getKey() : ws.serviceName();
			WSEndpoint<Object> endpoint = WSEndpoint.create(type, false, InstanceResolver.createSingleton(bean.getValue()).createInvoker(),
					null, null, null, BindingID.parse(type).createBinding(), null, null, null, true);
			adapters.createAdapter(name, "/ws/" + name, endpoint);
		}
		delegate = new WSServletDelegate(adapters, getServletContext());
	}

	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		delegate.doGet(req, resp, getServletContext());
	}

	@Override
	protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		delegate.doPost(req, resp, getServletContext());
	}

	@Override
	public void destroy() {
		if (delegate != null) {
			delegate.destroy();
		}
	}
}
