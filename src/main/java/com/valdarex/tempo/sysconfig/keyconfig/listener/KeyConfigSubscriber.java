/*
 * Runnable that, when run, subscribes the given JedisPubSub listener to CHANNEL through
 * SysCacheServiceFacade.
 */
package com.valdarex.tempo.sysconfig.keyconfig.listener;

import com.valdarex.tempo.syscache.service.SysCacheServiceFacade;

import redis.clients.jedis.JedisPubSub;

public class KeyConfigSubscriber implements Runnable {
	/**
	 * Must equal the literal KeyConfigController publishes to, or no update is received.
	 */
	public static final String CHANNEL = "SYSTEM_PF_SERIES_NUMBER_UPDATE_CHANNEL";
	private JedisPubSub lisetner;
	public KeyConfigSubscriber(JedisPubSub lisentner){
		this.lisetner = lisentner;
	}
	@Override
	public void run() {
		SysCacheServiceFacade.subscribe(CHANNEL, lisetner);
	}

}
