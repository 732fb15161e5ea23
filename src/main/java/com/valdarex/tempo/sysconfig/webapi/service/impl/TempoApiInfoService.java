/*
 * Thin service over the DAO. Paged listings build a page object from the request map and take the
 * "apiId" entry from that same map. The other methods forward their arguments unchanged, except
 * that the boolean status becomes "1" or "0". Only listApiCodeByApiId reads TempoApiCodeManager's
 * cache. None of the write methods here touch that cache, so a caller that changes data must also
 * call the matching static TempoApiCodeManager method to keep both in step.
 */
package com.valdarex.tempo.sysconfig.webapi.service.impl;

import com.valdarex.tempo.jpa.web.GridView;
import com.valdarex.tempo.jpa.web.PageAble;
import com.valdarex.tempo.sysconfig.webapi.dao.ITempoApiInfoDao;
import com.valdarex.tempo.sysconfig.webapi.model.TempoApiCodeInfo;
import com.valdarex.tempo.sysconfig.webapi.service.ITempoApiInfoService;
import com.valdarex.tempo.sysconfig.webapi.util.TempoApiCodeManager;

import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class TempoApiInfoService implements ITempoApiInfoService {

	@Autowired
	private ITempoApiInfoDao tempoApiInfoDao;

	@Override
	public GridView listApiCodeInfos(Map params) {
		PageAble pa = PageAble.createPage(params);
		// The cast expects the "apiId" entry to be a String; if the key is absent, null is passed
		// to the query.
		String apiId = (String) params.get("apiId");
		return tempoApiInfoDao.listApiCodeInfos(apiId, pa);
	}

	@Override
	public boolean isExist(String code, String apiId) {
		return tempoApiInfoDao.isExist(code, apiId);

	}

	@Override
	public boolean saveCodeInfo(TempoApiCodeInfo info) {
		return tempoApiInfoDao.saveCodeInfo(info);
	}

	@Override
	public void updateStatus(String apiId, String clientCode, boolean status) {
		// true is stored as "1" and false as "0"; the enabled filters match only "1".
		tempoApiInfoDao.updateStatus(apiId, clientCode, status?"1":"0");
	}

	@Override
	public boolean removeClientCode(String apiId, String clientCode) {
		return tempoApiInfoDao.removeClientCode(apiId, clientCode);
	}

	@Override
	public List<TempoApiCodeInfo> listAllApiCodes() {
		return tempoApiInfoDao.listAllApiCodes();
	}

	@Override
	public List<TempoApiCodeInfo> listApiCodeByApiId(String apiId) {
		// Served from the cache, so the result depends on init having run and on later cache
		// updates. It is null when the API id has no entry.
		return TempoApiCodeManager.getCacheData(apiId);
	}

	@Override
	public GridView listEnabledApiCodeInfos(Map params) {
		PageAble pa = PageAble.createPage(params);
		String apiId = (String) params.get("apiId");
		return tempoApiInfoDao.listEnabledApiCodeInfos(apiId, pa);
	}

}
