/*
 * No-op implementation of the CAS sync facade, registered under its own bean name: every method
 * returns null, and nothing is read or written.
 */
package com.valdarex.tempo.organization.sync.cas.facade;

import java.util.Map;

import org.apache.shiro.session.Session;
import org.springframework.stereotype.Service;

@Service("tempo.cas.default.service")
public class DefaultSyncCasService implements ISyncCasFacade {

	@Override
	public Object getUserName() {
		return null;
	}
	
	@Override
	public Map<String, Object> syncUsersProcess(Session session, Map<String, Object> params) {
		return null;
	}
	@Override
	public Map<String, Object> syncOrgProcess(Session session, Map<String, Object> params) {
		return null;
	}

	@Override
	public String getUserJSON(Session session) {
		return null;
	}

	public String getOrgJSON(Session session){
		return null;
	}

}
