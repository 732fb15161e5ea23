/*
 * Single-server counterpart of the sharded cache service: each method borrows one Jedis connection
 * from RedisSysCacheConnectService, runs a single Redis command and hands the connection back in
 * finally. Keys are sent as bytes and values go through SerializeUtil, so entries are only
 * readable by code using the same serializer. Besides the key-value operations, it offers publish
 * and subscribe on channels over the same connection source.
 */
package com.valdarex.tempo.syscache.service.impl;

import com.valdarex.tempo.syscache.service.ISysCacheService;
import com.valdarex.tempo.utils.SerializeUtil;

import org.springframework.stereotype.Service;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPubSub;

@Service("redisSysCacheSigleService")
/**
 *  redis单机版本
 */
public class RedisSysCacheSigleService implements ISysCacheService {

    @Override
    public void put(String key,Object value) throws Exception {
        // Null start lets the finally block run with an assigned variable even when obtaining the
        // connection throws.
        Jedis jr = null;
        try {
            jr=RedisSysCacheConnectService.getSigleRedisConection();
            jr.set(key.getBytes(), SerializeUtil.serialize(value));
        } catch (Exception e) {
            throw e;
        } finally {
            RedisSysCacheConnectService.returnResource( jr);
        }
    }

    @Override
    public void putExpire(String key,Object value,int seconds) throws Exception {
        Jedis jr = null;
        try {
            jr=RedisSysCacheConnectService.getSigleRedisConection();
            jr.setex(key.getBytes(),seconds, SerializeUtil.serialize(value));
        } catch (Exception e) {
            throw e;
        } finally {
            RedisSysCacheConnectService.returnResource( jr);
        }
    }

    @Override
    public void putExpireAt(String key,Object value,long unixTime) throws Exception{
        Jedis jr = null;
        try {
            jr=RedisSysCacheConnectService.getSigleRedisConection();
            // set and expireAt run as two commands, so the key briefly exists without an expiry,
            // and stays so if the second command throws; unixTime is in seconds.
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
        Jedis jr = null;
        Object o = null;
        try {
            jr=RedisSysCacheConnectService.getSigleRedisConection();
            // A missing key makes jr.get return null, which is passed straight to
            // SerializeUtil.deserialize.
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
        Jedis jr = null;
        Boolean ie = false;
        try {
            jr=RedisSysCacheConnectService.getSigleRedisConection();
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
        Jedis jr = null;
        try {
            jr=RedisSysCacheConnectService.getSigleRedisConection();
            // FLUSHDB removes every key in the connection's selected database, not only entries
            // written through this service.
            jr.flushDB();
        } catch (Exception e) {
            throw e;
        } finally {
            RedisSysCacheConnectService.returnResource( jr);
        }
    }

    @Override
    public void remove(String key) throws Exception {
        Jedis jr = null;
        try {
            jr = RedisSysCacheConnectService.getSigleRedisConection();
            jr.del(key.getBytes());
        } catch (Exception e) {
            throw e;
        } finally {
            RedisSysCacheConnectService.returnResource(jr);
        }
    }

    /**
     * 向频道发布消息
     * @param channel  ：频道
     * @param msg  ：消息内容
     * @throws Exception
     */
    @Override
    public void publish(String channel, String msg) throws Exception{
        Jedis jr = null;
        try {
            jr = RedisSysCacheConnectService.getSigleRedisConection();
            // The receiver count that Jedis returns is discarded; publishing to a channel nobody
            // listens on is not reported as an error.
            jr.publish(channel, msg);
        } catch (Exception e) {
            throw e;
        }finally {
            RedisSysCacheConnectService.returnResource(jr);
        }
    }

    /**
     * 监听频道
     * @param jedisPubSub：jedisPubSub为标准redis的一个类
     * @param channel ：要监听的频道
     * @throws Exception
     */
    @Override
    public void subscribe(JedisPubSub jedisPubSub, String channel) throws Exception {
        Jedis jr = null;
        try {
            jr = RedisSysCacheConnectService.getSigleRedisConection();
            // Jedis subscribe blocks the calling thread until jedisPubSub unsubscribes, so the
            // connection is handed back only then, and a caller that must keep working has to call
            // this from its own thread.
            jr.subscribe(jedisPubSub,new String[]{channel});
        } catch (Exception e) {
            throw e;
        }finally {
            RedisSysCacheConnectService.returnResource(jr);
        }
    }

}
