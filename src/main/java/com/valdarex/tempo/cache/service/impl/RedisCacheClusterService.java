/*
 * ICacheService for a redis cluster. Each call takes the single shared JedisCluster from
 * RedisCacheConnectService, which builds it on first use, and works on the key's bytes with values
 * serialized by SerializeUtil. Exceptions are rethrown to the caller. The returnResource call in
 * finally does nothing for a JedisCluster, whose client keeps its own node connections, and clear
 * does nothing.
 */
package com.valdarex.tempo.cache.service.impl;

import com.valdarex.tempo.cache.service.ICacheService;
import com.valdarex.tempo.utils.SerializeUtil;

import org.springframework.stereotype.Service;

import redis.clients.jedis.JedisCluster;

@Service("redisCacheClusterService")
public class RedisCacheClusterService implements ICacheService{

	@Override
	public void put(String key, Object value)throws Exception {

		JedisCluster jr = null;

		try {

			jr = RedisCacheConnectService.getCLusterRedisConection();

			jr.set(key.getBytes(), SerializeUtil.serialize(value));

		} catch (Exception e) {

			throw e;

		} finally {

			RedisCacheConnectService.returnResource(jr);

		}


	}
	
	@Override
    public void putExpire(String key, Object value,int seconds)throws Exception {

    	JedisCluster jr = null;

		try {

			jr = RedisCacheConnectService.getCLusterRedisConection();

			// setex stores the value and its time-to-live in seconds in a single command.
			jr.setex(key.getBytes(), seconds, SerializeUtil.serialize(value));

		} catch (Exception e) {

			throw e;

		} finally {

			RedisCacheConnectService.returnResource(jr);

		}

    }
	
	@Override
    public void putExpireAt(String key, Object value,long unixTime)throws Exception {

    	JedisCluster jr = null;

		try {

			jr = RedisCacheConnectService.getCLusterRedisConection();

			// Value and expiry are written by two commands, set and then expireAt with an absolute
			// Unix time in seconds. If expireAt throws, the value already written stays without
			// expiry and the exception still reaches the caller.
			jr.set(key.getBytes(), SerializeUtil.serialize(value));
			
			jr.expireAt(key.getBytes(),unixTime);

		} catch (Exception e) {

			throw e;

		} finally {

			RedisCacheConnectService.returnResource(jr);

		}

    }

	@SuppressWarnings("deprecation")
	@Override
	public Object get(String key)throws Exception {

		JedisCluster jr = null;
		
		Object o = null;

		try {

			jr = RedisCacheConnectService.getCLusterRedisConection();		

			// Reads the raw bytes and turns them back into an object with SerializeUtil, so the
			// value must have been written by the same serializer.
			o = SerializeUtil.deserialize(jr.get(key.getBytes()));

		} catch (Exception e) {

			throw e;

		} finally {

			RedisCacheConnectService.returnResource(jr);

		}

		return o;

	}
	
	@Override
	public Boolean isExist(String key) throws Exception {
		
		JedisCluster jr = null;
		
		Boolean ie = false;

		try {

			jr = RedisCacheConnectService.getCLusterRedisConection();

			ie = jr.exists(key.getBytes());

		} catch (Exception e) {

			throw e;

		} finally {

			RedisCacheConnectService.returnResource(jr);

		}

		return ie;

	}

	@Override
	public void remove(String key) throws Exception {

		JedisCluster jr = null;

		try {

			jr = RedisCacheConnectService.getCLusterRedisConection();

			// Redis ignores del on a key that does not exist.
			jr.del(key.getBytes());

		} catch (Exception e) {

			throw e;

		} finally {

			RedisCacheConnectService.returnResource(jr);

		}
		
	}
	
	/**
	 * 集群方式下不执行清空
	 */
	@Override
	public void clear() throws Exception {
		
	}


}
