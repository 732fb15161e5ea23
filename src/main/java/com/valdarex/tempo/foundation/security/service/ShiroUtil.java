package com.valdarex.tempo.foundation.security.service;

import com.valdarex.tempo.foundation.security.util.SessionUserListUtils;
import com.valdarex.tempo.jpa.log.util.LogConst;
import com.valdarex.tempo.jpa.log.util.LogServiceFacade;
import com.valdarex.tempo.jpa.log.util.LogMessage;
import com.valdarex.tempo.syscache.service.SysCacheServiceFacade;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.apache.shiro.session.Session;
import org.apache.shiro.session.SessionException;
import org.apache.shiro.session.mgt.DefaultSessionKey;
import org.apache.shiro.session.mgt.SessionManager;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Ends users' sessions on this node: kick out a login name (on every node: with the Redis system
 * cache the kick goes out as a message that each node's RedisMsgPublisListener handles), or end one
 * session by its id.
 */
@Service
public class ShiroUtil {

	private static final Logger LOGGER = Logger.getLogger(ShiroUtil.class);

	@Autowired
	private SessionManager sessionManager;

	@Autowired
	private SessionUserListUtils sessionUserListUtils;

	/** Ends every session of the login name; {"status": "true"} when done. */
	public Map<String, String> kickOutUser(String loginName) {
		Map<String, String> result = new HashMap<String, String>();
		if ("redis".equals(SysCacheServiceFacade.getCacheType())) {
			SysCacheServiceFacade.publishKickMsg(loginName);
		} else {
			List<String> sessionIds = sessionUserListUtils.getCacheUserSessionIdList(loginName);
			if (sessionIds != null) {
				for (String sessionId : new ArrayList<String>(sessionIds)) {
					clearAuthenticationInfo(sessionId);
				}
			}
			sessionUserListUtils.removeCacheSessionIdListById(loginName);
		}
		LogServiceFacade.noteSystemConfigLog(new LogMessage("踢出在线用户[" + loginName + "]", LogConst.LOG_OPERATION_OTHER,
				LogConst.LOG_STATUS_SUCCEED, LogConst.LOG_FUNCMODULE_ONLINEUSER_MANAGE, 0));
		result.put("status", "true");
		return result;
	}

	/** Ends the session of this id (its user is logged out); an id this node does not hold is ignored. */
	public void clearAuthenticationInfo(String sessionId) {
		try {
			Session session = sessionManager.getSession(new DefaultSessionKey(sessionId));
			if (session != null) {
				session.stop();
			}
		} catch (SessionException e) {
			LOGGER.info("session " + sessionId + " is not on this node or has ended: " + e.getMessage());
		}
		sessionUserListUtils.removeCacheSession(sessionId);
	}
}
