package com.valdarex.tempo.designer.bicommon.dataset.utils;

import com.valdarex.tempo.algorithm.AlgorithmInfo;
import com.valdarex.tempo.cube.TempoDataFrame;
import com.valdarex.tempo.cube.TempoDataGrid;
import com.valdarex.tempo.datasource.dictionary.bean.DataColumnDicConfig;
import com.valdarex.tempo.datasource.model.DataSourceModel;
import com.valdarex.tempo.datasource.plugin.permission.service.IPermissionService;
import com.valdarex.tempo.designer.bicommon.dataset.builder.DataSetBuilder;
import com.valdarex.tempo.designer.bicommon.dataset.model.ChartParams;
import com.valdarex.tempo.designer.bicommon.dataset.model.Dataset;
import com.valdarex.tempo.designer.bicommon.dataset.model.SceneColumn;
import com.valdarex.tempo.designer.bicommon.dataset.model.TempoCollectModel;
import com.valdarex.tempo.designer.bicommon.datasource.model.DataColumn;
import com.valdarex.tempo.designer.bicommon.datasource.model.DataTable;
import com.valdarex.tempo.designer.bicommon.utils.DSUtil;
import com.valdarex.tempo.designer.bicommon.utils.ModelUtil;
import com.valdarex.tempo.oda.IConnection;
import com.valdarex.tempo.oda.IResultSet;
import com.valdarex.tempo.oda.IStatement;
import com.valdarex.tempo.oda.ODAException;
import com.valdarex.tempo.sql.gerator.exception.SqlGeneratorException;
import com.valdarex.tempo.sql.gerator.factory.FactorysRegister;
import com.valdarex.tempo.sql.model.core.Column;
import com.valdarex.tempo.sql.model.core.Expression;
import com.valdarex.tempo.sql.model.core.Having;
import com.valdarex.tempo.sql.model.core.Limit;
import com.valdarex.tempo.sql.model.core.Model;
import com.valdarex.tempo.sql.model.core.Order;
import com.valdarex.tempo.sql.model.core.PModel;
import com.valdarex.tempo.sql.model.core.PTable;
import com.valdarex.tempo.sql.model.core.SQLTable;
import com.valdarex.tempo.sql.model.core.SqlResult;
import com.valdarex.tempo.sql.model.core.VModel;
import com.valdarex.tempo.util.DataUtil;
import com.valdarex.tempo.utils.MupBeanUtils;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

/**
 * 图表数据的查询: 由图表参数构建模型(DataSetBuilder), 按数据源类型的 SQL 工厂生成 SQL, 编译参数与 SQL 数据集
 * (ModelUtil), 在数据源上执行(DataUtil, 按 ChartParams.isCache 使用数据缓存), 结果包在 ChartDataResult 中:
 * 数据以字段的 aliasName 为列名, 带执行过程、查询所用的参数取值与维度字段的字典. 查询出错时结果的 type 为 error,
 * msg 为出错信息.
 * <p>
 * 分页 pager 为 {start, end}(从 1 开始, 包含两端), 为 null 时不分页. 图例(legend 字段)的数据按维度展开:
 * 每个维度取值一行, 每个图例取值一列(有多个度量时列名为 图例取值_度量别名).
 */
public class ChartDataUtil {

	private static final Logger LOGGER = Logger.getLogger(ChartDataUtil.class);

	/** 数据库分页等加入的系统列的前缀, 不出现在结果中 */
	public static final String SYS_COLUMN_PREFIX = "TEMPO_SP_OWER_PREFIX_";

	/** 多个度量时图例列名中图例取值与度量别名的连接符 */
	public static final String LEGEND_SEPARATOR = "_";

	public static final String TOTAL_COLUMN = "TOTAL";

	public static Map<String, Integer> buildPager(int start, Integer end) {
		Map<String, Integer> pager = new HashMap<String, Integer>();
		pager.put("start", start);
		pager.put("end", end);
		return pager;
	}

