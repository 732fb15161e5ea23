/*
 * Stand-in for an HBase cluster (no HBase server can run here). HbaseUtil and WriteHbaseBehavior
 * use the HBase 2 client API: ConnectionFactory.createConnection(HBaseConfiguration.create()), then
 *   Admin: tableExists, createTable(descriptor), disableTable, deleteTable, listTableNames(), listTableNames(regex),
 *          getConfiguration, getConnection, close
 *   Connection: getBufferedMutator(table) -> mutate(Put), flush, close; getTable(table) -> get(Get), getScanner(Scan)
 * ConnectionFactory builds the Connection class named by the setting hbase.client.connection.impl; with this
 * class named there (hbase-site.xml), the tables live in this JVM: table -> row -> family -> qualifier -> value
 * (the latest version). A table must exist before rows are written to it, a column family must be the
 * table's, a disabled table can be deleted; scans and gets return the cells sorted as HBase returns them.
 */
package com.valdarex.tempo.hbase.standin;

import java.io.IOException;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.regex.Pattern;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.Cell;
import org.apache.hadoop.hbase.CellComparator;
import org.apache.hadoop.hbase.CellUtil;
import org.apache.hadoop.hbase.KeyValue;
import org.apache.hadoop.hbase.TableExistsException;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.TableNotDisabledException;
import org.apache.hadoop.hbase.TableNotFoundException;
import org.apache.hadoop.hbase.client.Admin;
import org.apache.hadoop.hbase.client.BufferedMutator;
import org.apache.hadoop.hbase.client.BufferedMutatorParams;
import org.apache.hadoop.hbase.client.Connection;
import org.apache.hadoop.hbase.client.Get;
import org.apache.hadoop.hbase.client.Mutation;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.client.RegionLocator;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.client.ResultScanner;
import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.client.Table;
import org.apache.hadoop.hbase.client.TableBuilder;
import org.apache.hadoop.hbase.client.TableDescriptor;
import org.apache.hadoop.hbase.client.metrics.ScanMetrics;
import org.apache.hadoop.hbase.regionserver.NoSuchColumnFamilyException;
import org.apache.hadoop.hbase.security.User;
import org.apache.hadoop.hbase.util.Bytes;

public class LocalHBaseConnection implements Connection {

	/** One table: its descriptor, whether it is enabled, and its rows. */
	static class LocalTableData {
		final TableDescriptor descriptor;
		volatile boolean enabled = true;
		final NavigableMap<byte[], NavigableMap<byte[], NavigableMap<byte[], byte[]>>> rows = new TreeMap<>(
				Bytes.BYTES_COMPARATOR);

		LocalTableData(TableDescriptor descriptor) {
			this.descriptor = descriptor;
		}
	}

	private static final Map<TableName, LocalTableData> TABLES = new ConcurrentHashMap<>();

	private final Configuration conf;
	private volatile boolean closed;

	public LocalHBaseConnection(Configuration conf, ExecutorService pool, User user) {
		this.conf = conf;
	}

	static LocalTableData table(TableName name) throws TableNotFoundException {
		LocalTableData t = TABLES.get(name);
		if (t == null) {
			throw new TableNotFoundException(name);
		}
		return t;
	}

	@Override
	public Configuration getConfiguration() {
		return conf;
	}

	@Override
	public BufferedMutator getBufferedMutator(TableName tableName) {
		return new LocalMutator(tableName);
	}

	@Override
	public BufferedMutator getBufferedMutator(BufferedMutatorParams params) {
		return new LocalMutator(params.getTableName());
	}

	@Override
	public RegionLocator getRegionLocator(TableName tableName) {
		throw new UnsupportedOperationException("getRegionLocator");
	}

	@Override
	public void clearRegionLocationCache() {
	}

	@Override
	public Admin getAdmin() {
		InvocationHandler handler = (proxy, method, args) -> {
			switch (method.getName()) {
			case "tableExists":
				return TABLES.containsKey((TableName) args[0]);
			case "createTable":
				TableDescriptor td = (TableDescriptor) args[0];
				if (TABLES.putIfAbsent(td.getTableName(), new LocalTableData(td)) != null) {
					throw new TableExistsException(td.getTableName());
				}
				return null;
			case "disableTable":
				table((TableName) args[0]).enabled = false;
				return null;
			case "enableTable":
				table((TableName) args[0]).enabled = true;
				return null;
			case "isTableEnabled":
				return table((TableName) args[0]).enabled;
			case "deleteTable":
				if (table((TableName) args[0]).enabled) {
					throw new TableNotDisabledException((TableName) args[0]);
				}
				TABLES.remove((TableName) args[0]);
				return null;
			case "listTableNames":
				Pattern pattern = args == null || args.length == 0 || args[0] == null ? null
						: args[0] instanceof Pattern ? (Pattern) args[0] : Pattern.compile((String) args[0]);
				return TABLES.keySet().stream()
						.filter(n -> pattern == null || pattern.matcher(n.getNameAsString()).matches())
						.sorted().toArray(TableName[]::new);
			case "getConfiguration":
				return conf;
			case "getConnection":
				return this;
			case "close":
				return null;
			case "isAborted":
				return false;
			case "hashCode":
				return System.identityHashCode(proxy);
			case "equals":
				return proxy == args[0];
			case "toString":
				return "LocalHBaseAdmin";
			default:
				throw new UnsupportedOperationException("Admin." + method.getName());
			}
		};
		return (Admin) Proxy.newProxyInstance(Admin.class.getClassLoader(), new Class<?>[] { Admin.class }, handler);
	}

