/*
 * Serves the data-permission screens: it lists a tenant's data sources, rebuilds an object's saved
 * permissions as tree nodes, replaces those permissions on save, and checks whether a table has
 * row rules in the privilege cache. Reading starts in getPermsByObjId, which loads the object's
 * data-source records and all their table records in one query each. Each record is then parsed
 * either from its legacy JSON content (parserHistoryPermission) or from its table records
 * (parserCurrentPermission), which mixes in rule entries and data-package folders. Nodes from both
 * paths and the rule check in isExistRule share the dotted id built by getTableId. savePermissions
 * deletes and rewrites the same two record kinds inside one transaction.
 */
package com.valdarex.tempo.datasource.plugin.permission.service.impl;

import com.valdarex.tempo.datasource.model.DataSourceModel;
import com.valdarex.tempo.datasource.plugin.dataprivilege.dao.IDataPriviDao;
import com.valdarex.tempo.datasource.plugin.dataprivilege.model.TempoDataPrivilege;
import com.valdarex.tempo.datasource.plugin.dataprivilege.util.PrivilegeCacheUtil;
import com.valdarex.tempo.datasource.plugin.metadata.model.MetaDataModel;
import com.valdarex.tempo.datasource.plugin.metadata.service.ILoadMetadataService;
import com.valdarex.tempo.datasource.plugin.permission.dao.IPermDao;
import com.valdarex.tempo.datasource.plugin.permission.model.DataSourcePermission;
import com.valdarex.tempo.datasource.plugin.permission.model.PermModel;
import com.valdarex.tempo.datasource.plugin.permission.model.TablePermission;
import com.valdarex.tempo.datasource.plugin.permission.service.IPermService;
import com.valdarex.tempo.datasource.plugin.permission.service.IPermissionService;
import com.valdarex.tempo.datasource.plugin.sqldataset.model.SqlDataset;
import com.valdarex.tempo.datasource.plugin.sqldataset.util.SQLSetUtil;
import com.valdarex.tempo.jpa.log.util.LogMessage;
import com.valdarex.tempo.jpa.log.util.LogServiceFacade;
import com.valdarex.tempo.oda.ODAException;
import com.valdarex.tempo.util.DbUtils;
import com.valdarex.tempo.utils.BeanToMapUtil;
import com.valdarex.tempo.utils.I18nUtils;
import com.valdarex.tempo.utils.IDGenerator;
import com.valdarex.tempo.utils.JSONUtils;
import com.valdarex.tempo.utils.MD5;

import edu.emory.mathcs.backport.java.util.Arrays;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.transaction.interceptor.TransactionAspectSupport;

@Service
public class PermService implements IPermService {
    @Autowired
    private IPermDao permDao;

    /**
     * Used only by the legacy "mmodel" path to resolve a data source by its code.
     */
    @Autowired
    private IPermissionService permService;

    /**
     * Looks up rule records by id for the rule nodes built in parserCurrentPermission.
     */
    @Autowired
    private IDataPriviDao dataPriviDao;

    @Autowired
    private ILoadMetadataService metadataService;

    /**
     * Clears the password and user name on every model before returning it, so the list carries no
     * credentials; a null from the DAO is passed through as null.
     */
    @Override
    public List<DataSourceModel> getAllDataSource(String tenantId) {
        List<DataSourceModel> models = this.permDao.queryDataSources(tenantId);
        if (models != null) {
            for (DataSourceModel dm : models) {
                dm.setPassword("");
                dm.setUserName("");
            }
        }
        return models;
    }

    /**
     * Pure delegation to the metadata loader's table-with-SQL-and-rule variant; getTables below
     * uses the plain loadTable instead.
     */
    @Override
    public Map<String, Object> getTableByDataSource(MetaDataModel metaDataModel) {
        return this.metadataService.loadTableWithSqlAndRule(metaDataModel);
    }

