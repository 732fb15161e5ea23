package com.valdarex.tempo.designer.bicommon.upload.service.impl;

import com.valdarex.tempo.designer.bicommon.upload.model.SceneUpload;
import com.valdarex.tempo.designer.bicommon.upload.service.ISceneUploadService;
import com.valdarex.tempo.jpa.dao.IBaseDao;

import java.io.Serializable;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class SceneUploadService implements ISceneUploadService {

	private static final String GET_UPLOAD_BY_ID = "from SceneUpload where id = ?";

	@Autowired
	private IBaseDao<SceneUpload, Serializable> baseDao;

	@Override
	public SceneUpload getSceneUpload(String id) {
		return baseDao.get(GET_UPLOAD_BY_ID, id);
	}
}
