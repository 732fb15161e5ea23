/*
 * Stand-in for the GBase 8a JDBC driver (com.gbase.jdbc.Driver), whose driver no package registry serves.
 * GBase 8a speaks the MySQL protocol: the driver hands every connection on to org.mariadb.jdbc.Driver,
 * with the address "jdbc:gbase:..." rewritten as "jdbc:mariadb:...".
 */
package com.gbase.jdbc;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;

public class Driver implements java.sql.Driver {

	private static final String PREFIX = "jdbc:gbase:";
	private static final String TARGET_PREFIX = "jdbc:mariadb:";

	private final java.sql.Driver target = new org.mariadb.jdbc.Driver();

	static {
		try {
			DriverManager.registerDriver(new Driver());
		} catch (SQLException e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	private static String targetUrl(String url) {
		return TARGET_PREFIX + url.substring(PREFIX.length());
	}

	@Override
	public boolean acceptsURL(String url) {
		return url != null && url.startsWith(PREFIX);
	}

	@Override
	public Connection connect(String url, Properties info) throws SQLException {
		return acceptsURL(url) ? target.connect(targetUrl(url), info) : null;
	}

	@Override
	public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) throws SQLException {
		return target.getPropertyInfo(acceptsURL(url) ? targetUrl(url) : url, info);
	}

	@Override
	public int getMajorVersion() {
		return target.getMajorVersion();
	}

	@Override
	public int getMinorVersion() {
		return target.getMinorVersion();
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
