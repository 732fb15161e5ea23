package com.valdarex.tempo.designer.bicommon.dataset.builder;

import com.valdarex.tempo.datasource.plugin.sqldataset.model.SqlDataset;
import com.valdarex.tempo.datasource.plugin.sqldataset.util.SQLSetUtil;
import com.valdarex.tempo.designer.bicommon.dataset.model.ChartParams;
import com.valdarex.tempo.designer.bicommon.dataset.model.ColumnMapping;
import com.valdarex.tempo.designer.bicommon.dataset.model.Dataset;
import com.valdarex.tempo.designer.bicommon.dataset.model.SceneColumn;
import com.valdarex.tempo.designer.bicommon.datasource.model.DataColumn;
import com.valdarex.tempo.designer.bicommon.datasource.model.DataTable;
import com.valdarex.tempo.designer.bicommon.utils.DSUtil;
import com.valdarex.tempo.sql.gerator.ExpressionFactory;
import com.valdarex.tempo.sql.gerator.exception.SqlGeneratorException;
import com.valdarex.tempo.sql.model.core.Clause;
import com.valdarex.tempo.sql.model.core.Column;
import com.valdarex.tempo.sql.model.core.Dimension;
import com.valdarex.tempo.sql.model.core.Expression;
import com.valdarex.tempo.sql.model.core.Filter;
import com.valdarex.tempo.sql.model.core.Having;
import com.valdarex.tempo.sql.model.core.Measure;
import com.valdarex.tempo.sql.model.core.Order;
import com.valdarex.tempo.sql.model.core.PTable;
import com.valdarex.tempo.sql.model.core.SQLTable;
import com.valdarex.tempo.sql.model.core.Table;
import com.valdarex.tempo.sql.model.core.VModel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

/**
 * 由图表参数构建查询模型.
 * <p>
 * 数据来自数据集的表(getBasicTable): 每张表的字段以数据集中的名称(DataColumn.alias)输出. 在其上的聚合模型
 * (buildVModel): 维度、图例与其余非度量字段为分组列(DATE 字段按 dateFormatter 格式化), 度量按 expression.options.agg
 * 聚合(默认 SUM; expression.type 为 NONE 或 isGroup 为 false 时不聚合), 各列以 aliasName 为列名;
 * 筛选字段按 options {oper, value} 成为过滤条件(带 agg 时为分组后的条件); expression.order {type} 为排序.
 * 没有聚合的度量而有度量时不分组(明细). 分组的维度、度量与过滤条件总是存在(可能为空).
 */
public class DataSetBuilder {

	public static final String AREA_DIMENSION = "dimension";
	public static final String AREA_MEASURE = "measure";
	public static final String AREA_LEGEND = "legend";
	public static final String AREA_FILTER = "filter";

	/** 数据集的表所组成的表的名称 */
	public static final String BASIC_TABLE_NAME = "TEMPO_DATASET";

	private static final String MAPPING_ALIAS_PREFIX = "TEMPO_COL_";

	private static final Set<String> NUMBER_TYPES = new HashSet<String>(
			Arrays.asList("INT", "INTEGER", "LONG", "FLOAT", "DOUBLE", "NUMBER", "DECIMAL"));

	/**
	 * 图表的聚合模型.
	 */
	public static VModel buildVModel(ChartParams chartParams) throws SqlGeneratorException {
		VModel model = new VModel();
		model.setTables(Collections.singletonList(getBasicTable(chartParams)));
		Dimension dimension = new Dimension();
		Measure measure = new Measure();
		Filter filter = new Filter();
		Having having = new Having();
		Order order = new Order();
		boolean hasMeasure = false;
		boolean aggregated = false;
		for (SceneColumn c : chartParams.getColumns()) {
			String area = c.getAreaType();
			if (AREA_FILTER.equals(area)) {
				addCondition(c, filter, having);
				continue;
			}
			String statement;
			if (AREA_MEASURE.equals(area)) {
				hasMeasure = true;
				String agg = aggregation(c);
				if (c.isCalculate() && c.isAggExpr()) {
					statement = value(c);
					aggregated = true;
				} else if (agg != null) {
					statement = aggregate(agg, value(c));
					aggregated = true;
				} else {
					statement = value(c);
				}
				measure.addColumn(column(c, statement));
			} else if (!isGroup(c)) {
				// 不参与分组的字段原样取值
				statement = value(c);
				measure.addColumn(column(c, statement));
			} else {
				statement = dimensionValue(c);
				dimension.addColumn(column(c, statement));
			}
			String orderType = orderType(c);
			if (orderType != null) {
				Column o = new Column();
				o.setName("");
				o.setExpression(new Expression(statement + " " + orderType));
				order.addColumn(o);
			}
		}
		dimension.setGroup(aggregated || !hasMeasure);
		model.setDimension(dimension);
		model.setMeasure(measure);
		model.setFilter(filter);
		if (!having.getColumns().isEmpty()) {
			model.setHaving(having);
		}
		if (!order.getColumns().isEmpty()) {
			model.setOrder(order);
		}
		return model;
	}

