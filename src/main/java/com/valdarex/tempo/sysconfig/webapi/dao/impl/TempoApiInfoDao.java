/*
 * Runs each client-code operation as a positional HQL string through the injected generic base
 * DAO. Every method binds its arguments in the order the placeholders appear in the query. Some
 * methods then turn the DAO result into a boolean. Status is stored as a string, and the enabled
 * listing matches only '1'.
 */
package com.valdarex.tempo.sysconfig.webapi.dao.impl;

import com.valdarex.tempo.jpa.dao.IBaseDao;
import com.valdarex.tempo.jpa.web.GridView;
import com.valdarex.tempo.jpa.web.PageAble;
import com.valdarex.tempo.sysconfig.webapi.dao.ITempoApiInfoDao;
import com.valdarex.tempo.sysconfig.webapi.model.TempoApiCodeInfo;
import com.valdarex.tempo.utils.IDGenerator;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

@Repository
public class TempoApiInfoDao implements ITempoApiInfoDao {

	private static final String LIST_APICODE_INFOS = "from TempoApiCodeInfo where apiId = ?";

	private static final String LIST_APICODE_INFOS_ENABLED = "from TempoApiCodeInfo where apiId = ? and status='1'";

	private static final String IS_EXIST = "from TempoApiCodeInfo where apiId = ? and clientCode = ?";

	private static final String UPDATE_STATUS = "update TempoApiCodeInfo set status = ? where apiId = ? and clientCode = ?";

	private static final String DELETE_CLIENTCODE = "delete TempoApiCodeInfo where apiId = ? and clientCode = ?";

	private static final String LIST_ALL_APICODES = "from TempoApiCodeInfo";

	@Autowired
	private IBaseDao<TempoApiCodeInfo, Long> basedao;

	@Override
	public GridView listApiCodeInfos(String apiId, PageAble pa) {
		return basedao.list(LIST_APICODE_INFOS, new Object[] { apiId }, pa);
	}

	@Override
	public boolean isExist(String code, String apiId) {
		// The parameters arrive as (code, apiId) but are bound as apiId then code, to match the
		// placeholder order in IS_EXIST. Any matching row makes the result true.
		return basedao.list(IS_EXIST, new Object[] { apiId, code }).size() > 0;
	}

	@Override
	public boolean saveCodeInfo(TempoApiCodeInfo info) {
		// A new UUID replaces any id the caller set before saving. Success means save returned a
		// non-null value.
		info.setId(IDGenerator.getUUID());
		return basedao.save(info) != null;
	}

	@Override
	public void updateStatus(String apiId, String clientCode, String status) {
		// The status is bound first because the SET placeholder comes before the two WHERE
		// placeholders.
		basedao.update(UPDATE_STATUS, new Object[] { status, apiId, clientCode });
	}

	@Override
	public boolean removeClientCode(String apiId, String clientCode) {
		// Returns true only when the delete reports at least one affected row, so an unknown API
		// id and code pair gives false.
		return basedao.delete(DELETE_CLIENTCODE, new Object[] { apiId, clientCode }) > 0;
	}

	@Override
	public List<TempoApiCodeInfo> listAllApiCodes() {
		return basedao.list(LIST_ALL_APICODES);
	}

	@Override
	public GridView listEnabledApiCodeInfos(String apiId, PageAble pa) {
		return basedao.list(LIST_APICODE_INFOS_ENABLED, new Object[] { apiId }, pa);
	}

}
