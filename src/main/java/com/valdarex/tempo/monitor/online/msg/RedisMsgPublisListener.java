/*
 * Handles kick messages received over Redis pub/sub, where the message text is a login name. Each
 * cached session id for that name is cleared from Shiro, and then the name's session id list is
 * removed from the cache. Errors are logged and never thrown back to the subscriber.
 */
package com.valdarex.tempo.monitor.online.msg;

import com.valdarex.tempo.foundation.security.service.ShiroUtil;
import com.valdarex.tempo.foundation.security.util.SessionUserListUtils;

import java.util.List;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import redis.clients.jedis.JedisPubSub;

@Service
public class RedisMsgPublisListener extends JedisPubSub {

    private static final Logger LOGGER = Logger.getLogger(RedisMsgPublisListener.class);
    @Autowired
    private ShiroUtil shiroUtil;
    @Autowired
    private SessionUserListUtils sessionUserListUtils;

    @Override
    public void onMessage(String channel, String loginName) {
        LOGGER.info("收到踢人消息！" + loginName);
        try {
            // A null list means no sessions are cached; the cache entry is still removed below.
            List<String> sessionIds = sessionUserListUtils.getCacheUserSessionIdList(loginName);
            if (sessionIds != null) {
                for (int i = 0; i < sessionIds.size(); i++) {
                    String sessionId = sessionIds.get(i);
                    // Each session has its own try block, so one failed clear does not stop the
                    // rest.
                    clearShiroSession(sessionId, loginName);
                }
            }
            sessionUserListUtils.removeCacheSessionIdListById(loginName);
        } catch (Exception e) {
            LOGGER.error("踢人消息[" + loginName + "]处理异常", e);
        }
        // This runs even after an exception, because the catch above swallows it.
        super.onMessage(channel, loginName);
    }

    private void clearShiroSession(String sessionId, String loginName) {
        try {
            // Null or empty ids are skipped, so Shiro is never asked to clear them.
            if (sessionId != null && !"".equals(sessionId)) {
                shiroUtil.clearAuthenticationInfo(sessionId);
                LOGGER.info("清除shiro中用户" + loginName + " session[" + sessionId + "] 成功!");
            }
        } catch (Exception e) {
            LOGGER.error("清除shiro中用户" + loginName + " session[" + sessionId + "]处理异常: " + e.getMessage());
        }
    }
}
