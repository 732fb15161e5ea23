/*
 * Opens plain JDBC connections to external databases from a short lowercase type key. The enum
 * holds those keys, and the static map ties each key to a driver class name. getConnection builds
 * a URL from sid, host and port when none is given, loads the driver, and connects with user,
 * password and remarks reporting. testConnect opens a connection and closes it at once.
 */
package com.valdarex.tempo.calcite.jdbc.utils;

import java.sql.Connection;
import java.sql.DriverManager;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * Jdbc直连工具类
 * 
 */
public class DbConnectionUtils {
	/**
	 * Suffix of an H2 database file on disk.
	 */
	public static final String H2_FILE_EXT = ".mv.db";
	private static Logger logger = Logger.getLogger(DbConnectionUtils.class);

	// 导入数据库类型
	public enum EImportDBTypes {
		/**
		 * Each constant's value is the exact lowercase key callers pass as dbType, for example
		 * "gp" for Greenplum and "gbase8a" for GBase.
		 */
		ORACLE("oracle"), MYSQL("mysql"), SQLSERVER("sqlserver"),GBASE("gbase8a"), GREENPLUM("gp"), POSTGRESQL("postgresql"),DB2("db2"), H2("h2"), HIVE("hive"), PRESTO(
				"presto"), IMPALA("impala"), TERADATA("teradata"), SYBASEIQ("sybaseiq");
		private final String value;

		public String getValue() {
			return this.value;
		}

		private EImportDBTypes(String value) {
			this.value = value;
		}
	}

	// 数据库类型驱动
	public static final Map<String, String> DBTYPE_TO_DRIVER = new HashMap<String, String>();
	static {
		// All thirteen enum keys get a driver class. The "gp" and "postgresql" keys share the same
		// PostgreSQL driver class.
		DBTYPE_TO_DRIVER.put(EImportDBTypes.ORACLE.getValue(), "oracle.jdbc.OracleDriver");
		DBTYPE_TO_DRIVER.put(EImportDBTypes.MYSQL.getValue(), "com.mysql.jdbc.Driver");
		DBTYPE_TO_DRIVER.put(EImportDBTypes.HIVE.getValue(), "org.apache.hive.jdbc.HiveDriver");
		DBTYPE_TO_DRIVER.put(EImportDBTypes.GBASE.getValue(), "com.gbase.jdbc.Driver");
		DBTYPE_TO_DRIVER.put(EImportDBTypes.GREENPLUM.getValue(), "org.postgresql.Driver");
		DBTYPE_TO_DRIVER.put(EImportDBTypes.DB2.getValue(), "com.ibm.db2.jcc.DB2Driver");
		DBTYPE_TO_DRIVER.put(EImportDBTypes.H2.getValue(), "org.h2.Driver");
		DBTYPE_TO_DRIVER.put(EImportDBTypes.SQLSERVER.getValue(), "com.microsoft.sqlserver.jdbc.SQLServerDriver");
		DBTYPE_TO_DRIVER.put(EImportDBTypes.PRESTO.getValue(), "com.facebook.presto.jdbc.PrestoDriver");
		DBTYPE_TO_DRIVER.put(EImportDBTypes.IMPALA.getValue(), "com.cloudera.impala.jdbc4.Driver");
		DBTYPE_TO_DRIVER.put(EImportDBTypes.TERADATA.getValue(), "com.teradata.jdbc.TeraDriver");
		DBTYPE_TO_DRIVER.put(EImportDBTypes.SYBASEIQ.getValue(), "com.sybase.jdbc4.jdbc.SybDriver");
		DBTYPE_TO_DRIVER.put(EImportDBTypes.POSTGRESQL.getValue(), "org.postgresql.Driver");

	}

	/**
	 * A non-empty url is used as given. Otherwise the URL is built from the parts, which fails for
	 * h2, hive and presto because getConnnectionUrl has no branch for them.
	 */
	public static Connection getConnection(String dbType, String sid, String host, String port, String username, String password, String url)
			throws Exception {
		// 兼容没有url的情况
		if (url == null || "".equals(url)) {
			url = getConnnectionUrl(sid, host, port, dbType);
		}
		// The lookup is exact and case-sensitive: "mysql" finds a driver, "MYSQL" does not, and an
		// unknown key throws with dbType as the message.
		String driverClass = DBTYPE_TO_DRIVER.get(dbType);
		if (driverClass == null) {
			throw new Exception(dbType);
		} else {
			return getConnection(driverClass, url, username, password);
		}
	}

