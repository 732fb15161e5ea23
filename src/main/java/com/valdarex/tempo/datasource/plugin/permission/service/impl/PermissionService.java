/*
 * Resolves which data sources, tables and columns the current web user may use. Identity comes
 * from the HTTP session bound to the current thread: getObjIds gathers the user's workgroup,
 * department and role ids, and getSuperiorOrgId adds organisations whose level code is a prefix of
 * one of the user's. Those ids drive DAO queries for data-source permissions. Table permissions
 * are then read from each permission's cached JSON content, or rebuilt from table-permission rows
 * with data packages expanded into their tables. Tables and rule entries are matched by a dotted
 * name key, and columns are narrowed to those listed in the selected rules.
 */
package com.valdarex.tempo.datasource.plugin.permission.service.impl;

import com.valdarex.tempo.datasource.adapter.ITypeSupporter;
import com.valdarex.tempo.datasource.model.DataSourceModel;
import com.valdarex.tempo.datasource.plugin.dataprivilege.model.TempoDataPrivilege;
import com.valdarex.tempo.datasource.plugin.dataprivilege.model.TempoDataPrivilegeCol;
import com.valdarex.tempo.datasource.plugin.permission.dao.IPermDao;
import com.valdarex.tempo.datasource.plugin.permission.dao.IPermissionDao;
import com.valdarex.tempo.datasource.plugin.permission.model.DataSourcePermission;
import com.valdarex.tempo.datasource.plugin.permission.model.PermModel;
import com.valdarex.tempo.datasource.plugin.permission.model.TablePermission;
import com.valdarex.tempo.datasource.plugin.permission.service.IPermissionService;
import com.valdarex.tempo.oda.ODAException;
import com.valdarex.tempo.util.DbUtils;
import com.valdarex.tempo.utils.JSONUtils;
import com.valdarex.tempo.utils.TempoCipher;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.web.context.request.RequestAttributes;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

/**
 * Spring singleton with no per-user fields. Every user-dependent call reads the current request's
 * session, so these methods must run on a thread that has a servlet request bound to
 * RequestContextHolder.
 */
@Service
public class PermissionService  implements IPermissionService{
	public static Logger logger = Logger.getLogger(PermissionService.class);
	/**
	 * 表不适用任何规则的权限key
	 */
	private static final String TABLE_NO_RULE_PERMISSION_KEY = "NONE";
	/**
	 * api数据源的虚拟编码
	 */
	private static final String WEB_DATASOURCE_VIRTUAL_CODE = "954b1417bf674cd2850f2e60f1890b90";
	/**
	 * Main DAO for data sources, permissions, rules and organisation level codes.
	 */
	@Autowired
	private IPermissionDao permissionDao;
	/**
	 * Used only to list the tables that belong to data packages.
	 */
	@Autowired
	private IPermDao permDao;
	
	/**
	 *  获取当前用户有使用权限的数据源
	 *  @return 当前用户的可用数据源
	 */
	@Override
	public List<DataSourceModel> getDataSourcesByPerm(){
		// getObjIds returns a fresh ArrayList, so the superior organisation ids can be appended to
		// it.
		List<String> objIds = getObjIds();
		// With no session ids the method returns null, not an empty list, and skips the
		// superior-organisation lookup.
		if(objIds!=null&&objIds.size()>0){
			objIds.addAll(getSuperiorOrgId());
			List<DataSourceModel> list = permissionDao.queryDataSourceByPerm(objIds);
			if(list!=null) {
				// Connection url, user name and password are cleared on the returned models before
				// they leave this method.
				for(DataSourceModel dm : list) {
					dm.setPassword(null);
					dm.setUrl(null);
					dm.setUserName(null);
				}
			}
			return list;
		}else{
			return null;
		}
	}
	
