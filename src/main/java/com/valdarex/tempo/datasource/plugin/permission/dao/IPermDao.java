/*
 * Declares the data access calls behind permission management. These cover listing datasources for
 * a tenant, deleting, inserting and querying a subject's datasource and table permissions, and
 * looking up data package and table names for lists of ids.
 */
package com.valdarex.tempo.datasource.plugin.permission.dao;

import com.valdarex.tempo.datasource.model.DataSourceModel;
import com.valdarex.tempo.datasource.plugin.permission.model.DataSourcePermission;
import com.valdarex.tempo.datasource.plugin.permission.model.TablePermission;

import java.util.List;
import java.util.Map;

public interface IPermDao {
	
	/**
	 * 获取所有的数据源
	 */
	List<DataSourceModel> queryDataSources(String tenantId);
	
	/**
	 * 根据主体id删除数据源权限
	 * @param objId
	 */
	boolean deletePermByObjId(String objId);
	
	/**
	 * 根据主体id 删除表权限
	 * @param objId
	 */
	boolean deleteTablePermByObjId(String objId);
	
	boolean insertPerm(DataSourcePermission dsPerm);
	
	boolean insertTablePerm(TablePermission tablePerm);
	
	/**
	 * 根据主体id获取数据源权限
	 * @param objId
	 */
	List<DataSourcePermission> queryPermByObjId(String objId);
	
	/**
	 * 根据引用id获取表的权限
	 * @param refId
	 */
	List<TablePermission> queyTablePermByRefId(List<String> refId);
	
	/**
	 * 获取datapackage对应的名称
	 * @param dpOrgUserIds
	 */
	List<Map<String,Object>> getDataPackageInfo(List<String> dpOrgUserIds);
	
	/**
	 * 获取table对应的名称
	 * @param dpOrgUserIds
	 */
	List<Map<String,Object>> getTableByDataPackageIds(List<String> dpOrgUserIds);
	
}
