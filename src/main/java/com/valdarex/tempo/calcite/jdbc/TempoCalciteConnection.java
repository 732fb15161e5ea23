/*
 * Wraps an Apache Calcite connection behind the JDBC Connection interface and creates that
 * connection lazily from the driver Properties. The URL given at construction or through setUrl is
 * parsed into a CalciteConnectInfo, while the Calcite connection itself is built from info alone
 * by initCalciteConn under the object's lock. Statements are TempoCalciteStatement objects that
 * receive the same Properties and this connection, and metadata is wrapped in
 * TempoCalciteDatabaseMetaData together with the dataStruct property. Most other JDBC methods
 * forward straight to the Calcite connection; before it exists, close does nothing and the
 * connection counts as open and valid.
 */
package com.valdarex.tempo.calcite.jdbc;

import com.valdarex.tempo.calcite.jdbc.utils.CalciteConnUtil;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.NClob;
import java.sql.PreparedStatement;
import java.sql.SQLClientInfoException;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Savepoint;
import java.sql.Statement;
import java.sql.Struct;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executor;

import net.sf.jsqlparser.JSQLParserException;

import org.apache.calcite.jdbc.CalciteConnection;

/**
 * 表示jdbc连接
 * 
 *
 */
public class TempoCalciteConnection implements Connection {

	/**
	 * Built from url by setUrl; stays null when only the Properties constructor is used.
	 */
	private CalciteConnectInfo connectInfo;
	/**
	 * Stays null until getMetaData runs or a statement executes a query. Delegating methods other
	 * than close, isClosed and isValid need it set first.
	 */
	CalciteConnection calsiteConn;

	String url;
	/**
	 * Passed to every statement this connection creates and used to build the Calcite connection;
	 * also read for the dataStruct property.
	 */
	Properties info;

	/**
	 * Leaves url and connectInfo null until setUrl is called.
	 */
	public TempoCalciteConnection(Properties info) {
		this.info = info;
	}

	public String getUrl() {
		return url;
	}

	/**
	 * Replacing the URL re-parses connectInfo but does not rebuild a Calcite connection that
	 * already exists, since that one is built from info.
	 */
	public void setUrl(String url) {
		this.url = url;
		this.connectInfo = new CalciteConnectInfo(url);
	}

	public TempoCalciteConnection(String url, Properties info) {
		this.info = info;
		setUrl(url);
	}

	/**
	 * Like the other plain delegates below, passes the call straight through, so return values and
	 * exceptions come from the Calcite connection.
	 */
	@Override
	public boolean isWrapperFor(Class<?> iface) throws SQLException {
		return calsiteConn.isWrapperFor(iface);
	}

	@Override
	public <T> T unwrap(Class<T> iface) throws SQLException {
		return calsiteConn.unwrap(iface);
	}

	@Override
	public void abort(Executor executor) throws SQLException {
		calsiteConn.abort(executor);

	}

	@Override
	public void clearWarnings() throws SQLException {
		calsiteConn.clearWarnings();
	}

	/**
	 * Closing before the Calcite connection exists does nothing; afterwards isClosed reports the
	 * Calcite connection's state.
	 */
	@Override
	public void close() throws SQLException {
		if (calsiteConn != null) {
			calsiteConn.close();
		}

	}

	@Override
	public void commit() throws SQLException {
		calsiteConn.commit();
	}

	@Override
	public Array createArrayOf(String typeName, Object[] elements) throws SQLException {
		return calsiteConn.createArrayOf(typeName, elements);
	}

	@Override
	public Blob createBlob() throws SQLException {
		return calsiteConn.createBlob();
	}

	@Override
	public Clob createClob() throws SQLException {
		return calsiteConn.createClob();
	}

	@Override
	public NClob createNClob() throws SQLException {
		return calsiteConn.createNClob();
	}

	@Override
	public SQLXML createSQLXML() throws SQLException {
		return calsiteConn.createSQLXML();
	}

	/**
	 * Each call returns a new TempoCalciteStatement sharing this connection and its current info;
	 * the Calcite connection is not created here.
	 */
	@Override
	public Statement createStatement() throws SQLException {

		return new TempoCalciteStatement(info, this);
	}

