/*
 * Reads the CACHE_CONFIG parameter group once at startup and routes cache calls to one
 * ICacheService bean chosen from that configuration. init loads the settings into the static
 * paramObject map, which getCacheService, isCacheEnabled, getCacheType and
 * RedisCacheConnectService all read later, so init must run before any cache call. Every keyed
 * operation hashes its key with MD5Util.getMD5 before passing it on. Each operation catches
 * exceptions and prints the stack trace, so a failure shows up to the caller as null, false or a
 * silent no-op. The chosen backend and the cache type are kept in static fields after first use,
 * so later configuration changes are not picked up.
 */
package com.valdarex.tempo.cache.service;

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

/*
 * 缓存参数配置属性如下
 * common:CACHE_IS_USED:是否使用缓存
 * common:CACHE_SERVER:缓存类型（ehcache-redis）
 * redis:CACHE_REDIS_DEPLOY:缓存服务的部署方式（stand-alone-cluster-shard-cluster）
 * redis:CACHE_REDIS_HOSTS_KEY:缓存服务器的地址（单机格式：ip:port:pass；集群格式：ip:port:pass,ip:port:pass,ip:port:pass）
 * redis:CACHE_REDIS_POOL_MAX_ACTIVE:连接池的最大数据库连接数
 * redis:CACHE_REDIS_POOL_MAX_IDLE:控制允许的最大空闲链接数 -如果连接超过这个数量，多出的连接将被逐出（close）。
 * redis:CACHE_REDIS_POOL_MAX_WAIT:最大的等待时间
 * redis:CACHE_REDIS_POOL_TEST_ON_BORROW:在借用一个jedis实例的时候，是否提前进行验证操作；如果为true，则得到的jedis实例均是可用的；
 */
@Service
public class CacheServiceContext implements ApplicationContextAware{

	private static Logger logger = Logger.getLogger(CacheServiceContext.class);
    /**
     * Static so that every instance and the private getBean lookup share the context Spring passes
     * to setApplicationContext.
     */
    private static ApplicationContext applicationContext;  
    
    @Autowired
	private IConfigManagerService configManagerService;
	@Autowired
	private CacheDsService cacheDsService;
	
	/**
	 * Settings keyed by parameter name. This is null until init runs, and it is shared statically
	 * so RedisCacheConnectService can read it through getParamObject.
	 */
	private static Map<String, ConfigBean> paramObject;
	/**
	 * Backend picked on the first cache call and reused afterwards. It stays null if the redis
	 * deploy value matches none of the three handled names or the bean is absent; each operation
	 * then throws a NullPointerException, which its catch prints.
	 */
	private static ICacheService cacheService;
	/**
	 * Filled lazily from CACHE_SERVER by getCacheType, defaulting to ehcache.
	 */
	private static String cacheType;
	
    /** 
     * @Title: getApplicationContext
     * @Description: 取得存储在静态变量中的ApplicationContext. 
     */
    public synchronized ApplicationContext getApplicationContext() {  
        return applicationContext;  
    }  
  
    /** 
     * @Title: setApplicationContext
     * @Description: 实现ApplicationContextAware接口, 注入Context到静态变量中. 
     */
    public synchronized void setApplicationContext(ApplicationContext applicationContext) {  
    	CacheServiceContext.applicationContext = applicationContext;  
    }  
    
    /*初始化数据缓存配置信息并进行管理*/
    @PostConstruct
	public synchronized void init() {
    	// The null check makes a repeated call to init keep the first loaded configuration.
    	if(null == paramObject){
    		String type = "CACHE_CONFIG";
			paramObject = configManagerService.listConfig(type);
			logger.info("数据缓存是否启用:" + get(paramObject, "CACHE_IS_USED", "false"));
	        logger.info("数据缓存类型:" + get(paramObject, "CACHE_SERVER", "ehcache"));
	        // The deploy type only matters for redis, so it is logged only then; the empty default
	        // makes a missing CACHE_SERVER skip this branch.
	        if(get(paramObject, "CACHE_SERVER", "").equals("redis")){
	        	logger.info("数据缓存redis deploy:" + get(paramObject, "CACHE_REDIS_DEPLOY", "stand-alone"));
	        }
	        logger.info("数据缓存配置信息初始化加载完毕");	
    	}
	}
    
   
    /**
     * Blank keys and null values are ignored. The entry is stored under the MD5 hash of the key,
     * and get, isExist and remove hash the same way to find it.
     */
    public void put(String key, Object value) {
    	try {
    		if(StringUtils.isNotBlank(key) && value!=null){    			
    			getCacheService(paramObject).put(MD5Util.getMD5(key), value);
    		}
		} catch (Exception e) {
			e.printStackTrace();
		}

    }
    
    /**
     * The seconds value is passed through unchanged; the local backend ignores it and stores the
     * entry without expiry.
     */
    public void putExpire(String key, Object value, int seconds) {
    	try {
    		if(StringUtils.isNotBlank(key) && value!=null){
    			getCacheService(paramObject).putExpire(MD5Util.getMD5(key), value, seconds);
    		}
		} catch (Exception e) {
			e.printStackTrace();
		}
    }
    
