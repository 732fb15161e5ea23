/*
 * Implements the image lookups by passing each id straight to the scene upload DAO, with no checks
 * or conversion. A missing or null id yields whatever that DAO returns for it.
 */
package com.valdarex.tempo.chart.changeimage.service.impl;

import com.valdarex.tempo.chart.changeimage.service.IChangeImageService;
import com.valdarex.tempo.designer.bicommon.upload.dao.ISceneUploadDao;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ChangeImageService implements IChangeImageService{
	@Autowired
	private ISceneUploadDao sceneUploadDao;

	@Override
	public byte[] getImage(String id) {
		return sceneUploadDao.getImage(id);
	}

	@Override
	public String getImageName(String id) {
		return sceneUploadDao.getImageName(id);
	}

}