	/**
	 *  获取当前用户有使用权限的数据源
	 *  @return 当前用户的可用数据源
	 */
	@Override
	public List<DataSourceModel> getDataSourcesByPermMine(){
		List<String> objIds = getObjIds();
		if(objIds!=null&&objIds.size()>0){
			objIds.addAll(getSuperiorOrgId());
			// Same query as getDataSourcesByPerm, but url, user name and password stay on the
			// models.
			List<DataSourceModel> list = permissionDao.queryDataSourceByPerm(objIds);
			return list;
		}else{
			return null;
		}
	}
	
	/**
	 *  获取当前用户有使用权限的数据源列表，不应用推送模型的权限
	 *  @return 当前用户的可用数据源
	 */
	@Override
	public List<DataSourceModel> getDataSourcesByPermNoModel(){
		List<String> objIds = getObjIds();
		if(objIds!=null&&objIds.size()>0){
			objIds.addAll(getSuperiorOrgId());
			// Same id set as the other variants, but uses the query that leaves out push-model
			// permissions.
			return permissionDao.queryDataSourceByPermNoModel(objIds);
		}else{
			return null;
		}
	}
	
	/**
	 * 获取数据表的权限
	 * @param dataSourceModel 数据源
	 * @return 权限关联的有权限的表
	 */
	@Override
	public List<Map<String, Object>> getTablesByPerm(DataSourceModel dataSourceModel) throws ODAException {
		List<Map<String, Object>> result = new ArrayList<Map<String, Object>>();
		if(dataSourceModel == null) {
			return result;
		}
		boolean isModel = dataSourceModel.isModel(); 
		try {
			// Unlike the data-source lists there is no empty check here; an empty id set goes to
			// the DAO together with any superior organisation ids.
			List<String> objIds = getObjIds();
			objIds.addAll(getSuperiorOrgId());
			List<DataSourcePermission> permissions = permissionDao.queryPermissonDataSourceById(dataSourceModel.getId(), objIds);
			if(permissions!=null&&permissions.size()>0) {
				//获取表权限
				List<String> permissionIds = getDataSourcePermIds(permissions);
				// One query fetches table permissions for all matched data-source permissions;
				// getCurrentTablePermission later picks each permission's rows by refId.
				List<TablePermission> tablePermissions = permissionDao.queryTablePermByRefId(permissionIds);
				//获取数据源所有表
				List<Map<String, Object>> tables = getAllTables(dataSourceModel);
				// Keys follow getTableFullName: catalog.schema.table, plus ".ruleId" for a rule,
				// or "packageId@@modelId" for a data-package table. For example, catalog "db",
				// empty schema, table "t" and rule "r1" give "db.t.r1".
				Set<String> tableNames = new HashSet<>();
				//遍历用户所有的权限，并且获取有读取权限的表的名称
				for(DataSourcePermission dataSourcePerm : permissions) {
					String content = dataSourcePerm.getContent();
					// A permission with null or empty content counts as having no cache and falls
					// through to the live calculation.
					PermModel permModel = (content!=null&&!"".equals(content))? (PermModel) JSONUtils.json2JavaBean(content, PermModel.class):null;
					//如果该权限表权限被缓存，则获取缓存中的权限
					if(permModel!=null&&permModel.getContents()!=null&&permModel.getContents().size()>0) {
						List<Map<String, Object>> contents = permModel.getContents();
						for(Map<String, Object> item : contents) {
							String name = getTableFullName(item);
							tableNames.add(name);
						}
						// Cached contents replace the live calculation for this permission only;
						// later permissions are still processed.
						continue;
					}
					//缓存内容没有则实时计算
					List<TablePermission> currTablePermissions = getCurrentTablePermission(tablePermissions,dataSourcePerm.getId());
					//如果该权限无缓存表权限，且实时计算表权限也为空，则直接返回该数据源所有表
					if(currTablePermissions.size()>0) {
						for(TablePermission currTablePermission : currTablePermissions) {
							String ruleIdString = currTablePermission.getRuleIds();
							String catalog = currTablePermission.getCatalog();
							String tableSchema = currTablePermission.getSchema();
							String tableName = currTablePermission.getTableName();
							String finalName = getFinalTableName(tableName, tableSchema, catalog);
							// A table limited by rules adds one key per rule id. For example,
							// "db.t" with rules "r1,r2" adds "db.t.r1" and "db.t.r2", and the bare
							// table name is not added.
							if(ruleIdString!=null&&!"".equals(ruleIdString)) {
								String[] ruleIds = ruleIdString.split(",");
								for(String ruleId : ruleIds) {
									tableNames.add(finalName+"."+ruleId);
								}
							}else {
								// Rows expanded from a data package are keyed by package and model
								// id, matching the pathId@@tableId key built in
								// canculateModelTables.
								if(StringUtils.isNotBlank(currTablePermission.getDataPackageId())) {
									tableNames.add(currTablePermission.getDataPackageId()+"@@"+currTablePermission.getModelId());
								}else {
									tableNames.add(finalName);
								}
							}
						}						
					}else {
						// A single permission with neither cached nor live table rows grants the
						// whole data source. The full table list is returned at once, as a tree
						// for models, and any names gathered so far are ignored.
						return isModel?DbUtils.changeModelTableToTree(tables):tables;
					}
				}
				//返回所有的表，并遍历出来有读取权限的表
				if(isModel) {
					tables = canculateModelTables(tables,tableNames);
					//模型树供前台树控件使用
					result = DbUtils.changeModelTableToTree(tables);
					return result;
				}
				for(Map<String, Object> map : tables) {
					String cancuName = getTableFullName(map);
					// Entries carrying any dataPrivilegeRules value are kept whatever their name.
					if(tableNames.contains(cancuName)||map.get("dataPrivilegeRules")!=null) {
						result.add(map);
					}
				}
				return result;
			}else {
				return result;
			}
		}catch(ODAException e) {
			throw e;
		}
	}
	
