/*
 * Spring service that lists, looks up and deletes upload records by passing each call unchanged to
 * the upload data DAO and returning its result. Paging, filtering and the count returned by
 * removal therefore all come from the DAO.
 */
package com.valdarex.tempo.uploaddata.service.impl;

import com.valdarex.tempo.jpa.web.GridView;
import com.valdarex.tempo.jpa.web.PageAble;
import com.valdarex.tempo.uploaddata.dao.IUploadDataDao;
import com.valdarex.tempo.uploaddata.model.UploadDataRecord;
import com.valdarex.tempo.uploaddata.service.IUploadDataService;

import java.util.Map;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class UploadDataService implements IUploadDataService {

	public static Logger logger = Logger.getLogger(UploadDataService.class);

	/**
	 * Filled by Spring field injection; an instance built with new keeps this null.
	 */
	@Autowired
	private IUploadDataDao uploadDataDao;

	@Override
	public GridView listRecord(Map<String, Object> queryParams, PageAble pager) {
		return uploadDataDao.listRecord(queryParams, pager);
	}

	@Override
	public int removeRecordById(String id) {
		return uploadDataDao.removeRecordById(id);
	}

	@Override
	public UploadDataRecord findRecordById(String id) {
		return uploadDataDao.findRecordById(id);
	}
}
