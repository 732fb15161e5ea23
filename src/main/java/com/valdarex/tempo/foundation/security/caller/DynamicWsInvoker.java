package com.valdarex.tempo.foundation.security.caller;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.lang3.StringEscapeUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Calls an operation of a SOAP web service described by its WSDL (document/literal wrapped, as
 * JAX-WS publishes them): the request's wrapper element is the operation, its children the
 * parameters (names from the WSDL's schema, values in order); the answer is a map of the texts of the
 * response body's elements, keyed by their path, e.g. "executeResponse>return".
 */
public class DynamicWsInvoker {

	private static final String WSDL_NS = "http://schemas.xmlsoap.org/wsdl/";

	private static final String XSD_NS = "http://www.w3.org/2001/XMLSchema";

	private static final String SOAP_ENV_NS = "http://schemas.xmlsoap.org/soap/envelope/";

	private final Document wsdl;

	/** the schemas of the WSDL, its own and those it imports */
	private final List<Element> schemas = new ArrayList<Element>();

	public DynamicWsInvoker(String wsdlLocation) throws Exception {
		URL location = new URL(wsdlLocation);
		wsdl = parse(location.openStream());
		for (Element schema : elements(wsdl.getDocumentElement(), XSD_NS, "schema")) {
			schemas.add(schema);
			for (String kind : new String[] { "import", "include" }) {
				for (Element ref : elements(schema, XSD_NS, kind)) {
					if (!ref.getAttribute("schemaLocation").isEmpty()) {
						schemas.add(parse(new URL(location, ref.getAttribute("schemaLocation")).openStream()).getDocumentElement());
					}
				}
			}
		}
	}

	/** Calls the operation of the service's port with these parameter values. */
	public Map<String, Object> invoke(String serviceName, String portName, String operationName, Vector<String> parameterValues)
			throws Exception {
		String address = null;
		for (Element service : named(elements(wsdl.getDocumentElement(), WSDL_NS, "service"), serviceName)) {
			for (Element port : named(elements(service, WSDL_NS, "port"), portName)) {
				address = elements(port, null, "address").get(0).getAttribute("location");
			}
		}
		if (address == null) {
			throw new IllegalArgumentException("no port " + portName + " of service " + serviceName + " in the WSDL");
		}
		StringBuilder body = new StringBuilder();
		String namespace = wsdl.getDocumentElement().getAttribute("targetNamespace");
		List<String> names = new ArrayList<String>();
		boolean qualified = false;
		for (Element schema : schemas) {
			for (Element wrapper : named(children(schema, "element"), operationName)) {
				namespace = schema.getAttribute("targetNamespace");
				qualified = "qualified".equals(schema.getAttribute("elementFormDefault"));
				Element type = wrapper;
				String typeName = wrapper.getAttribute("type");
				if (!typeName.isEmpty()) {
					for (Element s : schemas) {
						for (Element t : named(children(s, "complexType"), typeName.substring(typeName.indexOf(':') + 1))) {
							type = t;
						}
					}
				}
				for (Element part : elements(type, XSD_NS, "element")) {
					names.add(part.getAttribute("name"));
				}
			}
		}
		for (int i = 0; i < parameterValues.size(); i++) {
			String name = i < names.size() ? names.get(i) : "arg" + i;
			String tag = qualified ? "ns:" + name : name;
			body.append('<').append(tag).append('>').append(StringEscapeUtils.escapeXml10(parameterValues.get(i))).append("</").append(tag).append('>');
		}
		String envelope = "<soapenv:Envelope xmlns:soapenv=\"" + SOAP_ENV_NS + "\"><soapenv:Body><ns:" + operationName + " xmlns:ns=\""
				+ namespace + "\">" + body + "</ns:" + operationName + "></soapenv:Body></soapenv:Envelope>";

		HttpURLConnection con = (HttpURLConnection) new URL(address).openConnection();
		con.setRequestMethod("POST");
		con.setDoOutput(true);
		con.setRequestProperty("Content-Type", "text/xml; charset=UTF-8");
		con.setRequestProperty("SOAPAction", "\"\"");
		try (OutputStream out = con.getOutputStream()) {
			out.write(envelope.getBytes(StandardCharsets.UTF_8));
		}
		int status = con.getResponseCode();
		InputStream in = status < 400 ? con.getInputStream() : con.getErrorStream();
		ByteArrayOutputStream reply = new ByteArrayOutputStream();
		if (in != null) {
			try (InputStream i = in) {
				i.transferTo(reply);
			}
		}
		Element soapBody = elements(parse(new java.io.ByteArrayInputStream(reply.toByteArray())).getDocumentElement(), SOAP_ENV_NS, "Body").get(0);
		Map<String, Object> outputs = new LinkedHashMap<String, Object>();
		for (Element child : children(soapBody, null)) {
			if ("Fault".equals(child.getLocalName())) {
				throw new IllegalStateException("SOAP fault of " + operationName + ": " + child.getTextContent().trim());
			}
			flatten(child, child.getLocalName(), outputs);
		}
		return outputs;
	}

	private static void flatten(Element element, String path, Map<String, Object> outputs) {
		List<Element> children = children(element, null);
		if (children.isEmpty()) {
			outputs.put(path, element.getTextContent());
		}
		for (Element child : children) {
			flatten(child, path + ">" + child.getLocalName(), outputs);
		}
	}

	private static Document parse(InputStream in) throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		DocumentBuilder builder = factory.newDocumentBuilder();
		try (InputStream i = in) {
			return builder.parse(i);
		}
	}

	/** descendants of this namespace (any: null) and local name */
	private static List<Element> elements(Element parent, String namespace, String localName) {
		NodeList nodes = parent.getElementsByTagNameNS(namespace == null ? "*" : namespace, localName);
		List<Element> result = new ArrayList<Element>();
		for (int i = 0; i < nodes.getLength(); i++) {
			result.add((Element) nodes.item(i));
		}
		return result;
	}

	/** child elements (of this local name; any: null) */
	private static List<Element> children(Element parent, String localName) {
		List<Element> result = new ArrayList<Element>();
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element && (localName == null || localName.equals(n.getLocalName()))) {
				result.add((Element) n);
			}
		}
		return result;
	}

	private static List<Element> named(List<Element> elements, String name) {
		List<Element> result = new ArrayList<Element>();
		for (Element e : elements) {
			if (name.equals(e.getAttribute("name"))) {
				result.add(e);
			}
		}
		return result;
	}
}