	/**
	 * 获取数据源的所有表，不适用权限
	 * @param dataSourceModel 数据源实体
	 * @return 数据源所有表
	 */
	@Override
	public List<Map<String, Object>> getTablesNoPerm(DataSourceModel dataSourceModel) throws ODAException {
		List<Map<String, Object>> tables = getAllTables(dataSourceModel);
		// Same table list as the permitted path, including rule entries, but unfiltered.
		if(dataSourceModel.isModel()) {
			return DbUtils.changeModelTableToTree(tables);
		}else {
			return tables;
		}
	}
	
	/**
	 * 查询表的字段的权限
	 * @param dataSourceModel 数据源
	 * @param catalog tableCatalog
	 * @param schema tableSchema
	 * @param tableName 表名称
	 * @param rules 表关联的规则主键串，多个使用分隔符(,)分开
	 * @param typeSupporter ITypeSupporter 
	 * @return 表字段信息
	 */
	@Override
	public List<Map<String, Object>> getColumnsByPerm(DataSourceModel dataSourceModel,String catalog,String schema,String tableName,String rules,String tableId,ITypeSupporter typeSupporter)throws ODAException {
		List<Map<String, Object>> columns = DbUtils.getColumns(dataSourceModel,tableName,schema,catalog,tableId,typeSupporter);
		// Only a non-empty column list is filtered; null or empty is returned as is.
		if(columns!=null&&columns.size()>0) {
			//如果表没有配置规则，则返回该表所有字段
			if(rules==null||"".equals(rules)||"NONE".equals(rules)) {
				return columns;
			}else {
				String[] ruleIds = rules.split(",");
				//获取所有包含在规则内的字段
				List<TempoDataPrivilegeCol> tempoDataPrivilegeCols = permissionDao.queryDataPrivilegeColByRefId(ruleIds);
				List<String> ruleColumns = getRuleColumns(tempoDataPrivilegeCols);
				List<Map<String, Object>> list = new ArrayList<>();
				for(Map<String, Object> item : columns) {
					String name = (String) item.get("COLUMN_NAME");
					// Matching is by exact, case-sensitive COLUMN_NAME, and columns keep the order
					// DbUtils returned.
					if(ruleColumns.contains(name)) {
						list.add(item);
					}
				}
				return list;
			}
		}else {
			return columns;
		}
	}
	
