package com.valdarex.tempo.util;

import com.valdarex.tempo.datasource.adapter.DsAdapterFactory;
import com.valdarex.tempo.datasource.adapter.IDsAdapter;
import com.valdarex.tempo.datasource.adapter.ITypeSupporter;
import com.valdarex.tempo.datasource.model.DataSourceModel;
import com.valdarex.tempo.datasource.plugin.sqldataset.model.SqlDataset;
import com.valdarex.tempo.datasource.plugin.sqldataset.util.SQLSetUtil;
import com.valdarex.tempo.datasource.utils.DBInfoUtil;
import com.valdarex.tempo.oda.ODAException;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

/**
 * 数据源的元数据: 表、字段、SQL 数据集, 经数据源的适配器读取.
 * <p>
 * 表为 {name, title, schema, catalog, type(TABLE/VIEW/MSQL), remarks}; 字段为 {COLUMN_NAME(SQL 中的写法),
 * ORIGIN_NAME, REMARKS(标题), DATA_TYPE(平台类型: INT、DOUBLE、DATE、STRING、TEXT、BOOLEAN), TYPE_NAME,
 * JDBC_TYPE, COLUMN_SIZE, DECIMAL_DIGITS}. 适配器不支持其类型的字段不列出.
 */
public class DbUtils {

	private static final String[] TABLE_TYPES = { DBInfoUtil.DB_ITEM_TYPE_TABLE, DBInfoUtil.DB_ITEM_TYPE_VIEW };

	/** 数据源的表与视图(不含系统表) */
	public static List<Map<String, Object>> getTables(DataSourceModel ds) throws ODAException {
		IDsAdapter adapter = DsAdapterFactory.getDsAdapter(ds);
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		try (Connection conn = DataUtil.getConnection(ds);
				ResultSet rs = adapter.getTables(conn.getMetaData(), null, schemaPattern(ds), null, TABLE_TYPES)) {
			Set<String> labels = labels(rs);
			while (rs.next()) {
				String name = string(rs, labels, "TABLE_NAME");
				String schema = string(rs, labels, "TABLE_SCHEM");
				if (name == null || adapter.isSystemTable(schema, name)) {
					continue;
				}
				String remarks = string(rs, labels, "REMARKS");
				Map<String, Object> table = new LinkedHashMap<String, Object>();
				table.put("name", name);
				table.put("title", StringUtils.isNotBlank(remarks) ? remarks : name);
				table.put("remarks", remarks);
				table.put("schema", schema);
				table.put("catalog", string(rs, labels, "TABLE_CAT"));
				table.put("type", adapter.getTableType(string(rs, labels, "TABLE_TYPE")));
				list.add(table);
			}
		} catch (SQLException e) {
			throw new ODAException(e);
		}
		return list;
	}

	/** 表与视图, 其后为该数据源的 SQL 数据集 */
	public static List<Map<String, Object>> getTablesWithSqlSet(DataSourceModel ds) throws ODAException {
		List<Map<String, Object>> list = getTables(ds);
		list.addAll(querySqlDataSet(ds));
		return list;
	}

	/** 该数据源的 SQL 数据集, 作为 MSQL 类型的表: name 为数据集编码, title 为其名称 */
	public static List<Map<String, Object>> querySqlDataSet(DataSourceModel ds) {
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		Map<String, SqlDataset> sets = SQLSetUtil.getByDataSourceCode(ds.getCode());
		if (sets != null) {
			for (SqlDataset set : sets.values()) {
				Map<String, Object> table = new LinkedHashMap<String, Object>();
				table.put("id", set.getId());
				table.put("name", set.getCode());
				table.put("title", set.getName());
				table.put("type", DBInfoUtil.DB_ITEM_TYPE_MSQL);
				table.put("sql", set.getSql());
				list.add(table);
			}
		}
		return list;
	}

	public static List<Map<String, Object>> getColumns(DataSourceModel ds, String tableName, String schema,
			String catalog) throws ODAException {
		return getColumns(ds, tableName, schema, catalog, null, null);
	}

	public static List<Map<String, Object>> getColumns(DataSourceModel ds, String tableName, String schema,
			String catalog, String tableId) throws ODAException {
		return getColumns(ds, tableName, schema, catalog, tableId, null);
	}

	/**
	 * 表的字段. tableId 为页面上表的标识, 记在每个字段上; typeSupporter 为空时用数据源适配器的类型转换.
	 */
	public static List<Map<String, Object>> getColumns(DataSourceModel ds, String tableName, String schema,
			String catalog, String tableId, ITypeSupporter typeSupporter) throws ODAException {
		IDsAdapter adapter = DsAdapterFactory.getDsAdapter(ds);
		IDsAdapter origin = DsAdapterFactory.getDsOriginAdapter(ds);
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		try (Connection conn = DataUtil.getConnection(ds);
				ResultSet rs = adapter.getColumns(conn.getMetaData(), emptyToNull(catalog), emptyToNull(schema),
						tableName, null)) {
			Set<String> labels = labels(rs);
			while (rs.next()) {
				String name = string(rs, labels, "COLUMN_NAME");
				String typeName = string(rs, labels, "TYPE_NAME");
				Object dataType = value(rs, labels, "DATA_TYPE");
				Integer jdbcType = origin.getColumnJdbcType(typeName, dataType == null ? "0" : dataType.toString());
				String type = typeSupporter != null ? typeSupporter.convert(jdbcType) : origin.convert(jdbcType);
				if (type == null) {
					continue;
				}
				String remarks = string(rs, labels, "REMARKS");
				Map<String, Object> column = new LinkedHashMap<String, Object>();
				column.put("COLUMN_NAME", origin.dealColumnName(name));
				column.put("ORIGIN_NAME", name);
				column.put("REMARKS", StringUtils.isNotBlank(remarks) ? remarks : name);
				column.put("DATA_TYPE", type);
				column.put("JDBC_TYPE", jdbcType);
				column.put("TYPE_NAME", typeName);
				column.put("COLUMN_SIZE", value(rs, labels, "COLUMN_SIZE"));
				column.put("DECIMAL_DIGITS", value(rs, labels, "DECIMAL_DIGITS"));
				column.put("tableId", tableId);
				list.add(column);
			}
		} catch (SQLException e) {
			throw new ODAException(e);
		}
		return list;
	}