	/**
	 * 根据要链接的数据库类型构造相应的连接url
	 * 
	 * @param sid
	 * @param host
	 * @param port
	 * @param dbType
	 * @return
	 * @throws Exception
	 */
	public static String getConnnectionUrl(String sid, String host, String port, String dbType) throws Exception {
		String resultURL = "";
		if (EImportDBTypes.ORACLE.getValue().equals(dbType)) {// oracle
			resultURL = new StringBuffer().append("jdbc:oracle:thin:@").append(host).append(":").append(port).append(":").append(sid).toString();
		} else if (EImportDBTypes.MYSQL.getValue().equals(dbType)) {// mysql
			resultURL = new StringBuffer().append("jdbc:mysql://").append(host).append(":").append(port).append("/").append(sid).toString();
		} else if (EImportDBTypes.SQLSERVER.getValue().equals(dbType)) {// sqlserver
			resultURL = new StringBuffer("'").append("jdbc:sqlserver://").append(host).append(":").append(port).append(";DatabaseName=").append(sid).append("'")
					.toString();
		} else if (EImportDBTypes.GBASE.getValue().equals(dbType)) {// gbase8a
			resultURL = new StringBuffer().append("jdbc:gbase://").append(host).append(":").append(port).append("/").append(sid).toString();
		} else if (EImportDBTypes.GREENPLUM.getValue().equals(dbType)) {// greenplum
			resultURL = new StringBuffer().append("jdbc:postgresql://").append(host).append(":").append(port).append("/").append(sid).toString();
		} else if (EImportDBTypes.DB2.getValue().equals(dbType)) {// db2
			resultURL = new StringBuffer().append("db2://").append(host).append(":").append(port).append("/").append(sid).toString();
		}else if (EImportDBTypes.IMPALA.getValue().equals(dbType)) {// IMPALA
			resultURL = new StringBuffer().append("jdbc:impala://").append(host).append(":").append(port).append("/").append(sid).toString();
		} else if (EImportDBTypes.TERADATA.getValue().equals(dbType)) {//TERADATA
			resultURL = new StringBuffer().append("jdbc:teradata://").append(host).append(":").append(port).append("/").append(sid).toString();
		} else if (EImportDBTypes.SYBASEIQ.getValue().equals(dbType)) {// sybaseiq
			resultURL = new StringBuffer().append("jdbc:sybase:Tds:").append(host).append(":").append(port).append("/").append(sid).toString();
		} else if (EImportDBTypes.POSTGRESQL.getValue().equals(dbType)) {//POSTGRESQL
			resultURL = new StringBuffer().append("jdbc:postgresql://").append(host).append(":").append(port).append("/").append(sid).toString();
		} else {
			// Keys without a branch here, including h2, hive and presto, throw with dbType as the
			// message, so those types need an explicit url.
			throw new Exception(dbType);
		}
		return resultURL;
	}

	public static Connection getConnection(String driverClass, String url, String username, String password) throws Exception {
		Connection con = null;
		// Loading the class lets an older driver register itself with DriverManager before the
		// connect call.
		Class.forName(driverClass);
		// 设置可以获取remarks信息
		Properties props = new Properties();
		props.put("remarksReporting", "true");
		// Properties is a Hashtable, so a null username or password makes put throw
		// NullPointerException before any connection is tried.
		props.put("user", username);
		props.put("password", password);
		// 记录java.security.egd配置
		logger.info("Tempo-mine-java.security.egd=" + System.getProperties().getProperty("java.security.egd"));
		con = DriverManager.getConnection(url, props);

		return con;
	}

	/**
	 * 测试连接
	 * 
	 * @param driver
	 * @param url
	 * @param name
	 * @param pwd
	 * @return
	 */
	public static boolean testConnect(String driver, String url, String name, String pwd) throws Exception {
		// A failed connect surfaces as the exception from getConnection rather than a false
		// result. A connection that opens is closed at once.
		Connection con = getConnection(driver, url, name, pwd);
		if (con != null) {
			con.close();
			return true;
		}
		return false;
	}

}