	/**
	 * 	获取SQL响应中的列
	 * @param dataSourceModel 数据源模型
	 * @param sql sql串
	 * @param rules 适用规则
	 * @return 列字段数组
	 * @throws ODAException 解析异常
	 */
	@Override
	public List<Map<String, Object>> getSqlColumnsByPerm(DataSourceModel dataSourceModel,String sql,String rules)throws ODAException{
		List<Map<String, Object>> list = new ArrayList<>();
		try{
			List<Map<String, Object>> columns = DbUtils.getColumnsBySql(dataSourceModel,sql);
			//如果没有配置规则，则返回所有字段
			if(rules==null||"".equals(rules)||TABLE_NO_RULE_PERMISSION_KEY.equals(rules)) return columns;
			String[] ruleIds = rules.split(",");
			//获取所有包含在规则内的字段
			List<TempoDataPrivilegeCol> tempoDataPrivilegeCols = permissionDao.queryDataPrivilegeColByRefId(ruleIds);
			List<String> ruleColumns = getRuleColumns(tempoDataPrivilegeCols);
			for(Map<String, Object> item : columns) {
				String name = (String) item.get("COLUMN_NAME");
				if(ruleColumns.contains(name)) {
					list.add(item);
				}
			}
			return list;
		}catch(ODAException e) {
			// The stack trace is printed, then the same exception is passed on.
			e.printStackTrace();
			throw e;
		}
	}
	
	/**
	 * 获取所有给表
	 * @param dataSourceModel 数据源实体
	 * @return 数据源所有表
	 */
	private List<Map<String, Object>> getAllTables(DataSourceModel dataSourceModel) throws ODAException {
		String  dataSourceCode = dataSourceModel.getCode();
		// Rule entries are appended to this same list returned by DbUtils.
		List<Map<String, Object>> tables = DbUtils.getTablesWithSqlSet(dataSourceModel);
		List<TempoDataPrivilege> dataPrivileges = permissionDao.queryDataPrivilegeByDsCode(dataSourceCode);
		// The mapping is built before any rule entry is added. It skips directory, rule and
		// data-package rows, so only real tables are mapped by their dotted name.
		Map<String, Map<String, Object>> mappingTable = dataSourceModel.isModel()?modelTableMapping(tables):null;
		if(dataPrivileges!=null&&dataPrivileges.size()>0) {
			Map<String, Object> map = null;
			for(TempoDataPrivilege dataPrivilege : dataPrivileges) {
				// Each rule becomes a pseudo-table of type "rule" whose ruleId makes
				// getTableFullName produce name.ruleId.
				map = new HashMap<>();
				map.put("name", dataPrivilege.getTableName());
				map.put("catalog", dataPrivilege.getCatalog());
				map.put("schema", dataPrivilege.getSchema());
				map.put("title",dataPrivilege.getName());
				map.put("type", "rule");
				map.put("ruleId", dataPrivilege.getId());
				map.put("ruleType", dataPrivilege.getTableType());
				map.put("icon", "ui-icon tempo-ui-icon tempo-ui-icon-no-mutual tempo-ui-icon-dataset-table");
				if(mappingTable!=null) {
					// The rule's table is looked up by catalog.schema.table to copy its tree
					// position, so the rule appears under the same model path.
					String target = getFinalTableName(dataPrivilege.getTableName(),dataPrivilege.getSchema(),dataPrivilege.getCatalog());
					Map<String, Object> sourceTable = mappingTable.get(target);
					if(sourceTable!=null) {
						map.put("pathId", sourceTable.get("pathId"));
						map.put("pathIds", sourceTable.get("pathIds"));
						map.put("pathNames", sourceTable.get("pathNames"));
						map.put("tableId", sourceTable.get("tableId"));
					}else {
						// The rule entry is still added, just without path fields.
						logger.error(String.format("规则丢失:%s",target));
					}
				}
				tables.add(map);
			}
		}
		return tables;
	}
	
