/*
 * A Spring service that lists permitted data sources and table trees, and reads column metadata,
 * paged rows and row counts for one table or SQL dataset. Data sources and columns come through
 * the injected permission service, and table trees come through the metadata service. Both
 * tableRowData and tableRowDataCount resolve visible columns with getTableColumns and build a
 * single-table PModel. That table comes from a row-privilege rule when ruleId is set, and
 * otherwise from catalog, schema and name, or from a nested SQL table. ModelAdapter turns the
 * model into SQL and ModelUtil compiles it, while tableDatas and getTableDatasCount look up the
 * data source by dsId and wrap the results in maps.
 */
package com.valdarex.tempo.dataview.service.impl;

import com.valdarex.tempo.cube.TempoDataGrid;
import com.valdarex.tempo.datasource.model.DataSourceModel;
import com.valdarex.tempo.datasource.plugin.dataprivilege.model.TempoDataPrivilege;
import com.valdarex.tempo.datasource.plugin.dataprivilege.util.PrivilegeCacheUtil;
import com.valdarex.tempo.datasource.plugin.metadata.model.MetaDataModel;
import com.valdarex.tempo.datasource.plugin.metadata.service.ILoadMetadataService;
import com.valdarex.tempo.datasource.plugin.permission.service.IPermissionService;
import com.valdarex.tempo.dataview.model.TableInfo;
import com.valdarex.tempo.dataview.service.IDataViewService;
import com.valdarex.tempo.designer.bicommon.dataset.utils.ChartDataDicUtil;
import com.valdarex.tempo.designer.bicommon.datasource.adapter.ModelAdapter;
import com.valdarex.tempo.designer.bicommon.datasource.utils.DataSourceUtils;
import com.valdarex.tempo.designer.bicommon.utils.ModelUtil;
import com.valdarex.tempo.jpa.web.PageAble;
import com.valdarex.tempo.oda.ODAException;
import com.valdarex.tempo.sql.model.core.Column;
import com.valdarex.tempo.sql.model.core.PModel;
import com.valdarex.tempo.sql.model.core.PTable;
import com.valdarex.tempo.sql.model.core.SQLTable;
import com.valdarex.tempo.sql.model.core.Table;
import com.valdarex.tempo.util.DataUtil;
import com.valdarex.tempo.util.DbUtils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class DataViewService implements IDataViewService {
	
	/**
	 * Role code that marks a system administrator; isAdminRole looks for it as one exact entry of
	 * a comma-separated list.
	 */
	private final static String ADMIN_ROLE_CODE = "XTGLY";
	/**
	 * Supplies data sources and column lists filtered by the caller's permissions.
	 */
	@Autowired
	private IPermissionService permissionService;
	/**
	 * Loads permission-filtered table trees for listTables.
	 */
	@Autowired
	private ILoadMetadataService metaDataService;
	
	

	/**
	 * Splits on commas without trimming, so "ADMIN,XTGLY" gives true but "ADMIN, XTGLY" gives
	 * false, because that entry is " XTGLY". Null or empty input gives false.
	 */
	@Override
	public boolean isAdminRole(String roleCode) {
		if(roleCode != null && roleCode.length() > 0){
			List<String> roleCodes = Arrays.asList(roleCode.split(","));
			// 判断是否是系统管理员
			return roleCodes.contains(ADMIN_ROLE_CODE);
		}
		return false;
	}
	
	@Override
	public Map<String, Object> listTables(MetaDataModel metaDataModel) {
		Map<String, Object> map = metaDataService.loadTableWithPermssion(metaDataModel);
		// A success entry equal to the string "false" returns the map untouched; otherwise its
		// data list is decorated in place and put back.
		if("false".equals(map.get("success"))){
			return map;
		}
		List<Map<String, Object>> tableList = (List<Map<String, Object>>) map.get("data");
		//添加数据源信息
		Map<String,Object> commons = new HashMap<String,Object>() ;
		// Every node of the tree, nested children included, gets this dsId, so a later column or
		// row request can name its data source.
		commons.put("dsId", metaDataModel.getDataSourceCode());
		formatTables(tableList, null, commons);
		map.put("data", tableList);
		return map;
	}

	@Override
	public List<Map<String, Object>> listAllTables(String dsId) throws ODAException {
		DataSourceModel model = permissionService.getDataSourceByCode(dsId);
		return DbUtils.getTables(model);
	}
	
	private List<Map<String,Object>> searchTables(List<Map<String,Object>> tables,String searchWord){
		if(searchWord==null || "".equals(searchWord)){
			return tables;
		}
		if(tables==null || tables.size()<=0){
			return tables;
		}
		searchWord = searchWord.toUpperCase();
		List<Map<String,Object>> list = new ArrayList<Map<String,Object>>();
		for(Map<String,Object> table:tables){
			String title = (String)table.get("title");
			String catalog = (String)table.get("catalog");
			String schema = (String)table.get("schema");
			String name = "";
			if(table.get("name")!=null){
				name = table.get("name").toString();
			}
			if( title.toUpperCase().contains(searchWord) || (schema!=null && schema.toUpperCase().contains(searchWord)) 
					|| (catalog!=null && catalog.toUpperCase().contains(searchWord)) || name.toUpperCase().contains(searchWord)){
				list.add(table);
			}
		}
		return list;
	}

	@Override
	public List<Map<String, Object>> listDatasource() {
		// A null type turns off the type filter, so every permitted data source is listed.
		return listDatasource(null);
	}

	@Override
	public List<Map<String, Object>> listDatasource(String type) {
		List<Map<String, Object>> items  = new ArrayList<Map<String, Object>>();
		// Only data sources the permission service returns are listed; a null list yields an empty
		// result.
		List<DataSourceModel>  listDataSource = permissionService.getDataSourcesByPerm();
		if(listDataSource != null){
			for(int i =0;i<listDataSource.size();i++){
				DataSourceModel imodel = listDataSource.get(i);
				Map<String, Object> item = new HashMap<String, Object>();
				item.put("id", imodel.getId());
				item.put("name", imodel.getName());
				item.put("title", imodel.getName());
				item.put("dsId", imodel.getCode());
				// The node type is always DATASOURCE; the model's own type is only used for the
				// filter below.
				item.put("type", "DATASOURCE");
				item.put("isModel", imodel.isModel());
				// Exact, case-sensitive match: type "gp" keeps only models whose getType() is
				// "gp".
				if(type != null && type.equals(imodel.getType())){
					items.add(item);
				}else if(null==type){
					items.add(item);
				}
			}
		}
		return items;
	}
	
	/***
	 * 为表树节点补充公共属性并按节点类型设置图标
	 */
	private void formatTables(List<Map<String, Object>> items, DataSourceModel model, Map<String,Object> commons) {
		// Walks the tree depth first. Commons is merged into each node before its type is read, so
		// a key in commons would overwrite the node's own value.
		for (Map<String, Object> item : items) {
			item.putAll(commons);
			// String.valueOf turns a missing type into "null", which falls through to the table
			// icon.
			String type=String.valueOf(item.get("type"));
			if ("FOLDER".equals(type)) {
				String isDataPackage=String.valueOf(item.get("isDataPackage"));
				// Only isDataPackage true (or "true") selects the data package icon; any other
				// folder gets the closed directory icon.
				if(("true").equals(isDataPackage)){
					item.put("icon", "ui-icon tempo-ui-icon tempo-ui-icon-no-mutual tempo-ui-icon-datapackage");
				}else{
					item.put("icon", "ui-icon tempo-ui-icon tempo-ui-icon-no-mutual tempo-ui-icon-tree-dir-close");
				}
			} else if ("RULE".equals(type)) {
				item.put("icon", "ui-icon tempo-ui-icon tempo-ui-icon-no-mutual tempo-ui-icon-dataset-view");
			} else {
				item.put("icon", "ui-icon tempo-ui-icon tempo-ui-icon-no-mutual tempo-ui-icon-dataset-table");
			}

			List<Map<String, Object>> children = (List<Map<String, Object>>) item.get("children");
			// Nodes without a children list are leaves and end the recursion.
			if (children != null) {
				formatTables(children, model, commons);
			}
		}
	}
	
	
	@Override
	public List<Map<String, Object>> tableColumns(TableInfo tableInfo) throws ODAException {
		// The data source resolved from dsId is also the model used for the permission checks on
		// columns.
		DataSourceModel model = permissionService.getDataSourceByCode(tableInfo.getDsId());
		return getTableColumns(model, tableInfo);
	}
	
	/**
	 * Picks the column source by whether a row-privilege rule id is present. With a rule and a
	 * rule type of MSQL, the name is a model reference: "orders" becomes "[orders]" and is
	 * compiled to SQL for the app. With a rule of any other type, columns are looked up by
	 * catalog, schema, name and table id. Without a rule, an MSQL dataset on a data source that is
	 * not a model uses its own SQL, and everything else goes by catalog, schema and name.
	 */
	private List<Map<String, Object>> getTableColumns(DataSourceModel model, TableInfo tableInfo) throws ODAException {
		List<Map<String, Object>> columns =null;
		String ruleId = tableInfo.getRuleId();
		if(ruleId!=null && !"".equals(ruleId)){
			//查1级权限
			if("MSQL".equals(tableInfo.getRuleType())){
				String sql = "["+tableInfo.getName()+"]";
				String msql = ModelUtil.compile(sql,tableInfo.getAppId(),model);		
				columns = permissionService.getSqlColumnsByPerm(model, msql, tableInfo.getRuleId()); 
			}else{
				columns = permissionService.getColumnsByPerm(model, tableInfo.getCatalog(), tableInfo.getSchema(), 
						tableInfo.getName(), tableInfo.getRuleId(), tableInfo.getTableId(), null);
			}
		}else{
			//查2级权限 数据源查权限
			if("MSQL".equals(tableInfo.getType()) && !model.isModel()){
				columns = permissionService.getSqlColumnsByPerm(model, tableInfo.getSql(), tableInfo.getRuleId());
			}else{
				columns = permissionService.getColumnsByPerm(model, tableInfo.getCatalog(), tableInfo.getSchema(), tableInfo.getName(), tableInfo.getRuleId(), tableInfo.getTableId(), null);
			}
		}
		return columns;
	}
	
	/**
	 * Builds and runs the page query; ModelUtil compiles model references in the SQL from
	 * ModelAdapter before it is executed.
	 */
	@Override
	public TempoDataGrid tableRowData(DataSourceModel model, TableInfo tableInfo, PageAble pager) throws ODAException {
		String sql = null;
		try {
			Map<String, Column> columns = DataSourceUtils.transPColumn(getTableColumns(model, tableInfo), tableInfo.getName(), 
					tableInfo.getSchema(), tableInfo.getCatalog(), tableInfo.getRuleId());
			// Returns null, not an empty grid, when no columns are visible.
			if (columns == null || columns.size() == 0) {
				return null;
			}
			ModelAdapter modelAdaper = new ModelAdapter(model, tableInfo.getAppId());
			// 分页设置
			Integer start = (pager.getPage()-1) * pager.getPageSize() +1;
			Integer end =  (pager.getPage()) * pager.getPageSize();
			Map<String,Integer> pagerMap = new HashMap<String,Integer>();
			pagerMap.put("start", start);
			pagerMap.put("end",end);
			modelAdaper.setPager(pagerMap);
			PTable ptable = new PTable();
			ptable.setColumns(columns);
			String ruleId = tableInfo.getRuleId();
			// 有行级权限规则时按规则构建查询表
			if(ruleId!=null && !"".equals(ruleId)){
				// With a rule id, the plain table is replaced by the one ModelAdapter builds from
				// the cached privilege, so catalog, schema and name are not set on it.
				TempoDataPrivilege tempoDataPrivilege = PrivilegeCacheUtil.getDataPrivilegeById(ruleId);
				ptable = modelAdaper.buildRuleSetTable(tempoDataPrivilege, DataSourceUtils.transColumn(
						getTableColumns(model, tableInfo), tableInfo.getName(), tableInfo.getSchema(), tableInfo.getCatalog(), tableInfo.getRuleId()));
				// The rule-built table is given the visible column map again after it replaces
				// ptable.
				ptable.setColumns(columns);
				ptable.setFilterNest(false);
				ptable.setUseBaseModel(false);
			}else{
				ptable.setCatalog(tableInfo.getCatalog());
				ptable.setSchema(tableInfo.getSchema());

				if ("gp".equals(model.getType())) {
					ptable.setName(formatTableName(tableInfo));
				} else {
					ptable.setName(tableInfo.getName());
				}
				// An MSQL dataset is nested as an SQL-type table under ptable, so its SQL becomes
				// the query source.
				if("MSQL".equals(tableInfo.getType())){
					// 数据集
					PTable stable = new PTable();
					stable.setName(tableInfo.getName());
					stable.setType(SQLTable.EPTableType.SQL);
					stable.setSql(tableInfo.getSql());

					List<Table> plist = new ArrayList<>();
					plist.add(stable);
					ptable.setTables(plist);
				}
			}
			
			PModel pmodel = new PModel();
			List<Table> tList = new ArrayList<>();
			tList.add(ptable);
			pmodel.setTables(tList);
			sql = modelAdaper.getSql(pmodel);
			sql = ModelUtil.compile(sql, tableInfo.getAppId(), model);
			TempoDataGrid dataGrid = DataUtil.builderTempDataGrid(sql, model,false,false);
			// Dictionary handling may return a replacement grid; when it does not, the original
			// grid is kept.
			Map<String,Object> res = ChartDataDicUtil.dicHandle(dataGrid, model, pmodel, null);
			if(res.get("dataGrid")!=null){
				dataGrid = (TempoDataGrid)res.get("dataGrid");
			}
			return dataGrid;
		} catch (ODAException e) {
			e.printStackTrace();
			throw e;
		} catch (Exception e) {
			e.printStackTrace();
			throw new ODAException(e);
		}
	}
	
	private String formatTableName(TableInfo tableInfo) {
		return tableInfo.getName();
	}
	
	@Override
	public HashMap<String, Object> tableDatas(TableInfo tableInfo, PageAble pager) throws ODAException {
		DataSourceModel model = permissionService.getDataSourceByCode(tableInfo.getDsId());
		HashMap<String, Object> map = new HashMap<String, Object>();
		TempoDataGrid dataGrid = tableRowData(model, tableInfo, pager);
		// When tableRowData returns null because no columns are visible, no "rows" key is added.
		if (dataGrid != null) {
			map.put("rows", dataGrid);
		}
		return map;
	}
	
	@Override
	public TableInfo readTableInfo(Map<String, Object> map) {
		// Copies string entries from the request map. A missing key sets null, and a non-String
		// value throws ClassCastException at its cast. No app id is read from the map.
		TableInfo info = new TableInfo();
		info.setDsId((String)map.get("dsId"));
		info.setName((String)map.get("name"));
		info.setType((String)map.get("type"));
		info.setSql((String)map.get("sql"));
		info.setSchema((String)map.get("schema"));
		info.setCatalog((String)map.get("catalog"));
		info.setOriginName((String)map.get("originName"));
		info.setRuleId((String)map.get("ruleId"));
		info.setRuleType((String)map.get("ruleType"));
		info.setTableId((String)map.get("tableId"));
		return info;
	}
	
	@Override
	public HashMap<String, Object> getTableDatasCount(TableInfo tableInfo,
			PageAble pager) throws ODAException {
		DataSourceModel model=permissionService.getDataSourceByCode(tableInfo.getDsId());
		HashMap<String, Object> map = new HashMap<String, Object>();
		TempoDataGrid dataGrid=tableRowDataCount(model, tableInfo, pager);
		BigDecimal count=new BigDecimal(0);
		// The count stays zero when no grid comes back, the grid is empty, or its first row lacks
		// ROWCOUNTVALUE. Flag is true whenever the method returns.
		if(dataGrid!=null&&dataGrid.size()>0){
			@SuppressWarnings("unchecked")
			TreeMap<String, Object> treeMap=dataGrid.get(0);
			if(treeMap.containsKey("ROWCOUNTVALUE")){
				// Going through toString lets BigDecimal accept whatever numeric type the driver
				// returns for count(1).
				count=new BigDecimal(treeMap.get("ROWCOUNTVALUE").toString());
			}
		}
		map.put("flag", true);
		map.put("dataGridCount", count);
		return map;
	}
	
	/**
	 * Builds the same query as tableRowData but sets no paging window on the adapter, so the count
	 * covers every row the query returns.
	 */
	@Override
	public TempoDataGrid tableRowDataCount(DataSourceModel model, TableInfo tableInfo, PageAble pager) throws ODAException {
		String sql = null;
		try {
			Map<String, Column> columns = DataSourceUtils.transPColumn(getTableColumns(model, tableInfo), tableInfo.getName(), 
					tableInfo.getSchema(), tableInfo.getCatalog(), tableInfo.getRuleId());
			if (columns == null || columns.size() == 0) {
				return null;
			}
			ModelAdapter modelAdaper = new ModelAdapter(model, tableInfo.getAppId());
			PTable ptable = new PTable();
			ptable.setColumns(columns);
			String ruleId = tableInfo.getRuleId();
			// 有行级权限规则时按规则构建查询表
			if(ruleId!=null && !"".equals(ruleId)){
				TempoDataPrivilege tempoDataPrivilege = PrivilegeCacheUtil.getDataPrivilegeById(ruleId);
				ptable = modelAdaper.buildRuleSetTable(tempoDataPrivilege, DataSourceUtils.transColumn(
						getTableColumns(model, tableInfo), tableInfo.getName(), tableInfo.getSchema(), tableInfo.getCatalog(), tableInfo.getRuleId()));
				ptable.setFilterNest(false);
				ptable.setUseBaseModel(false);
			}else{
				ptable.setCatalog(tableInfo.getCatalog());
				ptable.setSchema(tableInfo.getSchema());

				if ("gp".equals(model.getType())) {
					ptable.setName(formatTableName(tableInfo));
				} else {
					ptable.setName(tableInfo.getName());
				}
				if("MSQL".equals(tableInfo.getType())){
					// 数据集
					PTable stable = new PTable();
					stable.setName(tableInfo.getName());
					stable.setType(SQLTable.EPTableType.SQL);
					stable.setSql(tableInfo.getSql());

					List<Table> plist = new ArrayList<>();
					plist.add(stable);
					ptable.setTables(plist);
				}
			}
			PModel pmodel = new PModel();
			List<Table> tList = new ArrayList<>();
			tList.add(ptable);
			pmodel.setTables(tList);
			sql = modelAdaper.getSql(pmodel);
			sql = ModelUtil.compile(sql, tableInfo.getAppId(), model);
			// The compiled query becomes a subquery aliased T_TEMPO_DS_COUNT. Its single row names
			// the count ROWCOUNTVALUE, which is the key getTableDatasCount reads.
			sql="select count(1) as ROWCOUNTVALUE from ("+sql+") T_TEMPO_DS_COUNT";
			return DataUtil.builderTempDataGridByDB(sql, model,false);
		} catch (ODAException e) {
			e.printStackTrace();
			throw e;
		} catch (Exception e) {
			e.printStackTrace();
			throw new ODAException(e);
		}
	}

}
