package com.valdarex.tempo.util;

import com.valdarex.tempo.bean.ExecuteProcessBean;
import com.valdarex.tempo.cache.service.CacheServiceFacade;
import com.valdarex.tempo.cube.TempoDataFrame;
import com.valdarex.tempo.cube.TempoDataGrid;
import com.valdarex.tempo.datasource.model.CacheTempoDataGrid;
import com.valdarex.tempo.datasource.model.DataSourceModel;
import com.valdarex.tempo.datasource.pool.ConnectionPool;
import com.valdarex.tempo.oda.IConnection;
import com.valdarex.tempo.oda.IResultSet;
import com.valdarex.tempo.oda.IStatement;
import com.valdarex.tempo.oda.JdbcConnection;
import com.valdarex.tempo.oda.ODAException;
import com.valdarex.tempo.utils.DataCacheUtil;
import com.valdarex.tempo.utils.MupBeanUtils;

import java.sql.Clob;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.log4j.Logger;

/**
 * 在数据源上执行 SQL: 连接取自 ConnectionPool, 结果按行(TempoDataGrid)或按列(TempoDataFrame)交出,
 * 并记下执行过程(SQL 与耗时). 开启数据缓存(CACHE_IS_USED)时, 要求缓存的结果按 数据源+SQL 存入缓存,
 * 到 DataCacheUtil 的清理时间点过期.
 */
public class DataUtil {

	private static final Logger LOGGER = Logger.getLogger(DataUtil.class);

	private static final String PROCESS_LABEL = "SQL";

	/** 数据源的一个 JDBC 连接, 用完须关闭 */
	public static Connection getConnection(DataSourceModel ds) throws ODAException {
		try {
			return ConnectionPool.getDatasource(ds).getConnection();
		} catch (SQLException e) {
			throw new ODAException(e);
		} catch (RuntimeException e) {
			throw new ODAException(e);
		}
	}

	/**
	 * 按行的结果. isCache: 使用数据缓存; isReloadCache: 不读缓存中已有的结果, 重新查询后再存入.
	 */
	public static TempoDataGrid builderTempDataGrid(String sql, DataSourceModel ds, boolean isCache,
			boolean isReloadCache) throws ODAException {
		if (useCache(isCache) && !isReloadCache) {
			Object cached = CacheServiceFacade.get(cacheKey(ds, sql));
			if (cached instanceof CacheTempoDataGrid) {
				return fromCache((CacheTempoDataGrid) cached);
			}
		}
		return builderTempDataGridByDB(sql, ds, isCache);
	}

	/** 按行的结果, 查询数据库; isCache 时把结果存入数据缓存 */
	public static TempoDataGrid builderTempDataGridByDB(String sql, DataSourceModel ds, boolean isCache)
			throws ODAException {
		TempoDataGrid grid = query(sql, ds);
		if (useCache(isCache)) {
			CacheServiceFacade.putExpireAt(cacheKey(ds, sql), toCache(grid), DataCacheUtil.getDataExpireAtTime());
		}
		return grid;
	}

	/** 按列的结果; 参数同 builderTempDataGrid */
	public static TempoDataFrame builderTempDataFrame(String sql, DataSourceModel ds, boolean isCache,
			boolean isReloadCache) throws ODAException {
		return toFrame(builderTempDataGrid(sql, ds, isCache, isReloadCache));
	}

	/** 按列的结果, 查询数据库; isCache 时把结果存入数据缓存 */
	public static TempoDataFrame builderTempDataFrameByDB(String sql, DataSourceModel ds, boolean isCache)
			throws ODAException {
		return toFrame(builderTempDataGridByDB(sql, ds, isCache));
	}

	/**
	 * 逐行读取的结果(大数据量下载): {conn: IConnection, st: IStatement, rs: IResultSet}, 由调用方关闭.
	 */
	public static Map<String, Object> builderResultSet(String sql, DataSourceModel ds) throws ODAException {
		Map<String, Object> map = new HashMap<String, Object>();
		IConnection conn = new JdbcConnection(getConnection(ds));
		IStatement st = null;
		try {
			st = conn.createStatement();
			IResultSet rs = st.executeQuery(sql);
			map.put("conn", conn);
			map.put("st", st);
			map.put("rs", rs);
			return map;
		} catch (ODAException e) {
			LOGGER.error("SQL执行出错: " + sql, e);
			if (st != null) {
				st.close();
			}
			conn.close();
			throw e;
		}
	}

