package com.valdarex.tempo.web.start;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationListener;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.event.ContextRefreshedEvent;
import org.springframework.util.ClassUtils;
import org.springframework.util.ReflectionUtils;

/**
 * Startup work that no bean does by itself, once the context has started: declares the beans whose
 * classes carry no annotation (RegisterTags, which shares the "mup" tag library with the pages, and
 * two caches, whose service field is set from the context), then calls the init methods that nothing
 * else calls. A bean whose part is not in the build is skipped.
 */
public class StartupInits implements ApplicationListener<ContextRefreshedEvent> {

	private static final Logger log = Logger.getLogger(StartupInits.class);

	/** bean name, class, field that takes the bean of its type (if any) */
	private static final String[][] PLAIN_BEANS = {
			{ "registerTags", "com.valdarex.tempo.sysconfig.directive.RegisterTags", null },
			{ "tempoProjectImageCache", "com.valdarex.tempo.project.container.TempoProjectImageCache", "projectService" },
			{ "tempoResourceThumbCache", "com.valdarex.tempo.resource.container.TempoResourceThumbCache", "resourceService" } };

	/** bean name, init method, in the order they run */
	private static final String[][] INITS = {
			{ "connectionPool", "initPools" },
			{ "tempoInitLibDataSourceService", "insertDataSource" },
			{ "systemSqlSetContainer", "init" },
			{ "dataSourceWebMemContainer", "init" },
			{ "systemPrivilegeContainer", "init" },
			{ "staticFileMD5Cache", "init" },
			{ "userPermission", "initSysPermission" },
			{ "resourcePermissionContainer", "init" },
			{ "initOrgCache", "init" },
			{ "tempoApiCodeManager", "init" },
			{ "tempoKeyConfigService", "init" },
			{ "initRedisMsgSubscribe", "init" },
			{ "paxcOnlineSessionLogJobInit", "initOnlineSessionLogJob" },
			{ "tempoSystemMetricTimerService", "init" },
			{ "tempoProjectImageCache", "init" },
			{ "tempoResourceThumbCache", "init" } };

	@Override
	public void onApplicationEvent(ContextRefreshedEvent event) {
		ApplicationContext context = event.getApplicationContext();
		ConfigurableListableBeanFactory factory = ((ConfigurableApplicationContext) context).getBeanFactory();
		for (String[] plain : PLAIN_BEANS) {
			if (!context.containsBean(plain[0]) && ClassUtils.isPresent(plain[1], getClass().getClassLoader())) {
				Class<?> type = ClassUtils.resolveClassName(plain[1], getClass().getClassLoader());
				Object bean = factory.createBean(type);
				if (plain[2] != null) {
					Field field = ReflectionUtils.findField(type, plain[2]);
					ReflectionUtils.makeAccessible(field);
					ReflectionUtils.setField(field, bean, context.getBean(field.getType()));
				}
				factory.registerSingleton(plain[0], bean);
			}
		}
		for (String[] init : INITS) {
			if (context.containsBean(init[0])) {
				Object bean = context.getBean(init[0]);
				Method method = ReflectionUtils.findMethod(bean.getClass(), init[1]);
				log.info("startup: " + init[0] + "." + init[1] + "()");
				ReflectionUtils.makeAccessible(method);
				ReflectionUtils.invokeMethod(method, bean);
			}
		}
	}
}
