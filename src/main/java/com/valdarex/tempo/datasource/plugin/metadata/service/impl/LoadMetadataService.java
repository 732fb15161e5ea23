/*
 * Loads the table list of a data source for a tree or list view and returns it in a result map
 * with "flag", "data" and an error "msg", plus "isNeedPage" and "currentNum" when a page of at
 * most 1000 rows is cut from the list. Each loader resolves the data source through the permission
 * service, fetches tables (from DbUtils, or from the permission service by permission), filters
 * them by the model's search word, sorts them with MetaDataSortUtil and then pages them from the
 * model's start index. The rule-aware loader also groups data privilege rules by table id and
 * hangs them under their tables as "children", building ids and titles with the shared helpers at
 * the end. A separate method ranks a list of strings by their pinyin form.
 */
package com.valdarex.tempo.datasource.plugin.metadata.service.impl;

import com.valdarex.tempo.datasource.model.DataSourceModel;
import com.valdarex.tempo.datasource.plugin.dataprivilege.dao.IDataPriviDao;
import com.valdarex.tempo.datasource.plugin.dataprivilege.model.TempoDataPrivilege;
import com.valdarex.tempo.datasource.plugin.metadata.model.MetaDataModel;
import com.valdarex.tempo.datasource.plugin.metadata.service.ILoadMetadataService;
import com.valdarex.tempo.datasource.plugin.metadata.util.MetaDataSortUtil;
import com.valdarex.tempo.datasource.plugin.metadata.util.MetaDataUtil;
import com.valdarex.tempo.datasource.plugin.permission.service.IPermissionService;
import com.valdarex.tempo.datasource.utils.DBInfoUtil;
import com.valdarex.tempo.oda.ODAException;
import com.valdarex.tempo.util.DbUtils;
import com.valdarex.tempo.utils.MD5;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
@SuppressWarnings({ "unchecked", "rawtypes" })
public class LoadMetadataService implements ILoadMetadataService {

	// Source of the data privilege rules; only the SQL-and-rule loader reads it.
	@Autowired
	private IDataPriviDao dataPriviDao;
	// Resolves a data source code to its model and, in the permission loader, gives the tables the
	// current user may see.
	@Autowired
	private IPermissionService permService;

	@Override
	public Map<String, Object> loadTable(MetaDataModel metaDataModel) {
		Map<String,Object> result = new HashMap<>();
		String dataSourceCode = metaDataModel.getDataSourceCode();
		int startIndex = metaDataModel.getStartIndex();
		List<Map<String, Object>> data;
		DataSourceModel dataSourceModel = null;
		try{
		    dataSourceModel = permService.getDataSourceByCode(dataSourceCode);
			// The converted model, not the one looked up, is what the table fetch below uses.
			dataSourceModel= DBInfoUtil.changeMModelDS(dataSourceModel);
			data = DbUtils.getTables(dataSourceModel);
			// Aliases are written into the rows before searching, so a search word can match an
			// alias through the "aliasTitle" key.
			readModelTableName(metaDataModel,data);
			data = searchTables(data,metaDataModel);
			MetaDataSortUtil.sort(data, metaDataModel);

			result.put("isNeedPage", true);
			// Worked paging: with 2500 rows, start 0 gives rows 0 to 999 and currentNum 1000.
			// Start 2000 gives endIndex 3000, which is clipped to 2500 and sets isNeedPage to
			// false. With exactly 1000 rows and start 0, the >= test already reports no further
			// page.
			int endIndex = startIndex + 1000; // 下次分页起始值
			// A start beyond the list size returns an empty page with flag true rather than
			// letting subList throw.
			if (startIndex <= data.size()) {
				if (endIndex >= data.size()) {
					endIndex = data.size();
					result.put("isNeedPage", false);
				}
				// subList is a view backed by the sorted list, so the page shares its row maps
				// with it.
				data = data.subList(startIndex, endIndex);
				result.put("flag", true);
				result.put("data", data);
				result.put("currentNum", endIndex); // 下次分页起始位置
			} else {
				result.put("isNeedPage", false);
				result.put("flag", true);
				result.put("data", new ArrayList<Map<String, Object>>());
			}
		}catch(ODAException e){
			result.put("flag", false);
			result.put("msg", "获取数据表报错：" + e.getMessage());
		}
		return result;
	}
	
