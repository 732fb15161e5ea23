/*
 * Builds and hands out the Redis clients that the Redis cache services use, one kind per deploy
 * type: a JedisPool for stand-alone, a ShardedJedisPool for shard-cluster and a JedisCluster for
 * cluster. init reads the SYS_CACHE_REDIS_* entries from SysCacheServiceContext's parameter map
 * into static fields, then builds only the client for the configured type. Each getter calls init
 * when its client is missing. Host entries take the form host:port or host:port:password,
 * comma-separated for the sharded and cluster types. All clients live in static fields shared
 * across the application.
 */
package com.valdarex.tempo.syscache.service.impl;

import com.valdarex.tempo.parameters.model.ConfigBean;
import com.valdarex.tempo.parameters.service.IConfigManagerService;
import com.valdarex.tempo.syscache.service.SysCacheServiceContext;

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

/**
 * REDIS数据源连接服务
 */
@Service
public class RedisSysCacheConnectService {
	public static final Logger LOGGER =  Logger.getLogger(RedisSysCacheConnectService.class);
	/**
	 * Filled by initConfig; it stays empty until init runs and then defaults to stand-alone.
	 */
	public static String deploy_type="";
	
	/**
	 * These defaults apply until initConfig overwrites them with the configured values or the same
	 * defaults.
	 */
	public static String hosts = "127.0.0.1:6379";
	public static int max_active = 50;
	public static int max_idle = 30;
	public static int max_wait = 1800;
	public static Boolean test_on_borrow = false;
	
	
	public static JedisPool pool = null;
	public static ShardedJedisPool shardedJedisPool = null;
	public static JedisCluster jedisCluster = null; 
	
	private static IConfigManagerService configManagerService;
	
	public synchronized IConfigManagerService getConfigManagerService() {
		return configManagerService;
	}
	@Autowired
	public synchronized void setConfigManagerService(
			IConfigManagerService configManagerService) {
		RedisSysCacheConnectService.configManagerService = configManagerService;
	}
		
	private static void initConfig(){
		// If SysCacheServiceContext.init has not loaded the map yet, it is null here and every
		// setting below takes its default.
		Map<String,ConfigBean> paramObject = SysCacheServiceContext.getSysCacheParamObject();
		deploy_type = get(paramObject,"SYS_CACHE_REDIS_DEPLOY","stand-alone");
		
		hosts= get(paramObject,"SYS_CACHE_REDIS_HOSTS_KEY","127.0.0.1:6379");

		String maxActive= get(paramObject,"SYS_CACHE_REDIS_POOL_MAX_ACTIVE","50");
		// A non-numeric value makes parseInt throw NumberFormatException, and init then stops
		// before it builds any client.
		max_active = Integer.parseInt(maxActive);
		String maxIdle= get(paramObject,"SYS_CACHE_REDIS_POOL_MAX_IDLE","30");
		max_idle = Integer.parseInt(maxIdle);
		String maxWait = get(paramObject,"SYS_CACHE_REDIS_POOL_MAX_WAIT","1800");
		max_wait = Integer.parseInt(maxWait);
		String testBorrow = get(paramObject,"SYS_CACHE_REDIS_POOL_TEST_ON_BORROW","false");
		test_on_borrow=Boolean.parseBoolean(testBorrow);	
	}
	
	public static synchronized void init() {
		initConfig();
		GenericObjectPoolConfig poolConfig = new JedisPoolConfig();
		poolConfig.setMaxTotal(max_active);
		poolConfig.setMaxIdle(max_idle);
		// max_wait is used as milliseconds, so the default of 1800 waits 1.8 seconds for a free
		// connection.
		poolConfig.setMaxWaitMillis(max_wait);
		poolConfig.setTestOnBorrow(test_on_borrow);
		// Any deploy type other than these three builds no client.
		if(deploy_type.equals("stand-alone")){
			// Each client is built only once; a later init refreshes the settings fields but
			// leaves an existing client in place.
			if(pool == null){
				String ip = getIP(hosts);
				String port = getPort(hosts);
				pool = new JedisPool(poolConfig,ip,Integer.parseInt(port));
			}
		}else if(deploy_type.equals("shard-cluster")){
			if(shardedJedisPool == null){
				List<JedisShardInfo> shards = new ArrayList<JedisShardInfo>();
				// For example, h1:7001:pw,h2:7002 gives two shards, the first with password pw and
				// the second without one.
				String[] hostArray = hosts.split(",");
				for(String host : hostArray){
					String ip = getIP(host);
					String port = getPort(host);
					JedisShardInfo jsi = new JedisShardInfo(ip,Integer.parseInt(port));
					String pass = getPass(host);
					if(!StringUtils.isBlank(pass)){
						jsi.setPassword(pass);
					}
					shards.add(jsi);
				}
				shardedJedisPool = new ShardedJedisPool( poolConfig, shards);
			}
		}else if(deploy_type.equals("cluster")){
			if(jedisCluster == null){
				Set<HostAndPort> hostAndPorts = new HashSet<HostAndPort>();			
				String[] hostArray = hosts.split(",");
				for(String host : hostArray){
					String ip = getIP(host);
					String port = getPort(host);
					HostAndPort node = new HostAndPort(ip,Integer.parseInt(port));
					hostAndPorts.add(node);
				}	
				// The cluster password comes only from the first entry and is given to the client
				// when it is built.
				String pass = getPass(hostArray[0]);
				// The arguments are connection timeout, socket timeout, a maximum of 5 attempts,
				// the password or null, and the pool settings used for each node.
				jedisCluster = new JedisCluster(hostAndPorts, Protocol.DEFAULT_TIMEOUT, Protocol.DEFAULT_TIMEOUT, 5,
						StringUtils.isBlank(pass) ? null : pass, poolConfig);
			}
		}
		
	}

