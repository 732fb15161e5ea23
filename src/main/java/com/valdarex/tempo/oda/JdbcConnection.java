package com.valdarex.tempo.oda;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * IConnection 及其语句、结果集在 JDBC 上的实现: 每个方法交给对应的 JDBC 对象, SQLException 转为 ODAException.
 */
public class JdbcConnection implements IConnection {

	private final Connection conn;

	public JdbcConnection(Connection conn) {
		this.conn = conn;
	}

	public Connection getConnection() {
		return conn;
	}

	@Override
	public IStatement createStatement() throws ODAException {
		try {
			return new JdbcStatement(conn.createStatement());
		} catch (SQLException e) {
			throw new ODAException(e);
		}
	}

	@Override
	public void close() throws ODAException {
		try {
			conn.close();
		} catch (SQLException e) {
			throw new ODAException(e);
		}
	}

	public static class JdbcStatement implements IStatement {

		private final Statement st;

		public JdbcStatement(Statement st) {
			this.st = st;
		}

		@Override
		public IResultSet executeQuery(String sql) throws ODAException {
			try {
				return new JdbcResultSet(st.executeQuery(sql));
			} catch (SQLException e) {
				throw new ODAException(e);
			}
		}

		@Override
		public void close() throws ODAException {
			try {
				st.close();
			} catch (SQLException e) {
				throw new ODAException(e);
			}
		}
	}

	public static class JdbcResultSet implements IResultSet, IResultMetaData {

		private final ResultSet rs;

		public JdbcResultSet(ResultSet rs) {
			this.rs = rs;
		}

		@Override
		public boolean next() throws ODAException {
			try {
				return rs.next();
			} catch (SQLException e) {
				throw new ODAException(e);
			}
		}

		@Override
		public Object getObject(String columnName) throws ODAException {
			try {
				return rs.getObject(columnName);
			} catch (SQLException e) {
				throw new ODAException(e);
			}
		}

		@Override
		public Object getObject(int index) throws ODAException {
			try {
				return rs.getObject(index);
			} catch (SQLException e) {
				throw new ODAException(e);
			}
		}

		@Override
		public IResultMetaData getMetaData() throws ODAException {
			return this;
		}

		private ResultSetMetaData meta() throws ODAException {
			try {
				return rs.getMetaData();
			} catch (SQLException e) {
				throw new ODAException(e);
			}
		}

		@Override
		public int getColumnCount() throws ODAException {
			try {
				return meta().getColumnCount();
			} catch (SQLException e) {
				throw new ODAException(e);
			}
		}

		@Override
		public String getColumnName(int index) throws ODAException {
			try {
				return meta().getColumnLabel(index);
			} catch (SQLException e) {
				throw new ODAException(e);
			}
		}

		@Override
		public int getColumnType(int index) throws ODAException {
			try {
				return meta().getColumnType(index);
			} catch (SQLException e) {
				throw new ODAException(e);
			}
		}

		@Override
		public void close() throws ODAException {
			try {
				rs.close();
			} catch (SQLException e) {
				throw new ODAException(e);
			}
		}
	}
}