    @Override
    public Map<String, Object> getTables(MetaDataModel metaDataModel) {
        return this.metadataService.loadTable(metaDataModel);
    }

    /**
     * Returns null when the object has no permission records and an empty map if anything fails
     * while parsing. Otherwise each surviving data source gets one key, its code plus "$2" when it
     * produced nodes or "$1" when it produced none. Records whose code is not among the tenant's
     * data sources are left out of the result.
     */
    @SuppressWarnings("unchecked")
    @Override
    public Map<String, List<Map<String, Object>>> getPermsByObjId(Map<String, Object> param) {
        String objId = (String) param.get("objId");
        String tenantId = (String) param.get("tenantId");
        Map<String, List<Map<String, Object>>> result = new HashMap<>();
        List<DataSourcePermission> list = this.permDao.queryPermByObjId(objId);
        if (list != null && list.size() > 0) {
            // Gathering every record id first lets all table-level records be fetched with a
            // single DAO call and then split per record by refId.
            List<String> permissionIds = this.getAllDataSourcePermissionIds(list);
            List<TablePermission> tablePermissions = this.permDao.queyTablePermByRefId(permissionIds);
            // May be null when no table record refers to a data package; parserCurrentPermission
            // checks for that.
            Map<String, Map<String, Object>> dataPackageInfo = getDataPackageInfo(tablePermissions);
            // Only the first record's flag is read, because savePermissions writes the same
            // hasProgeny value to every record of an object. The flag is wrapped as a one-element
            // list so it fits the map's value type.
            String hasProgeny = list.get(0).getHasProgeny();
            List<Map<String, Object>> hpList = new ArrayList<>();
            Map<String, Object> hpMap = new HashMap<>();
            hpMap.put("hasProgeny", hasProgeny);
            hpList.add(hpMap);
            result.put("hasProgeny", hpList);

            // The tenant's data sources serve both as the existence filter and as the source for
            // model-table titles.
            List<DataSourceModel> allDataSourceModel = this.getAllDataSource(tenantId);
            List<Map<String, Object>> resultItem = null;
            try {
                for (DataSourcePermission permission : list) {
                    String recordId = permission.getId();
                    String priviType = permission.getPriviType();
                    String content = permission.getContent();
                    String priviId = permission.getPriviId();
                    if (isDsExist(priviId, allDataSourceModel)) {
                        // 老数据
                        if (content != null && !"".equals(content)) {
                            resultItem = parserHistoryPermission(content, priviType, priviId);
                            // For example, a data source "ds1" with three parsed tables is stored
                            // under "ds1$2", and one with none under "ds1$1".
                            String suffix = resultItem.size() > 0 ? "$2" : "$1";
                            result.put(priviId + suffix, resultItem);
                        } else {
                            List<TablePermission> currTablePermission = getTablePermissionByRefId(tablePermissions, recordId);
                            if (currTablePermission.size() > 0) {
                                resultItem = parserCurrentPermission(currTablePermission, priviType, priviId, allDataSourceModel, dataPackageInfo);
                                String suffix = resultItem.size() > 0 ? "$2" : "$1";
                                result.put(priviId + suffix, resultItem);
                            } else {
                                // A record with neither legacy content nor table rows still
                                // appears, under the "$1" key with a null value.
                                result.put(priviId + "$1", null);
                            }
                        }
                    }
                }
                return result;
            } catch (Exception e) {
                e.printStackTrace();
                return new HashMap<>();
            }
        }
        return null;
    }

