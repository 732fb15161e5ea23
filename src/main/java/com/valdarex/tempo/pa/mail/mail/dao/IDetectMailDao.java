/*
 * Declares queries that return all subscriptions, all runtime resources grouped in lists under
 * string keys, and all data source names as a string-to-string map.
 */
package com.valdarex.tempo.pa.mail.mail.dao;

import com.valdarex.tempo.designer.bicommon.runtime.model.RuntimeResource;
import com.valdarex.tempo.portal.model.SubInfo;

import java.util.List;
import java.util.Map;

public interface IDetectMailDao {
	/**
	 * 
	* @return List<SubInfo>
	 */
	public List<SubInfo> listAllSubs();
	
	/**
	 * 查询所有的资源
	* @return Map<String,List<RuntimeResource>>
	 */
	public Map<String ,List<RuntimeResource>> listAllResource();
	/**
	 * 查询所有的数据源名称
	* @return Map<String,String>
	 */
	public  Map<String,String> listAllDsName();
}
