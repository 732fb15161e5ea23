/*
 * init starts a thread named KeyConfigUpdateThread that runs a KeyConfigSubscriber with the
 * injected KeyConfigListener, so keys published on the update channel are parsed in this process.
 */
package com.valdarex.tempo.sysconfig.keyconfig.service;

import com.valdarex.tempo.sysconfig.keyconfig.listener.KeyConfigListener;
import com.valdarex.tempo.sysconfig.keyconfig.listener.KeyConfigSubscriber;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service(value="tempoKeyConfigService")
public class KeyConfigService {
	private Logger log = Logger.getLogger(KeyConfigService.class);
	@Autowired
	private KeyConfigListener listener;
	
	public void init(){
		log.info("序列号热更新监听服务启动");
		Runnable sub = new KeyConfigSubscriber(listener);
		// A separate thread keeps the subscription off the caller's thread, and init returns right
		// after start.
		Thread thread = new Thread(sub);
		thread.setName("KeyConfigUpdateThread");
		thread.start();
	}
}
