package com.valdarex.tempo.runtime.publish.service.impl;

import com.valdarex.tempo.designer.bicommon.runtime.model.RuntimeResource;
import com.valdarex.tempo.jpa.dao.IBaseDao;
import com.valdarex.tempo.runtime.publish.service.IPublishService;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class PublishService implements IPublishService {

	private static final String LIST_BY_CODES_DEVICE = "from RuntimeResource where code in (?) and device = ?";

	private static final String LOAD_BY_CODE_DEVICE = "from RuntimeResource where device = ? and code = ?";

	@Autowired
	private IBaseDao<RuntimeResource, String> baseDao;

	@Override
	public List<RuntimeResource> listScenesByCodesDevice(List<String> codes, String device) {
		if (codes == null || codes.isEmpty()) {
			return new ArrayList<>();
		}
		return baseDao.list(LIST_BY_CODES_DEVICE, codes, device);
	}

	@Override
	public RuntimeResource loadSceneByCodeDevice(String device, String code) {
		List<RuntimeResource> found = baseDao.list(LOAD_BY_CODE_DEVICE, device, code);
		return found.isEmpty() ? null : found.get(0);
	}
}