    /**
     * 通过数据授权详情，得到所有的数据包信息，无则返回空
     */
    private Map<String, Map<String, Object>> getDataPackageInfo(List<TablePermission> tablePermissions) {
        Map<String, Map<String, Object>> res = null;
        List<String> dataPackageIds = new ArrayList<>();
        for (int i = 0; i < tablePermissions.size(); i++) {
            String dataPackageId = tablePermissions.get(i).getDataPackageId();
            if (StringUtils.isNotBlank(dataPackageId) && !dataPackageIds.contains(dataPackageId)) {
                dataPackageIds.add(dataPackageId);
            }
        }
        if (dataPackageIds.size() == 0) {
            return res;
        }
        // 通过id查询所有数据包内容
        List<Map<String, Object>> allInfos = this.permDao.getDataPackageInfo(dataPackageIds);
        if (allInfos.size() == 0) {
            return res;
        }
        List<Map<String, Object>> allTables = this.permDao.getTableByDataPackageIds(dataPackageIds);
        Map<String, ArrayList<Map<String, Object>>> tableMap = convertToDataPackageTableMap(allTables);

        res = new HashMap<>();
        for (int i = 0; i < allInfos.size(); i++) {
            Map<String, Object> item = allInfos.get(i);
            // The ID column must be present; a null here throws a NullPointerException, which
            // getPermsByObjId catches.
            String id = item.get("ID").toString();
            Map<String, Object> newItem = new HashMap<>();
            newItem.put("id", id);
            newItem.put("name", String.valueOf(item.get("NAME")));
            newItem.put("title", String.valueOf(item.get("NAME")));
            newItem.put("type", "FOLDER");
            newItem.put("isDirection", true);
            newItem.put("isDataPackage", true);
            newItem.put("icon", "ui-icon tempo-ui-icon tempo-ui-icon-no-mutual tempo-ui-icon-datapackage");
            // Children stay null for a package that has no tables in the second query.
            newItem.put("children", tableMap.get(id));
            res.put(id, newItem);
        }
        return res;
    }

    /**
     * Groups table rows by their DIRECTIONID column into leaf nodes of type "2". A missing
     * DIRECTIONID becomes the string "null" through String.valueOf, so such rows share one group
     * under that key.
     */
    public Map<String, ArrayList<Map<String, Object>>> convertToDataPackageTableMap(List<Map<String, Object>> allTables) {
        Map<String, ArrayList<Map<String, Object>>> tableMap = new HashMap<>();
        for (int i = 0; i < allTables.size(); i++) {
            Map<String, Object> tableItem = allTables.get(i);
            String datapackageId = String.valueOf(tableItem.get("DIRECTIONID"));
            Map<String, Object> item = new HashMap<>();
            item.put("id", getValueByObj(tableItem.get("ID")));
            item.put("tableName", getValueByObj(tableItem.get("ORIGINALNAME")));
            item.put("originName", getValueByObj(tableItem.get("ORIGINALNAME")));
            item.put("dataPackageId", datapackageId);
            item.put("modelId", getValueByObj(tableItem.get("ID")));
            item.put("type", "2");
            item.put("schema", getValueByObj(tableItem.get("SCHEMANAME")));
            item.put("catalog", getValueByObj(tableItem.get("CATALOG")));
            item.put("dataSourceCode", getValueByObj(tableItem.get("DSID")));
            TablePermission tp = new TablePermission();
            tp.setCatalog(getValueByObj(tableItem.get("CATALOG")));
            tp.setSchema(getValueByObj(tableItem.get("SCHEMANAME")));
            tp.setTableName(getValueByObj(tableItem.get("ORIGINALNAME")));
            item.put("name", getValueByObj(tableItem.get("NAME")));
            item.put("icon", "ui-icon tempo-ui-icon tempo-ui-icon-no-mutual tempo-ui-icon-tree-dir-close tempo-ui-icon-dataset-table");

            // Get-or-create of the package's child list, so rows for the same package can arrive
            // in any order.
            ArrayList<Map<String, Object>> children = tableMap.get(datapackageId);
            if (tableMap.get(datapackageId) == null) {
                children = new ArrayList<>();
                tableMap.put(datapackageId, children);
            }
            children.add(item);
        }
        return tableMap;
    }

