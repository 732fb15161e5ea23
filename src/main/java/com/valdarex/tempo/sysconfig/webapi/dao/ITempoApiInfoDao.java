/*
 * Declares the persistence operations for client codes tied to an API id: paged listing of all or
 * only enabled codes, an existence check, insert, status change, removal and a full unpaged read.
 */
package com.valdarex.tempo.sysconfig.webapi.dao;

import com.valdarex.tempo.jpa.web.GridView;
import com.valdarex.tempo.jpa.web.PageAble;
import com.valdarex.tempo.sysconfig.webapi.model.TempoApiCodeInfo;

import java.util.List;

public interface ITempoApiInfoDao {

	GridView listApiCodeInfos(String apiId, PageAble pa);

	/**
	 * The arguments come code first, then API id, which is the reverse of the other methods.
	 */
	boolean isExist(String code, String apiId);

	boolean saveCodeInfo(TempoApiCodeInfo info);

	void updateStatus(String apiId, String clientCode, String status);

	boolean removeClientCode(String apiId, String clientCode);

	List<TempoApiCodeInfo> listAllApiCodes();

	GridView listEnabledApiCodeInfos(String apiId, PageAble pageObject);

}
