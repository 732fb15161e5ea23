/*
 * Stand-in for Sybase jConnect (com.sybase.jdbc4.jdbc.SybDriver), whose driver no package registry serves.
 * Sybase IQ speaks TDS: the driver hands every connection on to net.sourceforge.jtds.jdbc.Driver,
 * with the address "jdbc:sybase:Tds:..." rewritten as "jdbc:jtds:sybase://...".
 */
package com.sybase.jdbc4.jdbc;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;

public class SybDriver implements java.sql.Driver {

	private static final String PREFIX = "jdbc:sybase:Tds:";
	private static final String TARGET_PREFIX = "jdbc:jtds:sybase://";

	private final java.sql.Driver target = new net.sourceforge.jtds.jdbc.Driver();

	static {
		try {
			DriverManager.registerDriver(new SybDriver());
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
