/*
 * ICacheService over a sharded redis setup, where ShardedJedis hashes each key to pick one shard.
 * Every method borrows a ShardedJedis from RedisCacheConnectService's pool and works on the key's
 * bytes with values encoded by SerializeUtil. It hands the client back in finally so the pool is
 * not drained when a call throws. Exceptions are rethrown unchanged, and clear does nothing.
 */
package com.valdarex.tempo.cache.service.impl;

import com.valdarex.tempo.cache.service.ICacheService;
import com.valdarex.tempo.utils.SerializeUtil;

import java.util.Collection;

import org.springframework.stereotype.Service;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.ShardedJedis;

@Service("redisCacheShardedClusterService")
public class RedisCacheShardedClusterService implements ICacheService{

	@Override
	public void put(String key, Object value)throws Exception {

		ShardedJedis jr = null;

		try {

			jr = RedisCacheConnectService.getShardedCLusterRedisConection();

			jr.set(key.getBytes(), SerializeUtil.serialize(value));

		} catch (Exception e) {

			throw e;

		} finally {

			RedisCacheConnectService.returnResource(jr);

		}


	}
	
	@Override
    public void putExpire(String key, Object value, int seconds)throws Exception {

		ShardedJedis jr = null;

		try {

			jr = RedisCacheConnectService.getShardedCLusterRedisConection();

			// setex writes the value and its time-to-live in seconds together on the key's shard.
			jr.setex(key.getBytes(), seconds, SerializeUtil.serialize(value));

		} catch (Exception e) {

			throw e;

		} finally {

			RedisCacheConnectService.returnResource(jr);

		}

    }

	@Override
    public void putExpireAt(String key, Object value, long unixTime)throws Exception {

		ShardedJedis jr = null;

		try {

			jr = RedisCacheConnectService.getShardedCLusterRedisConection();

			// set and expireAt reach the same shard because ShardedJedis picks the shard from the
			// key. The expiry is an absolute Unix time in seconds.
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

		ShardedJedis jr = null;
		
		Object o = null;

		try {

			jr = RedisCacheConnectService.getShardedCLusterRedisConection();		

			// Deserializes whatever bytes the key's shard holds, so values must have been written
			// with SerializeUtil.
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
		
		ShardedJedis jr = null;
		
		Boolean ie = false;

		try {

			jr = RedisCacheConnectService.getShardedCLusterRedisConection();
			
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

		ShardedJedis jr = null;

		try {

			jr = RedisCacheConnectService.getShardedCLusterRedisConection();  
	        
	        // Sends del to every shard, not only the key's own; shards without the key ignore it.
	        // With three shards, one remove issues three DEL commands.
	        Collection<Jedis> c = jr.getAllShards();	          
			
	        for(Jedis j :c){
	        	j.del(key.getBytes());
	        }

		} catch (Exception e) {

			throw e;

		} finally {

			// Runs in finally, so the borrowed client goes back to the pool even when a del
			// throws.
			RedisCacheConnectService.returnResource(jr);

		}
		
	}
	
	/**
	 * 分片集群方式下不执行清空
	 */
	@Override
	public void clear() throws Exception {	




	}


}
