package com.valdarex.tempo.cache.service.impl;

import com.valdarex.tempo.cache.service.CacheServiceContext;
import com.valdarex.tempo.parameters.model.ConfigBean;
import com.valdarex.tempo.parameters.service.IConfigManagerService;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.pool2.impl.GenericObjectPoolConfig;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import redis.clients.jedis.HostAndPort;
import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisCluster;
import redis.clients.jedis.JedisCommands;
import redis.clients.jedis.JedisPool;
import redis.clients.jedis.JedisPoolConfig;
import redis.clients.jedis.JedisShardInfo;
import redis.clients.jedis.Protocol;
import redis.clients.jedis.ShardedJedis;
import redis.clients.jedis.ShardedJedisPool;

@Service
public class RedisCacheConnectService {

	public static final Logger LOGGER = Logger.getLogger(RedisCacheConnectService.class);

	/*数据缓存redis，deploy type  单节点方式-集群方式-分片集群方式*/
	public static String deploy_type = "";
	/*数据缓存 REDIS HOSTS连接*/
	public static String hosts = "127.0.0.1:6379";
	/*数据缓存 REDIS 连接池的最大数据库连接数*/
	public static int max_active = 50;
	/*数据缓存 REDIS 连接池空闲链接*/
	public static int max_idle = 30;
	/*数据缓存 REDIS 最大的等待时间*/
	public static int max_wait = 1800;
	/*数据缓存 REDIS 在借用一个jedis实例的时候，是否提前进行验证操作*/
	public static Boolean test_on_borrow = false;
	/*数据缓存redis单节点方式pool*/
	public static JedisPool pool = null;

	/*数据缓存redis分片集群的pool实例*/
	public static ShardedJedisPool shardedJedisPool = null;

	/*数据缓存redis集群方式*/
	public static JedisCluster jedisCluster  = null;

	private static IConfigManagerService configManagerService;

	public synchronized IConfigManagerService getConfigManagerService() {
		return configManagerService;
	}

	@Autowired
	public synchronized void setConfigManagerService(IConfigManagerService configManagerService) {
		RedisCacheConnectService.configManagerService = configManagerService;
	}

	/**
	 * Overwrites every static setting on each call. A non-numeric pool size or wait value makes
	 * Integer.parseInt throw NumberFormatException out of init.
	 */
	private static void initConfig() {
		Map<String, ConfigBean> paramObject = CacheServiceContext.getParamObject();
		//获取param配置信息
		deploy_type = get(paramObject, "CACHE_REDIS_DEPLOY", "stand-alone");

		hosts = get(paramObject, "CACHE_REDIS_HOSTS_KEY", "127.0.0.1:6379");

		String maxActive = get(paramObject, "CACHE_REDIS_POOL_MAX_ACTIVE", "50");
		max_active = Integer.parseInt(maxActive);

		String maxIdle = get(paramObject, "CACHE_REDIS_POOL_MAX_IDLE", "30");
		max_idle = Integer.parseInt(maxIdle);

		String maxWait = get(paramObject, "CACHE_REDIS_POOL_MAX_WAIT", "1800");
		max_wait = Integer.parseInt(maxWait);

		String testBorrow = get(paramObject, "CACHE_REDIS_POOL_TEST_ON_BORROW", "false");
		// Boolean.parseBoolean ignores case, so TRUE enables the check and any other text disables
		// it.
		test_on_borrow = Boolean.parseBoolean(testBorrow);
	}

