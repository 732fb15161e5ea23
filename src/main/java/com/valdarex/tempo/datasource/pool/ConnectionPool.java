/*
 * Keeps one JDBC connection pool per data source code in a static map shared by the bean and all
 * static callers. initPools reads the plugins and then builds pools for every active data source
 * whose type has a registered adapter. getDatasource builds missing pools lazily, and
 * saveOrUpdateDataSource builds or replaces them after a data source changes. Pools for type db2
 * use Apache DBCP and all others use Tomcat JDBC, both sized from the model's optional maxActive,
 * maxWait and initialSize strings. A model data source also gets a second pool under the code that
 * DBInfoUtil.changeMModelDS gives its target.
 */
package com.valdarex.tempo.datasource.pool;

import com.valdarex.tempo.datasource.adapter.DsAdapterFactory;
import com.valdarex.tempo.datasource.adapter.IDsAdapter;
import com.valdarex.tempo.datasource.model.DataSourceModel;
import com.valdarex.tempo.datasource.plugin.DataSourcePlugin;
import com.valdarex.tempo.datasource.service.IDataSourceService;
import com.valdarex.tempo.datasource.utils.DBInfoUtil;
import com.valdarex.tempo.utils.MupBeanUtils;
import com.valdarex.tempo.utils.TempoCipher;

import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import javax.sql.DataSource;

import org.apache.commons.dbcp.BasicDataSource;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service("connectionPool")
public class ConnectionPool {

	private static final Logger LOGGER = Logger.getLogger(ConnectionPool.class);

	/**
	 * Static, so every caller shares the same pools. Creation in initPools and getDatasource is
	 * wrapped in synchronized (pools), while plain reads go straight to the ConcurrentHashMap.
	 */
	private static Map<String, DataSource> pools = new ConcurrentHashMap<String, DataSource>();

	@Autowired
	private IDataSourceService dataSourceService;
	@Autowired
	private DataSourcePlugin plugin;
	@Autowired @Qualifier("localJndiName")
	private Object jndiBean;
	/**
	 * Copied from the injected bean in initPools and read when building model connection
	 * properties, so it holds null until initPools has run.
	 */
	private static String localJndiName;

	public void initPools() {
		LOGGER.debug("读取数据源插件...");
		// Plugins must be read first, because registering each one puts its adapter into
		// DsAdapterFactory, which the isSupport check and pool creation both rely on.
		plugin.readPlugins();
		LOGGER.debug("读取数据源插件完成");
		LOGGER.debug("初始化连接池开始....");
		
		localJndiName = jndiBean.toString();
		List<DataSourceModel> datasources = dataSourceService.getAllActiveDataSource();
		if (datasources != null && !datasources.isEmpty()) {
			for (DataSourceModel dataSource : datasources) {
				
				if (!DsAdapterFactory.isSupport(dataSource.getType())) {
					LOGGER.warn("Do not support datasource type:" + dataSource.getType() + ", jump datasource:" + dataSource.getCode());
					continue;
				}
				synchronized (pools) {
					// A code that is already pooled, for example one created lazily by
					// getDatasource, is kept and not rebuilt.
					if (!pools.containsKey(dataSource.getCode())) {
						DataSource ds = createDataSource(dataSource);
						pools.put(dataSource.getCode(), ds);
						// A model source also gets a pool for its target source, stored under the
						// target's own code.
						if (dataSource.isModel()) {
							DataSourceModel targetDs = DBInfoUtil.changeMModelDS(dataSource);
							pools.put(targetDs.getCode(), createDataSource(targetDs));
						}
					}
				}
			}
		}
		LOGGER.debug("初始化连接池结束....");
	}

