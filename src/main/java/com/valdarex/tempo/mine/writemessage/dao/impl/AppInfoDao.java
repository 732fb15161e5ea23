/*
 * Stores and reads AppInfo rows through the generic base DAO.
 */
package com.valdarex.tempo.mine.writemessage.dao.impl;

import com.valdarex.tempo.jpa.dao.IBaseDao;
import com.valdarex.tempo.mine.writemessage.dao.IAppInfoDao;
import com.valdarex.tempo.mine.writemessage.model.AppInfo;
import com.valdarex.tempo.utils.IDGenerator;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

@Repository
public class AppInfoDao implements IAppInfoDao {
	
	private static final String QUERY_APPINFO = "from AppInfo where exeId = ?";
	
	@Autowired
	private IBaseDao<AppInfo, Long > basedao;

	@Override
	public boolean saveAppInfo(AppInfo appInfo) {
		// A fresh UUID overwrites any id that came with the request, so each saved report gets its
		// own id. Success means save returned a non-null entity.
		appInfo.setId(IDGenerator.getUUID());
		AppInfo bean = basedao.save(appInfo);
		return null != bean;
	}
	
	@Override
	public List<AppInfo> queryAppInfo(String exid){
		 // The execution id fills the query's single placeholder, so every report stored under
		 // that exeId comes back.
		 List<AppInfo> result = basedao.list(QUERY_APPINFO,new String[]{exid});
		 return result;
	}
}
