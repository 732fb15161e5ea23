/*
 * Stores data-privilege rules, each with its filter items and column names, through the DAO, then
 * mirrors every save or delete into the in-memory privilege container through PrivilegeCacheUtil.
 * Saves also write a data-management log entry. A save with no id inserts a new rule under a fresh
 * UUID. A save with an id first deletes that rule's items and columns, then updates the rule and
 * inserts the new children. A table is identified by the MD5 of its dotted data-source, catalog,
 * schema and table name, both when a rule is saved and when rules are listed by table.
 */
package com.valdarex.tempo.datasource.plugin.dataprivilege.service.impl;

import com.valdarex.tempo.datasource.model.DataSourceModel;
import com.valdarex.tempo.datasource.plugin.dataprivilege.dao.IDataPriviDao;
import com.valdarex.tempo.datasource.plugin.dataprivilege.model.TempoDataPrivilege;
import com.valdarex.tempo.datasource.plugin.dataprivilege.model.TempoDataPrivilegeCol;
import com.valdarex.tempo.datasource.plugin.dataprivilege.model.TempoDataPrivilegeItem;
import com.valdarex.tempo.datasource.plugin.dataprivilege.service.IDataPriviService;
import com.valdarex.tempo.datasource.plugin.dataprivilege.util.PrivilegeCacheUtil;
import com.valdarex.tempo.datasource.plugin.permission.service.IPermissionService;
import com.valdarex.tempo.jpa.log.util.LogMessage;
import com.valdarex.tempo.jpa.log.util.LogServiceFacade;
import com.valdarex.tempo.oda.ODAException;
import com.valdarex.tempo.util.DbUtils;
import com.valdarex.tempo.utils.I18nUtils;
import com.valdarex.tempo.utils.IDGenerator;
import com.valdarex.tempo.utils.MD5;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class DataPriviService implements IDataPriviService{

		@Autowired
		private IDataPriviDao dataPriviDao;
		
		@Autowired
		private IPermissionService permSerivce;

		@Override
		public Map<String, Object> saveOrUpdate(List<String> columns,
				List<TempoDataPrivilegeItem> priviItems,
				Map<String, Object> param) {
			
			String id=(String)param.get("id");
			boolean isAdd=true;
			// The rule is built before its id is settled, so both branches below set the id on it
			// before any DAO write.
			TempoDataPrivilege dataPrivilege=buildTempoDataPrivilege(param);
			// A missing id and an empty id both count as a new rule.
			if(id==null||"".equals(id)){
				id = IDGenerator.getUUID();
				dataPrivilege.setId(id);
				dataPriviDao.insertDataPrivilege(dataPrivilege);
			}else{
				// Old items and columns are removed before the rule is edited, so the lists passed
				// in replace the stored ones rather than merging with them.
				dataPriviDao.deletePriviItemsByRefId(id);
				dataPriviDao.deletePriviColumns(id);
				dataPrivilege.setId(id);
				dataPriviDao.editDataPrivilege(dataPrivilege);
				isAdd=false;
			}
			
			
			
			// A null or empty list leaves the rule's items unset. On an update the old items are
			// already deleted, so the rule ends up with no items.
			if(priviItems!=null&&priviItems.size()>0){
				for (TempoDataPrivilegeItem item : priviItems) {
					
					// Every item gets this rule's id as its refId and a new UUID, so any id the
					// caller supplied is replaced.
					item.setRefId(id);
					item.setId(IDGenerator.getUUID());
					dataPriviDao.insertDataPrivilegeItem(item);
				}
				dataPrivilege.setPriviItems(priviItems);
			}
			
			if(columns!=null&&columns.size()>0){
				TempoDataPrivilegeCol priviColumn=null;
				for (String columnName : columns) {
					priviColumn=new TempoDataPrivilegeCol();
					priviColumn.setId(IDGenerator.getUUID());
					priviColumn.setRefId(id);
					priviColumn.setColumnName(columnName);
					dataPriviDao.insertPriviColumn(priviColumn);
				}
				// The cached rule keeps the plain column names, while the database gets one row
				// per name with its own UUID.
				dataPrivilege.setPriviColumns(columns);
			}
			// The cache is changed only after every DAO write above has run.
			if(isAdd){
				PrivilegeCacheUtil.add(dataPrivilege);
			}else{
				PrivilegeCacheUtil.update(dataPrivilege);
			}
			
			Map<String,Object> map = new HashMap<>();
			map.put("flag", true);
			map.put("data", dataPrivilege);
			map.put("isAdd", isAdd);
			
			// Adds and edits log different message keys and different action codes ("0" and "2").
			if(isAdd) {
				LogServiceFacade.noteDataManageLog(new LogMessage(I18nUtils.getSystemMessage("logmanagement.plugin_tip1"), "0", "1", "logmanagement.funcmodule_data_permission", 0));
			} else {
				LogServiceFacade.noteDataManageLog(new LogMessage(I18nUtils.getSystemMessage("logmanagement.plugin_tip2"), "2", "1", "logmanagement.funcmodule_data_permission", 0));
			}
			
			return  map;
		}

		@Override
		public List<TempoDataPrivilege> listDataPrivilege() {
			return dataPriviDao.queryAllDataPrivilege();
		}

		@Override
		public List<TempoDataPrivilegeItem> listDataPrivilegeItem() {
			return dataPriviDao.queryAllDataPrivilegeItem();
		}
		
		@Override
		public List<TempoDataPrivilegeCol> listDataPrivilegeCol() {
			return dataPriviDao.queryAllDataPrivilegeCol();
		}

		@Override
		public List<TempoDataPrivilegeItem> listDataPrivilegeItem(String refId) {
			
			return dataPriviDao.queryAllItemByRefId(refId);
		}
		
		/**
		 * Returns one map per column with keys name, title and type, taken from COLUMN_NAME,
		 * REMARKS and DATA_TYPE. The result is an empty list when no columns come back. Type
		 * "MSQL" reads the columns of the given SQL's result; any other type reads table metadata
		 * by name, schema and catalog.
		 */
		@Override
		public List<Map<String, Object>> getTableColumns(Map<String,Object> param) throws ODAException {

			List<Map<String, Object>> result=new ArrayList<Map<String,Object>>();
			
			
			String tableName=(String)param.get("name");
			String schema=(String) param.get("schema");
			String catalog=(String) param.get("catalog");
			String tableType=(String) param.get("type");
			String tableId=(String)param.get("tableId");
			String sql=(String)param.get("sql");
			
			String dataSourceCode=(String)param.get("dataSourceCode");
			//获取数据源
			DataSourceModel dataSourceModel = permSerivce.getDataSourceByCode(dataSourceCode);
			List<Map<String,Object>> columns=null;
			if ("MSQL".equals(tableType)) {
				try {
					columns= DbUtils.getColumnsBySql(dataSourceModel, sql);
				} catch (ODAException e) {
					// The stack trace is printed and the exception is rethrown, so the caller
					// still sees the failure.
					e.printStackTrace();
					throw e;
				}
			} else {
				columns= DbUtils.getColumns(dataSourceModel, tableName, schema, catalog, tableId,null);
			}
			
			if(columns!=null&&columns.size()>0){
				Map<String, Object>  item=null;
				for (Map<String, Object> map : columns) {
					item=new HashMap<>();
					String columnName=(String)map.get("COLUMN_NAME");
					String title= (String)map.get("REMARKS");
					String type=(String)map.get("DATA_TYPE");
					item.put("name", columnName);
					item.put("title", title);
					item.put("type", type);
					result.add(item);
				}
			}
			return result;
		}
		
		@Override
		public List<TempoDataPrivilege> listDataPrivilegesByTableId(Map<String,Object> param){
			
			// The computed id is written into the caller's map, which the DAO query then reads as
			// "tableId".
			String tableId=getTableId(param);
			param.put("tableId", tableId);
			return dataPriviDao.queryDataPrivilegesByTableId(param);
		}
		
		@Override
		public List<TempoDataPrivilegeCol> queryPriviColumns(Map<String,Object> param){
			String refId=(String)param.get("priviRuleId");
			List<TempoDataPrivilegeCol> privilegeColumns=dataPriviDao.getPriviColumns(refId);
			
			return privilegeColumns;
		}
		
		@Override
	public Map<String, Object> deletePriviRuleInfo(Map<String, Object> param) {
			// Deletes the rule, its columns and its items in that order, then drops it from the
			// cache. The result always carries flag true.
			String id=(String)param.get("id");
			dataPriviDao.deletePriviById(id);
			dataPriviDao.deletePriviColumns(id);
			dataPriviDao.deletePriviItemsByRefId(id);
			PrivilegeCacheUtil.delete(id);
			
			Map<String,Object> map = new HashMap<String,Object>();
			map.put("flag", true);
			
			return map;
		}
		
		private TempoDataPrivilege buildTempoDataPrivilege(Map<String, Object> param){
			
			TempoDataPrivilege dataPrivilege=new TempoDataPrivilege();
			
			String name=(String)param.get("name");
			String dataSourceCode=(String)param.get("dataSourceCode");
			String tableName=(String)param.get("tableName");
			String catalog=(String)param.get("catalog");
			String schema=(String)param.get("schema");
			String ruleType=(String)param.get("ruleType");
			
			// Every rule built here gets dataRange "1" and filterType "3". The request's ruleType
			// is stored as the table type.
			dataPrivilege.setDataRange("1");
			dataPrivilege.setFilterType("3");
			dataPrivilege.setName(name);
			dataPrivilege.setTableType(ruleType);
			dataPrivilege.setTableId(getTableId(param));
			dataPrivilege.setDataSourceCode(dataSourceCode);
			dataPrivilege.setCatalog(catalog);
			dataPrivilege.setTableName(tableName);
			dataPrivilege.setSchema(schema);
			return dataPrivilege;
		}
		@Override
		public boolean isNameExist(Map<String, Object> param) {
			// Returns true when the DAO finds at least one rule matching the given parameters.
			List<TempoDataPrivilege> list = dataPriviDao.getDataPrivilegeByName(param);
			if(list!=null&&list.size()>0){
				return true;
			}
			return false;
		}
		
		private String getTableId(Map<String, Object> param) {
			String dataSourceCode=(String)param.get("dataSourceCode");
			String catalog=(String)param.get("catalog");
			String schema=(String)param.get("schema");
			String tableName=(String)param.get("tableName");
			// For example, data source "ds1", an empty catalog, schema "sales" and table "orders"
			// give "ds1.sales.orders", and its MD5 is the id. A null or empty catalog or schema is
			// left out together with its dot.
			String name=dataSourceCode+".";
			if(catalog!=null&&!"".equals(catalog)){

				name=name+catalog+".";
			}
			if(schema!=null&&!"".equals(schema)){

				name=name+schema+".";
			}
			name=name+tableName;
			return MD5.get(name);
		}
}
