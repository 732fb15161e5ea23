/*
 * Manages which users a scene resource is submitted to. Saving replaces the whole owner set for
 * one scene code, while deletion and lookup go straight to the resource-submit DAO. In
 * saveResourceSubmit the delete runs before the inserts, so the old owners are cleared before the
 * new ones are added.
 */
package com.valdarex.tempo.achievemgt.submit.service.impl;

import com.valdarex.tempo.achievemgt.submit.dao.IResourceSubmitDao;
import com.valdarex.tempo.achievemgt.submit.model.RuntimeResourceSubmit;
import com.valdarex.tempo.achievemgt.submit.service.IResourceSubmitService;
import com.valdarex.tempo.utils.IDGenerator;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ResourceSubmitService implements IResourceSubmitService {

	@Autowired
	private IResourceSubmitDao resourceSubmitDao;
	
	@Override
	public void saveResourceSubmit(List<String> userIds, Map<String, Object> params) {
		// The casts throw ClassCastException if a value is not a String; a missing key gives null.
		String sceneCode = (String)params.get("sceneCode");
		String projectId = (String)params.get("projectId");
		String themeId = (String)params.get("themeId");
		// Existing rows for this scene code are removed first; with an empty userIds list the
		// scene is left with no owners.
		this.resourceSubmitDao.deleteByCode(Arrays.asList(new String[]{sceneCode}));
		RuntimeResourceSubmit runtimeResourceSubmit = null;
		// One row per user id, each with a fresh UUID; a repeated user id yields two rows.
		for (String userId : userIds) {
			runtimeResourceSubmit = new RuntimeResourceSubmit();
			runtimeResourceSubmit.setId(IDGenerator.getUUID());
			runtimeResourceSubmit.setCode(sceneCode);
			runtimeResourceSubmit.setUserId(userId);
			runtimeResourceSubmit.setProjectId(projectId);
			runtimeResourceSubmit.setThemeId(themeId);
			this.resourceSubmitDao.save(runtimeResourceSubmit);
		}
	}

	@Override
	public boolean deleteResourceSubmitByCode(List<String> code) {
		return this.resourceSubmitDao.deleteByCode(code);
	}

	@Override
	public List<RuntimeResourceSubmit> listByCode(String code) {
		return this.resourceSubmitDao.queryByCode(code);
	}

}