    /**
     * For the redis backends, unixTime is an absolute expiry in seconds since the epoch, applied
     * with expireAt after the value is set.
     */
    public void putExpireAt(String key, Object value, long unixTime) {
    	try {
    		if(StringUtils.isNotBlank(key) && value!=null){    			
    			getCacheService(paramObject).putExpireAt(MD5Util.getMD5(key), value,unixTime);
    		}	
		} catch (Exception e) {
			e.printStackTrace();
		}
    }

    /**
     * Returns null for a blank key, a miss or any failure, so callers cannot tell a miss from an
     * error.
     */
    public Object get(String key) {
    	try {
    		if(StringUtils.isNotBlank(key)){
    			return getCacheService(paramObject).get(MD5Util.getMD5(key));
    		}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
    }
    
    /**
     * Returns false for a blank key or when the backend throws.
     */
    public Boolean isExist(String key){
    	try {
    		if(StringUtils.isNotBlank(key)){
    			return getCacheService(paramObject).isExist(MD5Util.getMD5(key));
    		}
		} catch (Exception e) {
			e.printStackTrace();
		}
    	return false;
    }
    
    /**
     * The redis cluster and sharded backends implement clear as a no-op, so the log line is
     * written even though nothing was removed there.
     */
    public void clear() {
    	try {
    		getCacheService(paramObject).clear();
    		logger.info("清理数据缓存完毕");
		} catch (Exception e) {
			e.printStackTrace();
		}

    }
    
    public void remove(String key) {
		try {
			if(StringUtils.isNotBlank(key)){
				getCacheService(paramObject).remove(MD5Util.getMD5(key));
			}		
		} catch (Exception e) {
			e.printStackTrace();
		}

    }
    
    public Boolean isCacheEnabled(){
    	return isUsedCache(paramObject);
    }
    
    /**
     * The first result is kept. If this is called before init fills paramObject, the ehcache
     * default is stored for good.
     */
    public String getCacheType(){
    	if(cacheType==null){
    		cacheType = get(paramObject, "CACHE_SERVER", "ehcache");
    	}
    	return cacheType;
    }
    
    /**
	 * @Title: isUsedCache @Description: 是否启用缓存 @return Boolean 是否启用 (true=建立数据缓存,false=不建立数据缓存)
	 **/
	private Boolean isUsedCache(Map<String, ConfigBean> paramObject){

		// Only the exact lowercase string true enables caching; TRUE, yes or a missing entry all
		// give false.
		String isUseCache = get(paramObject,"CACHE_IS_USED","false");

		if("true".equals(isUseCache)){

			return true;

		}else{

			return false;

		}

	}
	
    /**
	 * @param paramObject
	 * @Title: cacheService @Description: 数据缓存类Service @return
	 *         ICacheService Redis或者LocalCache @throws
	 */
	private ICacheService getCacheService(Map<String, ConfigBean> paramObject) throws Exception{
		// Example: CACHE_SERVER=redis with CACHE_REDIS_DEPLOY=cluster selects
		// redisCacheClusterService. Any CACHE_SERVER other than redis, including a missing one,
		// selects localCacheService.
		if(cacheService == null){
			String serverType = get(paramObject, "CACHE_SERVER", "ehcache");
			if(null != serverType && "redis".equals(serverType)){
				String deployType = get(paramObject, "CACHE_REDIS_DEPLOY", "stand-alone");
				//默认单节点方式
				if(deployType.equals("stand-alone")){
					cacheService = getBean("redisCacheSigleService");
				}else if(deployType.equals("cluster")){
					cacheService = getBean("redisCacheClusterService");
				}else if(deployType.equals("shard-cluster")){
					cacheService = getBean("redisCacheShardedClusterService");
				}
			}else{
				cacheService = getBean("localCacheService");
			}
		}
		return cacheService;
	}
	
	/**
	 * @param beanName
	 * @Title: getBean @Description: 获取bean @return ICacheService 不存在时为null
	 */
	private ICacheService getBean(String beanName) {
		// containsBean guards the lookup, so an unregistered name gives null instead of the
		// exception that getBean would throw.
		if (applicationContext.containsBean(beanName)) {
			return (ICacheService) applicationContext.getBean(beanName);
		}
		return null;
	}
	
	/**
	 * @param key
	 * @Title: get @Description: 根据key获取配置信息 @return String 配置值，为空时返回默认值
	 */
	private String get(Map<String, ConfigBean> paramObject, String key,
			String defaultValue) {
		// A missing map, a missing entry or a blank value all fall back to defaultValue; for
		// example, CACHE_SERVER set to spaces returns the given default.
		if (null != paramObject) {
			ConfigBean config = paramObject.get(key);
			if (null != config
					&& !StringUtils.isBlank(config.getValue())) {
				return config.getValue();
			}
		}
		return defaultValue;
	}

	/**
	 * Read by RedisCacheConnectService to build its clients; returns null until init has run.
	 */
	public static Map<String, ConfigBean> getParamObject() {
		return paramObject;
	}
}
