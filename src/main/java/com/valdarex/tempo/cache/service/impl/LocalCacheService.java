/*
 * ICacheService over the Spring cache named datacache, looked up lazily from the injected
 * CacheManager. Expiry arguments are accepted but ignored, so entries last as long as that cache's
 * own settings allow.
 */
package com.valdarex.tempo.cache.service.impl;

import com.valdarex.tempo.cache.service.ICacheService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.cache.Cache;
import org.springframework.cache.CacheManager;
import org.springframework.stereotype.Service;

/**
 * 数据缓存
 */
@Service("localCacheService")
public class LocalCacheService implements ICacheService {
	
	/*************** Ehcache *******/
	private static final String LOCAL_EHCACHE_NAME = "datacache";
	@Autowired
	private CacheManager cacheManager;
	/**
	 * Kept after the first getCache call so the manager lookup happens once. If that lookup
	 * returned null, every later call retries it.
	 */
	private Cache ehcacheLocalCache;
	
	
	/**
	 * 
	 * @Title: getCache
	 * @Description: 取得数据缓存实例，如果为null则重新实例化
	 *  Cache
	 * @throws
	 */
	private Cache getCache() {
		if (null == ehcacheLocalCache) {
			ehcacheLocalCache = cacheManager.getCache(LOCAL_EHCACHE_NAME);
		}
		return ehcacheLocalCache;
	}
    
	@Override
	public synchronized void put(String key, Object value) throws Exception{
		getCache().put(key, value);
	}

	/**
	 * 本地缓存不支持过期时间，直接存入
	 */
	@Override
	public void putExpire(String key, Object value, int second) throws Exception {
		getCache().put(key, value);
	}

	@Override
	public void putExpireAt(String key, Object value, long unixTime) throws Exception {
		getCache().put(key, value);
	}
	
	@Override
	public Object get(String key) throws Exception{
		// A null wrapper means the key is absent, and this method reports that as null.
		Cache.ValueWrapper wrapper = getCache().get(key);
		if (null != wrapper) {
			return wrapper.get();
		} else {
			return null;
		}
	}

	@Override
	public Boolean isExist(String key) throws Exception {
		// Tests the wrapper rather than the value, so a key mapped to null still counts as
		// existing.
		if(null!=getCache()&&null!=getCache().get(key)){
			return true;
		}else{
			return false;
		}
	}
	
	
	@Override
	public void remove(String key) throws Exception {
		getCache().evict(key);
	}
	
	/**
	 * 
	 * @Title: clear
	 * @Description: clear localEhcache
	 * @name: clear
	 */
	@Override
	public void clear() throws Exception {		
		getCache().clear();		
	}
	
}