    /**
     * Unlike a bare String.valueOf, this keeps a missing column as null instead of the text
     * "null".
     */
    public String getValueByObj(Object obj) {
        if (obj == null) {
            return null;
        } else {
            return String.valueOf(obj);
        }
    }

    /**
     * Rule ids from all tables are fetched in one DAO call and then matched back per table. A
     * table's display name starts as its show text and is then overridden by the model table
     * title, when the data source is a model, and finally by a SQL dataset name registered under
     * the same table name. Tables without rules become type "2" nodes, or their data-package
     * folder. Tables with rules become one type "3" node per matched rule.
     */
    private List<Map<String, Object>> parserCurrentPermission(List<TablePermission> tablePermissions,
                                                              String priviType, String priviId, List<DataSourceModel> dataSourceModels, Map<String, Map<String, Object>> dataPackageInfo) {
        List<Map<String, Object>> result = new ArrayList<>();
        List<String> tablePermissionIds = this.getRuleIds(tablePermissions);
        List<TempoDataPrivilege> dataPrivileges = null;
        // Skipping the DAO call when no ids exist avoids querying with an empty id array.
        if (tablePermissionIds.size() > 0) {
            dataPrivileges = this.dataPriviDao.getDataPrivilegeByIDs(tablePermissionIds.toArray());
        } else {
            dataPrivileges = new ArrayList<>();
        }
        List<Map<String, Object>> modelDataSourceTable = this.getModelDataSourceTable(priviId,
                dataSourceModels);
        Map<String, Object> tableInfos = null;
        for (TablePermission tablePermission : tablePermissions) {
            tableInfos = new HashMap<>();
            String tableName = tablePermission.getTableName();
            String schema = tablePermission.getSchema();
            String catalog = tablePermission.getCatalog();
            String ruleIds = tablePermission.getRuleIds();
            String modelId = tablePermission.getModelId();
            // A null rule list becomes "", so it matches no rule in getCurrentPrivilege.
            ruleIds = ruleIds == null ? "" : ruleIds;
            List<TempoDataPrivilege> currentDataPrivileges = this.getCurrentPrivilege(ruleIds, dataPrivileges);
            String showText = getShowText(tablePermission);
            tableInfos.put("name", showText);
            if (modelDataSourceTable.size() > 0) {
                String name = this.getTableTitle(tablePermission, modelDataSourceTable);
                tableInfos.put("name", name);
            }

            // The SQL-dataset name also replaces showText, so rule nodes below carry the dataset
            // name, while a model title only changes this table node's name.
            Map<String, SqlDataset> map = SQLSetUtil.getByDataSourceCode(priviId);
            if (map != null && map.get(tableName) != null) {
                SqlDataset sqlDataSet = map.get(tableName);
                String title = sqlDataSet.getName();

                showText = title;
                tableInfos.put("name", title);
            }
            // 这里不是所有的表都有规则的，有时候有的表只有基本授权没有规则
            if (currentDataPrivileges.size() <= 0) {
                tableInfos.put("tableName", tableName);
                tableInfos.put("id", getTableId(priviId, tableName, schema, catalog));
                tableInfos.put("type", "2");
                tableInfos.put("schema", schema);
                tableInfos.put("catalog", catalog);
                tableInfos.put("dataSourceCode", priviId);
                tableInfos.put("modelId", modelId);
                // The folder node is added once per package and then removed from the shared map.
                // Later tables of the same package are skipped, and a package already emitted
                // under another data source is not emitted again in this call.
                if (dataPackageInfo != null && StringUtils.isNotBlank(tablePermission.getDataPackageId())) {
                    String dataPackageId = tablePermission.getDataPackageId();
                    Map<String, Object> dataPackage = dataPackageInfo.get(dataPackageId);
                    if (dataPackage != null) {
                        result.add(dataPackage);
                        dataPackageInfo.remove(dataPackageId);
                    }
                } else {
                    result.add(tableInfos);
                }
                continue;
            }
            // Each rule gets its own node, named like "T1(S)->ruleName", and the parent fields
            // point back at the rule's own table.
            for (TempoDataPrivilege tempoDataPrivilege : currentDataPrivileges) {
                tableInfos = new HashMap<>();
                tableInfos.put("type", "3");
                tableInfos.put("id", tempoDataPrivilege.getId());
                tableInfos.put("dataSourceCode", priviId);
                tableInfos.put("name", showText + "->" + tempoDataPrivilege.getName());
                tableInfos.put("parentTableName", tempoDataPrivilege.getTableName());
                tableInfos.put("parentSchema", tempoDataPrivilege.getSchema());
                tableInfos.put("parentCatalog", tempoDataPrivilege.getCatalog());
                tableInfos.put("parentModelId", tempoDataPrivilege.getTableId());
                result.add(tableInfos);
            }
        }
        return result;
    }

