/*
 * Runnable that, when run, subscribes a given JedisPubSub listener to the user-defined algorithm
 * channel through SysCacheServiceFacade.
 */
package com.valdarex.tempo.designer.mine.redis;

import com.valdarex.tempo.syscache.service.SysCacheServiceFacade;

import redis.clients.jedis.JedisPubSub;

public class UserDefinedAlgSubscriber implements Runnable {

    /**
     * Name of the channel the listener is subscribed to.
     */
    public static final String UDA_CHANNEL = "USER_DEFINED_ALG_CHANNAL";

    // 监听处理类
    private JedisPubSub lisetner;

    public UserDefinedAlgSubscriber(JedisPubSub lisentner) {
        this.lisetner = lisentner;
    }

    @Override
    public void run() {
        // 订阅
        SysCacheServiceFacade.subscribe(UDA_CHANNEL, this.lisetner);
    }
}
