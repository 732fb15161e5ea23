/*
 * Contract shared by the local and redis cache backends that CacheServiceContext chooses between.
 * Every method may throw, and callers handle the failure.
 */
package com.valdarex.tempo.cache.service;

/**
 * 用于所有的数据缓存类的统一接口
 */
public interface ICacheService {

	public void put(String key, Object value) throws Exception;
	
	public void putExpire(String key, Object value,int seconds) throws Exception;
	
	public void putExpireAt(String key, Object value,long unixTime) throws Exception;

	public Object get(String key) throws Exception;
	
	public Boolean isExist(String key) throws Exception;
	
	public void remove(String key) throws Exception;

	public void clear() throws Exception;
	
	
}
