package com.valdarex.tempo.foundation.security.config;

import com.valdarex.tempo.foundation.security.filter.CsrfFilter;
import com.valdarex.tempo.foundation.security.filter.PermissionFilter;
import com.valdarex.tempo.foundation.security.filter.TempoShiroFilterFactoryBean;
import com.valdarex.tempo.foundation.security.realm.TempoRealm;
import com.valdarex.tempo.foundation.security.util.SessionUserListUtils;
import com.valdarex.tempo.organization.service.IUserPermissionService;
import com.valdarex.tempo.organization.service.impl.ResourcePermissionContainer;
import com.valdarex.tempo.organization.user.service.IPFUserInfoService;
import com.valdarex.tempo.utils.MupBeanUtils;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.Filter;
import javax.sql.DataSource;

import org.apache.shiro.SecurityUtils;
import org.apache.shiro.session.Session;
import org.apache.shiro.session.SessionListenerAdapter;
import org.apache.shiro.web.mgt.DefaultWebSecurityManager;
import org.apache.shiro.web.session.mgt.DefaultWebSessionManager;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.io.ClassPathResource;
import org.springframework.jdbc.datasource.init.DataSourceInitializer;
import org.springframework.jdbc.datasource.init.ResourceDatabasePopulator;

/**
 * Security (Shiro): the realm on PF_USER_INFO, sessions kept by Shiro (so that a session can be
 * ended by its id; the pages' HttpSession is the same session), the security manager (also for
 * code outside a request: SecurityUtils), the filter "shiroFilter" with the URL chains of the
 * database, and the system pages' permissions of the roles (sql/sys-permission-mariadb.sql, when
 * PF_TEMPO_SYS_PERMISSION is empty). The beans the realm and filters use are looked up on use: the
 * filter factory is made before the services and their transactions.
 */
@Configuration
public class SecurityConfig {

	@Bean
	public TempoRealm tempoRealm(ObjectProvider<IPFUserInfoService> userInfoService) {
		return new TempoRealm(userInfoService);
	}

	/** Sessions of Shiro; an ended or expired session leaves the online list. */
	@Bean
	public DefaultWebSessionManager sessionManager() {
		DefaultWebSessionManager manager = new DefaultWebSessionManager();
		manager.setSessionIdUrlRewritingEnabled(false);
		manager.setSessionListeners(Collections.singletonList(new SessionListenerAdapter() {
			@Override
			public void onStop(Session session) {
				MupBeanUtils.getBean(SessionUserListUtils.class).removeCacheSession(session.getId().toString());
			}

			@Override
			public void onExpiration(Session session) {
				onStop(session);
			}
		}));
		return manager;
	}

	@Bean(destroyMethod = "destroy")
	public DefaultWebSecurityManager securityManager(TempoRealm tempoRealm, DefaultWebSessionManager sessionManager) {
		DefaultWebSecurityManager manager = new DefaultWebSecurityManager(tempoRealm);
		manager.setSessionManager(sessionManager);
		SecurityUtils.setSecurityManager(manager);
		return manager;
	}

	@Bean
	public TempoShiroFilterFactoryBean shiroFilter(DefaultWebSecurityManager securityManager,
			ObjectProvider<IUserPermissionService> userPermissionService, ObjectProvider<ResourcePermissionContainer> permissions) {
		TempoShiroFilterFactoryBean factory = new TempoShiroFilterFactoryBean(userPermissionService);
		factory.setSecurityManager(securityManager);
		factory.setLoginUrl("/login");
		Map<String, Filter> filters = new LinkedHashMap<String, Filter>();
		filters.put(TempoShiroFilterFactoryBean.PERMISSION_FILTER, new PermissionFilter(permissions));
		filters.put(TempoShiroFilterFactoryBean.CSRF_FILTER, new CsrfFilter());
		factory.setFilters(filters);
		return factory;
	}

	@Bean
	public DataSourceInitializer sysPermissionSeed(DataSource dataSource) {
		DataSourceInitializer initializer = new DataSourceInitializer();
		initializer.setDataSource(dataSource);
		initializer.setDatabasePopulator(new ResourceDatabasePopulator(new ClassPathResource("sql/sys-permission-mariadb.sql")));
		return initializer;
	}
}
