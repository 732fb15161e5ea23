/*
 * Exposes the cache context through static methods, so code that is not a Spring bean can use the
 * cache. Spring injects the context through setSysCacheContext, which also copies it into a static
 * field. Every static method forwards to that field, so all of them except get need the injection
 * to have happened. The kick methods bind publish and subscribe to one fixed channel name.
 */
package com.valdarex.tempo.syscache.service;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import redis.clients.jedis.JedisPubSub;

@Service
public class SysCacheServiceFacade {
	private static final String KICK_PERSON_TOPIC_NAME = "KICK_PERSON_TOPIC_NAME";
	private SysCacheServiceContext sysCacheContext;
	
	
	private static SysCacheServiceContext sysCacheServiceContext;


	public SysCacheServiceContext getSysCacheContext() {
		return sysCacheContext;
	}

	@Autowired
	public void setSysCacheContext(SysCacheServiceContext sysCacheContext) {
		this.sysCacheContext = sysCacheContext;
		// The static methods read this static copy; the instance field only serves the getter.
		SysCacheServiceFacade.sysCacheServiceContext = sysCacheContext;
	}
	
	public static void put(String key,Object value){
		SysCacheServiceFacade.sysCacheServiceContext.put(key, value);
	}

	public static void putExpire(String key,Object value,int seconds){
		SysCacheServiceFacade.sysCacheServiceContext.putExpire(key, value, seconds);
	}
	
	public static void putExpireAt(String key,Object value,long unixTime){
		SysCacheServiceFacade.sysCacheServiceContext.putExpireAt(key, value, unixTime);
	}
	
	
	public static String getCacheType(){
		return SysCacheServiceFacade.sysCacheServiceContext.getCacheType();
	}
	
	public static Object get(String key){
		// The only method that checks for a missing context; it returns null before injection.
		if(SysCacheServiceFacade.sysCacheServiceContext != null){
			return sysCacheServiceContext.get(key);
		}else{
			return null;
		}
	}
	/**
	 * 判断是否存在
	 * @param key
	 */
	public static Boolean isExist(String key){
		return sysCacheServiceContext.isExist(key);
	}
	
	public static void remove(String key){
		SysCacheServiceFacade.sysCacheServiceContext.remove(key);
	}
	
	public static void publishKickMsg(String userId){
		// The user id is the whole message body on the fixed kick channel.
		SysCacheServiceFacade.sysCacheServiceContext.publish(KICK_PERSON_TOPIC_NAME, userId);
	}
	
	public static void subscribeKickMsg(JedisPubSub jedisPubSub){
		SysCacheServiceFacade.sysCacheServiceContext.subscribe(jedisPubSub, KICK_PERSON_TOPIC_NAME);
	}

	public static void publish(String channel, String message) {
		SysCacheServiceFacade.sysCacheServiceContext.publish(channel, message);
	}
	
	public static void subscribe(String channel, JedisPubSub jedisPubSub) {
		SysCacheServiceFacade.sysCacheServiceContext.subscribe(jedisPubSub, channel);
	}
}