	/**
	 * 将规则字段实体转换成字段名称列表
	 * @param tempoDataPrivilegeCols 规则字段实体
	 * @return 规则字段名称列表
	 */
	private List<String> getRuleColumns(List<TempoDataPrivilegeCol> tempoDataPrivilegeCols){
		List<String> list = new ArrayList<>();
		// Order and duplicates are kept; the callers only use contains, so duplicates change
		// nothing.
		for(TempoDataPrivilegeCol col: tempoDataPrivilegeCols) {
			list.add(col.getColumnName());
		}
		return list;
	}
	
	/**
	 *  获取当前用户有使用权限的数据源
	 *  @param code 数据源code
	 *  @return 当前用户的可用数据源
	 */
	@Override
	public DataSourceModel getDataSourceByCode(String code){
		// The virtual code yields a newly built API data source instead of a database lookup.
		if(WEB_DATASOURCE_VIRTUAL_CODE.equals(code)){
			return getWebApiDataSource();
		}else{
			return permissionDao.queryDataSourceByCode(code);
		}
	}

	//获取数据湖
	@Override
	public DataSourceModel getLibray() {
		DataSourceModel m = permissionDao.queryDataSourceLib();
		if(m!=null){
			// The password is deciphered on the object returned by m.clone(), not on m itself.
			DataSourceModel dm = m.clone();
			dm.setPassword(TempoCipher.otherPwdDecipher(dm.getPassword()));
			return dm;
		}
		// Without a lake record an empty model is returned, never null.
		return new DataSourceModel();
	}
	//获取模型列表，用于展示
	@Override
	public List<DataSourceModel> getModelDataSources(String tenantId) {
		return permissionDao.queryModelDataSource(tenantId);
	}

	@Override
	public List<DataSourceModel> getDataSourceByCodes(List<String> codes) {
		List<DataSourceModel> models = permissionDao.queryDataSourceByCodes(codes);
		if(models!=null) {
			for(DataSourceModel dm : models) {
				// The password becomes an empty string here, whereas getDataSourcesByPerm sets it
				// to null; url and user name are left as they are.
				dm.setPassword("");
			}
		}
		return models;
	}
	
	/**
	 * 处理推送模型，组织推送模型数据
	 * @param oriTables 所有的表
	 * @param tableNames 权限的表名
	 * @return 模型表
	 */
	private List<Map<String, Object>> canculateModelTables(List<Map<String, Object>> oriTables,Set<String> tableNames){
		List<Map<String, Object>> list  = new ArrayList<>();
		if(oriTables!=null&&oriTables.size()>0) {
			for(Map<String, Object> item : oriTables) {
				// Directory nodes, meaning any non-null isDirection, are always kept so the tree
				// keeps its structure.
				Object isDirector = item.get("isDirection");
				if(isDirector!=null) {
					list.add(item);
					continue;
				}
				String finalName = getTableFullName(item);
				// Data-package tables are keyed as pathId@@tableId, which is what getTablesByPerm
				// adds for package rows. Other tables use the dotted name, with .ruleId for rules.
				if(item.get("isDataPackage")!=null&&item.get("isDataPackage").equals("1")) {
					finalName = item.get("pathId")+"@@"+item.get("tableId");
				}else {
					finalName = getTableFullName(item);
				}
				if(tableNames.contains(finalName)){
					list.add(item);
					continue;
				}
			}
		}
		return list;
	}
	
