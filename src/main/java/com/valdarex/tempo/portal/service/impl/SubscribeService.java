package com.valdarex.tempo.portal.service.impl;

import com.valdarex.tempo.portal.dao.ISubscribeDao;
import com.valdarex.tempo.portal.model.SubscribeModel;
import com.valdarex.tempo.portal.service.ISubscribeService;

import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service("subscribeService")
public class SubscribeService implements ISubscribeService {

	@Autowired
	private ISubscribeDao subscribeDao;

	@Override
	public boolean save(SubscribeModel subscribe) {
		return subscribeDao.save(subscribe);
	}

	@Override
	public List<SubscribeModel> listByUserId(String userId) {
		return subscribeDao.listByUserId(userId);
	}

	@Override
	public List<SubscribeModel> listCollectByUserId(String userId) {
		return subscribeDao.listCollectByUserId(userId);
	}

	@Override
	public SubscribeModel searchBycode(String code, String userId) {
		return subscribeDao.searchBycode(code, userId);
	}

	@Override
	public Boolean saveSubscribeBycode(String code, String isSubOrCollect, String value, String userId, String type) {
		return subscribeDao.saveSubscribeBycode(code, isSubOrCollect, value, userId, type);
	}

	@Override
	public List<Map<String, Object>> listCollectResourceByUserId(String userId, String device) {
		return subscribeDao.listCollectResourceByUserId(userId, device);
	}
}