	/**
	 * 根据表别名映射为表设置别名(aliasTitle)
	 * @param metaDataModel
	 * @param data
	 */
	public void readModelTableName(MetaDataModel metaDataModel,List<Map<String, Object>> data){
		Map<String,Object> tableAliasNameMapping = metaDataModel.getTableAliasNameMapping();
		if(tableAliasNameMapping == null || tableAliasNameMapping.keySet().size() == 0){
			return;
		}
		for(int i=0;i<data.size();i++){
			Map<String, Object> item = data.get(i);
			String name = (String)item.get("name");
			String catalog = (String)item.get("catalog");
			String schema = (String)item.get("schema");
			String aliasTitleKey = getSchemaTableTitle(catalog,schema,name);
			if(tableAliasNameMapping.get(aliasTitleKey) != null){
				item.put("aliasTitle", tableAliasNameMapping.get(aliasTitleKey));
			}
		}
	}

	@Override
	public Map<String, Object> loadTableWithModel(MetaDataModel metaDataModel) {
		Map<String, Object> result = new HashMap<>();
		int startIndex = metaDataModel.getStartIndex();
		String dataSourceCode = metaDataModel.getDataSourceCode();
		DataSourceModel dataSourceModel = null;
		try {
			dataSourceModel = permService.getDataSourceByCode(dataSourceCode);
			List<Map<String, Object>> list = DbUtils.getTables(dataSourceModel);
			// Model sources are returned whole as a tree, with no search filter and no paging
			// keys; other sources are searched, sorted and paged.
			if (dataSourceModel.isModel()) {
				 // 数据模型时处理
				list = DbUtils.changeModelTableToTree(list);
			} else {
				list = searchTables(list, metaDataModel);
				MetaDataSortUtil.sort(list, metaDataModel);
				Integer endIndex = startIndex + 1000; // 下次分页起始值
				result.put("isNeedPage", true);
				// The test here is size < endIndex, so exactly 1000 rows from start 0 still
				// reports isNeedPage true with currentNum 1000, and the next call returns an empty
				// page. A start past the size makes subList throw, and the catch below reports
				// that as flag false.
				if (list.size() < endIndex) {
					endIndex = list.size();
					result.put("isNeedPage", false);
				}
				result.put("currentNum", endIndex); // 下次分页起始位置
				list = list.subList(startIndex, endIndex);
			}
			// For ordinary sources the whole list is sorted before paging, so this keeps the page's order.
			MetaDataSortUtil.sort(list, metaDataModel);
			result.put("flag", true);
			result.put("data", list);
		} catch (Exception e) {
			result.put("flag", false);
			result.put("msg", "获取数据表报错：" + e.getMessage());
		}
		return result;
	}

	@Override
	public Map<String, Object> loadTableWithSqlAndRule(MetaDataModel metaDataModel) {
		Map<String, Object> result = new HashMap<>();
		int startIndex = metaDataModel.getStartIndex();
		String searchWord = metaDataModel.getSearchWord();
		String dataSourceCode = metaDataModel.getDataSourceCode();
		DataSourceModel dataSourceModel = null;
		List<Map<String, Object>> list;
		try {
			dataSourceModel = permService.getDataSourceByCode(dataSourceCode);
			list = DbUtils.getTables(dataSourceModel);
			List<TempoDataPrivilege> tempoDataPrivileges = dataPriviDao.queryDataPrivilegeByDscode(dataSourceCode);
			// Rules are filtered by the search word before grouping, so only rules whose names
			// contain the word can become children or keep a model table in the result.
			Map<String, List<Map<String, Object>>> mapping = mappingDataPrivis(tempoDataPrivileges, searchWord);
			if (dataSourceModel.isModel()) {
				// 数据模型时处理,数据模型中添加规则
				list = searchTableWithModel(list, mapping, searchWord, dataSourceCode);
				list = DbUtils.changeModelTableToTree(list);
				MetaDataSortUtil.sort(list, metaDataModel);
				list = getModelTable(list, mapping, dataSourceCode);
			} else {
				List<Map<String, Object>> sqlSets = DbUtils.querySqlDataSet(dataSourceModel);
				// Only the tables are sorted; SQL data sets are appended after them in the order
				// the query returned.
				MetaDataSortUtil.sort(list, metaDataModel);
				list.addAll(sqlSets);
				list = getNormalTable(list, mapping, dataSourceCode);
				// Search runs after rules are attached, so a table whose own names miss the word
				// still survives when one of its rule children matches.
				list = searchTablesWidthSqlRule(list,searchWord,false);
				Integer endIndex = startIndex + 1000; // 下次分页起始值
				result.put("isNeedPage", true);
				if (list.size() < endIndex) {
					endIndex = list.size();
					result.put("isNeedPage", false);
				}
				result.put("currentNum", endIndex); // 下次分页起始位置
				list = list.subList(startIndex, endIndex);
			}
			result.put("flag", true);
			result.put("data", list);
		} catch (Exception e) {
			e.printStackTrace();
			result.put("flag", false);
			result.put("msg", "获取数据表报错：" + e.getMessage());
		}
		return result;
	}

