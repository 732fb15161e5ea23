package com.valdarex.tempo.designer.bicommon.runtime.datasource.container;

import com.valdarex.tempo.designer.bicommon.datasource.model.DataSourceInfo;
import com.valdarex.tempo.designer.bicommon.datasource.model.DataSourceSet;
import com.valdarex.tempo.designer.bicommon.datasource.model.DataTable;
import com.valdarex.tempo.designer.bicommon.runtime.model.RuntimeDataModel;
import com.valdarex.tempo.jpa.dao.IBaseDao;
import com.valdarex.tempo.utils.JSONUtils;
import com.valdarex.tempo.utils.MupBeanUtils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 发布(运行态)场景的数据源与表(DataSourceSet)的缓存, 以主题 id 为键: 发布时放入, 撤销时移除; 没有缓存的主题从它的运行态数据模型记录
 * (PF_TEMPO_RUNTIME_DATAMODEL: datasource 记录与其下的 table 记录)读入. 设计态的见 DSUtil.
 */
public class RuntimeDataModelContainer {

	private static final String LIST_MODELS = "from RuntimeDataModel where pid = ? and type = ?";

	private static final Map<String, DataSourceSet> SETS = new ConcurrentHashMap<String, DataSourceSet>();

	/**
	 * 放入主题发布的数据源(pid 为主题 id)与其表(pid 为数据源记录 id), 替换主题原有的. 数据包(datapackage)记录与设计态一样不属于
	 * DataSourceSet.
	 */
	public static void addToContainer(List<RuntimeDataModel> dataSources, List<RuntimeDataModel> dataTables,
			List<RuntimeDataModel> dataPackages) {
		if (dataSources == null) {
			return;
		}
		Map<String, DataSourceSet> sets = new LinkedHashMap<String, DataSourceSet>();
		for (RuntimeDataModel ds : dataSources) {
			DataSourceSet set = sets.computeIfAbsent(ds.getPid(), k -> emptySet());
			set.getDataSources().put(ds.getName(), info(ds, dataTables));
		}
		SETS.putAll(sets);
	}

	public static void removeFromRunTimeContainer(String appId) {
		SETS.remove(appId);
	}

	/** 发布的场景(主题 appId)的数据源, 没有时为不含数据源的集合 */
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

	private static DataSourceInfo info(RuntimeDataModel ds, List<RuntimeDataModel> dataTables) {
		DataSourceInfo info = new DataSourceInfo();
		info.setId(ds.getName());
		info.setRecordId(ds.getId());
		Map<String, DataTable> tables = new LinkedHashMap<String, DataTable>();
		if (dataTables != null) {
			for (RuntimeDataModel t : dataTables) {
				if (ds.getId().equals(t.getPid())) {
					DataTable table = (DataTable) JSONUtils.json2JavaBean(t.getContent(), DataTable.class);
					table.setId(t.getId());
					tables.put(table.getName(), table);
				}
			}
		}
		info.setTables(tables);
		return info;
	}

	@SuppressWarnings("unchecked")
	private static DataSourceSet load(String appId) {
		DataSourceSet set = emptySet();
		IBaseDao<RuntimeDataModel, ?> dao = MupBeanUtils.getBean("baseDao", IBaseDao.class);
		if (dao == null) {
			return set;
		}
		for (RuntimeDataModel ds : dao.list(LIST_MODELS, appId, "datasource")) {
			set.getDataSources().put(ds.getName(), info(ds, dao.list(LIST_MODELS, ds.getId(), "table")));
		}
		return set;
	}

	private static DataSourceSet emptySet() {
		DataSourceSet set = new DataSourceSet();
		set.setDataSources(new LinkedHashMap<String, DataSourceInfo>());
		return set;
	}
}
