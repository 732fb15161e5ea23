package com.valdarex.tempo.runtime.publish.service.impl;

import com.valdarex.tempo.jpa.dao.IBaseDao;
import com.valdarex.tempo.runtime.publish.model.AchievementBrowseHistory;
import com.valdarex.tempo.runtime.publish.service.IAchievementBrowseHistoryService;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class AchievementBrowseHistoryService implements IAchievementBrowseHistoryService {

	private static final String LIST_BY_USER = "from AchievementBrowseHistory where userId = ? order by browseTime desc";

	@Autowired
	private IBaseDao<AchievementBrowseHistory, String> baseDao;

	@Override
	public List<AchievementBrowseHistory> listAchievementBrowseHistory(String userId) {
		return baseDao.list(LIST_BY_USER, userId);
	}
}