	@Override
	public Map<String, Object> loadTableWithPermssion(MetaDataModel metaDataModel) {
		String dataSourceCode = metaDataModel.getDataSourceCode();
		int startIndex = metaDataModel.getStartIndex();
		Map<String, Object> map = new HashMap<>();
		List<Map<String, Object>> list;
		try {
			DataSourceModel dataSource = permService.getDataSourceByCode(dataSourceCode);
			list = permService.getTablesByPerm(dataSource);
			// An empty or null permitted list returns at once with flag true and the list as-is,
			// without the paging keys.
			if (list == null || list.size() <= 0) {
				map.put("flag", true);
				map.put("data", list);
				return map;
			}
			list = searchTables(list, metaDataModel);
			MetaDataSortUtil.sort(list, metaDataModel);
			// Only non-model sources are paged, and this loader never sets currentNum.
			if (!dataSource.isModel()) {
				Integer endIndex = startIndex + 1000; // 下次分页起始值
				map.put("isNeedPage", true);
				if (list.size() < endIndex) {
					endIndex = list.size();
					map.put("isNeedPage", false);
				}
				list = list.subList(startIndex, endIndex);
			}
			map.put("flag", true);
			map.put("data", list);
		} catch (ODAException e) {
			e.printStackTrace();
			map.put("flag", false);
			map.put("msg", "获取数据表报错：" + e.getMessage());
		}
		return map;
	}

	@Override
	public Map<String,Object> getDataSortNumber(List<String> targetList) {
		// Sorts the caller's list in place by the strings MetaDataUtil.getPinyin returns,
		// computing them again on every comparison.
		Collections.sort(targetList, new Comparator<String>() {  
            @Override  
            public int compare(String o1, String o2) {
            	String o1p = MetaDataUtil.getPinyin(o1);
            	String o2p = MetaDataUtil.getPinyin(o2);
            	return o1p.compareTo(o2p);  
            }  
        });
		Map<String,Object> result = new HashMap<>();
		// Each string maps to its position after sorting; a duplicate string keeps the index of
		// its last occurrence.
		for(int i=0;i<targetList.size();i++){
			result.put(targetList.get(i), i);
		}
		Map<String,Object> map = new HashMap<>();
		map.put("data",result);
		// The value under "names" is the same list object that was sorted in place, not a copy.
		map.put("names",targetList);
		return map;
	}
	