    /**
     * Finds the model table with the same name, schema, catalog and data-package id, treating null
     * schema and catalog as "". It returns that table's title, or the raw table name when nothing
     * matches.
     */
    private String getTableTitle(TablePermission tablePermission,
                                 List<Map<String, Object>> modelDataSourceTable) {
        String tableName = tablePermission.getTableName();
        String schema = tablePermission.getSchema();
        schema = schema == null ? "" : schema;
        String catalog = tablePermission.getCatalog();
        catalog = catalog == null ? "" : catalog;

        for (Map<String, Object> table : modelDataSourceTable) {
            String name = (String) table.get("name");
            String title = (String) table.get("title");

            String tableSchema = (String) table.get("schema");
            tableSchema = tableSchema == null ? "" : tableSchema;
            String tableCatalog = (String) table.get("catalog");
            tableCatalog = tableCatalog == null ? "" : tableCatalog;
            if (tableName.equals(name) && schema.equals(tableSchema)
                    && catalog.equals(tableCatalog)
                    && this.dataPackageIdSame(tablePermission, table)) {
                return title;
            }
        }
        return tableName;
    }

    // true 表示相同,false 表示不相同
    private boolean dataPackageIdSame(TablePermission tablePermission, Map<String, Object> table) {
        String dataPackageId1 = tablePermission.getDataPackageId() == null ? "" : tablePermission.getDataPackageId();
        String dataPackageId2 = "";
        if ("1".equals((String) table.get("isDataPackage")) && table.get("pathIds") != null) {
            String[] pathIds = ((String) table.get("pathIds")).split("\0");
            dataPackageId2 = pathIds[pathIds.length - 1];
        }
        return dataPackageId2.equals(dataPackageId1);
    }

    /**
     * When several entries share the code, the last model one found wins. A non-model source, or
     * an ODAException while reading tables, yields an empty list.
     */
    private List<Map<String, Object>> getModelDataSourceTable(String dataSourceCode,
                                                              List<DataSourceModel> dataSourceModels) {
        List<Map<String, Object>> list = new ArrayList<>();
        DataSourceModel modelDataSource = null;
        for (DataSourceModel dataSourceModel : dataSourceModels) {
            String code = dataSourceModel.getCode();
            if (dataSourceCode.equals(code) && dataSourceModel.isModel()) {
                modelDataSource = dataSourceModel;
            }
        }
        if (modelDataSource == null) {
            return list;
        }
        try {
            list = DbUtils.getTables(modelDataSource);
            return list;
        } catch (ODAException e) {
            e.printStackTrace();
        }
        return list;
    }