	/**
	 * create data source
	 * @param dataSource
	 * @return
	 */
	private static DataSource createDataSource(DataSourceModel dataSource) {
		// 是否为DB2数据源，如果为DB2，使用DBCP，反之使用tomcat-jdbc
		if ("db2".equals(dataSource.getType())) {
				// The match is exact and case-sensitive, so a type written as DB2 goes to Tomcat
				// JDBC.
				return createDbcpDataSource(dataSource);
		} else {
			return createJdbcDataSource(dataSource);
		}
	}
	/** 
	 * 生成连接属性，供tomcat-jdbc使用
	 * @param dataSource
	 * @return Properties
	 */
	private static Properties getDbProperties(DataSourceModel dataSource) {
		
		// For a non-model source the returned Properties stay empty; only a model carries
		// originDirverClass, dsId and localContextName.
		Properties ps = new Properties();
		
		// 如果为模型，需要讲原表的jdbc-drvier class名称放入属性中
		if(dataSource.isModel()){
			IDsAdapter dsSrcAdapter = DsAdapterFactory.getDsOriginAdapter(dataSource);
			ps.setProperty("originDirverClass", dsSrcAdapter.getDriver());
			ps.setProperty("dsId", dataSource.getCode());
			ps.setProperty("localContextName", localJndiName);
		}
		
		return ps;
	}
	/**
	 * create JdbcDataSource
	 * @param dataSource
	 * @return DataSource
	 */
	@SuppressWarnings("unchecked")
	private static DataSource createJdbcDataSource(DataSourceModel dataSource) {
		
		org.apache.tomcat.jdbc.pool.DataSource ds = new org.apache.tomcat.jdbc.pool.DataSource();

		String url = dataSource.getUrl();

		// Two adapters are fetched: the driver class comes from getDsAdapter, while the URL
		// fallback and the validation query come from getDsOriginAdapter.
		IDsAdapter dsAdapter = DsAdapterFactory.getDsAdapter(dataSource);
		IDsAdapter dsOrginAdapter = DsAdapterFactory.getDsOriginAdapter(dataSource);
		// A null or empty stored URL is rebuilt by the origin adapter from host, port and sid.
		if (url == null || url.isEmpty()) {
			url = dsOrginAdapter.buildUrl(dataSource.getHost(), dataSource.getPort(), dataSource.getSid(), null, null, null);
		}
		// 构建tomcat jdbc属性
		ds.setDbProperties(getDbProperties(dataSource));
		// 获取最大连接数
		int maxActive = getMaxActive(dataSource);
		// 获取最大等待时间
		int maxWait = getMaxWait(dataSource);
		// 获取初始连接数
		int initialSize = getInitialSize(dataSource);
		// Looked up in the bean registry because this method is static and cannot use the injected
		// field.
		IDataSourceService dataSourceService = (IDataSourceService) MupBeanUtils.getBean("dataSourceService");
		//密码解密
		String password = dataSourceService.getPassword(dataSource);
		//针对hive/sparksql/impala数据源 处理 url中多数据库的问题
		if(dataSource.getType().equalsIgnoreCase("sparksqlds") 
				|| dataSource.getType().equalsIgnoreCase("hive") 
				|| dataSource.getType().equalsIgnoreCase("impala")
				){
			// When the URL yields more than one entry under urls, the pool connects with the first
			// emptyDs entry instead; a single entry leaves the URL unchanged.
			List<String> allUrl = DBInfoUtil.getHiveSchemaAndUrlList(url).get("urls");
			if(allUrl.size()>1){
				url = (String) ((List<?>) DBInfoUtil.getHiveSchemaAndUrlList(url).get("emptyDs")).get(0);
			}
		}
		ds.setUrl(url);
		ds.setDriverClassName(dsAdapter.getDriver());
		ds.setUsername(dataSource.getUserName());
		ds.setJmxEnabled(true); 
		ds.setPassword(password);
		ds.setMaxActive(maxActive);
		ds.setMaxWait(maxWait);
		ds.setInitialSize(initialSize);
		// Fixed tuning: at least 10 idle connections, idle ones evictable after 30 s, connections
		// held for over 600 s reclaimed and logged, and connections validated on borrow and while
		// idle.
		ds.setMinIdle(10);
		ds.setMinEvictableIdleTimeMillis(30000);
		ds.setLogAbandoned(true);
		ds.setRemoveAbandoned(true);
		ds.setRemoveAbandonedTimeout(600);
		ds.setTestOnBorrow(true);
		ds.setTestOnReturn(false);
		ds.setValidationInterval(30000);
		ds.setTestWhileIdle(true);
		ds.setTimeBetweenEvictionRunsMillis(30000);
		ds.setValidationQuery(dsOrginAdapter.getValidationQuery());
		// ConnectionState caches connection state such as autocommit, and StatementFinalizer
		// closes statements still open when the connection is returned.
		ds.setJdbcInterceptors("org.apache.tomcat.jdbc.pool.interceptor.ConnectionState;"
	              +"org.apache.tomcat.jdbc.pool.interceptor.StatementFinalizer");   

		return ds;
	}
	
