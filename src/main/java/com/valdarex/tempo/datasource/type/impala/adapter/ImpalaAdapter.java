/*
 * Connects the platform to Impala over JDBC: it maps Impala type names to java.sql.Types codes,
 * builds jdbc:impala URLs, quotes names with backticks and tests data sources. customTest resolves
 * the URL and login properties, then runs impalaConnectTest either directly or, with Kerberos
 * enabled, inside the login user's doAs. getTables leaves a single schema to the driver's
 * metadata. For a comma-separated list it switches the connection to each schema in turn and
 * gathers the show tables rows into an ImpalaResultSet.
 */
package com.valdarex.tempo.datasource.type.impala.adapter;

import com.valdarex.tempo.base.util.KerberosUtil;
import com.valdarex.tempo.datasource.adapter.DsBaseAdapter;
import com.valdarex.tempo.datasource.model.DataSourceModel;
import com.valdarex.tempo.datasource.type.impala.resultset.ImpalaResultSet;
import com.valdarex.tempo.datasource.utils.DBInfoUtil;

import java.security.PrivilegedAction;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.Driver;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.hadoop.security.UserGroupInformation;
import org.apache.log4j.Logger;

public class ImpalaAdapter extends DsBaseAdapter {

	private static final Logger LOGGER = Logger.getLogger(ImpalaAdapter.class);
	/**
	 * Shared by every adapter instance; the static block below fills it once and getColumnJdbcType
	 * reads it with uppercased keys.
	 */
	public static Map<String, Integer> types = new HashMap<String, Integer>();

	/*
	 * Impala column type names mapped to java.sql.Types codes.
	 */
	static {
		types.put("FLOAT", java.sql.Types.DOUBLE);
		types.put("DOUBLE", java.sql.Types.DOUBLE);
		types.put("DECIMAL", java.sql.Types.DOUBLE);
		types.put("REAL", java.sql.Types.DOUBLE);
		types.put("TINYINT", java.sql.Types.INTEGER);
		types.put("SMALLINT", java.sql.Types.INTEGER);
		types.put("INT", java.sql.Types.INTEGER);
		types.put("BIGINT", java.sql.Types.INTEGER);
		types.put("BOOLEAN", java.sql.Types.BOOLEAN);
		types.put("STRING", java.sql.Types.VARCHAR);
		types.put("VARCHAR", java.sql.Types.VARCHAR);
		types.put("CHAR", java.sql.Types.CHAR);
		types.put("BINARY", java.sql.Types.BINARY);
		types.put("DATE", java.sql.Types.DATE);
		types.put("TIMESTAMP", java.sql.Types.DATE);

	}

	/**
	 * Uppercases before the lookup, so "int" gives INTEGER; a null name, or one not in the map,
	 * gives null.
	 */
	public Integer getColumnJdbcType(String typeName, String dataType) {
		if (typeName == null)
			return null;
		// 大写
		return types.get(typeName.toUpperCase());
	}

	public String getDriver() {
		return "com.cloudera.impala.jdbc4.Driver";
	}

	@Override
	public String buildUrl(String host, String port, String sid, String catalog, String schema, String params) {
		if (params == null) {
			params = "";
		}
		return "jdbc:impala://" + host + ":" + port + "/" + sid + params;
	}

	@Override
	protected String addQuots(String name) {
		return "`" + name + "`";
	}

	public boolean useCustomTest() {
		return true;
	}

