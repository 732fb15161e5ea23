package com.valdarex.tempo.datasource.model.achieveclassify.dao.impl;

import com.valdarex.tempo.datasource.model.achieveclassify.dao.IAchieveFolder;
import com.valdarex.tempo.datasource.model.achieveclassify.model.AchieveFolder;
import com.valdarex.tempo.jpa.dao.IBaseDao;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

@Repository
public class AchieveFolderDao implements IAchieveFolder {

	private static final String LIST_ALL = "from AchieveFolder";

	private static final String LIST_BY_TENANT = "from AchieveFolder where tenantId = ?";

	@Autowired
	private IBaseDao<AchieveFolder, String> baseDao;

	@Override
	public List<AchieveFolder> queryAllFolder(String tenantId) {
		return tenantId == null ? baseDao.list(LIST_ALL) : baseDao.list(LIST_BY_TENANT, new Object[] { tenantId });
	}
}
