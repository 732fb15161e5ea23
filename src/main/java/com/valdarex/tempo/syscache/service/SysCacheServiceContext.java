/*
 * Routes cache calls to one ISysCacheService bean, chosen from the SYS_CACHE_CONFIG parameters.
 * init loads those parameters once into a static map. RedisSysCacheConnectService also reads that
 * map when it builds its Redis clients, so init has to run before the first Redis connection is
 * made, or the defaults are used. Each public operation checks its input, resolves the backend
 * lazily through getCacheService and swallows any exception, so callers get null, false or nothing
 * instead of an error.
 */
package com.valdarex.tempo.syscache.service;

import com.valdarex.tempo.parameters.model.ConfigBean;
import com.valdarex.tempo.parameters.service.IConfigManagerService;
import com.valdarex.tempo.utils.MD5Util;

import java.util.Map;

import javax.annotation.PostConstruct;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.stereotype.Service;

import redis.clients.jedis.JedisPubSub;

/**
 * 系统缓存统一服务
 * 流程：
 * 1、先初始化获取参数配置信息
 * 2、调用的key进行MD5处理后再存取
 */
@Service
public class SysCacheServiceContext implements ApplicationContextAware {
	private static Logger logger = Logger.getLogger(SysCacheServiceContext.class);
	@Autowired
	private IConfigManagerService configManagerService;
	/**
	 * Static so that getSysCacheParamObject and the connection service can read it without a bean
	 * instance; it stays null until init runs.
	 */
	private static Map<String,ConfigBean>  sysCacheParamObject;
	
	private static String cacheType;//使用ehcache还是redis
	private static ISysCacheService sysCacheService;
	private static ApplicationContext applicationContext;
	
	@PostConstruct
	public synchronized void init(){
		// The static map is shared by every instance, so once it is loaded a later init call does
		// nothing.
		if(null == sysCacheParamObject){
			String type="SYS_CACHE_CONFIG";
			sysCacheParamObject = configManagerService.listConfig(type);
			logger.info("系统缓存类型:"+getCacheType());
			logger.info("系统缓存redis deploy:"+get(sysCacheParamObject,"SYS_CACHE_REDIS_DEPLOY","stand-alone"));
			logger.info("系统缓存配置信息初始化加载完毕");
		}
	}
	public static Map<String,ConfigBean> getSysCacheParamObject(){
		return sysCacheParamObject;//返回系统缓存的配置参数
	}
	
