/*
 * Takes messages from the key update channel and passes each non-null one to
 * AuthorityLoader.parsePrivateKey, discarding the result, so this process reloads a key published
 * by KeyConfigController.
 */
package com.valdarex.tempo.sysconfig.keyconfig.listener;

import com.valdarex.tempo.base.authority.AuthorityLoader;

import org.apache.log4j.Logger;
import org.springframework.stereotype.Service;

import redis.clients.jedis.JedisPubSub;

@Service
public class KeyConfigListener extends JedisPubSub{
	private static final Logger LOGGER = Logger.getLogger(KeyConfigListener.class);
	@Override
	public void onMessage(String channel, String message) {
		LOGGER.info("get key message : " + message);
		if(message != null){
			AuthorityLoader.parsePrivateKey(message);
		}
	}

	
}