	/**
	 * 生成DBCP格式连接池
	 * 
	 * @param dataSource
	 *            数据源
	 * @return DataSource数据源
	 */

	private static DataSource createDbcpDataSource(DataSourceModel dataSource) {
		
		BasicDataSource ds = new BasicDataSource();
		
		String url = dataSource.getUrl();

		IDsAdapter dsOrginAdapter = DsAdapterFactory.getDsOriginAdapter(dataSource);
		if (url == null || url.isEmpty()) {
			url = dsOrginAdapter.buildUrl(dataSource.getHost(), dataSource.getPort(), dataSource.getSid(), null, null, null);
		}
		IDsAdapter dsAdapter = DsAdapterFactory.getDsAdapter(dataSource);

		// The same model properties used by the Tomcat path are copied into DBCP one connection
		// property at a time.
		Properties dbProps = getDbProperties(dataSource);
		for (String name : dbProps.stringPropertyNames()) {
			ds.addConnectionProperty(name, dbProps.getProperty(name));
		}
		// 获取最大连接数
		int maxActive = getMaxActive(dataSource);
		// 获取最大等待时间
		int maxWait = getMaxWait(dataSource);
		// 获取初始连接数
		int initialSize = getInitialSize(dataSource);
		
		ds.setUrl(url);
		ds.setDriverClassName(dsAdapter.getDriver());
		ds.setUsername(dataSource.getUserName());
		// Unlike the Tomcat path, the password is deciphered directly with TempoCipher rather than
		// through dataSourceService.
		ds.setPassword(TempoCipher.otherPwdDecipher(dataSource.getPassword()));
		ds.setMaxActive(maxActive);
		ds.setMaxWait(maxWait);
		ds.setInitialSize(initialSize);
		ds.setMinIdle(10);
		ds.setMinEvictableIdleTimeMillis(30000);
		ds.setLogAbandoned(true);
		ds.setRemoveAbandoned(true);
		ds.setRemoveAbandonedTimeout(600);
		ds.setTestOnBorrow(true);
		ds.setTestOnReturn(false);
		ds.setTestWhileIdle(true);
		ds.setTimeBetweenEvictionRunsMillis(30000);
		ds.setValidationQuery(dsOrginAdapter.getValidationQuery());

		return ds;
	}

	/**
	 * 获取最大连接数
	 * @param dataSourceModel 数据源
	 * @return int
	 */
	private static int getMaxActive(DataSourceModel dataSourceModel) {
		// Defaults to 1000 when maxActive is null or empty; a non-numeric value throws
		// NumberFormatException out of pool creation.
		int maxActive = 1000;
		// 获取最大连接数
		if (dataSourceModel.getMaxActive() != null && !"".equals(dataSourceModel.getMaxActive())) {
			maxActive = Integer.parseInt(dataSourceModel.getMaxActive());
		}
		return maxActive;
	}

	private static int getMaxWait(DataSourceModel dataSourceModel) {
		double maxWait = 0.15;
		// 获取最大等待时间（分钟），换算为毫秒
		if (dataSourceModel.getMaxWait() != null && !"".equals(dataSourceModel.getMaxWait())) {
			maxWait = Double.parseDouble(dataSourceModel.getMaxWait());
		}
		// The model value is in minutes. The default 0.15 becomes 9000 ms and "2" becomes 120000
		// ms, any negative value becomes -1, and the cast to int drops fractions of a millisecond.
		maxWait = maxWait < 0 ? -1 : maxWait * 60 * 1000;
		return (int) maxWait;
	}

