/*
 * Stores cache entries in a Redis Cluster through the one shared JedisCluster from
 * RedisSysCacheConnectService. Keys go over the wire as String.getBytes() in the platform charset,
 * and values as the bytes SerializeUtil produces, so readers must convert them the same way. Every
 * method fetches the client, runs one or two commands, rethrows any failure and calls
 * returnResource in finally, which leaves the cluster client open for the next call.
 */
package com.valdarex.tempo.syscache.service.impl;

import com.valdarex.tempo.syscache.service.ISysCacheService;
import com.valdarex.tempo.utils.SerializeUtil;

import org.springframework.stereotype.Service;

import redis.clients.jedis.JedisCluster;
import redis.clients.jedis.JedisPubSub;

@Service("redisSysCacheClusterService")
public class RedisSysCacheClusterService implements ISysCacheService {
	@Override
	public void put(String key, Object value) throws Exception {
		JedisCluster jr = null;
		try {
			jr = RedisSysCacheConnectService.getCLusterRedisConection();		 
			jr.set(key.getBytes(),SerializeUtil.serialize(value));
		} catch (Exception e) {
			throw e;
		}finally{
			RedisSysCacheConnectService.returnResource(jr);
		}
	}
	
	
	@Override
	public void putExpire(String key, Object value, int seconds)
			throws Exception {
		
		JedisCluster jr = null;
		try {
			jr = RedisSysCacheConnectService.getCLusterRedisConection();		 
			// SETEX writes the value and its time to live in a single command, with seconds as the
			// lifetime.
			jr.setex(key.getBytes(), seconds, SerializeUtil.serialize(value));
		} catch (Exception e) {
			throw e;
		}finally{
			RedisSysCacheConnectService.returnResource(jr);
		}
	}
		
	@Override
	public void putExpireAt(String key, Object value, long unixTime)
			throws Exception {
		JedisCluster jr = null;
		try {
			jr = RedisSysCacheConnectService.getCLusterRedisConection();		 
			// Value and deadline are sent as two commands. Until expireAt runs the key has no
			// expiry, and if expireAt fails the value stays stored without one. unixTime is in
			// seconds since the epoch, as EXPIREAT expects.
			jr.set(key.getBytes(), SerializeUtil.serialize(value));
			jr.expireAt(key.getBytes(), unixTime);
		} catch (Exception e) {
			throw e;
		}finally{
			RedisSysCacheConnectService.returnResource(jr);
		}
	}
	
	@Override
	public Object get(String key) throws Exception {
		Object o = null;
		JedisCluster jr = null;
		try {
			jr = RedisSysCacheConnectService.getCLusterRedisConection();		 
			// The stored bytes are turned back into an object with the same SerializeUtil that the
			// put methods use.
			o = SerializeUtil.deserialize(jr.get(key.getBytes()));
		} catch (Exception e) {
			throw e;
		}finally{
			RedisSysCacheConnectService.returnResource(jr);
		}
		return o;
	}


	@Override
	public Boolean isExist(String key) throws Exception {
		Boolean ie = false;
		JedisCluster jr = null;
		try {
			jr = RedisSysCacheConnectService.getCLusterRedisConection();		 
			ie = jr.exists(key.getBytes());
		} catch (Exception e) {
			throw e;
		}finally{
			RedisSysCacheConnectService.returnResource(jr);
		}
		return ie;
	}


	@Override
	public void clear() throws Exception {
		JedisCluster jr = null;
		try {
			jr = RedisSysCacheConnectService.getCLusterRedisConection();
			jr.flushDB();
		} catch (Exception e) {
			throw e;
		}finally{
			RedisSysCacheConnectService.returnResource(jr);
		}
		
	}


	@Override
	public void remove(String key) throws Exception {
		JedisCluster jr = null;
		try {
			jr = RedisSysCacheConnectService.getCLusterRedisConection();	         	 
			jr.del(key.getBytes());
		} catch (Exception e) {
			throw e;
		}finally{
			RedisSysCacheConnectService.returnResource(jr);
		}
	}
	
	@Override
	public void publish(String channel, String msg) throws Exception {
		JedisCluster jr = null;
		try {
			jr = RedisSysCacheConnectService.getCLusterRedisConection();		 
			// The message is sent as a plain string and is not serialized like cached values.
			jr.publish(channel, msg);
		} catch (Exception e) {
			throw e;
		}finally{
			RedisSysCacheConnectService.returnResource(jr);
		}
	}
	
	@Override
	public void subscribe(JedisPubSub jedisPubSub, String channel) throws Exception {
		JedisCluster jr = null;
		try {
			jr = RedisSysCacheConnectService.getCLusterRedisConection();		 
			// Jedis subscribe blocks this thread until the JedisPubSub unsubscribes, so the
			// finally block runs only after that.
			jr.subscribe(jedisPubSub, channel);
		} catch (Exception e) {
			throw e;
		}finally{
			RedisSysCacheConnectService.returnResource(jr);
		}
	}


}