	/** 查询语句结果的字段(不取数据) */
	public static List<Map<String, Object>> getColumnsBySql(DataSourceModel ds, String sql) throws ODAException {
		IDsAdapter origin = DsAdapterFactory.getDsOriginAdapter(ds);
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		try (Connection conn = DataUtil.getConnection(ds);
				Statement st = conn.createStatement();
				ResultSet rs = st.executeQuery("select * from (" + sql + ") T_TEMPO_SQL_COLUMNS where 1 = 0")) {
			ResultSetMetaData meta = rs.getMetaData();
			for (int i = 1; i <= meta.getColumnCount(); i++) {
				String name = meta.getColumnLabel(i);
				String typeName = meta.getColumnTypeName(i);
				Integer jdbcType = origin.getColumnJdbcType(typeName, String.valueOf(meta.getColumnType(i)));
				if (jdbcType == null) {
					jdbcType = meta.getColumnType(i);
				}
				String type = origin.convert(jdbcType);
				if (type == null) {
					continue;
				}
				Map<String, Object> column = new LinkedHashMap<String, Object>();
				column.put("COLUMN_NAME", origin.dealColumnName(name));
				column.put("ORIGIN_NAME", name);
				column.put("REMARKS", name);
				column.put("DATA_TYPE", type);
				column.put("JDBC_TYPE", jdbcType);
				column.put("TYPE_NAME", typeName);
				column.put("COLUMN_SIZE", meta.getPrecision(i));
				column.put("DECIMAL_DIGITS", meta.getScale(i));
				list.add(column);
			}
		} catch (SQLException e) {
			throw new ODAException(e);
		}
		return list;
	}

	/**
	 * 模型的目录树: 目录项(isDirection)按 pid 挂到上级目录, 表与规则按 pathId 挂到所在目录的 children,
	 * 找不到上级的项在顶层. 目录的 type 为 FOLDER.
	 */
	@SuppressWarnings("unchecked")
	public static List<Map<String, Object>> changeModelTableToTree(List<Map<String, Object>> list) {
		Map<String, Map<String, Object>> dirs = new LinkedHashMap<String, Map<String, Object>>();
		for (Map<String, Object> item : list) {
			if (item.get("isDirection") != null && item.get("id") != null) {
				item.put("type", DBInfoUtil.DB_ITEM_TYPE_FOLDER);
				item.put("children", new ArrayList<Map<String, Object>>());
				dirs.put(String.valueOf(item.get("id")), item);
			}
		}
		List<Map<String, Object>> roots = new ArrayList<Map<String, Object>>();
		for (Map<String, Object> item : list) {
			Object parentId = item.get("isDirection") != null ? item.get("pid") : item.get("pathId");
			Map<String, Object> parent = parentId == null ? null : dirs.get(String.valueOf(parentId));
			if (parent != null && parent != item) {
				((List<Map<String, Object>>) parent.get("children")).add(item);
			} else {
				roots.add(item);
			}
		}
		return roots;
	}

	/**
	 * 表在页面上的标题: 标题(无标题时为表名), 有 schema 时后接 (catalog.schema); SQL 数据集只有标题.
	 */
	public static String formatTableTitle(String title, String catalog, String schema, String name, String type) {
		String text = StringUtils.isNotBlank(title) ? title : (name == null ? "" : name);
		if (DBInfoUtil.DB_ITEM_TYPE_MSQL.equals(type) || StringUtils.isBlank(schema)) {
			return text;
		}
		return text + "(" + (StringUtils.isNotBlank(catalog) ? catalog + "." : "") + schema + ")";
	}

	/** Hive 一类的地址里可写多个库(jdbc:hive2://h:p/a,b): 依次列出这些库的表 */
	private static String schemaPattern(DataSourceModel ds) {
		String type = ds.getType();
		String url = ds.getUrl();
		if (url != null && ("hive".equalsIgnoreCase(type) || "impala".equalsIgnoreCase(type)
				|| "sparksqlds".equalsIgnoreCase(type))) {
			List<String> schemas = DBInfoUtil.getHiveSchemaAndUrlList(url).get("schemas");
			String joined = StringUtils.join(schemas, ",");
			return StringUtils.isBlank(joined) ? null : joined;
		}
		return null;
	}

	private static String emptyToNull(String s) {
		return StringUtils.isBlank(s) ? null : s;
	}

	private static Set<String> labels(ResultSet rs) throws SQLException {
		Set<String> labels = new HashSet<String>();
		ResultSetMetaData meta = rs.getMetaData();
		for (int i = 1; i <= meta.getColumnCount(); i++) {
			labels.add(meta.getColumnLabel(i).toUpperCase());
		}
		return labels;
	}

	private static Object value(ResultSet rs, Set<String> labels, String label) throws SQLException {
		return labels.contains(label) ? rs.getObject(label) : null;
	}

	private static String string(ResultSet rs, Set<String> labels, String label) throws SQLException {
		Object v = value(rs, labels, label);
		return v == null ? null : v.toString();
	}
}