	/**
	 * 将缓存以Key-Value的形式放入到缓存SERVER，不存在则插入值，相同则更新新值.
	 * @param key
	 * @param value
	 */
	public void put(String key,Object value){	
		try {
			// Blank keys and null values are ignored without notice, and failures are only
			// printed, never thrown to the caller.
			if(StringUtils.isNotBlank(key) && value!=null){
				getCacheService().put(MD5Util.getMD5(key),value);	
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	
	/**
	 * 将缓存以Key-Value的形式放入到缓存SERVER，不存在则插入值，相同则更新新值.
	 * @param key
	 * @param value
	 */
	public void putExpire(String key,Object value,int seconds){	
		try {
			if(StringUtils.isNotBlank(key) && value!=null){
				getCacheService().putExpire(MD5Util.getMD5(key),value,seconds);	
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 将缓存以Key-Value的形式放入到缓存SERVER，不存在则插入值，相同则更新新值.
	 * @param key
	 * @param value
	 */
	public void putExpireAt(String key,Object value,long unixTime){
		try {
			if(StringUtils.isNotBlank(key) && value!=null){
				getCacheService().putExpireAt(MD5Util.getMD5(key),value,unixTime);
				
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
		
	
	/**
	 * 读取缓存
	 * @param key
	 */
	public Object get(String key){
		// Returns null for a blank key, a missing entry or any backend failure, so callers cannot
		// tell these cases apart.
		try {
			if(StringUtils.isNotBlank(key)){
				return getCacheService().get(MD5Util.getMD5(key));
			}
		} catch (Exception e) {
			e.printStackTrace();	
		}
		return null;
	}
	/**
	 * 判断是否存在
	 * @param key
	 */
	public Boolean isExist(String key){
		try {
			if(StringUtils.isNotBlank(key)){
				return getCacheService().isExist(MD5Util.getMD5(key));
			}
		} catch (Exception e) {
			e.printStackTrace();	
		}
		// A blank key and a backend failure both yield false.
		return false;
	}
	
	/**
	 * 发布消息
	 * @param channel 频道
	 * @param msg 消息
	 */
	public void publish(String channel,String msg){
		try {
			// Channel and message are sent as given and are not hashed like keys, so subscribers
			// use the same plain channel name.
			if( StringUtils.isNotBlank(channel) && StringUtils.isNotBlank(msg) ){
				getCacheService().publish(channel,msg);		
			}
		} catch (Exception e) {
			e.printStackTrace();	
		}
	}
	
	public void subscribe(JedisPubSub jedisPubSub,String channel){
		try {
			if( StringUtils.isNotBlank(channel) ){
				getCacheService().subscribe(jedisPubSub,channel);		
			}
		} catch (Exception e) {
			e.printStackTrace();	
		}
	}
	
	public void clear(){
		
	}
	/**
	 * 清除单个缓存
	 * @param key
	 */
	public void remove(String key){
		try {
			if(StringUtils.isNotBlank(key) ){
				getCacheService().remove(MD5Util.getMD5(key));
			}
		} catch (Exception e) {
			e.printStackTrace();	
		}
	}
	
	
	/**
	 * 获取缓存的类型
	 * @return
	 */
	public String getCacheType(){
		// The first resolved value is kept for the life of the class. With no SYS_CACHE_SERVER
		// entry the type is ehcache, and any value other than redis later selects the local cache.
		if(cacheType == null){
			cacheType= get(sysCacheParamObject,"SYS_CACHE_SERVER","ehcache");
		}
		return cacheType;
	}
	
	private ISysCacheService getCacheService() throws Exception{
		// Resolved once and held in a static field. For example, SYS_CACHE_SERVER=redis with
		// SYS_CACHE_REDIS_DEPLOY=cluster picks redisSysCacheClusterService. An unrecognised deploy
		// value leaves the field null, so the lookup repeats on the next call.
		if(sysCacheService == null){
			String serverType = getCacheType();
			if(null!=serverType && "redis".equals(serverType)){
				String deployType = get(sysCacheParamObject,"SYS_CACHE_REDIS_DEPLOY","stand-alone");
				if(deployType.equals("stand-alone")){//单机					
					sysCacheService = getBean("redisSysCacheSigleService");
				}else if(deployType.equals("cluster")){
					sysCacheService = getBean("redisSysCacheClusterService");
				}else if(deployType.equals("shard-cluster")){
					sysCacheService = getBean("redisSysCacheShardedClusterService");
				}
			}else{
				//默认使用本地缓存Impl
				sysCacheService = getBean("localSysCacheService");
			}
		}
		return sysCacheService;
	}
		
	private ISysCacheService getBean(String name){
		// Returns null when no bean of that name is registered, instead of letting the context
		// throw.
		if(applicationContext.containsBean(name)){
			return (ISysCacheService)applicationContext.getBean(name);
		}
		return null;
	}
	
	/**
	 * A missing map, a missing entry or a blank value all fall back to defaultValue.
	 */
	private String get(Map<String,ConfigBean> paramObject,String key,String  defaultValue){
		if(null!=paramObject){
			ConfigBean config = paramObject.get(key);
			if(null!=config && !StringUtils.isBlank(config.getValue())){
				return config.getValue();
			}
		}
		return defaultValue;
	}
	
	public synchronized ApplicationContext getApplicationContext() {
		return applicationContext;
	}
	public synchronized void setApplicationContext(
			ApplicationContext applicationContext) {
		// Stored in a static field so that getBean works from every instance of the class.
		SysCacheServiceContext.applicationContext = applicationContext;
	}
}
