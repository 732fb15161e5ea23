package com.valdarex.tempo.foundation.security.filter;

import com.valdarex.tempo.organization.model.TempoAssign;
import com.valdarex.tempo.organization.service.IUserPermissionService;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.shiro.session.Session;
import org.apache.shiro.spring.web.ShiroFilterFactoryBean;
import org.apache.shiro.util.AntPathMatcher;
import org.apache.shiro.web.filter.mgt.FilterChainManager;
import org.apache.shiro.web.filter.mgt.PathMatchingFilterChainResolver;
import org.apache.shiro.web.servlet.AbstractShiroFilter;
import org.springframework.beans.factory.ObjectProvider;

/**
 * The filter "shiroFilter", its chains made from the database: the login, logout and the outside
 * interfaces (/webapi/**, /ws/**, which check their own keys) and the resources for all (PF_TEMPO_ASSIGN
 * type 100) are open; each URL that PF_TEMPO_SYS_PERMISSION (by role code) or PF_TEMPO_ASSIGN protects
 * needs a login and one of its codes (tempoPerm); everything else needs a login. Exact URLs go before
 * patterns, longer patterns before shorter ones. {@link #reload()} makes the chains again.
 */
public class TempoShiroFilterFactoryBean extends ShiroFilterFactoryBean {

	public static final String PERMISSION_FILTER = "tempoPerm";

	public static final String CSRF_FILTER = "csrf";

	private static final String[] OPEN = { "/login", "/logout", "/webapi/**", "/ws/**" };

	private final ObjectProvider<IUserPermissionService> userPermissionService;

	private final AntPathMatcher matcher = new AntPathMatcher();

	/** URL pattern -> codes, in the order of the chains; open URLs have none */
	private volatile Map<String, String[]> protectedUrls = new LinkedHashMap<String, String[]>();

	private AbstractShiroFilter filter;

	public TempoShiroFilterFactoryBean(ObjectProvider<IUserPermissionService> userPermissionService) {
		this.userPermissionService = userPermissionService;
	}

	@Override
	protected FilterChainManager createFilterChainManager() {
		IUserPermissionService permissions = userPermissionService.getObject();
		Map<String, String[]> urls = new LinkedHashMap<String, String[]>();
		for (String open : OPEN) {
			urls.put(open, null);
		}
		for (TempoAssign anon : permissions.queryPermissionAnon()) {
			urls.put(anon.getUrl().trim(), null);
		}
		Map<String, Set<String>> codes = new LinkedHashMap<String, Set<String>>();
		for (TempoAssign assign : permissions.queryTempoAssign()) {
			if (!"100".equals(assign.getType()) && StringUtils.isNotBlank(assign.getUrl()) && StringUtils.isNotBlank(assign.getCode())) {
				codes.computeIfAbsent(assign.getUrl().trim(), u -> new LinkedHashSet<String>()).add(assign.getCode().trim());
			}
		}
		List<String> patterns = new ArrayList<String>(codes.keySet());
		patterns.sort(Comparator.comparing((String p) -> p.contains("*")).thenComparing(p -> -p.length()));
		Map<String, String> chains = new LinkedHashMap<String, String>();
		for (String url : urls.keySet()) {
			chains.put(url, "anon");
		}
		for (String pattern : patterns) {
			if (!urls.containsKey(pattern)) {
				String[] required = codes.get(pattern).toArray(new String[0]);
				urls.put(pattern, required);
				chains.put(pattern, "user, " + CSRF_FILTER + ", " + PERMISSION_FILTER + "[" + String.join(",", required) + "]");
			}
		}
		chains.put("/**", "user, " + CSRF_FILTER);
		setFilterChainDefinitionMap(chains);
		FilterChainManager manager = super.createFilterChainManager();
		protectedUrls = urls;
		return manager;
	}

	@Override
	protected synchronized AbstractShiroFilter createInstance() throws Exception {
		filter = super.createInstance();
		return filter;
	}

	/** Makes the chains again from the database (the filter keeps serving the old ones until then). */
	public synchronized void reload() {
		if (filter != null) {
			((PathMatchingFilterChainResolver) filter.getFilterChainResolver()).setFilterChainManager(createFilterChainManager());
		}
	}

	/** Whether the session's user may open the path: open, only needing a login, or holding one of its codes. */
	public boolean permits(String path, Session session) {
		for (Map.Entry<String, String[]> url : protectedUrls.entrySet()) {
			if (matcher.matches(url.getKey(), path)) {
				return ((PermissionFilter) getFilters().get(PERMISSION_FILTER)).holdsOne(session, url.getValue());
			}
		}
		return true;
	}
}
