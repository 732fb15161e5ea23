package com.valdarex.tempo.calcite.jdbc;

import com.valdarex.tempo.calcite.jdbc.model.DataStructsBundleUtil;
import com.valdarex.tempo.calcite.jdbc.model.SqlModelUtil;
import com.valdarex.tempo.datasource.webmem.utils.DataStructUtil;
import com.valdarex.tempo.utils.MupBeanUtils;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;

/**
 * JDBC 驱动：jdbc:tempoweb: 地址的连接在进程内用 Calcite 查询 WEB(HTTP 的 JSON、CSV、XML)数据源。
 * 连接参数 dataStruct 是序列化的 {@link com.valdarex.tempo.calcite.jdbc.model.DataStructsBundle}(库及其表)；
 * 没有给出时(如数据源连接池建的连接)，取平台中配置的全部 WEB 数据源(bean dataStructUtilBean)，
 * 连同其请求参数、请求头(参数 sqlModel)。名称不分大小写。
 */
public class Driver implements java.sql.Driver {

	static {
		try {
			DriverManager.registerDriver(new Driver());
		} catch (SQLException e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	public Connection connect(String url, Properties info) throws SQLException {
		if (!acceptsURL(url)) {
			return null;
		}
		Properties props = new Properties();
		if (info != null) {
			props.putAll(info);
		}
		// names match whatever their case, and aliases keep theirs (as the charts read them back)
		props.putIfAbsent("caseSensitive", "false");
		props.putIfAbsent("unquotedCasing", "UNCHANGED");
		props.putIfAbsent("quotedCasing", "UNCHANGED");
		if (props.getProperty("dataStruct") == null) {
			DataStructUtil structs = (DataStructUtil) MupBeanUtils.getBean("dataStructUtilBean");
			props.put("dataStruct", DataStructsBundleUtil.ser(structs.createDataStructsBundle()));
			props.put("sqlModel", SqlModelUtil.ser(structs.createSqlModel()));
		}
		return new TempoCalciteConnection(url, props);
	}

	@Override
	public boolean acceptsURL(String url) throws SQLException {
		return url != null && CalciteConnectInfo.matchURL(url);
	}

	@Override
	public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) throws SQLException {
		return new DriverPropertyInfo[0];
	}

	@Override
	public int getMajorVersion() {
		return 1;
	}

	@Override
	public int getMinorVersion() {
		return 0;
	}

	@Override
	public boolean jdbcCompliant() {
		return false;
	}

	@Override
	public Logger getParentLogger() throws SQLFeatureNotSupportedException {
		throw new SQLFeatureNotSupportedException();
	}
}
