/*
 * Maps Presto column type names to JDBC type codes, builds table and column metadata for Presto
 * connections, and splits a JDBC URL into its parts. getTables works out the catalogs, then the
 * schemas in each catalog, then the tables in each schema, all through one statement, and wraps
 * the rows in a PrestoTableResultSet. If any of these steps finds nothing, it falls back to the
 * driver's own DatabaseMetaData.getTables. getColumns runs a desc on the table name and turns each
 * column into a seven-field row, using getColumnJdbcType to find the JDBC type.
 */
package com.valdarex.tempo.datasource.type.presto.adapter;

import com.facebook.presto.jdbc.PrestoConnection;
import com.facebook.presto.jdbc.PrestoStatement;
import com.valdarex.tempo.datasource.adapter.DsBaseAdapter;
import com.valdarex.tempo.datasource.model.DataSourceModel;
import com.valdarex.tempo.sql.gerator.factory.TableNameDealer;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

public class PrestoAdapter extends DsBaseAdapter {

	/**
	 * Keys are uppercase type names and values are java.sql.Types codes; this static map is shared
	 * by every instance. Integer types map to INTEGER, decimal types to DOUBLE, and date and time
	 * types to DATE.
	 */
	static public Map<String, Integer> types = new HashMap<String, Integer>();

	static {
		types.put("BIGINT", Types.INTEGER);
		types.put("TINYINT", Types.INTEGER);
		types.put("SMALLINT", Types.INTEGER);
		types.put("MEDIUMINT", Types.INTEGER);
		types.put("INTEGER", Types.INTEGER);
		types.put("INT", Types.INTEGER);

		types.put("FLOAT", Types.DOUBLE);
		types.put("DOUBLE", Types.DOUBLE);
		types.put("NUMERIC", Types.DOUBLE);
		types.put("DECIMAL", Types.DOUBLE);

		types.put("CHAR", Types.VARCHAR);
		types.put("VARCHAR", Types.VARCHAR);
		types.put("VARCHAR", Types.LONGNVARCHAR);

		types.put("DATE", Types.DATE);
		types.put("TIME", Types.DATE);
		types.put("YEAR", Types.DATE);
		types.put("DATETIME", Types.DATE);
		types.put("TIMESTAMP", Types.DATE);
	}

	/**
	 * Schema names dropped while listing schemas per catalog; the list is not applied when both
	 * catalog and schema come from the connection.
	 */
	private static List<String> disableSchemas = new ArrayList<String>();
	static {
		disableSchemas.add("gp_toolkit");
		disableSchemas.add("information_schema");
	}

	/**
	 * A name found in the types map wins; if it is not found, dataType is parsed as a number, and
	 * Integer.valueOf throws NumberFormatException when the text is not numeric. Examples:
	 * ("decimal", null) gives Types.DOUBLE, ("json", "12") gives 12, and ("json", null) gives
	 * null.
	 */
	public Integer getColumnJdbcType(String typeName, String dataType) {

		if (typeName != null) {
			Integer nameType = types.get(typeName.toUpperCase());
			if (nameType != null) {
				return nameType;
			}
		}
		if (dataType != null)
			return Integer.valueOf(dataType);

		return null;
	}

	@Override
	public String getDriver() {
		return "com.facebook.presto.jdbc.PrestoDriver";
	}

