package com.valdarex.tempo.designer.bicommon.upload.dao;

/**
 * 场景(设计态)图片的读取.
 */
public interface ISceneUploadDao {

	/** 图片内容, 没有该图片时为 null */
	byte[] getImage(String id);

	/** 图片的文件名, 没有该图片时为 null */
	String getImageName(String id);
}
