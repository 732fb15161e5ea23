package com.valdarex.tempo.datasource.plugin.permission.service;

import com.valdarex.tempo.datasource.adapter.ITypeSupporter;
import com.valdarex.tempo.datasource.model.DataSourceModel;
import com.valdarex.tempo.datasource.plugin.permission.model.DataSourcePermission;
import com.valdarex.tempo.datasource.plugin.permission.model.TablePermission;
import com.valdarex.tempo.oda.ODAException;

import java.util.List;
import java.util.Map;

/**
 * Lookups of data sources, tables and columns filtered by permission. The table and column lookups
 * declare ODAException, so callers must handle data source failures; the data source lookups
 * declare no checked exception. getColumnsByPerm takes a caller-supplied ITypeSupporter as well as
 * the catalog, schema, table and column names.
 */
public interface IPermissionService {

	/**
	 * 获取有权限的数据源
	 * @return
	 */
	public List<DataSourceModel> getDataSourcesByPerm();
	/**
	 * 获取当前用户有权限/是其所属模型的数据源
	 * @return
	 */
	public List<DataSourceModel> getDataSourcesByPermMine() ;

	/**
	 * 获取有权限的表
	 * @param dataSourceModel
	 * @return
	 * @throws ODAException
	 */
	public List<Map<String, Object>> getTablesByPerm(DataSourceModel dataSourceModel) throws ODAException;

	/**
	 * 获取当前用户，其所属模型内没有被授权的表或视图
	 * @param dataSourceModel
	 * @return
	 * @throws ODAException
	 */
	@SuppressWarnings("unchecked")
	public List<Map<String, Object>> getTablesNoPerm(DataSourceModel dataSourceModel) throws ODAException;

	/**
	 * 获取有权限的字段
	 * @param dataSourceModel
	 * @param catalog
	 * @param schema
	 * @param tableName 表名
	 * @param columnName 字段名
	 * @return
	 * @throws ODAException
	 */
	public List<Map<String, Object>> getColumnsByPerm(DataSourceModel dataSourceModel, String catalog,
													  String schema, String tableName, String columnName, String tableType, ITypeSupporter typeConvertor)
			throws ODAException;

	/**
	 * 获取有权限的字段
	 * @param dataSourceModel
	 * @param sql
	 * @param columnName
	 * @return
	 */
	public List<Map<String, Object>> getSqlColumnsByPerm(DataSourceModel dataSourceModel, String sql,
														 String columnName)throws ODAException;

	/**
	 * 获取有数据源权限的数据源
	 * @return
	 */
	public List<DataSourceModel> getDataSourcesByPermNoModel();
	/**
	 * 获取数据源
	 * @param code
	 * @return
	 */
	public DataSourceModel getDataSourceByCode(String code);

	/**
	 * 获取资源库
	 * @return
	 */
	public DataSourceModel getLibray();

	/**
	 * 获取模型的资源层数据源
	 * @param modelId
	 * @return
	 */
	public List<DataSourceModel> getModelDataSources(String modelId);

	/**
	 * 获取数据源
	 * @param codes
	 * @return
	 */
	public List<DataSourceModel> getDataSourceByCodes(List<String> codes);
	/**
	 * 根据数据源id，获取配置的数据源权限
	 * @param dsId 数据源id
	 * @return
	 */
	public List<DataSourcePermission> queryDataSourcePermissionByDsId(String dsId);
	/**
	 * 根据数据源id，获取配置的表权限
	 * @param dsId 数据源id
	 * @return
	 */
	public List<TablePermission> queryTablePermissionByDsId(String dsId);

	/**
	 * Takes no arguments, so unlike getDataSourceByCode the caller cannot choose which data source
	 * comes back.
	 */
	public DataSourceModel getWebApiDataSource();
}