	public static boolean hasLegend(ChartParams chartParams) {
		if (chartParams.getColumns() != null) {
			for (SceneColumn c : chartParams.getColumns()) {
				if (DataSetBuilder.AREA_LEGEND.equals(c.getAreaType())) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * 按字段的一个属性(取值方法名, 如 getAreaCode)分组, 保持字段的顺序.
	 */
	public static Map<Object, List<SceneColumn>> divideColumns(List<SceneColumn> columns, String getter) {
		Map<Object, List<SceneColumn>> map = new LinkedHashMap<Object, List<SceneColumn>>();
		try {
			Method method = SceneColumn.class.getMethod(getter);
			for (SceneColumn c : columns) {
				map.computeIfAbsent(method.invoke(c), k -> new ArrayList<SceneColumn>()).add(c);
			}
		} catch (ReflectiveOperationException e) {
			throw new IllegalArgumentException("SceneColumn 没有方法 " + getter, e);
		}
		return map;
	}

	// ------------------------------------------------------------------ 按列的结果

	public static ChartDataResult buildDataFrame(ChartParams chartParams, DataSourceModel ds) {
		return buildDataFrameByPage(chartParams, ds, null);
	}

	/** 按列的结果: TempoDataFrame */
	public static ChartDataResult buildDataFrameByPage(ChartParams chartParams, DataSourceModel ds,
			Map<String, Integer> pager) {
		ChartDataResult result = new ChartDataResult();
		try {
			VModel model = DataSetBuilder.buildVModel(chartParams);
			model.setLimit(limit(pager));
			TempoDataFrame df = queryFrame(chartParams, ds, model, result);
			result.setData(df);
			result.setDicData(dicData(chartParams, ds, df));
		} catch (Exception e) {
			error(result, e);
		}
		return result;
	}

	/**
	 * 图例展开的按列结果(isLegend 为 true): 维度列, 其后每个图例取值一列.
	 */
	public static ChartDataResult buildLegendTempoDataFrameByPage(ChartParams chartParams, DataSourceModel ds,
			Map<String, Integer> pager) {
		ChartDataResult result = new ChartDataResult();
		result.setLegend(true);
		try {
			VModel model = DataSetBuilder.buildVModel(chartParams);
			model.setLimit(limit(pager));
			TempoDataGrid grid = queryGrid(chartParams, ds, model, result);
			result.setDicData(dicData(chartParams, ds, columnValues(grid)));
			result.setData(pivotLegend(chartParams.getColumns(), grid));
		} catch (Exception e) {
			error(result, e);
		}
		return result;
	}

	/**
	 * 汇集: 度量在全部数据(经过筛选)上的聚合, 一行.
	 */
	public static ChartDataResult buildCollectsDataFrame(ChartParams chartParams, DataSourceModel ds,
			TempoCollectModel collect) {
		return buildCollects(chartParams, ds, false);
	}

	/**
	 * 图例的汇集: 度量按图例聚合, 一行, 每个图例取值一列.
	 */
	public static ChartDataResult buildCollectsLegendDataFrame(ChartParams chartParams, DataSourceModel ds,
			TempoCollectModel collect) {
		return buildCollects(chartParams, ds, true);
	}

	private static ChartDataResult buildCollects(ChartParams chartParams, DataSourceModel ds, boolean legend) {
		List<SceneColumn> columns = chartParams.getColumns();
		List<SceneColumn> kept = new ArrayList<SceneColumn>();
		for (SceneColumn c : columns) {
			String area = c.getAreaType();
			if (DataSetBuilder.AREA_MEASURE.equals(area) || DataSetBuilder.AREA_FILTER.equals(area)
					|| (legend && DataSetBuilder.AREA_LEGEND.equals(area))) {
				kept.add(c);
			}
		}
		chartParams.setColumns(kept);
		try {
			return legend ? buildLegendTempoDataFrameByPage(chartParams, ds, null) : buildDataFrame(chartParams, ds);
		} finally {
			chartParams.setColumns(columns);
		}
	}

	// ------------------------------------------------------------------ 按行的结果

	public static ChartDataResult buildDataGrid(ChartParams chartParams, DataSourceModel ds) {
		return buildDataGridByPage(chartParams, ds, null, null);
	}

	public static ChartDataResult buildDataGridNoPager(ChartParams chartParams, DataSourceModel ds) {
		return buildDataGridByPage(chartParams, ds, null, null);
	}

	/** 按行的结果: TempoDataGrid */
	public static ChartDataResult buildDataGridByPage(ChartParams chartParams, DataSourceModel ds,
			Map<String, Integer> pager) {
		return buildDataGridByPage(chartParams, ds, pager, null);
	}

	/**
	 * 按行的结果, 再经算法处理. 算法 sparse: 按 X 轴(areaCode xAxis)、Y 轴(yAxis)字段的取值把 [xMin, xMax]×[yMin, yMax]
	 * 分为 xSize×ySize 格, 每格只留第一行.
	 */
	public static ChartDataResult buildDataGridByPage(ChartParams chartParams, DataSourceModel ds,
			Map<String, Integer> pager, AlgorithmInfo algorithm) {
		ChartDataResult result = new ChartDataResult();
		try {
			VModel model = DataSetBuilder.buildVModel(chartParams);
			model.setLimit(limit(pager));
			TempoDataGrid grid = queryGrid(chartParams, ds, model, result);
			if (algorithm != null) {
				grid = runAlgorithm(chartParams, grid, algorithm);
			}
			result.setData(grid);
			result.setDicData(dicData(chartParams, ds, columnValues(grid)));
		} catch (Exception e) {
			error(result, e);
		}
		return result;
	}

	/**
	 * 逐行读取的结果(大数据量下载): conn、st、rs(由调用方关闭), 以及 dicData: 字段别名到(代码到名称).
	 */
	public static Map<String, Object> buildRsByPage(ChartParams chartParams, DataSourceModel ds,
			Map<String, Integer> pager) throws SqlGeneratorException, ODAException {
		VModel model = DataSetBuilder.buildVModel(chartParams);
		model.setLimit(limit(pager));
		String sql = toSql(chartParams, ds, model, new ChartDataResult());
		Map<String, Object> map = DataUtil.builderResultSet(sql, ds);
		boolean done = false;
		try {
			map.put("dicData", ChartDataDicUtil.getDicMaps(dicConfigs(chartParams, ds), null));
			done = true;
		} finally {
			if (!done) {
				closeResultSet(map);
			}
		}
		return map;
	}

	/** 关闭逐行读取的 rs、st、conn */
	private static void closeResultSet(Map<String, Object> map) {
		for (String key : new String[] { "rs", "st", "conn" }) {
			Object o = map.get(key);
			try {
				if (o instanceof IResultSet) {
					((IResultSet) o).close();
				} else if (o instanceof IStatement) {
					((IStatement) o).close();
				} else if (o instanceof IConnection) {
					((IConnection) o).close();
				}
			} catch (Exception e) {
				LOGGER.warn("关闭 " + key + " 出错", e);
			}
		}
	}

	/** 图表(分组后)的行数, 为结果的 data */
	public static ChartDataResult getDataGridCount(ChartParams chartParams, DataSourceModel ds) {
		ChartDataResult result = new ChartDataResult();
		try {
			VModel model = DataSetBuilder.buildVModel(chartParams);
			PModel count = countModel(FactorysRegister.getVFactory(ds.getType()).modelToSQL(model));
			TempoDataGrid grid = queryGrid(chartParams, ds, count, result);
			result.setData(grid.isEmpty() ? null : grid.get(0).get(TOTAL_COLUMN));
		} catch (Exception e) {
			error(result, e);
		}
		return result;
	}

	/** 物理层模型的按列结果 */
	public static ChartDataResult modelToDF(ChartParams chartParams, DataSourceModel ds, PModel model) {
		ChartDataResult result = new ChartDataResult();
		try {
			result.setData(queryFrame(chartParams, ds, model, result));
		} catch (Exception e) {
			error(result, e);
		}
		return result;
	}

	// ------------------------------------------------------------------ SQL

	/** 模型的 SQL(已编译参数与 SQL 数据集) */
	public static SqlResult buildSqlResult(VModel model, ChartParams chartParams, DataSourceModel ds)
			throws SqlGeneratorException, ODAException {
		return new SqlResult(toSql(chartParams, ds, model, new ChartDataResult()));
	}

	/**
	 * 明细的 SQL: 不带分组后的条件与排序(调用方已取消分组并把各列换为字段).
	 */
	public static SqlResult buildSqlResultForDetail(VModel model, ChartParams chartParams, DataSourceModel ds)
			throws SqlGeneratorException, ODAException {
		Having having = model.getHaving();
		Order order = model.getOrder();
		model.setHaving(null);
		model.setOrder(null);
		try {
			return buildSqlResult(model, chartParams, ds);
		} finally {
			model.setHaving(having);
			model.setOrder(order);
		}
	}

	/**
	 * 明细的行数: 一列 TOTAL.
	 */
	public static SqlResult buildSqlResultForTotal(VModel model, ChartParams chartParams, DataSourceModel ds)
			throws SqlGeneratorException, ODAException {
		Having having = model.getHaving();
		Order order = model.getOrder();
		model.setHaving(null);
		model.setOrder(null);
		try {
			PModel count = countModel(FactorysRegister.getVFactory(ds.getType()).modelToSQL(model));
			return new SqlResult(toSql(chartParams, ds, count, new ChartDataResult()));
		} finally {
			model.setHaving(having);
			model.setOrder(order);
		}
	}

	/**
	 * 模型的 SQL 引用的场景参数及其取值(SQL 写法). 数据源取 chartParams 中的, 没有时按数据集的数据源编码查找.
	 */
	public static Map<String, String> getSqlParamsByModel(ChartParams chartParams, VModel model)
			throws SqlGeneratorException, ODAException {
		DataSourceModel ds = chartParams.getDataSourceModel();
		if (ds == null && chartParams.getDataset() != null) {
			ds = MupBeanUtils.getBean(IPermissionService.class).getDataSourceByCode(chartParams.getDataset().getDsId());
		}
		String sql = FactorysRegister.getVFactory(ds == null ? null : ds.getType()).modelToSQL(model);
		return ModelUtil.paramValues(sql, chartParams.getAppId(), chartParams.getParamset());
	}

	/**
	 * 查询结果与维度字段的字典.
	 */
	public static ChartDataResult resultDicExcutor(ChartParams chartParams, TempoDataFrame df, DataSourceModel ds,
			VModel model) {
		ChartDataResult result = new ChartDataResult();
		try {
			removeSysColumns(df);
			result.addProccess(df.getProcess());
			result.setData(df);
			result.setDicData(dicData(chartParams, ds, df));
		} catch (Exception e) {
			error(result, e);
		}
		return result;
	}

	// ------------------------------------------------------------------ 内部

	private static Limit limit(Map<String, Integer> pager) {
		if (pager == null) {
			return null;
		}
		Limit limit = new Limit();
		List<Column> columns = new ArrayList<Column>();
		columns.add(new Column("s", "s", new Expression("limit(" + pager.get("start") + "," + pager.get("end") + ")"), 0));
		limit.setColumns(columns);
		return limit;
	}

	/** SELECT count(1) TOTAL FROM (sql) */
	private static PModel countModel(String sql) {
		PTable table = new PTable();
		table.setName("TEMPO_COUNT");
		table.setType(SQLTable.EPTableType.SQL);
		table.setSql(sql);
		table.addColumn(new Column(TOTAL_COLUMN, TOTAL_COLUMN, new Expression("count(1)"), 0));
		PModel model = new PModel();
		model.setTables(Collections.singletonList(table));
		return model;
	}

	/** 生成并编译 SQL, 查询所用的参数取值记入结果 */
	@SuppressWarnings("rawtypes")
	private static String toSql(ChartParams chartParams, DataSourceModel ds, Model model, ChartDataResult result)
			throws SqlGeneratorException, ODAException {
		if (ds == null) {
			Dataset dataset = chartParams.getDataset();
			throw new ODAException("数据源[" + (dataset == null ? null : dataset.getDsId()) + "]不存在");
		}
		String sql = (model instanceof VModel ? FactorysRegister.getVFactory(ds.getType())
				: FactorysRegister.getPFactory(ds.getType())).modelToSQL(model);
		result.setSqlDataSetParams(ModelUtil.paramValues(sql, chartParams.getAppId(), chartParams.getParamset()));
		return ModelUtil.compile(sql, chartParams.getAppId(), chartParams.getParamset(), ds);
	}

	@SuppressWarnings("rawtypes")
	private static TempoDataGrid queryGrid(ChartParams chartParams, DataSourceModel ds, Model model,
			ChartDataResult result) throws SqlGeneratorException, ODAException {
		String sql = toSql(chartParams, ds, model, result);
		TempoDataGrid grid = DataUtil.builderTempDataGrid(sql, ds, chartParams.isCache(), chartParams.isReloadCache());
		List<String> names = new ArrayList<String>();
		for (String name : grid.getColumnNames()) {
			if (name.startsWith(SYS_COLUMN_PREFIX)) {
				for (TreeMap<String, Object> row : grid) {
					row.remove(name);
				}
			} else {
				names.add(name);
			}
		}
		grid.setColumnNames(names.toArray(new String[0]));
		result.addProccess(grid.getProcess());
		return grid;
	}

	@SuppressWarnings("rawtypes")
	private static TempoDataFrame queryFrame(ChartParams chartParams, DataSourceModel ds, Model model,
			ChartDataResult result) throws SqlGeneratorException, ODAException {
		String sql = toSql(chartParams, ds, model, result);
		TempoDataFrame df = DataUtil.builderTempDataFrame(sql, ds, chartParams.isCache(), chartParams.isReloadCache());
		removeSysColumns(df);
		result.addProccess(df.getProcess());
		return df;
	}

	private static void removeSysColumns(TempoDataFrame df) {
		for (Iterator<String> it = df.keySet().iterator(); it.hasNext();) {
			if (it.next().startsWith(SYS_COLUMN_PREFIX)) {
				it.remove();
			}
		}
	}

	/**
	 * 按维度(非度量、非图例、非筛选的字段)展开图例: 维度取值按首次出现的顺序成行, 图例取值按首次出现的顺序成列,
	 * 没有数据的格为 null.
	 */
	private static TempoDataFrame pivotLegend(List<SceneColumn> columns, TempoDataGrid grid) {
		List<String> dims = new ArrayList<String>();
		List<String> legends = new ArrayList<String>();
		List<String> measures = new ArrayList<String>();
		for (SceneColumn c : columns) {
			String area = c.getAreaType();
			if (DataSetBuilder.AREA_MEASURE.equals(area)) {
				measures.add(c.getAliasName());
			} else if (DataSetBuilder.AREA_LEGEND.equals(area)) {
				legends.add(c.getAliasName());
			} else if (!DataSetBuilder.AREA_FILTER.equals(area)) {
				dims.add(c.getAliasName());
			}
		}
		TempoDataFrame df = new TempoDataFrame();
		df.setProcess(grid.getProcess());
		for (String d : dims) {
			df.put(d, new ArrayList<Object>());
		}
		Map<List<Object>, Integer> rows = new HashMap<List<Object>, Integer>();
		Map<String, List<Object>> series = new LinkedHashMap<String, List<Object>>();
		for (TreeMap<String, Object> row : grid) {
			List<Object> key = new ArrayList<Object>();
			for (String d : dims) {
				key.add(row.get(d));
			}
			Integer index = rows.get(key);
			if (index == null) {
				index = rows.size();
				rows.put(key, index);
				for (int i = 0; i < dims.size(); i++) {
					add(df.get(dims.get(i)), key.get(i));
				}
				for (List<Object> s : series.values()) {
					s.add(null);
				}
			}
			List<String> legendValues = new ArrayList<String>();
			for (String l : legends) {
				Object v = row.get(l);
				legendValues.add(v == null ? "" : String.valueOf(v));
			}
			String legend = StringUtils.join(legendValues, LEGEND_SEPARATOR);
			for (String m : measures) {
				String name = measures.size() == 1 ? legend : legend + LEGEND_SEPARATOR + m;
				List<Object> s = series.get(name);
				if (s == null) {
					s = new ArrayList<Object>(Collections.nCopies(rows.size(), null));
					series.put(name, s);
				}
				s.set(index, row.get(m));
			}
		}
		for (Map.Entry<String, List<Object>> s : series.entrySet()) {
			df.put(s.getKey(), s.getValue());
		}
		return df;
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	private static void add(List list, Object value) {
		list.add(value);
	}

	private static TempoDataGrid runAlgorithm(ChartParams chartParams, TempoDataGrid grid, AlgorithmInfo algorithm) {
		if (!"sparse".equals(algorithm.getName())) {
			throw new IllegalArgumentException("不支持的算法: " + algorithm.getName());
		}
		String x = null;
		String y = null;
		for (SceneColumn c : chartParams.getColumns()) {
			if (x == null && "xAxis".equals(c.getAreaCode())) {
				x = c.getAliasName();
			} else if (y == null && "yAxis".equals(c.getAreaCode())) {
				y = c.getAliasName();
			}
		}
		Map<String, Object> p = algorithm.getParams();
		double xMin = number(p.get("xMin"));
		double xMax = number(p.get("xMax"));
		double yMin = number(p.get("yMin"));
		double yMax = number(p.get("yMax"));
		int xSize = (int) number(p.get("xSize"));
		int ySize = (int) number(p.get("ySize"));
		TempoDataGrid sparse = new TempoDataGrid();
		sparse.setColumnNames(grid.getColumnNames());
		sparse.setProcess(grid.getProcess());
		Set<Long> cells = new HashSet<Long>();
		for (TreeMap<String, Object> row : grid) {
			Object xv = row.get(x);
			Object yv = row.get(y);
			if (!(xv instanceof Number) || !(yv instanceof Number)) {
				continue;
			}
			long cx = cell(((Number) xv).doubleValue(), xMin, xMax, xSize);
			long cy = cell(((Number) yv).doubleValue(), yMin, yMax, ySize);
			if (cells.add(cx * (ySize + 1) + cy)) {
				sparse.add(row);
			}
		}
		return sparse;
	}

	private static long cell(double v, double min, double max, int size) {
		if (max <= min) {
			return 0;
		}
		return Math.max(0, Math.min(size - 1, (long) Math.floor((v - min) / (max - min) * size)));
	}

	private static double number(Object o) {
		return o instanceof Number ? ((Number) o).doubleValue() : Double.parseDouble(String.valueOf(o));
	}

	private static Map<String, List<Object>> columnValues(TempoDataGrid grid) {
		Map<String, List<Object>> values = new HashMap<String, List<Object>>();
		for (String name : grid.getColumnNames()) {
			List<Object> column = new ArrayList<Object>();
			for (TreeMap<String, Object> row : grid) {
				column.add(row.get(name));
			}
			values.put(name, column);
		}
		return values;
	}

	/** 维度类字段(非度量、非筛选)出现的取值的字典 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private static Map<String, Map<Object, Object>> dicData(ChartParams chartParams, DataSourceModel ds, Map values) {
		List<DataColumnDicConfig> configs = dicConfigs(chartParams, ds);
		if (configs.isEmpty()) {
			return null;
		}
		return ChartDataDicUtil.toDicData(ChartDataDicUtil.getDicMaps(configs, null), (Map<String, List<Object>>) values);
	}

	/** 维度类字段所对应的数据集表字段 */
	private static List<DataColumnDicConfig> dicConfigs(ChartParams chartParams, DataSourceModel ds) {
		List<DataColumnDicConfig> configs = new ArrayList<DataColumnDicConfig>();
		Dataset dataset = chartParams.getDataset();
		if (dataset == null || dataset.getTables() == null || chartParams.getColumns() == null) {
			return configs;
		}
		String appId = dataset.getAppId() != null ? dataset.getAppId() : chartParams.getAppId();
		for (SceneColumn c : chartParams.getColumns()) {
			String area = c.getAreaType();
			if (DataSetBuilder.AREA_MEASURE.equals(area) || DataSetBuilder.AREA_FILTER.equals(area) || c.isCalculate()) {
				continue;
			}
			for (DataTable t : dataset.getTables()) {
				DataTable table = DSUtil.getTable(chartParams.getStatus(), appId, dataset.getDsId(), t.getName());
				table = table != null ? table : t;
				DataColumn dc = table.getColumn() == null ? null : findColumn(table, c.getName());
				if (dc != null && !"sql".equalsIgnoreCase(table.getType()) && !"msql".equalsIgnoreCase(table.getType())) {
					configs.add(ChartDataDicUtil.dataColumnConfig(ds, table.getCatalog(), table.getSchema(),
							table.getOriginName() != null ? table.getOriginName() : table.getName(), dc.getName(),
							c.getAliasName()));
					break;
				}
			}
		}
		return configs;
	}

	private static DataColumn findColumn(DataTable table, String alias) {
		for (DataColumn dc : table.getColumn().values()) {
			if (alias != null && alias.equals(dc.getAlias() != null ? dc.getAlias() : dc.getName())) {
				return dc;
			}
		}
		return null;
	}

	private static void error(ChartDataResult result, Exception e) {
		LOGGER.error("图表数据查询出错", e);
		Throwable cause = e;
		while (cause.getMessage() == null && cause.getCause() != null) {
			cause = cause.getCause();
		}
		result.setType(ChartDataResult.TYPE_ERROR);
		result.setMsg(cause.getMessage() != null ? cause.getMessage() : cause.toString());
		result.setData(null);
	}
}