	/**
	 * 推送模型表名映射
	 * @param oriTables 所有的表
	 * @return map
	 */
	private Map<String, Map<String, Object>> modelTableMapping(List<Map<String, Object>> oriTables){
		Map<String, Map<String, Object>> map = new HashMap<>();
		if(oriTables!=null&&oriTables.size()>0) {
			for(Map<String, Object> item : oriTables) {
				Object isDirector = item.get("isDirection");
				String type = (String) item.get("type");
				// isDataPackage is compared through String.valueOf, so both the string "1" and the
				// number 1 are skipped.
				if(isDirector!=null||"rule".equals(type)||"1".equals(String.valueOf(item.get("isDataPackage")))) {
					continue;
				}
				String catalog = (String) item.get("catalog");
				String schema = (String) item.get("schema");
				String tableName = (String) item.get("name");
				String target = getFinalTableName(tableName,schema,catalog);
				// A later table with the same dotted name replaces an earlier one.
				map.put(target, item);
			}
			return map;
		}
		return map;
	}
	
	/**
	 * Collects the ids of every group the user belongs to from session attributes, into a fresh
	 * list the caller may extend.
	 */
	private List<String> getObjIds(){
		List<String> result = new ArrayList<String>();

		HttpServletRequest request = getRequest();
		HttpSession session = request.getSession();
		// When a root organisation is present, departments and normal roles are looked up by its
		// id in the userdepartments and usernormalroles maps. Both maps must exist whenever
		// rootorgnization does.
		Map<String, Object> rootOrg = (Map<String, Object>) session.getAttribute("rootorgnization");
		if(rootOrg != null){
			List<String> orgIds = new ArrayList<String>();
			Map<String,List<Map<String, String>>> userDepts = (Map<String, List<Map<String, String>>>) session.getAttribute("userdepartments");
			List<Map<String, String>> depts = userDepts.get(rootOrg.get("id"));
			if(depts!=null){
				for(Map<String, String> dept : depts){
					orgIds.add(dept.get("deptid"));
				}
			}
			List<String> roleIds = new ArrayList<String>();
			Map<String,List<Map<String, String>>> userRoles = (Map<String, List<Map<String, String>>>) session.getAttribute("usernormalroles");
			List<Map<String, String>> roles = userRoles.get(rootOrg.get("id"));
			if(roles!=null){
				for(Map<String, String> role : roles){
					roleIds.add(role.get("id"));
				}
			}
			
			List<String> sysRoleIds = new ArrayList<String>();
			List<Map<String, String>>  sysRoles = (List<Map<String, String>>) session.getAttribute("usersystemroles");
			if(sysRoles!=null){
				for(Map<String, String> sysRole : sysRoles){
					sysRoleIds.add(sysRole.get("id"));
				}
			}
			// Ids are appended in the order workgroups, departments, normal roles, system roles,
			// and duplicates are not removed.
			if(session.getAttribute("allWorkgroupIds")!=null){
				result.addAll((List<String>)session.getAttribute("allWorkgroupIds"));
			}
			
			result.addAll(orgIds);
			result.addAll(roleIds);
			result.addAll(sysRoleIds);
		}else{
			// Without a root organisation only the single deptid and the comma-separated rolesIds
			// are used; for example, "a,b" adds "a" and "b".
			String deptId = (String) session.getAttribute("deptid");
			String roleId =  (String) session.getAttribute("rolesIds");
			if(deptId != null){
				result.add(deptId);
			}
			if(roleId != null && roleId.length()>0){
				String[] roleIds = roleId.split(",");
				result.addAll(Arrays.asList(roleIds));
			}
		}
		return result;
	}
	
