/*
 * Declares the service layer for API client codes. Paged listings take a raw request parameter
 * map, and status is passed as a boolean, which the implementation turns into the stored string
 * form. In the implementation, listApiCodeByApiId is answered from the in-memory cache rather than
 * the database.
 */
package com.valdarex.tempo.sysconfig.webapi.service;

import com.valdarex.tempo.jpa.web.GridView;
import com.valdarex.tempo.sysconfig.webapi.model.TempoApiCodeInfo;

import java.util.List;
import java.util.Map;

public interface ITempoApiInfoService {

	GridView listApiCodeInfos(Map params);

	boolean isExist(String code, String apiId);

	boolean saveCodeInfo(TempoApiCodeInfo info);

	void updateStatus(String apiId, String clientCode, boolean status);

	boolean removeClientCode(String apiId, String clientCode);

	List<TempoApiCodeInfo> listAllApiCodes();

	List<TempoApiCodeInfo> listApiCodeByApiId(String apiId);

	GridView listEnabledApiCodeInfos(Map params);

}
