/*
 * A service contract for browsing the data sources a caller may see, along with their table trees
 * and columns. It also reads paged rows and row counts from one table or SQL dataset. The table
 * and query methods take a TableInfo, which readTableInfo builds from a request map. They report
 * data-access failures as ODAException.
 */
package com.valdarex.tempo.dataview.service;

import com.valdarex.tempo.cube.TempoDataGrid;
import com.valdarex.tempo.datasource.model.DataSourceModel;
import com.valdarex.tempo.datasource.plugin.metadata.model.MetaDataModel;
import com.valdarex.tempo.dataview.model.TableInfo;
import com.valdarex.tempo.jpa.web.PageAble;
import com.valdarex.tempo.oda.ODAException;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public interface IDataViewService {
	
	/**
	 * 
	 * <p>note:判断当前用户角色是否包含管理员</p>
	 *
	 * @param roleCode
	 * @return
	 */
	public boolean isAdminRole(String roleCode);
	
	/**
	 * Loads the table tree for the data source named in the metadata model, with permissions
	 * applied; the map carries success and data entries.
	 */
	public Map<String, Object> listTables(MetaDataModel metaDataModel);
	/***
	 * 获取数据源列表，（包括数据模型）
	 *
	 * @return
	 */
	public List<Map<String, Object>> listDatasource();

	/**
	 * 
	 * <p>note:获取数据源列表，type为null包括所有</p>
	 *
	 * @param type
	 * @return
	 */
	public List<Map<String, Object>> listDatasource(String type);

	/**
	 * 获取表的列信息
	 *
	 * @param info
	 *            表信息
	 * @return
	 * @throws ODAException
	 */
	public List<Map<String, Object>> tableColumns(TableInfo info) throws ODAException;

	/**
	 * <p>note</p>
	 * <p>ModelName:获取表的数据</P>
	 * @param tableInfo
	 * @param pager
	 * @return
	 * @throws ODAException
	 */
	public HashMap<String, Object> tableDatas(TableInfo tableInfo, PageAble pager) throws ODAException;
	
	/**
	 * Runs a count query for the table and returns a grid whose first row holds ROWCOUNTVALUE.
	 */
	public TempoDataGrid tableRowDataCount(DataSourceModel dsm, TableInfo tableInfo, PageAble pager) throws ODAException;
	
	public TableInfo readTableInfo(Map<String, Object> map);

	/**
	 * Wraps that row count in a map under dataGridCount.
	 */
	public HashMap<String, Object> getTableDatasCount(TableInfo tableInfo,PageAble pager) throws ODAException;

	/**
	 * <p>note</p>
	 * <p>ModelName:加载数据源下所有表</P>
	 * @param dsId
	 * @return
	 * @throws ODAException
	 */
	public List<Map<String, Object>> listAllTables(String dsId) throws ODAException;

	/**
	 * Returns one page of rows, or null when the caller may see no columns.
	 */
	public TempoDataGrid tableRowData(DataSourceModel app, TableInfo ti, PageAble pager) throws ODAException;

}
