/*
 * Stores and reads Java objects in a single Redis server through Jedis, as one implementation of
 * ICacheService. Each method takes a connection from RedisCacheConnectService and sends one or two
 * commands using the key's bytes and a value serialized by SerializeUtil. It hands the connection
 * back in a finally block, so the connection is returned whether the command succeeds or throws.
 * Exceptions reach the caller unchanged.
 */
package com.valdarex.tempo.cache.service.impl;

import com.valdarex.tempo.cache.service.ICacheService;
import com.valdarex.tempo.utils.SerializeUtil;

import org.springframework.stereotype.Service;

import redis.clients.jedis.Jedis;

/**
 * 缓存获取服务，用于redis单机版.
 */
@Service("redisCacheSigleService")
public class RedisCacheSigleService implements ICacheService {

    @Override
    public void put(String key, Object value) throws Exception {
        // Declared outside the try so the finally block can hand it back; it is still null there
        // if getting the connection threw.
        Jedis jr = null;

        try {
            jr = RedisCacheConnectService.getSigleRedisConection();
            // key.getBytes() uses the platform default charset, so every reader must encode keys
            // the same way to reach the same entry.
            jr.set(key.getBytes(), SerializeUtil.serialize(value));
        } catch (Exception e) {
            throw e;
        } finally {
            RedisCacheConnectService.returnResource(jr);
        }
    }

    @Override
    public void putExpire(String key, Object value, int seconds) throws Exception {
        Jedis jr = null;

        try {
            jr = RedisCacheConnectService.getSigleRedisConection();
            // SETEX stores the value and its time to live in one command; seconds counts from now,
            // e.g. 60 keeps the entry for one minute.
            jr.setex(key.getBytes(), seconds, SerializeUtil.serialize(value));
        } catch (Exception e) {
            throw e;
        } finally {
            RedisCacheConnectService.returnResource(jr);
        }
    }

    @Override
    public void putExpireAt(String key, Object value, long unixTime) throws Exception {
        Jedis jr = null;

        try {
            jr = RedisCacheConnectService.getSigleRedisConection();
            // These are two separate commands: the key is first stored with no expiry and only
            // then given an absolute Unix time in seconds, so between them it has no deadline.
            jr.set(key.getBytes(), SerializeUtil.serialize(value));
            jr.expireAt(key.getBytes(), unixTime);
        } catch (Exception e) {
            throw e;
        } finally {
            RedisCacheConnectService.returnResource(jr);
        }
    }

    @Override
    public Object get(String key) throws Exception {
        Jedis jr = null;
        Object o = null;

        try {
            jr = RedisCacheConnectService.getSigleRedisConection();

            // A missing key makes jr.get return null, and that null is what is handed to
            // deserialize.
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
        Jedis jr = null;
        Boolean ie = false;

        try {
            jr = RedisCacheConnectService.getSigleRedisConection();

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
        Jedis jr = null;

        try {
            jr = RedisCacheConnectService.getSigleRedisConection();
            jr.del(key.getBytes());
        } catch (Exception e) {
            throw e;
        } finally {
            RedisCacheConnectService.returnResource(jr);
        }
    }

    @Override
    public void clear() throws Exception {
        Jedis jr = null;

        try {
            jr = RedisCacheConnectService.getSigleRedisConection();
            // FLUSHDB removes every key in the selected Redis database, not only keys written
            // through this service.
            jr.flushDB();
        } catch (Exception e) {
            throw e;
        } finally {
            RedisCacheConnectService.returnResource(jr);
        }
    }

}