	/**
	 * 表搜索
	 * @param tables
	 * @param metaDataModel
	 * @return
	 */
	private List<Map<String, Object>> searchTables(List<Map<String, Object>> tables,MetaDataModel metaDataModel){
		// Matching is a case-insensitive substring test on name, schema, catalog or title. An
		// alias, when present, replaces the title in this test.
		String searchWord = metaDataModel.getSearchWord();
		if (tables == null || tables.size() <= 0) {
			return tables;
		}
		// With no search word, the input list itself is returned; otherwise a new list holding the
		// same row maps is returned.
		if (searchWord == null || "".equals(searchWord)) {
			return tables;
		}
		searchWord = searchWord.toUpperCase();
		List<Map<String, Object>> list = new ArrayList<>();
		for (Map<String, Object> table : tables) {
			String title = (String) table.get("title");
			String catalog = (String) table.get("catalog");
			String schema = (String) table.get("schema");
			String name = (String) table.get("name");
			if(table.get("aliasTitle") != null){
				title = (String)table.get("aliasTitle");
			}
			if ((name != null && name.toUpperCase().contains(searchWord))
					|| (schema != null && schema.toUpperCase().contains(searchWord))
					|| (catalog != null && catalog.toUpperCase().contains(searchWord))
					|| (title != null && title.toUpperCase().contains(searchWord))) {
				list.add(table);
			}
		}
		return list;
	}
	
	// Builds the key that readModelTableName looks up in the alias mapping. For example catalog
	// "db", schema "dbo" and name "t" give "t(db.dbo)", and a null schema gives just "t". An
	// empty, non-null schema gives "t()".
	public String getSchemaTableTitle(String catalog,String schema, String name){
		if(schema != null){
			catalog = (catalog != null && !"".equals(catalog))?catalog + ".":"";
			return name + "(" + catalog + schema + ")";
		}else{
			return name;
		}
	}
	
	/**
	 * 表搜索有参数的时候
	 * @param tables
	 * @param searchWord
	 * @param isUserTitle 是否用别名
	 * @return
	 */
	private List<Map<String, Object>> searchTablesWidthSqlRule(List<Map<String, Object>> tables,String searchWord,boolean isUserTitle) {
		if (tables == null || tables.size() <= 0) {
			return tables;
		}
		if (searchWord == null || "".equals(searchWord)) {
			return tables;
		}
		searchWord = searchWord.toUpperCase();
		List<Map<String, Object>> list = new ArrayList<>();
		for (Map<String, Object> table : tables) {
			String title = (String) table.get("title");
			String catalog = (String) table.get("catalog");
			String schema = (String) table.get("schema");
			String name = (String) table.get("name");
			String type = (String) table.get("type");
			// SQL data sets of type "MSQL" are matched by their title in place of their name.
			if ("MSQL".equals(type) || isUserTitle) {
				name = title;
			}
			boolean isParentExist = false;
			if ((name != null && name.toUpperCase().contains(searchWord))
					|| (schema != null && schema.toUpperCase().contains(searchWord))
					|| (catalog != null && catalog.toUpperCase().contains(searchWord))
					|| (title != null && title.toUpperCase().contains(searchWord))
					|| DbUtils.formatTableTitle(title, catalog, schema, name, type).toUpperCase().contains(searchWord)) {
				isParentExist = true;
			}
			// When a table has rule children, only the children whose names contain the word are
			// kept. A table that matches on its own but has no matching child is kept with an
			// empty children list.
			List<Map<String, Object>> childrens = (List<Map<String, Object>>) table.get("children");
			// 如果有子节点菜单搜索
			if (childrens != null && childrens.size() > 0) {
				List<Map<String, Object>> existChildrens = new ArrayList<>();
				for (Map<String, Object> item : childrens) {
					String ruleName = (String) item.get("name");
					ruleName = ruleName.toUpperCase();
					if (ruleName.contains(searchWord)) {
						existChildrens.add(item);
					}
				}
				if (existChildrens.size() > 0 || isParentExist) {
					table.put("children", existChildrens);
					list.add(table);
					continue;
				}
			} else {
				// 没有子节点，直接搜索父节点
				if (isParentExist) {
					list.add(table);
					continue;
				}
			}
		}
		return list;
	}
	