	public static Jedis getSigleRedisConection() {
		if (null == pool || pool.isClosed()) {
			init();
		}
		Jedis js = null;
		js = pool.getResource();
		// The password is read from the whole hosts string, so for the single entry h:6379:pw it
		// is pw. It is sent with AUTH on every borrowed connection.
		String pass = getPass(hosts);
		if(!StringUtils.isBlank(pass)){
			try {
				js.auth(pass);
			} catch (RuntimeException e) {
				// Closing a pooled Jedis hands it back to the pool, so a failed AUTH does not keep
				// the connection checked out.
				js.close();
				throw e;
			}
		}			
		return js;
	}
	
	public static ShardedJedis getShardedCLusterRedisConection() {
		if (null == shardedJedisPool || shardedJedisPool.isClosed()) {
			init();
		}
		ShardedJedis sj = null;
		sj = shardedJedisPool.getResource();
		return sj;
	}
	public static JedisCluster getCLusterRedisConection() {
		// The cluster client is created once and shared by every caller; it is not borrowed from a
		// pool.
		if(null==jedisCluster){
			init();
		}
		return jedisCluster;
	}
	

	/**
	 * Picks the pool by the runtime type of js. A null js matches no instanceof test and ends in
	 * the last branch, so passing null does nothing.
	 */
	public static void returnResource(JedisCommands js) {
		if( js instanceof JedisCluster){//jedisCluster 不用释放
			if(null!=jedisCluster){
			}
		}else if( js instanceof ShardedJedis){
			if (null != shardedJedisPool && null!=js) {
				shardedJedisPool.returnResource((ShardedJedis)js);
			}
		}else if( js instanceof Jedis ){
			if (null != pool && null!=js){
				pool.returnResource((Jedis)js);
			}
		}else{
			js = null;
		}
	}
	
	/**
	 * Only the stand-alone and sharded pools are destroyed and cleared, so the next call to their
	 * getters rebuilds them through init.
	 */
	public static synchronized void destroyPool() {
		if (null != pool) {
			pool.destroy();
			pool = null;
		}
		
		if (null != shardedJedisPool) {
			shardedJedisPool.destroy();
			shardedJedisPool = null;
		}
		
	}
	

	
	private static String getIP(String hosts) {
		// For h:6379:pw the parts are h, 6379 and pw. An entry without a colon gives an empty IP
		// and port, and parseInt on the empty port then throws.
		String[] host = hosts.split(":");
		if(host.length >= 2){
			return host[0].trim();
		}else{
			return "";
		}
	}
	private static String getPort(String hosts) {
		String[] host = hosts.split(":");
		if(host.length >= 2){
			return host[1].trim();
		}else{
			return "";
		}
	}
	private static String getPass(String hosts) {
		String[] host = hosts.split(":");
		if(host.length >= 3){
			return host[2].trim();
		}else{
			return "";
		}
	}

	private static String  get(Map<String,ConfigBean> paramObject,String key,String  defaultValue){
		if(null!=paramObject){
			ConfigBean config = paramObject.get(key);
			if(null!=config && !StringUtils.isBlank(config.getValue())){
				return config.getValue();
			}
		}
		return defaultValue;
	}
	
	
	/***
	 * 测试单机模式Redis连接
	 * @param hostAndPorts
	 * @throws Exception
	 */
	public static void testSigleConnection(String hostAndPorts) throws Exception{
		// Uses a direct, unpooled connection, so the check depends neither on init nor on the
		// shared pool. It writes and deletes the key TEMPO_TEST and closes the connection in
		// finally.
		Jedis js = null;
		try {
			String ip = getIP(hostAndPorts);
			String port = getPort(hostAndPorts);
			String pass = getPass(hostAndPorts);
			js = new Jedis(ip, Integer.parseInt(port));
			if (!StringUtils.isBlank(pass)) {
				js.auth(pass);
			}
			js.set("TEMPO_TEST", "test");
			js.del("TEMPO_TEST");
		} catch (Exception e) {
			throw e;
		} finally {
			if (null != js) {
				js.close();
			}
		}
	}

	
	/***
	 * 测试集群模式Redis连接
	 * @param hostAndPorts
	 * @throws Exception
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
			// As in init, only the first entry's password is used; a default pool config is passed
			// here instead of the configured one.
			String pass = getPass(hostArray[0]);
			jCluster = new JedisCluster(nodes, Protocol.DEFAULT_TIMEOUT, Protocol.DEFAULT_TIMEOUT, 5,
					StringUtils.isBlank(pass) ? null : pass, new GenericObjectPoolConfig());
			jCluster.set("TEMPO_TEST", "test");
			jCluster.del("TEMPO_TEST");
		} catch (Exception e) {
			throw e;
		} finally {
			if (null != jCluster) {
				// Closing releases the node pools that this temporary cluster client opened.
				jCluster.close();
			}
		}
	}

}
