package com.valdarex.tempo.runtime.publish.dao.impl;

import com.valdarex.tempo.jpa.dao.IBaseDao;
import com.valdarex.tempo.runtime.publish.dao.IAchievementBrowseHistoryDao;

import java.io.Serializable;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

@Repository
public class AchievementBrowseHistoryDao implements IAchievementBrowseHistoryDao {

	private static final String DELETE_BY_URLS = "DELETE FROM PF_TEMPO_ACHIEVE_BROWSE_HISTORY WHERE URL IN (#replace#)";

	@Autowired
	private IBaseDao<Object, Serializable> baseDao;

	@Override
	public void deleteAchievementBrowseHistory(List<String> urls) {
		if (urls == null || urls.isEmpty()) {
			return;
		}
		String marks = StringUtils.join(Collections.nCopies(urls.size(), "?"), ",");
		baseDao.executeNativeSql(DELETE_BY_URLS.replace("#replace#", marks), urls.toArray());
	}
}