	/**
	 * Synchronized, with a null check for each client, so concurrent first callers build each
	 * client only once. The pool config is rebuilt on every call but used only when a client is
	 * created.
	 */
	public static synchronized void init(){

		initConfig();

		//redis pool实例初始化

		GenericObjectPoolConfig poolConfig = new JedisPoolConfig();
		poolConfig.setMaxTotal(max_active);
		poolConfig.setMaxIdle(max_idle);
		// The wait is taken in milliseconds, so the default 1800 waits 1.8 seconds for a free
		// connection when the pool is exhausted.
		poolConfig.setMaxWaitMillis(max_wait);
		poolConfig.setTestOnBorrow(test_on_borrow);

		//单节点方式
		if(deploy_type.equals("stand-alone")){
			// The stand-alone pool is created without a password; getSigleRedisConection
			// authenticates each borrowed connection instead.
			if(pool == null){
				String ip = getIP(hosts);
				String port = getPort(hosts);
				pool = new JedisPool(poolConfig, ip, Integer.parseInt(port));
			}
		}

		//分片集群方式
		else if(deploy_type.equals("shard-cluster")){
			if(shardedJedisPool == null){
				List<JedisShardInfo> shards = new ArrayList<JedisShardInfo>();
				// Each entry becomes its own shard with its own password. For example,
				// a:6379,b:6380:pw gives two shards, and only the second is authenticated.
				String[] hostArray = hosts.split(",");				
				for(String host : hostArray){					
					String ip = getIP(host);
					String port = getPort(host);
					JedisShardInfo jsi = new JedisShardInfo(ip,Integer.parseInt(port));
					String pass = getPass(host);
					if (!StringUtils.isBlank(pass)) {
						jsi.setPassword(pass);
					}
					shards.add(jsi);
				}
				shardedJedisPool = new ShardedJedisPool(poolConfig, shards);
			}
		}

		//集群方式
		else if(deploy_type.equals("cluster")){
			if(jedisCluster  == null){
				// The HashSet drops repeated host:port entries through HostAndPort equality.
				Set<HostAndPort> hostAndPorts = new HashSet<HostAndPort>();
				String[] hostArray = hosts.split(",");
				for(String host : hostArray){					
					String ip = getIP(host);
					String port = getPort(host);
					HostAndPort node = new HostAndPort(ip,Integer.parseInt(port));
					hostAndPorts.add(node);
				}				
				/*********************使用第一个节点配置的密码进行验证*****************/
				String pass = getPass(hostArray[0]);
				// Connection and socket timeouts use the jedis default, and 5 is the limit on
				// redirection attempts. A blank password is passed as null so no AUTH is sent.
				jedisCluster = new JedisCluster(hostAndPorts, Protocol.DEFAULT_TIMEOUT, Protocol.DEFAULT_TIMEOUT, 5,
						StringUtils.isBlank(pass) ? null : pass, poolConfig);

			}
		}

	}

	/**
	 * 获取Jedis实例
	 * @return
	 */
	public static Jedis getSigleRedisConection(){

		if(null == pool || pool.isClosed()){
			init();
		}

		Jedis js = pool.getResource();

		String pass = getPass(hosts);

		if (!StringUtils.isBlank(pass)) {
			try {
				js.auth(pass);
			} catch (RuntimeException e) {
				js.close();
				throw e;
			}
		}
		
		return js;

	}
	
	/**
	 * 
	 * @Title: getCLusterRedisConection
	 * @Description: 获取JedisCluster实例
	 * @return
	 */
	public static JedisCluster getCLusterRedisConection(){

		// The single JedisCluster is built on first use and shared by every caller.
		if(null == jedisCluster){
			init();
		}			
		return jedisCluster;

	}
	
	public static ShardedJedis getShardedCLusterRedisConection(){
		
		if(null == shardedJedisPool || shardedJedisPool.isClosed()){
			init();
		}			
		
		// Each call borrows a new ShardedJedis from the pool, and callers hand it back through
		// returnResource.
		ShardedJedis sj = shardedJedisPool.getResource();

		return sj;

	}
	
