package com.valdarex.tempo.designer.bicommon.upload.dao.impl;

import com.valdarex.tempo.designer.bicommon.upload.dao.ISceneUploadDao;
import com.valdarex.tempo.designer.bicommon.upload.model.SceneUpload;
import com.valdarex.tempo.jpa.dao.IBaseDao;

import java.io.Serializable;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

@Repository
public class SceneUploadDao implements ISceneUploadDao {

	private static final String GET_UPLOAD_BY_ID = "from SceneUpload where id = ?";

	@Autowired
	private IBaseDao<SceneUpload, Serializable> baseDao;

	@Override
	public byte[] getImage(String id) {
		SceneUpload upload = baseDao.get(GET_UPLOAD_BY_ID, id);
		return upload == null ? null : upload.getContent();
	}

	@Override
	public String getImageName(String id) {
		SceneUpload upload = baseDao.get(GET_UPLOAD_BY_ID, id);
		return upload == null ? null : upload.getName();
	}
}
