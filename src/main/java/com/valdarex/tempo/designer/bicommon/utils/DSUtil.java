package com.valdarex.tempo.designer.bicommon.utils;

import com.valdarex.tempo.designer.bicommon.datasource.model.DataModel;
import com.valdarex.tempo.designer.bicommon.datasource.model.DataSourceInfo;
import com.valdarex.tempo.designer.bicommon.datasource.model.DataSourceSet;
import com.valdarex.tempo.designer.bicommon.datasource.model.DataTable;
import com.valdarex.tempo.designer.bicommon.runtime.datasource.container.RuntimeDataModelContainer;
import com.valdarex.tempo.jpa.dao.IBaseDao;
import com.valdarex.tempo.utils.JSONUtils;
import com.valdarex.tempo.utils.MupBeanUtils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 场景的数据源与表(DataSourceSet)的缓存, 以场景 id 为键. 没有缓存的场景从它的数据模型记录(PF_TEMPO_DATAMODEL:
 * datasource 记录与其下的 table 记录)读入.
 */
public class DSUtil {

	private static final String LIST_MODELS = "from DataModel where pid = ? and type = ?";

	private static final Map<String, DataSourceSet> SETS = new ConcurrentHashMap<String, DataSourceSet>();

	public static void addDataSourceSet(String appId, DataSourceSet dataSourceSet) {
		SETS.put(appId, dataSourceSet);
	}

	/** 场景的数据源, 没有时为不含数据源的集合 */
	public static DataSourceSet getDataSet(String appId) {
		if (appId == null) {
			return emptySet();
		}
		DataSourceSet set = SETS.get(appId);
		if (set == null) {
			SETS.putIfAbsent(appId, load(appId));
			set = SETS.get(appId);
		}
		return set;
	}

	/** 场景中数据源(编码 dsId)的表, 以表名为键(status 为 publish 时取发布的场景); 场景没有该数据源时为 null */
	public static Map<String, DataTable> getTables(String status, String appId, String dsId) {
		DataSourceSet set = "publish".equalsIgnoreCase(status) ? RuntimeDataModelContainer.getDataSet(appId) : getDataSet(appId);
		DataSourceInfo info = set.getDataSources().get(dsId);
		return info == null ? null : info.getTables();
	}

	/** 场景中数据源(编码 dsId)的一张表, 没有时为 null */
	public static DataTable getTable(String status, String appId, String dsId, String name) {
		Map<String, DataTable> tables = getTables(status, appId, dsId);
		return tables == null ? null : tables.get(name);
	}

	/** 场景中数据源(编码 dsId)的一张表, 没有时为 null */
	public static DataTable getTable(String appId, String dsId, String name) {
		return getTable(null, appId, dsId, name);
	}

	/** 父记录 pid 下某类的数据模型记录 */
	@SuppressWarnings("unchecked")
	public static List<DataModel> listDataModels(String pid, String type) {
		IBaseDao<DataModel, ?> dao = MupBeanUtils.getBean("baseDao", IBaseDao.class);
		if (dao == null) {
			return new ArrayList<DataModel>();
		}
		return dao.list(LIST_MODELS, pid, type);
	}

	/**
	 * 场景(主题 appId 下)用到的表(tables: 数据源.catalog.schema.表名.类型, 以 ; 分隔)中是否有设了数据权限的表:
	 * 这样的页面随查看的用户而不同.
	 */
	public static boolean hasDynamicPrivilege(String tables, String appId) {
		java.util.Map<String, com.valdarex.tempo.datasource.plugin.dataprivilege.model.TempoDataPrivilege> privileges =
				com.valdarex.tempo.datasource.plugin.container.PrivilegeContainer.getAll();
		if (tables == null || privileges == null) {
			return false;
		}
		for (String t : tables.split(";")) {
			String[] p = t.trim().split("\\.");
			for (com.valdarex.tempo.datasource.plugin.dataprivilege.model.TempoDataPrivilege privilege : privileges.values()) {
				if (p.length >= 4 && p[0].equalsIgnoreCase(privilege.getDataSourceCode()) && p[2].equalsIgnoreCase(privilege.getSchema())
						&& p[3].equalsIgnoreCase(privilege.getTableName())) {
					return true;
				}
			}
		}
		return false;
	}

	private static DataSourceSet load(String appId) {
		DataSourceSet set = emptySet();
		for (DataModel ds : listDataModels(appId, "datasource")) {
			DataSourceInfo info = new DataSourceInfo();
			info.setId(ds.getName());
			info.setRecordId(ds.getId());
			Map<String, DataTable> tables = new LinkedHashMap<String, DataTable>();
			for (DataModel t : listDataModels(ds.getId(), "table")) {
				DataTable table = (DataTable) JSONUtils.json2JavaBean(t.getContent(), DataTable.class);
				table.setId(t.getId());
				tables.put(table.getName(), table);
			}
			info.setTables(tables);
			set.getDataSources().put(info.getId(), info);
		}
		return set;
	}

	private static DataSourceSet emptySet() {
		DataSourceSet set = new DataSourceSet();
		set.setDataSources(new LinkedHashMap<String, DataSourceInfo>());
		return set;
	}
}
