package com.valdarex.tempo.syscache.service;

import redis.clients.jedis.JedisPubSub;

/**
 * 系统缓存服务统一接口
 * 
 */
public interface ISysCacheService {
	/**
	 * 存放缓存对象
	 * @param key
	 * @param value
	 */
	public void put(String key,Object value) throws Exception;
	
	
	/**
	 * 存放缓存对象，并设置过期时间，单位：秒
	 * @param key
	 * @param value
	 */
	public void putExpire(String key,Object value,int seconds) throws Exception;
	/**
	 * 给定一个 UNIX 时间戳,unixTime为秒
	 * 存放缓存对象，并设置过期时间
	 * @param key
	 * @param value
	 */
	public void putExpireAt(String key,Object value,long unixTime) throws Exception;
	/**
	 * 获取缓存对象
	 * @param key:缓存Key
	 * @return
	 */
	public Object get(String key)throws Exception;
	
	/**
	 * 判断是否存在
	 * @param key:缓存Key
	 * @return
	 */
	public Boolean isExist(String key)throws Exception;
	
	/**
	 * 清空当前缓存
	 */
	public void clear()  throws Exception;
	
	
	/**
	 * 根据Key清除一个对象
	 * @param key
	 */
	public void remove(String key) throws Exception;
	
	/**
	 * 发布消息
	 * @param channel 频道
	 * @param msg 消息
	 */
	public void publish(String channel,String msg) throws Exception;
	
	
	/**
	 * 订阅消息
	 * @param jedisPubSub
	 * @param channel 频道
	 */
	public void subscribe(JedisPubSub jedisPubSub,String channel) throws Exception;
}