	/**
	 * 获取用户上级组织ID
	 * @return 上级组织ID
	 */
	private List<String> getSuperiorOrgId(){
		List<String> orgIds = new ArrayList<>();
		// An organisation counts as superior when its level code is a prefix of one of the user's
		// codes; for example, org "001" matches user "001002". An organisation matching several
		// user codes is added once per match.
		List<String> dlcs = getUserDlevelcode();
		List<Map<String, Object>> progenyPermOrgInfo = permissionDao.queryProgenyPermOrgInfo();
		for(Map<String, Object> map : progenyPermOrgInfo) {
			String orgId = (String) map.get("orgId");
			String orgDLC = (String) map.get("dLevelCode");
			for(String dlc : dlcs) {
				// A null organisation code never matches. An empty user code matches only
				// organisations whose code is also empty.
				if(orgDLC!=null&&dlc.startsWith(orgDLC)) {
					orgIds.add(orgId);
				}
			}
		}
		return orgIds;
	}
	
	/**
	 * 获取用户层级代码
     * @return	层级代码
	 */
	private List<String> getUserDlevelcode() {

		HttpServletRequest request = getRequest();
		HttpSession session = request.getSession();
		List<String> dlcs = new ArrayList<>();
		Map<String, Object> rootOrg = (Map<String, Object>) session.getAttribute("rootorgnization");
		// Mirrors getObjIds: one deptdlc per department under a root organisation, otherwise the
		// single dlevelcode.
		if(rootOrg != null){
			Map<String,List<Map<String, String>>> userDepts = (Map<String, List<Map<String, String>>>) session.getAttribute("userdepartments");
			List<Map<String, String>> depts = userDepts.get(rootOrg.get("id"));
			if(depts!=null){
				for(Map<String, String> dept : depts){
					dlcs.add(dept.get("deptdlc"));
				}
			}
		}else{
			String dlc = (String) session.getAttribute("dlevelcode");
			// A missing dlevelcode becomes "", so the prefix loop in getSuperiorOrgId never
			// receives null.
			dlcs.add(dlc==null?"":dlc);
		}
		return dlcs;
	}
	
	//获取请求对象
	private HttpServletRequest getRequest(){
		RequestAttributes ra = RequestContextHolder.getRequestAttributes();    
		// The cast is unchecked, so the bound request attributes must be servlet-based.
		HttpServletRequest request = ((ServletRequestAttributes)ra).getRequest();
		return request;
	}
	
	/**
	 * 获取表的全路径名称
	 * @param tableName 表名
	 * @param tableSchema Schema
	 * @param catalog catlog
	 * @return 表名全称
	 */
	private String getFinalTableName(String tableName,String tableSchema,String catalog) {
		// Null or empty parts are skipped; for example, catalog null, schema "dbo" and table "t"
		// give "dbo.t".
		String name = "";
		if(catalog!=null&&!"".equals(catalog)) {
			name += catalog+".";
		}
		if(tableSchema!=null&&!"".equals(tableSchema)) {
			name += tableSchema+".";
		}
		name += tableName;
		return name;
	}
	
	/**
	 * 获取表的全路径名称
	 * @param map 表
	 * @return 表名全称
	 */
	private String getTableFullName(Map<String, Object> map) {
		String tableName = (String) map.get("name");
		String tableSchema = (String) map.get("schema");
		String catalog = (String) map.get("catalog");
		String ruleId = (String) map.get("ruleId");
		String name = getFinalTableName(tableName,tableSchema,catalog);
		// Appends .ruleId only when one is present, so rule entries and plain tables get distinct
		// keys.
		name = (ruleId!=null&&!"".equals(ruleId))?name+"."+ruleId:name;	
		return name;
	}
	
	/**
	 * 获取主键串
	 * @param dataSourcePermissions 数据源权限数组
	 * @return 主键串
	 */
	private List<String> getDataSourcePermIds(List<DataSourcePermission> dataSourcePermissions){
		List<String> list = new ArrayList<>();
		for(DataSourcePermission item : dataSourcePermissions) {
			list.add(item.getId());
		}
		return list;
	}
	
