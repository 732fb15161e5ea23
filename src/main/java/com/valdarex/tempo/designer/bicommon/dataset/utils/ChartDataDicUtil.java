package com.valdarex.tempo.designer.bicommon.dataset.utils;

import com.valdarex.tempo.cube.TempoDataGrid;
import com.valdarex.tempo.datasource.dictionary.bean.DataColumnDicConfig;
import com.valdarex.tempo.datasource.dictionary.bean.DictionaryConfigContext;
import com.valdarex.tempo.datasource.dictionary.bean.SceneColumnDicConfig;
import com.valdarex.tempo.datasource.dictionary.spi.base.service.IDefaultDictionaryService;
import com.valdarex.tempo.datasource.model.DataSourceModel;
import com.valdarex.tempo.sql.model.core.Column;
import com.valdarex.tempo.sql.model.core.PModel;
import com.valdarex.tempo.sql.model.core.PTable;
import com.valdarex.tempo.utils.MupBeanUtils;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * 查询结果的字典翻译: 字段映射了字典(数据字段的字典映射, 或场景指定的字典)时, 其代码翻译为名称.
 * 字典由平台的字典服务(IDefaultDictionaryService)给出: 字段别名到(代码到名称), 代码是取值的字符串写法.
 */
public class ChartDataDicUtil {

	private static final NumberFormat NUMBER_FORMAT = NumberFormat.getInstance();

	static {
		NUMBER_FORMAT.setGroupingUsed(false);
		NUMBER_FORMAT.setMaximumFractionDigits(10);
	}

	/**
	 * 翻译物理层模型(第一张表的各列)查出的数据, 各行中有字典的值就地换为名称.
	 *
	 * @return dataGrid: 翻译后的数据; dicData: 字段别名到(代码到名称)
	 */
	public static Map<String, Object> dicHandle(TempoDataGrid grid, DataSourceModel ds, PModel model,
			List<SceneColumnDicConfig> sceneColumnDicConfigs) {
		List<DataColumnDicConfig> configs = new ArrayList<DataColumnDicConfig>();
		if (model != null && model.getTables() != null && !model.getTables().isEmpty()) {
			PTable table = model.getTables().get(0);
			if (table.getColumns() != null) {
				for (Column c : table.getColumns().values()) {
					configs.add(dataColumnConfig(ds, table.getCatalog(), table.getSchema(), table.getName(),
							c.getOriginName() != null ? c.getOriginName() : c.getName(), c.getName()));
				}
			}
		}
		Map<String, Map<String, String>> dics = getDicMaps(configs, sceneColumnDicConfigs);
		if (grid != null) {
			for (TreeMap<String, Object> row : grid) {
				for (Map.Entry<String, Map<String, String>> dic : dics.entrySet()) {
					String label = dic.getValue().get(code(row.get(dic.getKey())));
					if (label != null) {
						row.put(dic.getKey(), label);
					}
				}
			}
		}
		Map<String, Object> res = new HashMap<String, Object>();
		res.put("dataGrid", grid);
		res.put("dicData", dics);
		return res;
	}

	/** 一个数据字段的字典设置 */
	public static DataColumnDicConfig dataColumnConfig(DataSourceModel ds, String catalog, String schema, String table,
			String column, String alias) {
		DataColumnDicConfig config = new DataColumnDicConfig();
		config.setSrcDataSourceId(ds.getId());
		config.setSrcCatalogName(catalog);
		config.setSrcSchemaName(schema);
		config.setSrcTableName(table);
		config.setSrcColName(column);
		config.setSrcAliasName(alias);
		return config;
	}

	/** 字段别名到(代码到名称); 没有字典服务或没有字段时为空 */
	public static Map<String, Map<String, String>> getDicMaps(List<DataColumnDicConfig> dataColumnDicConfigs,
			List<SceneColumnDicConfig> sceneColumnDicConfigs) {
		IDefaultDictionaryService service = (IDefaultDictionaryService) MupBeanUtils.getBean("defaultDictionaryService");
		boolean none = (dataColumnDicConfigs == null || dataColumnDicConfigs.isEmpty())
				&& (sceneColumnDicConfigs == null || sceneColumnDicConfigs.isEmpty());
		if (service == null || none) {
			return new HashMap<String, Map<String, String>>();
		}
		DictionaryConfigContext context = new DictionaryConfigContext();
		context.setDataColumnDicConfigs(dataColumnDicConfigs);
		context.setSceneColumnDicConfigs(sceneColumnDicConfigs);
		return service.getDicMaps(context);
	}

	/**
	 * 各字段出现的取值到名称(以结果中的原值为键), 只含有名称的值.
	 */
	public static Map<String, Map<Object, Object>> toDicData(Map<String, Map<String, String>> dics,
			Map<String, List<Object>> values) {
		Map<String, Map<Object, Object>> dicData = new HashMap<String, Map<Object, Object>>();
		for (Map.Entry<String, Map<String, String>> dic : dics.entrySet()) {
			List<Object> column = values.get(dic.getKey());
			if (column == null) {
				continue;
			}
			Map<Object, Object> map = new HashMap<Object, Object>();
			for (Object v : column) {
				String label = dic.getValue().get(code(v));
				if (label != null) {
					map.put(v, label);
				}
			}
			dicData.put(dic.getKey(), map);
		}
		return dicData;
	}

	/** 取值的代码写法: 数值不带分组符 */
	static String code(Object value) {
		if (value == null) {
			return null;
		}
		if (value instanceof Number) {
			synchronized (NUMBER_FORMAT) {
				return NUMBER_FORMAT.format(value);
			}
		}
		return value.toString();
	}
}
