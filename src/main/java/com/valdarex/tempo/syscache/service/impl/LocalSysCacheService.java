/*
 * Keeps cache entries in the Spring Cache named syscache, which is taken from the injected
 * CacheManager on first use and reused afterwards. Every write method stores the value with a
 * plain put, and reads unwrap the returned ValueWrapper.
 */
package com.valdarex.tempo.syscache.service.impl;

import com.valdarex.tempo.syscache.service.ISysCacheService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.cache.Cache;
import org.springframework.cache.CacheManager;
import org.springframework.stereotype.Service;

import redis.clients.jedis.JedisPubSub;

@Service("localSysCacheService")
public class LocalSysCacheService implements ISysCacheService {
	private static final String LOCAL_EHCACHE_NAME = "syscache";//本地缓存SysCache名称
	@Autowired
	private CacheManager cacheManager; 
	private Cache ehcacheLocalCache;
	
	private Cache getCache(){
		// The cache is looked up on first use, once the injected CacheManager is available, and
		// the same instance is reused after that.
		if(null==ehcacheLocalCache){
			ehcacheLocalCache = cacheManager.getCache(LOCAL_EHCACHE_NAME);
		}
		return ehcacheLocalCache;
	}
	
	@Override
	public synchronized void put(String key, Object value) throws Exception {
		getCache().put(key, value);
	}

	@Override
	public void putExpire(String key, Object value, int seconds)
			throws Exception {
		getCache().put(key, value);
	}
	
	@Override
	public void putExpireAt(String key, Object value, long unixTime)
			throws Exception {
		getCache().put(key, value);
	}

	@Override
	public Object get(String key) throws Exception {
		Cache.ValueWrapper wrapper = getCache().get(key);
		if(null != wrapper){
			// A stored null and a missing key both come back as null here. isExist tells them
			// apart, because a wrapper that holds null still counts as present.
			return wrapper.get();
		}else{
			return null;
		}
	}

	@Override
	public Boolean isExist(String key) throws Exception {
		//判断不为空并且获取的值不为空的时候才算有
		if(null!=getCache() && null!=getCache().get(key)){
			return true;
		}else{
			return false;
		}
	}

	@Override
	public void remove(String key) throws Exception {
		getCache().evict(key);
	}

	@Override
	public void clear() throws Exception {
		getCache().clear();
	}

	@Override
	public void publish(String channel, String msg) throws Exception {
		
	}

	@Override
	public void subscribe(JedisPubSub jedisPubSub, String channel) throws Exception {
		
	}
}