	/** 按列的结果转为按行的结果(列序不变) */
	@SuppressWarnings("rawtypes")
	public static TempoDataGrid transformTempoDataFrame(TempoDataFrame df) {
		TempoDataGrid grid = new TempoDataGrid();
		grid.setColumnNames(df.keySet().toArray(new String[0]));
		grid.setProcess(df.getProcess());
		int rowNum = df.getRowNum();
		for (int i = 0; i < rowNum; i++) {
			TreeMap<String, Object> row = new TreeMap<String, Object>();
			for (Map.Entry<String, List> col : df.entrySet()) {
				row.put(col.getKey(), i < col.getValue().size() ? col.getValue().get(i) : null);
			}
			grid.add(row);
		}
		return grid;
	}

	private static TempoDataGrid query(String sql, DataSourceModel ds) throws ODAException {
		ExecuteProcessBean process = new ExecuteProcessBean(PROCESS_LABEL);
		process.setExecuteContent(sql);
		process.setBeforeExecuteTime();
		try (Connection conn = getConnection(ds); Statement st = conn.createStatement();
				ResultSet rs = st.executeQuery(sql)) {
			ResultSetMetaData meta = rs.getMetaData();
			String[] names = new String[meta.getColumnCount()];
			for (int i = 0; i < names.length; i++) {
				names[i] = meta.getColumnLabel(i + 1);
			}
			TempoDataGrid grid = new TempoDataGrid();
			grid.setColumnNames(names);
			while (rs.next()) {
				TreeMap<String, Object> row = new TreeMap<String, Object>();
				for (int i = 0; i < names.length; i++) {
					row.put(names[i], value(rs.getObject(i + 1)));
				}
				grid.add(row);
			}
			process.setAfterExecuteTime();
			grid.setProcess(process);
			return grid;
		} catch (SQLException e) {
			LOGGER.error("SQL执行出错: " + sql, e);
			throw new ODAException(e);
		}
	}

	/** 大文本读成字符串, 其余原样 */
	private static Object value(Object v) throws SQLException {
		if (v instanceof Clob) {
			Clob clob = (Clob) v;
			return clob.getSubString(1, (int) clob.length());
		}
		return v;
	}

	@SuppressWarnings("rawtypes")
	private static TempoDataFrame toFrame(TempoDataGrid grid) {
		TempoDataFrame df = new TempoDataFrame();
		for (String name : grid.getColumnNames()) {
			df.put(name, new ArrayList<Object>(grid.size()));
		}
		for (TreeMap<String, Object> row : grid) {
			for (Map.Entry<String, List> col : df.entrySet()) {
				@SuppressWarnings("unchecked")
				List<Object> values = col.getValue();
				values.add(row.get(col.getKey()));
			}
		}
		df.setProcess(grid.getProcess());
		return df;
	}

	/** 数据缓存可用: 要求缓存, 缓存服务已启动且已开启 */
	private static boolean useCache(boolean isCache) {
		return isCache && MupBeanUtils.getBean("cacheServiceFacade") != null && CacheServiceFacade.isCacheEnabled();
	}

	private static String cacheKey(DataSourceModel ds, String sql) {
		return "TEMPO_DATA_CACHE_" + ds.getCode() + "_" + sql;
	}

	private static CacheTempoDataGrid toCache(TempoDataGrid grid) {
		CacheTempoDataGrid cache = new CacheTempoDataGrid();
		cache.setColumnNames(grid.getColumnNames());
		cache.setData(new ArrayList<TreeMap<String, Object>>(grid));
		return cache;
	}

	private static TempoDataGrid fromCache(CacheTempoDataGrid cache) {
		return new TempoDataGrid(cache.getColumnNames(), cache.getData());
	}
}