	@Override
	public void close() {
		closed = true;
	}

	@Override
	public boolean isClosed() {
		return closed;
	}

	@Override
	public TableBuilder getTableBuilder(TableName tableName, ExecutorService pool) {
		return new TableBuilder() {
			public TableBuilder setOperationTimeout(int timeout) {
				return this;
			}

			public TableBuilder setRpcTimeout(int timeout) {
				return this;
			}

			public TableBuilder setReadRpcTimeout(int timeout) {
				return this;
			}

			public TableBuilder setWriteRpcTimeout(int timeout) {
				return this;
			}

			public Table build() {
				return new LocalTable(tableName);
			}
		};
	}

	@Override
	public void abort(String why, Throwable e) {
		closed = true;
	}

	@Override
	public boolean isAborted() {
		return false;
	}

	/** Writes Puts to a table's rows; every mutate is applied at once, so flush has nothing to send. */
	class LocalMutator implements BufferedMutator {
		private final TableName name;

		LocalMutator(TableName name) {
			this.name = name;
		}

		@Override
		public TableName getName() {
			return name;
		}

		@Override
		public Configuration getConfiguration() {
			return conf;
		}

		@Override
		public void mutate(Mutation mutation) throws IOException {
			if (!(mutation instanceof Put)) {
				throw new UnsupportedOperationException(mutation.getClass().getSimpleName());
			}
			LocalTableData t = table(name);
			synchronized (t) {
				for (Map.Entry<byte[], List<Cell>> family : mutation.getFamilyCellMap().entrySet()) {
					if (!t.descriptor.hasColumnFamily(family.getKey())) {
						throw new NoSuchColumnFamilyException(Bytes.toString(family.getKey()) + " in " + name);
					}
					NavigableMap<byte[], byte[]> columns = t.rows
							.computeIfAbsent(mutation.getRow(), r -> new TreeMap<>(Bytes.BYTES_COMPARATOR))
							.computeIfAbsent(family.getKey(), f -> new TreeMap<>(Bytes.BYTES_COMPARATOR));
					for (Cell cell : family.getValue()) {
						columns.put(CellUtil.cloneQualifier(cell), CellUtil.cloneValue(cell));
					}
				}
			}
		}

		@Override
		public void mutate(List<? extends Mutation> mutations) throws IOException {
			for (Mutation m : mutations) {
				mutate(m);
			}
		}

		@Override
		public void close() {
		}

		@Override
		public void flush() {
		}
	}

	/** Reads a table's rows: a row by Get, all rows in key order by Scan (optionally only some families). */
	class LocalTable implements Table {
		private final TableName name;

		LocalTable(TableName name) {
			this.name = name;
		}

		private Result result(byte[] row, NavigableMap<byte[], NavigableMap<byte[], byte[]>> families,
				Set<byte[]> only) {
			List<Cell> cells = new ArrayList<>();
			if (families != null) {
				for (Map.Entry<byte[], NavigableMap<byte[], byte[]>> f : families.entrySet()) {
					if (only == null || only.isEmpty() || only.contains(f.getKey())) {
						for (Map.Entry<byte[], byte[]> c : f.getValue().entrySet()) {
							cells.add(new KeyValue(row, f.getKey(), c.getKey(), c.getValue()));
						}
					}
				}
			}
			cells.sort(CellComparator.getInstance());
			return Result.create(cells);
		}

		@Override
		public Result get(Get get) throws IOException {
			LocalTableData t = table(name);
			synchronized (t) {
				return result(get.getRow(), t.rows.get(get.getRow()), get.familySet());
			}
		}

		@Override
		public ResultScanner getScanner(byte[] family) throws IOException {
			return getScanner(new Scan().addFamily(family));
		}

		@Override
		public ResultScanner getScanner(Scan scan) throws IOException {
			LocalTableData t = table(name);
			List<Result> results = new ArrayList<>();
			synchronized (t) {
				for (Map.Entry<byte[], NavigableMap<byte[], NavigableMap<byte[], byte[]>>> row : t.rows.entrySet()) {
					Result r = result(row.getKey(), row.getValue(), scan.getFamilyMap().keySet());
					if (!r.isEmpty()) {
						results.add(r);
					}
				}
			}
			Iterator<Result> it = results.iterator();
			return new ResultScanner() {
				public Result next() {
					return it.hasNext() ? it.next() : null;
				}

				public void close() {
				}

				public boolean renewLease() {
					return true;
				}

				public ScanMetrics getScanMetrics() {
					return null;
				}
			};
		}

		@Override
		public TableName getName() {
			return name;
		}

		@Override
		public Configuration getConfiguration() {
			return conf;
		}

		@Override
		public TableDescriptor getDescriptor() throws IOException {
			return table(name).descriptor;
		}

		@Override
		public RegionLocator getRegionLocator() {
			throw new UnsupportedOperationException("getRegionLocator");
		}

		@Override
		public void close() {
		}
	}
}
