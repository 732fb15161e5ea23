package com.valdarex.tempo.designer.bicommon.runtime.service;

import com.valdarex.tempo.designer.bicommon.runtime.model.RuntimeUpload;

/**
 * 发布(运行态)的场景图片.
 */
public interface IRuntimeUploadService {

	/** 图片, 没有时为 null */
	RuntimeUpload getRuntimeUpload(String id);
}
