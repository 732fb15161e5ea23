package com.valdarex.tempo.designer.bicommon.runtime.service.impl;

import com.valdarex.tempo.designer.bicommon.runtime.model.RuntimeUpload;
import com.valdarex.tempo.designer.bicommon.runtime.service.IRuntimeUploadService;
import com.valdarex.tempo.jpa.dao.IBaseDao;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class RuntimeUploadService implements IRuntimeUploadService {

	private static final String GET_UPLOAD_BY_ID = "from RuntimeUpload where id = ?";

	private static final String SELECT_IDS_BY_PID = "SELECT ID AS ID FROM PF_TEMPO_RUNTIME_UPLOAD WHERE PID = ?";

	@Autowired
	private IBaseDao<RuntimeUpload, Serializable> baseDao;

	@Override
	public RuntimeUpload getRuntimeUpload(String id) {
		return baseDao.get(GET_UPLOAD_BY_ID, id);
	}

	/** 主题(pid)下发布的图片的 id */
	public List<String> selectIdsByPid(String pid) {
		List<String> ids = new ArrayList<String>();
		for (Map<String, Object> row : baseDao.findByNativeSQLToListMap(SELECT_IDS_BY_PID, pid)) {
			ids.add((String) row.get("ID"));
		}
		return ids;
	}
}