	/**
	 * The result set type and concurrency arguments are ignored, as is holdability in the next
	 * overload.
	 */
	@Override
	public Statement createStatement(int resultSetType, int resultSetConcurrency) throws SQLException {
		return new TempoCalciteStatement(info, this);
	}

	@Override
	public Statement createStatement(int resultSetType, int resultSetConcurrency, int resultSetHoldability)
			throws SQLException {
		return new TempoCalciteStatement(info, this);
	}

	@Override
	public Struct createStruct(String typeName, Object[] attributes) throws SQLException {
		return calsiteConn.createStruct(typeName, attributes);
	}

	@Override
	public boolean getAutoCommit() throws SQLException {

		return calsiteConn.getAutoCommit();
	}

	/**
	 * Answers with an empty string without touching the Calcite connection, so it works before
	 * initialization, while setCatalog delegates.
	 */
	@Override
	public String getCatalog() throws SQLException {
		return "";
	}

	@Override
	public Properties getClientInfo() throws SQLException {

		return calsiteConn.getClientInfo();
	}

	@Override
	public String getClientInfo(String name) throws SQLException {

		return calsiteConn.getClientInfo(name);
	}

	@Override
	public int getHoldability() throws SQLException {

		return calsiteConn.getHoldability();
	}

	/**
	 * The first call creates the Calcite connection and later calls reuse it. Checked setup
	 * failures are rethrown as SQLException, keeping the message and the cause.
	 */
	@Override
	public DatabaseMetaData getMetaData() throws SQLException {
		try {
			initCalciteConn();
		} catch (ClassNotFoundException | IOException | JSQLParserException e) {
			throw new SQLException(e.getMessage(), e);
		}
		// Read on every call, so a replaced info is seen here; null when the property is absent.
		String dataStruct = info.getProperty("dataStruct");
		return new TempoCalciteDatabaseMetaData(calsiteConn.getMetaData(), dataStruct);
	}

	@Override
	public int getNetworkTimeout() throws SQLException {
		return calsiteConn.getNetworkTimeout();
	}

	@Override
	public String getSchema() throws SQLException {
		return calsiteConn.getSchema();
	}

	@Override
	public int getTransactionIsolation() throws SQLException {
		return calsiteConn.getTransactionIsolation();
	}

	@Override
	public Map<String, Class<?>> getTypeMap() throws SQLException {
		return this.calsiteConn.getTypeMap();
	}

	@Override
	public SQLWarning getWarnings() throws SQLException {
		return this.calsiteConn.getWarnings();
	}

	/**
	 * Reports false before the Calcite connection is created, as if open.
	 */
	@Override
	public boolean isClosed() throws SQLException {
		return this.calsiteConn != null && this.calsiteConn.isClosed();
	}

	@Override
	public boolean isReadOnly() throws SQLException {
		return this.calsiteConn.isReadOnly();
	}

	/**
	 * Reports true before the Calcite connection is created, without checking the timeout.
	 */
	@Override
	public boolean isValid(int timeout) throws SQLException {
		return this.calsiteConn == null || this.calsiteConn.isValid(timeout);
	}

	@Override
	public String nativeSQL(String sql) throws SQLException {
		return this.calsiteConn.nativeSQL(sql);
	}

	@Override
	public CallableStatement prepareCall(String sql) throws SQLException {
		return this.calsiteConn.prepareCall(sql);
	}

