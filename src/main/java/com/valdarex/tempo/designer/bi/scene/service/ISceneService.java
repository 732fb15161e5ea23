package com.valdarex.tempo.designer.bi.scene.service;

import com.valdarex.tempo.resource.model.TempoResource;

/**
 * 设计态的场景.
 */
public interface ISceneService {

	/** 场景(资源 id), 没有时为 null */
	TempoResource querySceneById(String id);
}
