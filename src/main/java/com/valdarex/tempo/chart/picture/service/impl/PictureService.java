/*
 * Implements the picture lookups by passing each id unchanged to the injected scene upload
 * data-access object. Whatever that object returns goes straight back to the caller.
 */
package com.valdarex.tempo.chart.picture.service.impl;

import com.valdarex.tempo.chart.picture.service.IPictureService;
import com.valdarex.tempo.designer.bicommon.upload.dao.ISceneUploadDao;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class PictureService implements IPictureService {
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