	/**
	 * 数据集的表所组成的表(名称 TEMPO_DATASET): 其父表(getTables)为数据集中的各表, 表的设置取自场景的数据模型
	 * (DSUtil), 场景中没有该表时取参数中的表.
	 */
	public static PTable getBasicTable(ChartParams chartParams) throws SqlGeneratorException {
		Dataset dataset = chartParams.getDataset();
		if (dataset == null || dataset.getTables() == null || dataset.getTables().isEmpty()) {
			throw new SqlGeneratorException("图表没有数据集");
		}
		String appId = dataset.getAppId() != null ? dataset.getAppId() : chartParams.getAppId();
		List<Table> tables = new ArrayList<Table>();
		for (DataTable t : dataset.getTables()) {
			DataTable table = DSUtil.getTable(chartParams.getStatus(), appId, dataset.getDsId(), t.getName());
			tables.add(toPTable(table != null ? table : t, dataset.getDsId()));
		}
		PTable basic = new PTable();
		basic.setName(BASIC_TABLE_NAME);
		basic.setTables(tables);
		return basic;
	}

	/**
	 * 把字段的 aliasName 换为 TEMPO_COL_序号(查询时用作列名), 返回换名的对应关系.
	 */
	public static List<ColumnMapping> getMapping(List<SceneColumn> columns) {
		List<ColumnMapping> mapping = new ArrayList<ColumnMapping>();
		for (int i = 0; i < columns.size(); i++) {
			SceneColumn c = columns.get(i);
			ColumnMapping m = new ColumnMapping(MAPPING_ALIAS_PREFIX + i, c.getAliasName());
			c.setAliasName(m.getAlias());
			mapping.add(m);
		}
		return mapping;
	}

	/**
	 * 把 getMapping 换过的 aliasName 换回原名.
	 */
	public static void reverseMapping(List<SceneColumn> columns, List<ColumnMapping> mapping) {
		for (SceneColumn c : columns) {
			for (ColumnMapping m : mapping) {
				if (m.getAlias().equals(c.getAliasName())) {
					c.setAliasName(m.getName());
					break;
				}
			}
		}
	}

	private static PTable toPTable(DataTable t, String dataSourceCode) throws SqlGeneratorException {
		PTable table = new PTable();
		String type = t.getType() == null ? "" : t.getType().toLowerCase(Locale.ROOT);
		if (type.equals("sql") || type.equals("msql")) {
			table.setName(t.getName());
			table.setType(SQLTable.EPTableType.SQL);
			Object sql = t.getDataSqlSet() == null ? null : t.getDataSqlSet().get("sql");
			if (sql == null && type.equals("msql")) {
				Map<String, SqlDataset> sets = SQLSetUtil.getByDataSourceCode(dataSourceCode);
				SqlDataset set = sets == null ? null
						: sets.get(t.getOriginName() != null ? t.getOriginName() : t.getName());
				sql = set == null ? null : set.getSql();
			}
			if (sql == null || sql.toString().trim().isEmpty()) {
				throw new SqlGeneratorException("数据集表[" + t.getName() + "]没有SQL");
			}
			table.setSql(sql.toString());
		} else {
			table.setName(t.getOriginName() != null ? t.getOriginName() : t.getName());
			table.setSchema(t.getSchema());
			table.setCatalog(t.getCatalog());
			table.setType(type.equals("view") ? SQLTable.EPTableType.VIEW : SQLTable.EPTableType.TABLE);
		}
		if (t.getColumn() != null) {
			for (DataColumn dc : t.getColumn().values()) {
				Column c = new Column();
				c.setName(dc.getAlias() != null ? dc.getAlias() : dc.getName());
				c.setOriginName(dc.getName());
				c.setTitle(dc.getTitle());
				c.setExpression(new Expression(StringUtils.isNotBlank(dc.getExpression()) ? dc.getExpression() : dc.getName()));
				table.addColumn(c);
			}
		}
		return table;
	}

	private static Column column(SceneColumn c, String statement) {
		Column column = new Column();
		column.setName(c.getAliasName());
		column.setTitle(c.getTitle());
		column.setOriginName(c.getName());
		column.setExpression(new Expression(statement));
		return column;
	}

	/** 字段的取值: 计算字段为其表达式, 其余为字段名 */
	private static String value(SceneColumn c) {
		if (c.isCalculate() && c.getTargetColumn() != null && StringUtils.isNotBlank(c.getTargetColumn().getExpression())) {
			return c.getTargetColumn().getExpression();
		}
		return c.getName();
	}

	/** 分组列的取值: 设了格式的日期字段转为该格式的字符串 */
	private static String dimensionValue(SceneColumn c) {
		if ("DATE".equalsIgnoreCase(c.getType()) && StringUtils.isNotBlank(c.getDateFormatter())) {
			return ExpressionFactory.getToChar(value(c), c.getDateFormatter());
		}
		return value(c);
	}

	private static Map<String, Object> expression(SceneColumn c) {
		return c.getExpression() == null ? Collections.<String, Object>emptyMap() : c.getExpression();
	}