	/**
	 * 解析表权限
	 * @param tablePermissions 表权限
	 * @param refId 参照权限主键
	 * @return 全限定表名
	 */
	private List<TablePermission> getCurrentTablePermission(List<TablePermission> tablePermissions,String refId){
		List<TablePermission> list = new ArrayList<>();
		//查询数据包所有表
		if(tablePermissions!=null&&tablePermissions.size()>0) {
			List<String> dataPackageIds = new ArrayList<String>();
			for(TablePermission item : tablePermissions) {
				String id = item.getRefId();
				// refId must not be null; rows belonging to other permissions are skipped.
				if(refId.equals(id)) {
					// Rows pointing at a data package are collected once per package id instead of
					// being kept. Below, each package is replaced by one row per table it
					// contains.
					if(StringUtils.isNotBlank(item.getDataPackageId())) {
						if(!dataPackageIds.contains(item.getDataPackageId())) {
							dataPackageIds.add(item.getDataPackageId());
						}
					}else {
						list.add(item);
					}
				}
			}
			if(dataPackageIds.size()>0) {
				List<Map<String, Object>> allTables = permDao.getTableByDataPackageIds(dataPackageIds);
				for(int i=0;i<allTables.size();i++) {
					Map<String, Object> tableItem = allTables.get(i);
					TablePermission tablePermission = new TablePermission();
					// DIRECTIONID becomes the package id, and ID serves as both row id and model
					// id, giving the packageId@@modelId key used in getTablesByPerm. CATALOG,
					// SCHEMANAME and ORIGINALNAME fill in the table name.
					String dataPackageId = String.valueOf(tableItem.get("DIRECTIONID"));
					tablePermission.setId(getValueByObj(tableItem.get("ID")));
					tablePermission.setCatalog(getValueByObj(tableItem.get("CATALOG")));
					tablePermission.setSchema(getValueByObj(tableItem.get("SCHEMANAME")));
					tablePermission.setModelId(getValueByObj(tableItem.get("ID")));
					tablePermission.setDataPackageId(dataPackageId);
					tablePermission.setRefId(refId);
					tablePermission.setTableName(getValueByObj(tableItem.get("ORIGINALNAME")));
					list.add(tablePermission);
				}
			}
			return list;
		}else {
			return list;
		}
	}

	public String getValueByObj(Object obj) {
		// Keeps null as null rather than the string "null" that String.valueOf would give.
		if(obj==null) return null;
		return String.valueOf(obj);
	}
	
	/**
	 * 根据数据集主键获取其所有表权限
	 * @param dataSourceId 数据集id
	 * @return 权限列表
	 */
	@Override
	public List<DataSourcePermission> queryDataSourcePermissionByDsId(String dataSourceId) {
		return this.permissionDao.queryDataSourcePermissionByDsId(dataSourceId);
	}
	/**
	 * 根据数据集主键获取其所有表权限
	 * @param dataSourceId 数据集主键
	 * @return 权限列表
	 */
	@Override
	public List<TablePermission> queryTablePermissionByDsId(String dataSourceId) {
		// Plain delegate to the DAO, with no session ids or filtering applied.
		return this.permissionDao.queryTablePermissionByDsId(dataSourceId);
	}

	/**
	 * 返回一个API数据源对象，用于浏览API数据源中的表
	 * @return	API数据源对象
	 */
	@Override
	public DataSourceModel getWebApiDataSource() {
		// A new object is built on each call, with type "webmem", the virtual code and a fixed
		// URL; getDataSourceByCode returns it for that code.
		DataSourceModel dataSourceModel = new DataSourceModel();
		dataSourceModel.setType("webmem");
		dataSourceModel.setName("API数据源");
		dataSourceModel.setUserName("test");
		dataSourceModel.setPassword("test2");
		dataSourceModel.setCode(WEB_DATASOURCE_VIRTUAL_CODE);
		dataSourceModel.setUrl("jdbc:tempoweb:connectname");
		return dataSourceModel;
	}
}
