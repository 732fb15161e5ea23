/*
 * Exposes the context's cache operations as static methods so code that is not a Spring bean can
 * call them. Spring injects the context through setCacheContext, which also copies it into a
 * static field. The static methods throw NullPointerException if they are called before that
 * injection.
 */
package com.valdarex.tempo.cache.service;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class CacheServiceFacade {

	private CacheServiceContext cacheContext;
	
	private static CacheServiceContext cacheServiceContext;
	
	public CacheServiceContext getCacheContext() {
		return cacheContext;
	}

	/**
	 * Assigning the static field inside this setter is what gives the static methods their
	 * instance, since Spring does not autowire static fields.
	 */
	@Autowired
	public void setCacheContext(CacheServiceContext cacheContext) {
		this.cacheContext = cacheContext;
		cacheServiceContext = cacheContext;
	}

	public static void put(String key, Object value) {
		cacheServiceContext.put(key, value);
	}

	public static void putExpire(String key, Object value, int seconds) {
		cacheServiceContext.putExpire(key, value, seconds);
	}

	public static void putExpireAt(String key, Object value, long unixTime) {
		cacheServiceContext.putExpireAt(key, value, unixTime);
	}

	public static Object get(String key) {
		return cacheServiceContext.get(key);
	}

	public static Boolean isExist(String key) {
		return cacheServiceContext.isExist(key);
	}
	
	public static Boolean isCacheEnabled() {
		return cacheServiceContext.isCacheEnabled();
	}
	
	public static String getCacheType() {
		return cacheServiceContext.getCacheType();
	}
	
	public static void clear() {
		cacheServiceContext.clear();
	}
}
