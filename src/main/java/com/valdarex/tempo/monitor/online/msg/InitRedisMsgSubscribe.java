/*
 * Loads the online-user session cache when init is called and, only when the system cache type is
 * "redis", starts a thread whose run method subscribes RedisMsgPublisListener to kick messages.
 * Without redis, only the local cache is loaded.
 */
package com.valdarex.tempo.monitor.online.msg;

import com.valdarex.tempo.foundation.security.util.SessionUserListUtils;
import com.valdarex.tempo.syscache.service.SysCacheServiceFacade;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service("initRedisMsgSubscribe")
public class InitRedisMsgSubscribe implements Runnable {

    private static final Logger LOGGER = Logger.getLogger(InitRedisMsgSubscribe.class);

    @Autowired
    private SessionUserListUtils sessionUserListUtils;
    @Autowired
    private RedisMsgPublisListener redisMsgPublisListener;

    /**
     * 系统初始化人员缓存
     */
    public void init() {
        sessionUserListUtils.initCacheSessionList();
        if (SysCacheServiceFacade.getCacheType() != null && "redis".equals(SysCacheServiceFacade.getCacheType())) {
            // The subscription runs on its own thread, so init returns without waiting for the
            // subscribe call.
            Thread thread = new Thread(this);
            thread.start();
        }
    }

    @Override
    public void run() {
        LOGGER.info("在线人员消息监听服务启动");
        SysCacheServiceFacade.subscribeKickMsg(redisMsgPublisListener);
    }

}
