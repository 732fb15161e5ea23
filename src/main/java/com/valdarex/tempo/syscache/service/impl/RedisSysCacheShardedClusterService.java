/*
 * Reads, writes and deletes cache values on a sharded Redis deployment through a ShardedJedis
 * connection that each call borrows from RedisSysCacheConnectService. Keys are sent as their byte
 * form and values pass through SerializeUtil, so any reader of these entries must use the same
 * serializer. Each method gets the connection inside try and hands it back in finally, so it is
 * handed back whether the command succeeds or throws, and the exception reaches the caller
 * unchanged. Clearing and deleting walk every shard instead of relying on key routing.
 */
package com.valdarex.tempo.syscache.service.impl;

import com.valdarex.tempo.syscache.service.ISysCacheService;
import com.valdarex.tempo.utils.SerializeUtil;

import java.util.Collection;

import org.springframework.stereotype.Service;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPubSub;
import redis.clients.jedis.ShardedJedis;

@Service("redisSysCacheShardedClusterService")
/**
 *  redis分布式集群
 */
public class RedisSysCacheShardedClusterService implements ISysCacheService {

    @Override
    public void put(String key,Object value) throws Exception {
        // Starting at null keeps the variable assigned when finally runs, even if getting the
        // connection itself throws.
        ShardedJedis jr = null;
        try {
            jr=RedisSysCacheConnectService.getShardedCLusterRedisConection();
            jr.set(key.getBytes(), SerializeUtil.serialize(value));
        } catch (Exception e) {
            throw e;
        } finally {
            RedisSysCacheConnectService.returnResource( jr);
        }
    }

    @Override
    public void putExpire(String key,Object value,int seconds) throws Exception {
        ShardedJedis jr = null;
        try {
            jr=RedisSysCacheConnectService.getShardedCLusterRedisConection();
            // SETEX writes the value and its time-to-live in one command, so the key never exists
            // without an expiry.
            jr.setex(key.getBytes(),seconds, SerializeUtil.serialize(value));
        } catch (Exception e) {
            throw e;
        } finally {
            RedisSysCacheConnectService.returnResource( jr);
        }
    }

    @Override
    public void putExpireAt(String key,Object value,long unixTime) throws Exception{
        ShardedJedis jr = null;
        try {
            jr=RedisSysCacheConnectService.getShardedCLusterRedisConection();
            // unixTime is seconds since the epoch, as EXPIREAT expects; the value and the expiry
            // are two separate commands, so if the second throws, the value stays stored without
            // an expiry.
            jr.set(key.getBytes(), SerializeUtil.serialize(value));
            jr.expireAt(key.getBytes(),unixTime);
        } catch (Exception e) {
            throw e;
        } finally {
            RedisSysCacheConnectService.returnResource( jr);
        }
    }

    @Override
    public Object get(String key) throws Exception {
        ShardedJedis jr = null;
        Object o = null;
        try {
            jr=RedisSysCacheConnectService.getShardedCLusterRedisConection();
            o = SerializeUtil.deserialize(jr.get(key.getBytes()));
        } catch (Exception e) {
            throw e;
        } finally {
            RedisSysCacheConnectService.returnResource( jr);
        }
        return o;
    }

    @Override
    public Boolean isExist(String key) throws Exception {
        ShardedJedis jr = null;
        // The false start value is never returned on failure, because any exception is rethrown
        // before the return.
        Boolean ie = false;
        try {
            jr=RedisSysCacheConnectService.getShardedCLusterRedisConection();
            ie = jr.exists(key.getBytes());
        } catch (Exception e) {
            throw e;
        } finally {
            RedisSysCacheConnectService.returnResource( jr);
        }
        return ie;
    }

    @Override
    public void clear() throws Exception {
        ShardedJedis jr = null;
        try {
            jr=RedisSysCacheConnectService.getShardedCLusterRedisConection();
            // getAllShards yields one Jedis per configured shard, and flushDB empties the selected
            // database on each of them, including keys that this class did not write.
            Collection<Jedis> c = jr.getAllShards();
            for(Jedis j : c){
                j.flushDB();
            }
        } catch (Exception e) {
            throw e;
        } finally {
            RedisSysCacheConnectService.returnResource( jr);
        }
    }

    @Override
    public void remove(String key) throws Exception {
        ShardedJedis jr = null;
        try {
            jr=RedisSysCacheConnectService.getShardedCLusterRedisConection();
            // DEL is sent to every shard, not only the one the key hashes to, and a shard that
            // lacks the key just reports zero deletions.
            Collection<Jedis> c = jr.getAllShards();
            for(Jedis j : c){
                j.del(key.getBytes());
            }
        } catch (Exception e) {
            throw e;
        } finally {
            RedisSysCacheConnectService.returnResource( jr);
        }
    }

    @Override
    public void publish(String channel, String msg) throws Exception {
    }

    @Override
    public void subscribe(JedisPubSub jedisPubSub, String channel) throws Exception {
    }

}