	@Override
	public CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency) throws SQLException {
		return this.calsiteConn.prepareCall(sql, resultSetType, resultSetConcurrency);
	}

	@Override
	public CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency,
			int resultSetHoldability) throws SQLException {
		return this.calsiteConn.prepareCall(sql, resultSetType, resultSetConcurrency, resultSetHoldability);
	}

	/**
	 * Prepared and callable statements come straight from the Calcite connection rather than being
	 * TempoCalciteStatement objects.
	 */
	@Override
	public PreparedStatement prepareStatement(String sql) throws SQLException {
		return this.calsiteConn.prepareStatement(sql);
	}

	@Override
	public PreparedStatement prepareStatement(String sql, int autoGeneratedKeys) throws SQLException {
		return this.calsiteConn.prepareStatement(sql, autoGeneratedKeys);
	}

	@Override
	public PreparedStatement prepareStatement(String sql, int[] columnIndexes) throws SQLException {
		return this.calsiteConn.prepareStatement(sql, columnIndexes);
	}

	@Override
	public PreparedStatement prepareStatement(String sql, String[] columnNames) throws SQLException {
		return this.calsiteConn.prepareStatement(sql, columnNames);
	}

	@Override
	public PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency)
			throws SQLException {
		return this.calsiteConn.prepareStatement(sql, resultSetType, resultSetConcurrency);
	}

	@Override
	public PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency,
			int resultSetHoldability) throws SQLException {
		return this.calsiteConn.prepareStatement(sql, resultSetType, resultSetConcurrency, resultSetHoldability);
	}

	@Override
	public void releaseSavepoint(Savepoint savepoint) throws SQLException {
		this.calsiteConn.releaseSavepoint(savepoint);

	}

	@Override
	public void rollback() throws SQLException {
		this.calsiteConn.rollback();
	}

	@Override
	public void rollback(Savepoint savepoint) throws SQLException {
		this.calsiteConn.rollback(savepoint);
	}

	@Override
	public void setAutoCommit(boolean autoCommit) throws SQLException {
		this.calsiteConn.setAutoCommit(autoCommit);
	}

	@Override
	public void setCatalog(String catalog) throws SQLException {
		this.calsiteConn.setCatalog(catalog);
	}

	@Override
	public void setClientInfo(Properties properties) throws SQLClientInfoException {
		this.calsiteConn.setClientInfo(properties);
	}

	@Override
	public void setClientInfo(String name, String value) throws SQLClientInfoException {
		this.calsiteConn.setClientInfo(name, value);
	}

	@Override
	public void setHoldability(int holdability) throws SQLException {
		this.calsiteConn.setHoldability(holdability);
	}

	@Override
	public void setNetworkTimeout(Executor executor, int milliseconds) throws SQLException {
		this.calsiteConn.setNetworkTimeout(executor, milliseconds);
	}

	@Override
	public void setReadOnly(boolean readOnly) throws SQLException {
		this.calsiteConn.setReadOnly(readOnly);
	}

	@Override
	public Savepoint setSavepoint() throws SQLException {
		return this.calsiteConn.setSavepoint();
	}

	@Override
	public Savepoint setSavepoint(String name) throws SQLException {
		return this.calsiteConn.setSavepoint(name);
	}

	@Override
	public void setSchema(String schema) throws SQLException {
		this.calsiteConn.setSchema(schema);
	}

	@Override
	public void setTransactionIsolation(int level) throws SQLException {
		this.calsiteConn.setTransactionIsolation(level);
	}

	/**
	 * Synchronized so that concurrent first calls create a single Calcite connection: the null
	 * check and the assignment happen under the same lock. The connection is built by
	 * CalciteConnUtil from info and the fixed query select 1; url and connectInfo take no part.
	 */
	private synchronized void initCalciteConn()
			throws UnsupportedEncodingException, FileNotFoundException, ClassNotFoundException, IOException,
			SQLException, JSQLParserException

	{
		if (this.calsiteConn == null) {
			this.calsiteConn = CalciteConnUtil.createCalciteConnectionFromDriverInfo("select 1", info);
		}
	}

	@Override
	public void setTypeMap(Map<String, Class<?>> map) throws SQLException {
		this.calsiteConn.setTypeMap(map);

	}

	public Properties getInfo() {
		return info;
	}

	/**
	 * A new info affects statements created afterwards and the dataStruct lookup in getMetaData,
	 * but initCalciteConn does not run again once the Calcite connection exists.
	 */
	public void setInfo(Properties info) {
		this.info = info;
	}

	/**
	 * Null unless a URL was given through the two-argument constructor or setUrl.
	 */
	public CalciteConnectInfo getConnectInfo() {
		return connectInfo;
	}

}
