/*
 * Manages access grants of a published service, with each call passing straight to the DAO keyed
 * by service id. A grant is added or removed singly or for a whole service, matchAuth reports
 * whether a client code is granted, and countByServiceId gives how many grants exist.
 */
package com.valdarex.tempo.designer.mine.publish.service.impl;

import com.valdarex.tempo.designer.mine.publish.dao.IFlowPublishServiceAuthDao;
import com.valdarex.tempo.designer.mine.publish.model.FlowPublishServiceAuth;
import com.valdarex.tempo.designer.mine.publish.service.IFlowPublishServiceAuth;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class FlowPublishServiceAuthImpl implements IFlowPublishServiceAuth {

	@Autowired
	private IFlowPublishServiceAuthDao dao;

	@Override
	public void removeByServiceid(String serviceid) {
		dao.removeByServiceid(serviceid);
	}

	@Override
	public void save(FlowPublishServiceAuth auth) {
		dao.save(auth);
	}

	@Override
	public void remove(String serviceid, String authid) {
		dao.remove(serviceid, authid);
	}

	/**
	 * Returns the DAO's answer as is: true when the client code holds a grant for this service.
	 */
	@Override
	public boolean matchAuth(String serviceId, String clientCode) {
		return dao.matchAuth(serviceId, clientCode);
	}

	@Override
	public int countByServiceId(String id) {
		return dao.countByServiceId(id);
	}

}
