/*
 * Serves achievement-management reads by handing each call straight to the injected achievement
 * DAO and returning its result unchanged, whether a project, a theme or scene list, a runtime
 * theme or summary text. The class-level @Transactional with REQUIRED propagation makes each
 * public method join the caller's transaction or start its own.
 */
package com.valdarex.tempo.achievemgt.service.impl;

import com.valdarex.tempo.achievemgt.dao.IAchievementManageDao;
import com.valdarex.tempo.achievemgt.service.IAchievementManageService;
import com.valdarex.tempo.project.model.Project;
import com.valdarex.tempo.user.dao.IUserDao;

import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

/**
 * 成果管理服务实现。
 * 
 */
@Service
@Transactional(propagation = Propagation.REQUIRED)
public class AchievementManageServiceImpl implements IAchievementManageService {

	@Autowired
	private IAchievementManageDao achievementManageDao;
	
	@Autowired
	private IUserDao userDao;
	
	@Override
	public Project queryProjectById(String projectId) {
		return this.achievementManageDao.queryProjectById(projectId);
	}
	
	/**
	 * Unlike getAllScenes, the whole params map is handed to the DAO.
	 */
	@Override
	public List<Map<String, Object>> getAllTheme(Map<String, String> params) {
		return this.achievementManageDao.queryAllTheme(params);
	}

	@Override
	public List<Map<String, Object>> getAllScenes(Map<String, String> params) {
		// Only the pid entry of the map reaches the DAO; other keys are ignored, and a missing pid
		// is passed on as null.
		String pid = params.get("pid");
		List<Map<String, Object>> scenes =  this.achievementManageDao.queryAllScene(pid);
		return scenes;
	}

	@Override
	public String querySummaryInfo(String project) {
		return this.achievementManageDao.querySummaryInfo(project);
	}

	@Override
	public Map<String, Object> getRuntimeTheme(String id) {
		return this.achievementManageDao.queryRuntimeTheme(id);
	}

	@Override
	public List<Map<String, Object>> getUnPublishResource(String id) {
		return this.achievementManageDao.queryUnPublishScene(id);
	}

}