	/**
	 * 数据模型的搜索
	 * @param tables
	 * @param mappings
	 * @param searchWord
	 * @param dataSourceCode
	 * @return
	 */
	private List<Map<String, Object>> searchTableWithModel(List<Map<String, Object>> tables,
			Map<String, List<Map<String, Object>>> mappings, String searchWord, String dataSourceCode){
		if (tables == null || tables.size() <= 0) {
			return tables;
		}
		if (searchWord == null || "".equals(searchWord)) {
			return tables;
		}
		searchWord = searchWord.toUpperCase();
		List<Map<String, Object>> list = new ArrayList<>();
		for (Map<String, Object> table : tables) {
			// In the model tree the original title sits under "originTitle", and the display title
			// under "title" is tested as well.
			String title = (String) table.get("originTitle");
			String catalog = (String) table.get("catalog");
			String schema = (String) table.get("schema");
			String name = (String) table.get("name");
			String targetTitle = (String) table.get("title");
			String type = (String) table.get("type");
			boolean isParentExist = false;
			if ((name != null && name.toUpperCase().contains(searchWord))
					|| targetTitle != null && targetTitle.toUpperCase().contains(searchWord)
					|| (schema != null && schema.toUpperCase().contains(searchWord))
					|| (catalog != null && catalog.toUpperCase().contains(searchWord))
					|| (title != null && title.toUpperCase().contains(searchWord))
					|| DbUtils.formatTableTitle(title, catalog, schema, name, type).toUpperCase().contains(searchWord)) {
				isParentExist = true;
			}
			String tabledd = getTableId(dataSourceCode, name, schema, catalog);
			// Rule groups are looked up by the MD5 digest of the composed table id, so a table
			// picks up rules only when a group was stored under that digest.
			Object  target = (mappings==null)?(null):(List<Map<String, Object>>)mappings.get(MD5.get(tabledd));
			
			//没有表搜索并且没有规则菜单搜索的时候
			if ((isParentExist == false ) && (target == null)) {
				continue;
			}
			list.add(table);
		}
		return list;
	}
	
	// Visits only top-level rows: it attaches rule lists as children, sets "id" to the composed
	// table id and chooses an icon by type.
	private List<Map<String, Object>> getNormalTable(List<Map<String, Object>> list,
			Map<String, List<Map<String,Object>>> mapping,String dataSourceCode){
		if (mapping == null) {
			return list;
		}
		for (Map<String, Object> map : list) {
			String tableName = (String) map.get("name");
			String catalog = (String) map.get("catalog");
			String schema = (String) map.get("schema");
			// Values go through String.valueOf, so a missing key compares as the text "null".
			String type = String.valueOf(map.get("type"));
			String isDataPrivilege = String.valueOf(map.get("isDataPrivilege"));
			String tableId = getTableId(dataSourceCode, tableName, schema, catalog);
			List<Map<String, Object>> dps = (mapping==null)?(null):mapping.get(MD5.get(tableId));
			if (dps != null) {
				map.put("children", dps);
			}
			if (!"isDataPrivilege".equals(isDataPrivilege)) {
				map.put("id", tableId);
				map.put("isTable", true);
			}
			if ("MSQL".equals(type)) {
				map.put("icon", "ui-icon tempo-ui-icon tempo-ui-icon-no-mutual tempo-ui-icon-dataset-sql");
				map.put("isNormalSql", true);
			}
			// Ordinary tables get their display title rebuilt in the name(catalog.schema) form.
			// The earlier title, or the name when that title is blank, is kept in "originTitle".
			if (!"MSQL".equals(type) && !"isDataPrivilege".equals(isDataPrivilege)) {
				map.put("icon", "ui-icon tempo-ui-icon tempo-ui-icon-no-mutual tempo-ui-icon-dataset-table");
				String tempTitle = tableName;
				if (map.get("title") != null && !map.get("title").toString().trim().equals("")) {
					tempTitle = map.get("title").toString();
				}
				String title = getTableText(catalog,schema,tableName);
				map.put("title", title);
				map.put("originTitle", tempTitle);
			}
		}
		return list;
	}
	
