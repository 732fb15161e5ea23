package com.valdarex.tempo.foundation.security.filter;

import com.valdarex.tempo.jpa.log.util.LogConst;
import com.valdarex.tempo.jpa.log.util.LogMessage;
import com.valdarex.tempo.jpa.log.util.LogServiceFacade;
import com.valdarex.tempo.organization.service.impl.ResourcePermissionContainer;

import java.io.IOException;
import java.util.Set;

import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletResponse;

import org.apache.shiro.session.Session;
import org.apache.shiro.subject.Subject;
import org.apache.shiro.web.filter.authz.AuthorizationFilter;
import org.apache.shiro.web.util.WebUtils;
import org.springframework.beans.factory.ObjectProvider;

/**
 * "tempoPerm[code1,code2]": a URL that PF_TEMPO_SYS_PERMISSION or PF_TEMPO_ASSIGN protects is open
 * to a user who holds one of its resource codes (through the user, the departments, roles and
 * workgroups of the session, or for all users: ResourcePermissionContainer). Others get 403, and the
 * refusal is logged.
 */
public class PermissionFilter extends AuthorizationFilter {

	private final ObjectProvider<ResourcePermissionContainer> permissions;

	public PermissionFilter(ObjectProvider<ResourcePermissionContainer> permissions) {
		this.permissions = permissions;
	}

	@Override
	protected boolean isAccessAllowed(ServletRequest request, ServletResponse response, Object mappedValue) {
		Subject subject = getSubject(request, response);
		return subject.getPrincipal() != null && holdsOne(subject.getSession(), (String[]) mappedValue);
	}

	/** Whether the session's user holds one of the codes (no codes: yes). */
	public boolean holdsOne(Session session, String[] codes) {
		if (codes == null || codes.length == 0) {
			return true;
		}
		Set<String> owned = permissions.getObject().getByCurrentUser(session);
		for (String code : codes) {
			if (owned.contains(code)) {
				return true;
			}
		}
		return false;
	}

	@Override
	protected boolean onAccessDenied(ServletRequest request, ServletResponse response) throws IOException {
		if (getSubject(request, response).getPrincipal() == null) {
			saveRequestAndRedirectToLogin(request, response);
		} else {
			String path = getPathWithinApplication(request);
			LogServiceFacade.noteAccessDeniedLog(new LogMessage("无权访问 " + path, LogConst.LOG_OPERATION_ACCESSDENIED,
					LogConst.LOG_STATUS_FAIL, LogConst.LOG_FUNCMODULE_SEC, LogConst.LOG_TYPE_ACCESS, 2), WebUtils.toHttp(request));
			WebUtils.toHttp(response).sendError(HttpServletResponse.SC_FORBIDDEN);
		}
		return false;
	}
}
