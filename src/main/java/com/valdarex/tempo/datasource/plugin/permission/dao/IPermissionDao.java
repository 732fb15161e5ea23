/*
 * Declares queries that resolve datasources and their permission records. These cover datasources
 * reachable through a list of user and role ids, lookup by one code or several codes, table
 * permissions and data privilege columns by reference, data privileges by datasource code, and
 * table or datasource permissions by datasource or data package.
 */
package com.valdarex.tempo.datasource.plugin.permission.dao;

import com.valdarex.tempo.datasource.model.DataSourceModel;
import com.valdarex.tempo.datasource.plugin.dataprivilege.model.TempoDataPrivilege;
import com.valdarex.tempo.datasource.plugin.dataprivilege.model.TempoDataPrivilegeCol;
import com.valdarex.tempo.datasource.plugin.permission.model.DataSourcePermission;
import com.valdarex.tempo.datasource.plugin.permission.model.TablePermission;

import java.util.List;
import java.util.Map;

/**
 * dao interface
 */

public interface IPermissionDao {

	List<DataSourceModel> queryDataSourceByPerm(List<String> userRoleIDs);
	
	List<DataSourceModel> queryDataSourceByPermNoModel(List<String> userRoleIDs);

	List<DataSourcePermission> queryPermissonDataSourceById(String type, List<String> ids);

	DataSourceModel queryDataSourceByCode(String code);

	DataSourceModel queryDataSourceLib();

	List<DataSourceModel> queryModelDataSource(String dsCode);

	List<DataSourceModel> queryDataSourceByCodes(List<String> codes);

	List<TablePermission> queryTablePermByRefId(List<String> ids);

	/**
	 * Takes its query arguments as a plain Object array, so their count and order must match what
	 * the implementation expects.
	 */
	List<TempoDataPrivilegeCol> queryDataPrivilegeColByRefId(Object[] args);

	List<TempoDataPrivilege> queryDataPrivilegeByDsCode(String dsCode);

	List<Map<String, Object>> queryProgenyPermOrgInfo();

	List<DataSourcePermission> queryDataSourcePermissionByDsId(String dsId);

	List<TablePermission> queryTablePermissionByDataPackageId(String dsCode);
	
	List<TablePermission> queryTablePermissionByDsId(String dsCode);
	
}