	@Override
	public ResultSet getTables(DatabaseMetaData metaData, String catalog, String schemaPattern, String tableNamePattern, String types[]) throws SQLException {
		// The catalog and schema arguments are replaced by the connection's current values, so
		// only the connection decides the scope.
		catalog = metaData.getConnection().getCatalog();
		schemaPattern = metaData.getConnection().getSchema();
		ResultSet catalogRs = null;
		PrestoStatement sts1 = null;
		try {
			// The cast throws ClassCastException unless the connection comes from the Presto JDBC
			// driver.
			PrestoConnection con = (PrestoConnection) metaData.getConnection();
			sts1 = (PrestoStatement) con.createStatement();

			List<Object> catalogs = new ArrayList<Object>();
			List<PrestoTableModel> schemas = null;
			List<PrestoTableModel> tables = null;
			// A catalog set on the connection is used alone; otherwise SHOW CATALOGS supplies
			// every catalog except system and jmx.
			if (catalog != null && !"".equals(catalog)) {
				catalogs.add(catalog);
			} else {
				catalogRs = sts1.executeQuery("SHOW CATALOGS");
				while (catalogRs.next()) {
					String catalogName = catalogRs.getString(1);
					if ("system".equals(catalogName) || "jmx".equals(catalogName)) {
						continue;
					}
					catalogs.add(catalogName);
				}
				catalogRs.close();
				catalogRs = null;
			}

			// With no catalogs, the standard metadata lookup is used, with a null catalog and
			// limited to TABLE and VIEW.
			if (catalogs.size() == 0) {
				return metaData.getTables(null, schemaPattern, tableNamePattern, new String[] { "TABLE", "VIEW" });

			}
			schemas = new ArrayList<PrestoTableModel>();
			// When both catalog and schema are known, SHOW SCHEMAS is skipped and that single pair
			// is listed.
			if (catalog != null && !"".equals(catalog) && schemaPattern != null && !"".equals(schemaPattern)) {
				PrestoTableModel model = new PrestoTableModel();
				model.setCatalog(catalog);
				model.setSchema_name(schemaPattern);
				schemas.add(model);
			} else {
				for (int i = 0; i < catalogs.size(); i++) {
					// Catalog names are wrapped in double quotes so they are read as quoted
					// identifiers.
					catalogRs = sts1.executeQuery("SHOW SCHEMAS FROM \"" + catalogs.get(i) + "\"");
					while (catalogRs.next()) {
						PrestoTableModel model = new PrestoTableModel();
						String schemaName = catalogRs.getString(1);
						if (disableSchemas.indexOf(schemaName) < 0) {
							model.setCatalog(catalogs.get(i) + "");
							model.setSchema_name(schemaName);
							schemas.add(model);
						}
					}
				}
				catalogRs.close();
				catalogRs = null;
			}
			if (schemas.size() == 0) {
				return metaData.getTables(null, schemaPattern, tableNamePattern, new String[] { "TABLE", "VIEW" });
			}

			tables = new ArrayList<PrestoTableModel>();
			for (int j = 0; j < schemas.size(); j++) {
				PrestoTableModel schemaModel = schemas.get(j);
				// One SHOW TABLES query runs per catalog and schema pair, and the first column of
				// each row is the table name. tableNamePattern does not filter these rows; it is
				// used only by the fallback calls.
				catalogRs = sts1.executeQuery("SHOW TABLES FROM \"" + schemaModel.getCatalog() + "\".\"" + schemaModel.getSchema_name() + "\"");
				while (catalogRs.next()) {
					PrestoTableModel tableModel = new PrestoTableModel();
					String tableName = catalogRs.getString(1);
					tableModel.setCatalog(schemaModel.getCatalog());
					tableModel.setSchema_name(schemaModel.getSchema_name());
					tableModel.setTable_name(tableName);
					tables.add(tableModel);
				}
				catalogRs.close();
				catalogRs = null;
			}
			if (tables.size() == 0) {
				return metaData.getTables(null, schemaPattern, tableNamePattern, new String[] { "TABLE", "VIEW" });
			}
			// Each row carries catalog, schema and table name.
			return new PrestoTableResultSet(tables);
		} catch (Exception e) {
			// The exception is rethrown unchanged; the finally block still closes any open result
			// set and the statement.
			throw e;
		} finally {
			if (catalogRs != null) {
				catalogRs.close();
			}
			if (sts1 != null) {
				sts1.close();
			}
		}

	}

	@Override
	public ResultSet getColumns(DatabaseMetaData metaData, Properties pro) throws SQLException {
		return super.getColumns(metaData, pro);
	}

	public ResultSet getColumns(DatabaseMetaData metaData, String catalog, String schemaPattern, String tableNamePattern, String columnNamePattern)
			throws SQLException {
		// TableNameDealer builds the Presto-qualified name from table, schema and catalog, and
		// desc lists one row per column.
		String name = TableNameDealer.dealPrestoName(tableNamePattern, schemaPattern, catalog);
		String query = "desc " + name;
		Connection conn = metaData.getConnection();
		Statement stmt = conn.createStatement();
		ResultSet rs = stmt.executeQuery(query);
		rs.close();
		rs = stmt.executeQuery(query);
		List<Object[]> data = new ArrayList<Object[]>();
		while (rs.next()) {
			String columnName = rs.getString(1);
			String typeName = rs.getString(2);
			// The fourth column becomes the label when it is not null; otherwise the label is the
			// column name.
			String label = rs.getString(4);
			label = label == null ? columnName : label;

			// The parameter list is stripped before the lookup, for example "varchar(255)" becomes
			// "varchar" and "decimal(10,2)" becomes "decimal", which maps to DOUBLE.
			if (typeName.contains("(")) {
				typeName = typeName.substring(0, typeName.indexOf("("));
			}
			Integer dataType = getColumnJdbcType(typeName, null);
			// Columns whose base type is not in the types map, such as boolean, are left out of
			// the result.
			if (dataType == null) {
				continue;
			}
			// Row layout: catalog, schema, table, label, column name, JDBC type code, uppercase
			// type name.
			Object[] obj = new Object[7];
			obj[0] = catalog;
			obj[1] = schemaPattern;
			obj[2] = tableNamePattern;
			obj[3] = label;
			obj[4] = columnName;
			obj[5] = dataType;
			obj[6] = typeName.toUpperCase();
			data.add(obj);
		}
		rs.close();
		stmt.close();
		return new PrestoResultSet(data);
	}

	@Override
	public String buildUrl(String host, String port, String sid, String catalog, String schema, String params) {
		if (params == null) {
			params = "";
		}
		return null;
	}

	public boolean useCatalog() {
		return true;
	}

	@Override
	public Map<String, String> resolveDatasourceConfigMap(DataSourceModel dataSource) {
		// Returns null for a missing data source or a blank URL, and an empty map when the URL
		// does not match the pattern.
		if (dataSource == null || StringUtils.isBlank(dataSource.getUrl())) {
			return null;
		}
		// 分组：host、port、catalog、/schema、参数
		Pattern p = Pattern.compile("jdbc:\\w+://([^:/]+):(\\d+)/(\\w+)*(/\\w+)*\\?*(.*)");
		Matcher m = p.matcher(dataSource.getUrl());
		Map<String, String> result = new HashMap<String, String>();
		if (m.find()) {
			result.put("host", m.group(1));
			result.put("port", m.group(2));
			result.put("catalog", m.group(3));
			String schemaGroup = m.group(4);
			// The leading slash captured by the schema group is removed.
			result.put("schema", schemaGroup == null ? null : schemaGroup.substring(1));
			result.put("param", m.group(5));
		}
		return result;
	}

}
