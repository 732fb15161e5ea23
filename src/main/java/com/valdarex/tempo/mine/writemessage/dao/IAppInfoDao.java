/*
 * Contract for storing AppInfo reports and fetching all reports of one execution id.
 */
package com.valdarex.tempo.mine.writemessage.dao;

import com.valdarex.tempo.mine.writemessage.model.AppInfo;

import java.util.List;

public interface IAppInfoDao {

	public boolean saveAppInfo(AppInfo appInfo);

	public List<AppInfo> queryAppInfo(String exid);
	
}