	private boolean impalaConnectTest(String impalaurl, String driver, String validateQuery, Properties prop) {
		Connection conn = null;
		try {
			Class<Driver> driverClass = (Class<Driver>) Class.forName(driver);
			Driver instance = driverClass.newInstance();
			// DBInfoUtil turns the configured URL into a list of connection URLs, and only the
			// "urls" entry of its map is used here.
			List<String> allUrl = DBInfoUtil.getHiveSchemaAndUrlList(impalaurl).get("urls");
			// Every entry of the "urls" list is tried in turn; flag is set once a connection is
			// made, and a failing validation query throws and reports false.
			Boolean flag = false;
			for (int i = 0; i < allUrl.size(); i++) {

				// A JDBC driver returns null for a URL it does not accept, so that entry is
				// skipped without error.
				conn = instance.connect(allUrl.get(i), prop);
				if (conn != null) {
					flag = true;
					Statement st = conn.createStatement();
					if (st != null && validateQuery != null) {
						st.execute(validateQuery);
					}
					conn.close();
					// Clearing conn keeps the finally block from closing an already closed
					// connection.
					conn = null;
				}
			}
			if (!flag) {
				LOGGER.error("impala未获取到连接，connection is null!");
				return false;
			}

		} catch (Exception e) {
			e.printStackTrace();
			return false;
		} finally {
			if (conn != null) {
				try {
					conn.close();
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}
		}
		return true;
	}

	@Override
	public boolean customTest(DataSourceModel config) throws Exception {
		// 测试数据源
		try {
			String url = config.getUrl();
			if (url == null || url.isEmpty()) {
				url = DBInfoUtil.getUrl(config.getHost(), config.getPort(), config.getSid(), config.getType());
			}
			Properties pr = loginProperties(config.getUserName(), config.getPassword());

			// These values are copied into final locals so the anonymous PrivilegedAction below
			// can capture them.
			final String impalaurl = url;
			final String driver = this.getDriver();
			final String validateQuery = this.getValidationQuery();
			final Properties prop = pr;
			if (KerberosUtil.impalaKerberosEnable()) {
				KerberosUtil.loginImpala(null);
				// If loginImpala leaves no login user, the test fails instead of connecting
				// without Kerberos.
				UserGroupInformation loginUser = UserGroupInformation.getLoginUser();
				if (loginUser != null) {
					boolean flag = loginUser.doAs(new PrivilegedAction<Boolean>() {
						@Override
						public Boolean run() {
							return impalaConnectTest(impalaurl, driver, validateQuery, prop);
						}
					});
					return flag;
				} else {
					return false;
				}

			} else {
				return impalaConnectTest(impalaurl, driver, validateQuery, prop);
			}

		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}

	}

	/**
	 * Column labels for the rows built by getTablesBySchema, in the same order as each row's three
	 * values.
	 */
	private static final String[] TABLE_META_NAMES = { "TABLE_NAME", "TABLE_SCHEM", "TABLE_TYPE" };

	@Override
	public ResultSet getTables(DatabaseMetaData metaData, String catalog, String schemaPattern, String tableNamePattern,
			String[] types) throws SQLException {
		if (types == null || types.length == 0) {
			types = new String[] { "TABLE", "VIEW" };
		}
		List<Object[]> datas = new ArrayList<Object[]>();
		// Only a list with more than one entry takes the custom path. "a, b" splits into "a" and "
		// b", which are trimmed later. "a," splits into a single entry because split drops
		// trailing empty strings, so it goes to the driver unchanged.
		if (schemaPattern != null && schemaPattern.trim().split(",").length > 1) {// 处理多schema的情况
			String[] schemas = schemaPattern.trim().split(",");
			for (int i = 0; i < schemas.length; i++) {
				// Each call issues use on the same connection, so afterwards the connection's
				// current database is the last schema in the list.
				datas.addAll(getTablesBySchema(schemas[i], metaData.getConnection()));
			}
			return new ImpalaResultSet(datas, TABLE_META_NAMES);
		} else {
			return metaData.getTables(catalog, schemaPattern, tableNamePattern, types);
		}

	}

	/**
	 * Switches the connection to the schema and then reads show tables. It returns one row per
	 * table: the name, the trimmed schema and the fixed type TABLE.
	 */
	private List<Object[]> getTablesBySchema(String schemaPattern, Connection conn) throws SQLException {
		// 切换schema
		PreparedStatement useSt = conn.prepareStatement("use " + quoteSchemaName(schemaPattern));
		try {
			useSt.execute();
		} finally {
			useSt.close();
		}
		String sql = "show tables";
		PreparedStatement ps = conn.prepareStatement(sql);
		List<Object[]> data = new ArrayList<Object[]>();
		try {
		ResultSet rs = ps.executeQuery();
		while (rs.next()) {
			Object[] obj = new Object[3];
			int nameIndex = -1;
			try {
				nameIndex = rs.findColumn("tableName");
			} catch (Exception e) { // 如果不存在会报错
				try {
					nameIndex = rs.findColumn("tab_name");
				} catch (Exception e1) { // 如果不存在会报错
				}
			}
			String tablename = null;
			if (nameIndex != -1) {
				tablename = rs.getString(nameIndex);
			} else { // 前面两个列名都不存在，则默认取第一列
				tablename = rs.getString(1);
			}
			obj[0] = tablename; // table_name
			obj[1] = schemaPattern.trim(); // schema_name
			obj[2] = "TABLE"; // table_type
			data.add(obj);
		}
		} finally {
			ps.close();
		}
		return data;
	}

	/**
	 * Trims the name and wraps it in backticks, so " sales " becomes `sales`. An empty name, or
	 * one holding a backtick that would end the quoted identifier early, throws SQLException.
	 */
	private String quoteSchemaName(String schema) throws SQLException {
		String name = schema.trim();
		if (name.isEmpty() || name.indexOf('`') >= 0) {
			throw new SQLException("Invalid schema name: " + schema);
		}
		return addQuots(name);
	}

}
