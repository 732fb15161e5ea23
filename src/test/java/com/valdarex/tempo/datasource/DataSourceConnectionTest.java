package com.valdarex.tempo.datasource;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.valdarex.tempo.cube.TempoDataGrid;
import com.valdarex.tempo.datasource.dao.IDataSourceDao;
import com.valdarex.tempo.datasource.dao.impl.DsDao;
import com.valdarex.tempo.datasource.model.DataSourceModel;
import com.valdarex.tempo.datasource.plugin.DataSourcePlugin;
import com.valdarex.tempo.datasource.pool.ConnectionPool;
import com.valdarex.tempo.datasource.service.IDataSourceService;
import com.valdarex.tempo.datasource.service.impl.DataSourceService;
import com.valdarex.tempo.jpa.PlatformDbTestConfig;
import com.valdarex.tempo.jpa.dao.impl.BaseDaoImpl;
import com.valdarex.tempo.oda.ODAException;
import com.valdarex.tempo.util.DataUtil;
import com.valdarex.tempo.util.DbUtils;
import com.valdarex.tempo.utils.MupBeanUtils;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/**
 * A MySQL-type data source on the local MariaDB and a Greenplum-type one on the local PostgreSQL
 * (database tempo, user tempo/tempo, both on 127.0.0.1), and a GBase 8a-type one on MariaDB through the GBase
 * driver's stand-in, through the start (ConnectionPool.initPools
 * reading the data-source plugins), the service, the adapters and the pools.
 */
public class DataSourceConnectionTest {

	private static final String[][] SOURCES = {
			{ "mysql", "jdbc:mysql://127.0.0.1:3306/tempo", "tempo", "Access denied" },
			{ "gp", "jdbc:postgresql://127.0.0.1:5432/tempo", "public", "password authentication failed" },
			{ "gbase8a", "jdbc:gbase://127.0.0.1:3306/tempo", "tempo", "Access denied" } };

	private static AnnotationConfigApplicationContext context;
	private static IDataSourceService service;
	private static final List<String> saved = new ArrayList<String>();

	@BeforeClass
	public static void start() throws Exception {
		for (String[] s : Arrays.copyOf(SOURCES, 2)) {
			sql(s[1], "drop table if exists conn_sales",
					"create table conn_sales (id int, region varchar(20), amount decimal(10,2))",
					"insert into conn_sales values (1, 'north', 10.50), (2, 'south', 20.25)");
		}
		context = new AnnotationConfigApplicationContext();
		context.registerBean("entityClasses", Class[].class, () -> new Class<?>[] { DataSourceModel.class });
		context.registerBean("params", Map.class, () -> new HashMap<String, String>());
		context.registerBean("localJndiName", String.class, () -> "jdbc/mup");
		context.register(PlatformDbTestConfig.class, BaseDaoImpl.class, DsDao.class, DataSourceService.class,
				DataSourcePlugin.class, ConnectionPool.class, MupBeanUtils.class);
		context.refresh();
		context.getBean(ConnectionPool.class).initPools();
		service = context.getBean(IDataSourceService.class);
	}

	@AfterClass
	public static void stop() throws Exception {
		if (!saved.isEmpty()) {
			context.getBean(IDataSourceDao.class).deleteDataSource(saved);
		}
		context.close();
		for (String[] s : Arrays.copyOf(SOURCES, 2)) {
			sql(s[1], "drop table if exists conn_sales");
		}
	}

	@Test
	public void sourcesConnectListTablesAndColumnsAndPreviewRows() throws Exception {
		assertTrue(service.hasDsType("mysql") && service.hasDsType("gp") && service.hasDsType("gbase8a"));
		for (String[] s : SOURCES) {
			DataSourceModel model = source(s[0], s[1], "tempo");
			model.setName("conn-test-" + s[0]);
			assertEquals("success", service.saveDataSource(model).get("status"));
			saved.add(model.getId());
			DataSourceModel ds = service.getDataSourceById(model.getId());
			assertTrue(s[0], service.testConnetion(ds));

			Map<String, Object> table = null;
			for (Map<String, Object> t : DbUtils.getTables(ds)) {
				if ("conn_sales".equalsIgnoreCase((String) t.get("name"))) {
					table = t;
				}
			}
			assertEquals(s[0], s[2], table.get("schema"));
			assertEquals(s[0], "TABLE", table.get("type"));

			List<String> types = new ArrayList<String>();
			for (Map<String, Object> c : DbUtils.getColumns(ds, (String) table.get("name"), s[2], null)) {
				types.add(c.get("ORIGIN_NAME") + ":" + c.get("DATA_TYPE"));
			}
			assertEquals(s[0], Arrays.asList("id:INT", "region:STRING", "amount:DOUBLE"), types);

			TempoDataGrid grid = DataUtil.builderTempDataGrid("select id, region, amount from conn_sales order by id",
					ds, false, false);
			assertEquals(s[0], 2, grid.size());
			assertEquals(s[0], "south", grid.get(1).get("region"));
			assertEquals(s[0], 20.25, ((Number) grid.get(1).get("amount")).doubleValue(), 0.0);
		}
		List<String> listed = new ArrayList<String>();
		for (DataSourceModel m : service.listDataSource(new HashMap<String, String>())) {
			listed.add(m.getName());
		}
		assertTrue(listed.toString(), listed.containsAll(Arrays.asList("conn-test-mysql", "conn-test-gp", "conn-test-gbase8a")));
	}

	@Test
	public void wrongPasswordGivesTheDriversError() {
		for (String[] s : SOURCES) {
			DataSourceModel ds = source(s[0], s[1], "wrong");
			ds.setCode("conn-wrong-" + s[0]);
			assertFalse(s[0], service.testConnetion(ds));
			try {
				DbUtils.getTables(ds);
				fail(s[0]);
			} catch (ODAException e) {
				assertTrue(e.getMessage(), e.getMessage().contains(s[3]));
			}
		}
	}

	private static DataSourceModel source(String type, String url, String password) {
		DataSourceModel ds = new DataSourceModel();
		ds.setType(type);
		ds.setUrl(url);
		ds.setUserName("tempo");
		ds.setPassword(password);
		ds.setStatus("0");
		return ds;
	}

	private static void sql(String url, String... statements) throws Exception {
		try (Connection conn = DriverManager.getConnection(url, "tempo", "tempo"); Statement st = conn.createStatement()) {
			for (String s : statements) {
				st.execute(s);
			}
		}
	}
}