	@SuppressWarnings("unchecked")
	private static Map<String, Object> options(SceneColumn c) {
		Object options = expression(c).get("options");
		return options instanceof Map ? (Map<String, Object>) options : Collections.<String, Object>emptyMap();
	}

	private static boolean isGroup(SceneColumn c) {
		Object group = expression(c).get("isGroup");
		return group == null || !"false".equals(String.valueOf(group));
	}

	/** 度量的聚合方式; 不聚合时为 null */
	private static String aggregation(SceneColumn c) {
		if (!isGroup(c) || "NONE".equalsIgnoreCase(String.valueOf(expression(c).get("type")))) {
			return null;
		}
		Object agg = options(c).get("agg");
		return agg == null ? "SUM" : agg.toString();
	}

	private static String aggregate(String agg, String value) {
		switch (agg.toUpperCase(Locale.ROOT)) {
			case "MAX":
				return ExpressionFactory.getMax(value);
			case "MIN":
				return ExpressionFactory.getMin(value);
			case "AVG":
				return ExpressionFactory.getAvg(value);
			case "COUNT":
				return ExpressionFactory.getCount(value);
			case "COUNT_DISTINCT":
				return ExpressionFactory.getCountDistinct(value);
			case "STDDEV_POP":
				return ExpressionFactory.getStdDevPop(value);
			case "VAR_POP":
				return ExpressionFactory.getVarPop(value);
			default:
				return ExpressionFactory.getSum(value);
		}
	}

	@SuppressWarnings("unchecked")
	private static String orderType(SceneColumn c) {
		Object order = expression(c).get("order");
		if (!(order instanceof Map)) {
			return null;
		}
		Object type = ((Map<String, Object>) order).get("type");
		if (type == null) {
			return null;
		}
		return "DESC".equalsIgnoreCase(type.toString()) ? "desc" : "asc";
	}

	/**
	 * 筛选字段的条件: options.oper 为 =、!=、&lt;&gt;、&gt;、&gt;=、&lt;、&lt;=、in、not in、like、not like、between、
	 * is null、is not null, options.value 为值(in、between 为数组或以逗号分隔; like 为包含). 没有值的条件不加.
	 */
	private static void addCondition(SceneColumn c, Clause filter, Clause having) throws SqlGeneratorException {
		Map<String, Object> options = options(c);
		Object oper = options.get("oper");
		if (oper == null) {
			return;
		}
		Object agg = options.get("agg");
		String subject = agg == null ? dimensionValue(c) : aggregate(agg.toString(), value(c));
		String condition = condition(subject, oper.toString(), options.get("value"),
				NUMBER_TYPES.contains(String.valueOf(c.getType()).toUpperCase(Locale.ROOT)) || agg != null);
		if (condition != null) {
			Column column = new Column();
			column.setName(c.getAliasName());
			column.setExpression(new Expression(condition));
			(agg == null ? filter : having).addColumn(column);
		}
	}

	/**
	 * 条件 subject oper value 的表达式; value 为空(is null、is not null 以外)时为 null. number 为 true 时数值不加引号.
	 */
	public static String condition(String subject, String oper, Object value, boolean number) throws SqlGeneratorException {
		String op = oper.trim().toLowerCase(Locale.ROOT).replaceAll("\\s+", " ");
		if (op.equals("is null") || op.equals("is not null")) {
			return subject + " " + op;
		}
		List<String> values = new ArrayList<String>();
		if (value instanceof Collection) {
			for (Object v : (Collection<?>) value) {
				if (v != null && !v.toString().isEmpty()) {
					values.add(literal(v, number));
				}
			}
		} else if (value != null && !value.toString().isEmpty()) {
			if (op.equals("in") || op.equals("not in") || op.equals("between")) {
				for (String v : value.toString().split(",")) {
					values.add(literal(v.trim(), number));
				}
			} else {
				values.add(literal(value, number));
			}
		}
		if (values.isEmpty()) {
			return null;
		}
		switch (op) {
			case "=":
			case "!=":
			case "<>":
			case ">":
			case ">=":
			case "<":
			case "<=":
				return subject + " " + op + " " + values.get(0);
			case "in":
			case "not in":
				return subject + " " + op + " (" + StringUtils.join(values, ",") + ")";
			case "like":
			case "not like":
				String v = value instanceof Collection ? values.get(0) : literal("%" + value + "%", false);
				return subject + " " + op + " " + v;
			case "between":
				if (values.size() != 2) {
					throw new SqlGeneratorException("between 条件须有两个值: " + value);
				}
				return subject + " between " + values.get(0) + " and " + values.get(1);
			default:
				throw new SqlGeneratorException("不支持的筛选条件: " + oper);
		}
	}

	/** 值的 SQL 写法: 数值字段的数值原样, 参数 @param[x] 原样(编译时换为取值), 其余为字符串常量 */
	private static String literal(Object value, boolean number) {
		String s = value.toString();
		if (value instanceof Number || (number && s.matches("-?\\d+(\\.\\d+)?")) || s.matches("@param\\[[a-zA-Z0-9_]+\\]")) {
			return s;
		}
		return "'" + s.replace("'", "''") + "'";
	}
}