	private List<Map<String, Object>> getModelTable(List<Map<String, Object>> list, 
			Map<String, List<Map<String,Object>>> mapping,String dataSourceCode){
		if (mapping == null) {
			return list;
		}
		for (Map<String, Object> map : list) {
			// Flags are compared as the text "true", so a Boolean true and the string "true" both
			// count.
			String isTable = String.valueOf(map.get("isTable"));
			String isDirection = String.valueOf(map.get("isDirection"));
			String isDataPackage = String.valueOf(map.get("isDataPackage"));
			String type = String.valueOf(map.get("type"));
			String isDataPrivilege = String.valueOf(map.get("isDataPrivilege"));
			String tableName = (String) map.get("name");
			String catalog = (String) map.get("catalog");
			String schema = (String) map.get("schema");
			String tableId = getTableId(dataSourceCode, tableName, schema, catalog);
			if ("true".equals(isTable)) {
				List<Map<String, Object>> dps = (mapping==null)?(null):mapping.get(MD5.get(tableId));
				if (dps != null) {
					map.put("children", dps);
				}
			}
			// Directory nodes are walked recursively unless they are data packages; every
			// non-directory node that is not a rule gets the composed table id as its id.
			if ("true".equals(isDirection)) {
				if (!"true".equals(isDataPackage)) {
					List<Map<String, Object>> childrens = (List<Map<String, Object>>) map.get("children");
					getModelTable(childrens, mapping, dataSourceCode);
				}
			} else {
				if (!"true".equals(isDataPrivilege)) {
					map.put("id", tableId);
				}
			}
			// SQL data sets in the model tree only get their icon replaced; their other keys are
			// left as they are.
			if ("MSQL".equals(type)) {
				map.put("icon", "ui-icon tempo-ui-icon tempo-ui-icon-no-mutual tempo-ui-icon-dataset-sql");
			}
		}
		return list;
	}
	
	/**
	 * 按表ID归类所有的数据权限规则
	 * @param tempoDataPrivileges
	 * @param searchWord
	 * @return
	 */
	private Map<String, List<Map<String, Object>>>  mappingDataPrivis(List<TempoDataPrivilege> tempoDataPrivileges,String searchWord){
		Map<String, List<Map<String, Object>>> mapping = new HashMap<>();
		Map<String, Object> item = null;
		// Rules whose names lack the search word, compared ignoring case, are skipped; an empty
		// rule list gives an empty map, never null.
		for (TempoDataPrivilege dataPrivilege : tempoDataPrivileges) {
			if ((searchWord != null) && !"".equals(searchWord)
					&& dataPrivilege.getName().toUpperCase().contains(searchWord.toUpperCase()) == false) {
				continue;
			}
			// Grouping uses the table id stored on each rule; several rules for one table share
			// one list.
			String tableId = dataPrivilege.getTableId();
			List<Map<String, Object>> list = mapping.get(tableId);
			list = (list != null ? list : new ArrayList<Map<String, Object>>());
			item = new HashMap<>();
			item.put("id", dataPrivilege.getId());
			item.put("name", dataPrivilege.getName());
			item.put("dataSourceCode", dataPrivilege.getDataSourceCode());
			item.put("tableId", dataPrivilege.getTableId());
			item.put("tableName", dataPrivilege.getTableName());
			item.put("tableType", dataPrivilege.getTableType());
			item.put("catalog", dataPrivilege.getCatalog());
			item.put("schema", dataPrivilege.getSchema());
			item.put("isDataPrivilege", true);
			// The rule name is copied to "title", and "isDataPrivilege" is set to true so that
			// getModelTable does not overwrite the rule's id.
			item.put("title", dataPrivilege.getName());
			list.add(item);
			mapping.put(tableId, list);
		}
		return mapping;
	}
	
	// Joins the parts with dots and skips an empty catalog or schema. For example "ds1", "db",
	// "dbo" and "t" give "ds1.db.dbo.t", while "ds1" and "t" alone give "ds1.t".
	private String getTableId(String dsCode,String tableName,String schema,String catalog){
		String name = dsCode + ".";
		if(catalog != null && !"".equals(catalog)){
			name += catalog + ".";
		}
		if(schema != null && !"".equals(schema)){
			name += schema + ".";
		}
		name += tableName;
		return name;
	}
	
	// Same text as getSchemaTableTitle, except that an empty schema is treated as missing, so "t"
	// with schema "" gives "t" rather than "t()".
	private String getTableText(String catalog,String schema,String name){
		String text = "";
		if((schema == null || "".equals(schema))){
			text = name;
		}else{
			text = name;
			text += "(";
			if(catalog != null && !"".equals(catalog)){
				text += catalog + "." + schema + ")";
			}else{
				text += schema + ")";
			}
		}
		return text;
	}
}
