package com.valdarex.tempo.designer.bi.scene.service.impl;

import com.valdarex.tempo.designer.bi.scene.service.ISceneService;
import com.valdarex.tempo.jpa.dao.IBaseDao;
import com.valdarex.tempo.resource.model.TempoResource;

import java.io.Serializable;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class SceneService implements ISceneService {

	private static final String GET_SCENE_BY_ID = "from TempoResource where id = ?";

	@Autowired
	private IBaseDao<TempoResource, Serializable> baseDao;

	@Override
	public TempoResource querySceneById(String id) {
		return baseDao.get(GET_SCENE_BY_ID, id);
	}
}
