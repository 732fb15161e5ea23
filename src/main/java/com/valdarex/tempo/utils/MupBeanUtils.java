/*
 * Keeps the Spring application context in a static field so that code without injection can look
 * up beans. Spring supplies the context when this class is registered as a bean; until then every
 * lookup returns null.
 */
package com.valdarex.tempo.utils;

import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

public class MupBeanUtils  implements ApplicationContextAware{
	/**
	 * 绑定的IOC上下文
	 */
	private static ApplicationContext applicationContext;
	
	public MupBeanUtils() {
	}

	/**
	 * 设置上下文.
	 */
	public synchronized void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
		MupBeanUtils.applicationContext = applicationContext;
	}

	public static <T> T getBean(Class<T> type) {
		// Spring's getBean(Class) throws when no single bean of the type exists, unlike
		// getBean(String), which checks containsBean first.
		return (null == applicationContext ? null : applicationContext.getBean(type));
	}

	public static <T> T getBean(String beanName, Class<T> type) {
		return (null == applicationContext ? null : applicationContext.getBean(beanName, type));
	}

	public static Object getBean(String beanName) {
		 if(null == applicationContext){
			 return null;
		 }
		 if (applicationContext.containsBean(beanName)) {
			 return applicationContext.getBean(beanName);
		 } else {
			 return null;
		 }
		
	}
	
	/**
	 * objs are passed to Spring as explicit creation arguments; a call with only a name resolves
	 * to the non-varargs getBean(String).
	 */
	public static Object getBean(String beanName, Object...objs) {
		return (null == applicationContext ? null : applicationContext.getBean(beanName, objs));
	}
}