	/**
	 * 获取初始连接数
	 * @param dataSourceModel
	 * @return int
	 */
	public static int getInitialSize(DataSourceModel dataSourceModel) {
		// 获取初始连接数
		int initialSize = 5;
		// Defaults to 5 connections; as with maxActive, a non-numeric string throws
		// NumberFormatException.
		if (dataSourceModel.getInitialSize() != null && !"".equals(dataSourceModel.getInitialSize())) {
			initialSize = Integer.parseInt(dataSourceModel.getInitialSize());
		}
		return initialSize;
	}

	/**
	 * 生成datasource对象
	 * 
	 * @param prop
	 * @return DataSource
	 */
	public static DataSource getDatasource(Properties prop) {
		// Only connection fields are copied, so if this call creates the pool the defaults of 1000
		// connections, 0.15 minutes and 5 initial connections apply. An existing pool for the code
		// is returned as it is.
		DataSourceModel dataSource = new DataSourceModel();
		dataSource.setUserName(prop.getProperty("userName"));
		dataSource.setPort(prop.getProperty("port"));
		dataSource.setPassword(prop.getProperty("password"));
		dataSource.setSid(prop.getProperty("sid"));
		dataSource.setHost(prop.getProperty("host"));
		dataSource.setUrl(prop.getProperty("url"));
		dataSource.setType(prop.getProperty("type"));
		dataSource.setCode(prop.getProperty("code"));
		return getDatasource(dataSource);

	}

	/**
	 * 生成datasource对象
	 * 
	 * @param dataSource
	 *            数据源
	 * @return DataSource
	 */
	public static DataSource getDatasource(DataSourceModel dataSource) {
		// Double-checked: the unlocked read serves the common case, and the second read inside the
		// lock stops two threads that both missed from each creating a pool for the same code. An
		// existing pool is returned even if this model's settings differ.
		DataSource ds = pools.get(dataSource.getCode());
		if (ds == null) {
			synchronized (pools) {
				ds = pools.get(dataSource.getCode());
				if (ds == null) {
					ds = createDataSource(dataSource);
					pools.put(dataSource.getCode(), ds);
				}
			}
		}
		return ds;
	}
	/**
	 * 新建或者修改数据源的时候 根据数据源信息重置连接池内容
	 * @param dataSource
	 */
	public static void saveOrUpdateDataSource(DataSourceModel dataSource){
		DataSource ds = pools.get(dataSource.getCode());
		// The new pool is built before the old one is touched. Only when a pool already exists is
		// the old one closed and, for a model, the target pool rebuilt too; a first save stores
		// just the main pool.
		DataSource d = createDataSource(dataSource);
		if(ds!=null){
			closePool(pools.remove(dataSource.getCode()));
			pools.put(dataSource.getCode(), d);
			if (dataSource.isModel()) {
				DataSourceModel targetDs = DBInfoUtil.changeMModelDS(dataSource);
				closePool(pools.remove(targetDs.getCode()));
				pools.put(targetDs.getCode(), createDataSource(targetDs));
			}
		} else {
			pools.put(dataSource.getCode(), d);
		}
	}

	/**
	 * A null, or any other DataSource type, matches neither branch and is left alone; close
	 * failures are logged, not thrown.
	 */
	private static void closePool(DataSource ds) {
		try {
			if (ds instanceof BasicDataSource) {
				((BasicDataSource) ds).close();
			} else if (ds instanceof org.apache.tomcat.jdbc.pool.DataSource) {
				((org.apache.tomcat.jdbc.pool.DataSource) ds).close();
			}
		} catch (SQLException e) {
			LOGGER.warn("Close connection pool failed", e);
		}
	}
	
	/**
	 * 根据数据源code 查询对应得数据源对象
	 * @param code
	 * @return
	 */
	public static DataSourceModel getDataSourceByCode(String code){
		// Goes through the bean registry because the method is static; the result is not cached
		// here.
		DataSourceModel dsm=( (IDataSourceService)MupBeanUtils.getBean("dataSourceService") ).getDataSourceById(code);
		return dsm;
	}
	
}