    @SuppressWarnings("unchecked")
    private List<Map<String, Object>> parserHistoryPermission(String content,
                                                              String priviType, String priviId) throws ODAException {
        Map<String, Object> tableInfos = null;
        PermModel permModel = (PermModel) JSONUtils.json2JavaBean(content, PermModel.class);
        List<Map<String, Object>> resultItem = new ArrayList<>();
        List<Map<String, Object>> privis = permModel.getContents();
        // 老数据包含model类型
        // 如果是model，直接查询出所有的逻辑模型表，然后做一个id与模型表对应。
        if ("mmodel".equals(priviType)) {
            // 在这里，直接给出所有的逻辑模型。而不是从每个逻辑模型对应的物理模型
            DataSourceModel dataSource = this.permService.getDataSourceByCode(priviId);
            // For "mmodel" records the stored tableName is matched against the id of each logical
            // table, including SQL sets. Stored items with no match are dropped.
            List<Map<String, Object>> modelTables = DbUtils.getTablesWithSqlSet(dataSource);
            for (Map<String, Object> priviItem : privis) {
                tableInfos = this.getTableById(priviId, priviItem, modelTables);
                if (tableInfos != null) {
                    resultItem.add(tableInfos);
                }
            }
        } else {
            for (Map<String, Object> priviItem : privis) {
                String tableName = (String) priviItem.get("tableName");
                String tableSchema = (String) priviItem.get("schema");
                String catalog = (String) priviItem.get("catalog");
                tableInfos = new HashMap<>();
                tableInfos.put("name", tableName);
                tableInfos.put("tableName", tableName);
                tableInfos.put("id", getTableId(priviId, tableName, tableSchema, catalog));
                tableInfos.put("type", "2");
                tableInfos.put("schema", tableSchema);
                tableInfos.put("catalog", catalog);
                tableInfos.put("dataSourceCode", priviId);

                // Same SQL-dataset title override as the current path, looked up again for each
                // item.
                Map<String, SqlDataset> map = SQLSetUtil.getByDataSourceCode(priviId);
                if (map != null && map.get(tableName) != null) {
                    SqlDataset sqlDataSet = map.get(tableName);
                    String title = sqlDataSet.getName();
                    tableInfos.put("name", title);
                }
                resultItem.add(tableInfos);
            }
        }
        return resultItem;
    }

    private List<String> getAllDataSourcePermissionIds(List<DataSourcePermission> permissions) {
        List<String> list = new ArrayList<>();
        for (DataSourcePermission permission : permissions) {
            list.add(permission.getId());
        }
        return list;
    }

    /**
     * Returns an empty list for a null or empty input. refId must be non-null, because equals is
     * called on it.
     */
    private List<TablePermission> getTablePermissionByRefId(List<TablePermission> tablePermissions, String refId) {
        List<TablePermission> list = new ArrayList<>();
        if (tablePermissions != null && tablePermissions.size() > 0) {
            for (TablePermission tablePermission : tablePermissions) {
                if (refId.equals(tablePermission.getRefId())) {
                    list.add(tablePermission);
                }
            }
        }
        return list;
    }

    /**
     * Concatenates the comma-separated rule ids of all tables without removing duplicates, so
     * "r1,r2" and "r2" give [r1, r2, r2].
     */
    private List<String> getRuleIds(List<TablePermission> tablePermissions) {
        List<String> list = new ArrayList<>();
        for (TablePermission tablePermission : tablePermissions) {
            String ruleIdString = tablePermission.getRuleIds();
            if (ruleIdString != null && !"".equals(ruleIdString)) {
                String[] ruleIds = ruleIdString.split(",");
                list.addAll(Arrays.asList(ruleIds));
            }
        }
        return list;
    }

    /**
     * Membership is a substring test on the raw comma-separated string, not a comparison of split
     * ids.
     */
    private List<TempoDataPrivilege> getCurrentPrivilege(String ruleIds,
                                                         List<TempoDataPrivilege> dataPrivileges) {
        List<TempoDataPrivilege> list = new ArrayList<>();
        for (TempoDataPrivilege dataPrivilege : dataPrivileges) {
            String id = dataPrivilege.getId();
            if (ruleIds.contains(id)) {
                list.add(dataPrivilege);
            }
        }
        return list;
    }