	/**
	 * Dispatches on the runtime type: a ShardedJedis goes back to the sharded pool and a Jedis to
	 * the single-node pool, while a JedisCluster is left untouched. A null argument matches no
	 * instanceof test and lands in the last branch, which only clears the local parameter.
	 */
	public static void returnResource(JedisCommands js){

		if( js instanceof JedisCluster ){
			if(null != jedisCluster){
			}
		}
		else if( js instanceof ShardedJedis ){
			if(null != shardedJedisPool && null != js){
				shardedJedisPool.returnResource((ShardedJedis)js);
			}
		}
		else if( js instanceof Jedis){
			if(null != pool && null != js){
				pool.returnResource((Jedis)js);
			}
		}else{
			js = null;
		}
	}

	public static void destroyPool(){

	}

	/**
	 * Opens a fresh connection outside the pool to the ip:port or ip:port:pass in the given
	 * string, logs and rethrows any failure, and closes the connection in finally.
	 */
	public static void testSigleConnection(String hostAndPorts) throws Exception{

		Jedis js = null;

		try {
			String ip = getIP(hostAndPorts);

			String port = getPort(hostAndPorts);

			String pass = getPass(hostAndPorts);

			js = new Jedis(ip,Integer.parseInt(port));

			if (!StringUtils.isBlank(pass)) {
				js.auth(pass);
			}

			// The set-then-del round trip checks both write access and authentication, and leaves
			// no test key behind when it succeeds.
			js.set("TEMPO_TEST", "test");
			js.del("TEMPO_TEST");

		} catch (Exception e) {
			LOGGER.error("data cache redis stand-alone test connection fail: " + e.getMessage());
			throw e;
		}finally{
			if(null != js){
				js.close();
			}
		}

	}

	/**
	 * Builds a throwaway JedisCluster from the comma-separated list with default pool settings,
	 * using the first node's password for all nodes, and runs the same write-and-delete probe.
	 */
	public static void testClusterConnection(String hostAndPorts) throws Exception{

		JedisCluster jCluster = null;

		try {
			Set<HostAndPort> nodes = new HashSet<HostAndPort>();
			String[] hostArray = hostAndPorts.split(",");			
			for(String host : hostArray){					
				String ip = getIP(host);
				String port = getPort(host);
				HostAndPort node = new HostAndPort(ip,Integer.parseInt(port));
				nodes.add(node);
			}
			String pass = getPass(hostArray[0]);
			jCluster = new JedisCluster(nodes, Protocol.DEFAULT_TIMEOUT, Protocol.DEFAULT_TIMEOUT, 5,
					StringUtils.isBlank(pass) ? null : pass, new GenericObjectPoolConfig());
			jCluster.set("TEMPO_TEST", "test");
			jCluster.del("TEMPO_TEST");
		} catch (Exception e) {
			LOGGER.error("data cache redis cluster test connection fail: " + e.getMessage());
			throw e;
		}finally{
			if(null != jCluster){
				jCluster.close();
			}
		}

	}

	private static String getIP(String hosts){
		String[] host = hosts.split(":");
		if(host.length >= 2){
			return host[0].trim();
		}
		return "";
	}

	private static String getPort(String hosts){
		String[] host = hosts.split(":");
		if(host.length >= 2){
			return host[1].trim();
		}
		return "";
	}

	private static String getPass(String hosts){
		String[] host = hosts.split(":");
		// Only the third field is used, so a password containing a colon is cut there; for
		// example, h:6379:a:b gives a.
		if(host.length >= 3){
			return host[2].trim();
		}
		return "";
	}

	/**
	 * @param key
	 * @Title: get @Description: 根据key获取配置信息 @return String 配置值，为空时返回默认值
	 */
	private static String get(Map<String, ConfigBean> paramObject, String key,
			String defaultValue) {
		// Same fallback as CacheServiceContext's get: a missing map, a missing entry or a blank
		// value returns defaultValue.
		if (null != paramObject) {
			ConfigBean config = paramObject.get(key);
			if (null != config
					&& !StringUtils.isBlank(config.getValue())) {
				return config.getValue();
			}
		}
		return defaultValue;
	}

}
