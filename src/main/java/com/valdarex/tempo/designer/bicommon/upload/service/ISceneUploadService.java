package com.valdarex.tempo.designer.bicommon.upload.service;

import com.valdarex.tempo.designer.bicommon.upload.model.SceneUpload;

/**
 * 场景(设计态)图片.
 */
public interface ISceneUploadService {

	/** 图片, 没有时为 null */
	SceneUpload getSceneUpload(String id);
}