    /**
     * Returns false for a null or empty list. Every model's code must be non-null, because equals
     * is called on it.
     */
    private boolean isDsExist(String dataSourceCode, List<DataSourceModel> dataSources) {
        boolean flag = false;
        if (dataSources != null && dataSources.size() > 0) {
            for (DataSourceModel dataSource : dataSources) {
                String code = dataSource.getCode();
                if (code.equals(dataSourceCode)) {
                    flag = true;
                    break;
                }
            }
            return flag;
        }
        return flag;
    }

    /**
     * Scans all logical tables without stopping early, so the last table whose id equals the
     * stored tableName wins. The node takes that table's title as name and its name as tableName.
     * Returns null when there are no tables or no match.
     */
    private Map<String, Object> getTableById(String dataSourceCode, Map<String, Object> tableInfo, List<Map<String, Object>> tables) {
        Map<String, Object> map = null;
        if (tables != null && tables.size() > 0) {
            String tableName = (String) tableInfo.get("tableName");
            String tableSchema = (String) tableInfo.get("schema");
            String catalog = (String) tableInfo.get("catalog");
            for (Map<String, Object> item : tables) {
                String currId = (String) item.get("id");
                String currTableName = (String) item.get("name");
                String currTitle = (String) item.get("title");
                if (currId.equals(tableName)) {
                    map = new HashMap<>();
                    map.put("id", getTableId(dataSourceCode, tableName, tableSchema, catalog));
                    map.put("name", currTitle);
                    map.put("tableName", currTableName);
                    map.put("schema", tableSchema);
                    map.put("catalog", catalog);
                    map.put("type", "2");
                    map.put("dsId", dataSourceCode);
                }
            }
            return map;
        }
        return null;
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public Map<String, Object> savePermissions(Map<String, Object> param) {
        Map<String, Object> map = new HashMap<>();
        String objId = (String) param.get("objId");
        String mapping = (String) param.get("mapping");
        String hasProgeny = (String) param.get("hasProgeny");
        // The request sends "true" or "false"; any other value, including a missing one, is stored
        // as null.
        if ("true".equals(hasProgeny)) {
            hasProgeny = "1";
        } else if ("false".equals(hasProgeny)) {
            hasProgeny = "0";
        } else {
            hasProgeny = null;
        }
        try {
            Map<String, Object> mappings = (Map<String, Object>) JSONUtils.json2JavaBean(mapping, Map.class);
            // Table rows are deleted before their parent rows, mirroring the refId link between
            // them.
            this.permDao.deleteTablePermByObjId(objId);
            this.permDao.deletePermByObjId(objId);
            DataSourcePermission permission = null;
            if (mappings != null && mappings.size() > 0) {
                for (Map.Entry<String, Object> c : mappings.entrySet()) {
                    // Keys are "code$type", so "ds1$2" gives data source "ds1" and type "2". A key
                    // without "$" raises an ArrayIndexOutOfBoundsException, which the catch below
                    // turns into a rollback.
                    String[] dataSourceInfo = c.getKey().split("\\$");
                    String dataSourceId = dataSourceInfo[0];
                    String dataSourceType = dataSourceInfo[1];
                    String recordId = IDGenerator.getUUID();
                    permission = new DataSourcePermission();
                    permission.setId(recordId);
                    permission.setObjId(objId);
                    permission.setPriviId(dataSourceId);
                    permission.setPriviType(dataSourceType);
                    permission.setHasProgeny(hasProgeny);
                    this.permDao.insertPerm(permission);
                    if (c.getValue() != null) {
                        List<Map<String, Object>> tablePermissions = (List<Map<String, Object>>) c.getValue();
                        TablePermission tablePermission = null;
                        for (Map<String, Object> item : tablePermissions) {
                            // Each table map becomes a TablePermission linked to the new record
                            // through refId; any id sent by the client is overwritten.
                            tablePermission = (TablePermission) BeanToMapUtil.convertMap2Bean(TablePermission.class, item);
                            tablePermission.setId(IDGenerator.getUUID());
                            tablePermission.setRefId(recordId);
                            this.permDao.insertTablePerm(tablePermission);
                        }
                    }
                }
            }
            LogServiceFacade.noteDataManageLog(new LogMessage(I18nUtils.getSystemMessage("logmanagement.plugin_tip3"), "2", "1", "logmanagement.funcmodule_data_permission", 0));
            map.put("flag", true);
        } catch (Exception e) {
            // The exception is caught rather than rethrown, so the rollbackFor rule alone would
            // not fire; marking the status rollback-only undoes the deletes and inserts.
            TransactionAspectSupport.currentTransactionStatus().setRollbackOnly();
            LogServiceFacade.noteDataManageLog(new LogMessage(I18nUtils.getSystemMessage("logmanagement.plugin_tip4"), "2", "0", "logmanagement.funcmodule_data_permission", 0));
            map.put("flag", false);
            e.printStackTrace();
        }
        return map;
    }

    /*
     * 判断当前选中的表是否存在规则，存在返回true。不存在返回false
     */
    @Override
    public boolean isExistRule(Map<String, Object> param) {
        Map<String, TempoDataPrivilege> dataPrivileges = PrivilegeCacheUtil.getAllDataPrivilege();
        if (dataPrivileges == null || dataPrivileges.isEmpty()) {
            return false;
        } else {
            String dataSourceCode = (String) param.get("dataSourceCode");
            String schema = (String) param.get("schema");
            String catalog = (String) param.get("catalog");
            String tableName = (String) param.get("name");
            String id = getTableId(dataSourceCode, tableName, schema, catalog);
            id = MD5.get(id);
            for (Map.Entry<String, TempoDataPrivilege> c : dataPrivileges
                    .entrySet()) {
                TempoDataPrivilege dataPrivilege = c.getValue();
                if (id.equals(dataPrivilege.getTableId())) {
                    return true;
                }
            }
            return false;
        }
    }

    private String getShowText(TablePermission item) {
        return getTableText(item.getCatalog(), item.getSchema(), item.getTableName());
    }

    /**
     * 获取得表的显示名
     */
    private String getTableText(String catalog, String schema, String name) {
        String text = "";
        if (schema == null || "".equals(schema)) {
            text = name;
        } else {
            text = name + "(" + (catalog == null || "".equals(catalog) ? schema : catalog + "." + schema) + ")";
        }
        return text;
    }

    /**
     * Empty or null parts are left out, so ("ds1", "T", "S", null) gives "ds1.S.T" and ("ds1",
     * "T", null, "C") gives "ds1.C.T".
     */
    private String getTableId(String dsCode, String tableName, String schema, String catalog) {
        String name = dsCode + ".";
        if (catalog != null && !"".equals(catalog)) {
            name += catalog + ".";
        }
        if (schema != null && !"".equals(schema)) {
            name += schema + ".";
        }
        name += tableName;
        return name;
    }

    /**
     * Returns null for null, blank or non-integer input, and otherwise the parsed integer, so " 1"
     * comes back as null because the untrimmed text is parsed.
     */
    private static Integer changeIsModel(Object isModel) {
        if (isModel == null) {
            return null;
        }
        String isModelStr = String.valueOf(isModel);
        if (isModelStr.trim().isEmpty()) {
            return null;
        }
        try {
            return Integer.parseInt(isModelStr);
        } catch (NumberFormatException ef) {
            return null;
        }
    }

    /**
     * Prints "[111, 222]", because subList excludes its end index.
     */
    public static void main(String[] args) {
        List<String> list = new ArrayList<>();
        list.add("111");
        list.add("222");
        list.add("333");

        System.out.println(list.subList(0, 2));
    }
}
