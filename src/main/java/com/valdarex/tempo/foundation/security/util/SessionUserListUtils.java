package com.valdarex.tempo.foundation.security.util;

import com.valdarex.tempo.syscache.service.SysCacheServiceFacade;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Service;

/**
 * The online users, kept in the system cache (local or Redis, shared by the nodes): the sessions
 * (session id -> what the login put in it: userid, usercode, username, loginname, deptname,
 * orgname, ip, logintime) and each login name's session ids.
 */
@Service
public class SessionUserListUtils {

	/** session id -> user information of the session */
	private static final String SESSION_LIST_KEY = "TEMPO_ONLINE_SESSION_LIST";

	/** login name -> session ids */
	private static final String USER_SESSION_IDS_KEY = "TEMPO_ONLINE_USER_SESSION_IDS";

	/** Starts the lists empty: sessions of an earlier run are gone. */
	public synchronized void initCacheSessionList() {
		SysCacheServiceFacade.put(SESSION_LIST_KEY, new HashMap<String, Map<String, Object>>());
		SysCacheServiceFacade.put(USER_SESSION_IDS_KEY, new HashMap<String, List<String>>());
	}

	@SuppressWarnings("unchecked")
	public Map<String, Map<String, Object>> getCacheSessionList() {
		Object list = SysCacheServiceFacade.get(SESSION_LIST_KEY);
		return list == null ? new HashMap<String, Map<String, Object>>() : (Map<String, Map<String, Object>>) list;
	}

	@SuppressWarnings("unchecked")
	public Map<String, List<String>> getAllCacheUserSessionIdList() {
		Object ids = SysCacheServiceFacade.get(USER_SESSION_IDS_KEY);
		return ids == null ? new HashMap<String, List<String>>() : (Map<String, List<String>>) ids;
	}

	/** The session ids of a login name, null when it has none. */
	public List<String> getCacheUserSessionIdList(String loginName) {
		return getAllCacheUserSessionIdList().get(loginName);
	}

	/** Adds (or replaces) a session of a login name. */
	public synchronized void addCacheSession(String sessionId, String loginName, Map<String, Object> userInfo) {
		removeCacheSession(sessionId);
		Map<String, Map<String, Object>> sessions = getCacheSessionList();
		sessions.put(sessionId, new HashMap<String, Object>(userInfo));
		Map<String, List<String>> users = getAllCacheUserSessionIdList();
		List<String> ids = users.get(loginName);
		if (ids == null) {
			ids = new ArrayList<String>();
			users.put(loginName, ids);
		}
		ids.add(sessionId);
		SysCacheServiceFacade.put(SESSION_LIST_KEY, sessions);
		SysCacheServiceFacade.put(USER_SESSION_IDS_KEY, users);
	}

	/** Removes one session (logout, expiry). */
	public synchronized void removeCacheSession(String sessionId) {
		Map<String, Map<String, Object>> sessions = getCacheSessionList();
		Map<String, Object> info = sessions.remove(sessionId);
		if (info == null) {
			return;
		}
		Map<String, List<String>> users = getAllCacheUserSessionIdList();
		String loginName = (String) info.get("loginname");
		List<String> ids = users.get(loginName);
		if (ids != null) {
			ids.remove(sessionId);
			if (ids.isEmpty()) {
				users.remove(loginName);
			}
		}
		SysCacheServiceFacade.put(SESSION_LIST_KEY, sessions);
		SysCacheServiceFacade.put(USER_SESSION_IDS_KEY, users);
	}

	/** Removes every session of a login name (the user was kicked out). */
	public synchronized void removeCacheSessionIdListById(String loginName) {
		Map<String, List<String>> users = getAllCacheUserSessionIdList();
		List<String> ids = users.remove(loginName);
		Map<String, Map<String, Object>> sessions = getCacheSessionList();
		if (ids != null) {
			for (String id : ids) {
				sessions.remove(id);
			}
		}
		SysCacheServiceFacade.put(SESSION_LIST_KEY, sessions);
		SysCacheServiceFacade.put(USER_SESSION_IDS_KEY, users);
	}
}
