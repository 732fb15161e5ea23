package com.valdarex.tempo.datasource;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.valdarex.tempo.datasource.plugin.metadata.model.MetaDataModel;
import com.valdarex.tempo.datasource.plugin.metadata.util.MetaDataSortUtil;
import com.valdarex.tempo.utils.Des;
import com.valdarex.tempo.web.WebHarness;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A MySQL-type data source on the local MariaDB and a Greenplum-type one on the local PostgreSQL (database tempo,
 * user tempo/tempo, on 127.0.0.1) over HTTP: saved, tested and listed by the data-source pages, their tables listed
 * by the permission page, a table's columns by the SQL data set page and a count of rows over a query by the
 * dictionary page, which also checks the columns of a dictionary's SQL; its rows previewed by the data view page, also through a row privilege rule; a SQL data set of a source is listed beside its tables. A source with a wrong password fails with the driver's error.
 */
public class DataSourceWebTest {

	private static final ObjectMapper JSON = new ObjectMapper();
	// type, url, schema, the driver's error for a wrong password
	private static final String[][] SOURCES = {
			{ "mysql", "jdbc:mysql://127.0.0.1:3306/tempo", "tempo", "Access denied" },
			{ "gp", "jdbc:postgresql://127.0.0.1:5432/tempo", "public", "password authentication failed" } };
	private static final String RUN = UUID.randomUUID().toString().substring(0, 8);
	private static final List<String> saved = new ArrayList<String>();

	@BeforeClass
	public static void start() throws Exception {
		for (String[] s : SOURCES) {
			sql(s[1], "drop table if exists page_sales",
					"create table page_sales (id int, region varchar(20), amount decimal(10,2))",
					"insert into page_sales values (1, 'north', 10.50), (2, 'south', 20.25), (3, 'south', 5.00)");
		}
		WebHarness.start();
	}

	@AfterClass
	public static void stop() throws Exception {
		for (String id : saved) {
			WebHarness.post("/datasource/deleteDataSourceById", "dataSourceId", id);
		}
		for (String[] s : SOURCES) {
			sql(s[1], "drop table if exists page_sales");
		}
	}

	@Test
	public void sourcesConnectListTablesAndColumnsAndCountRows() throws Exception {
		for (String[] s : SOURCES) {
			JsonNode test = post("/datasource/testDataSource", "type", s[0], "url", s[1], "userName", "tempo",
					"password", pwd("tempo"));
			assertTrue(s[0] + " " + test, test.get("status").asBoolean());

			String id = save(s, "page-" + s[0] + "-" + RUN, "tempo");

			JsonNode tables = post("/permission/getTable", "metaDataModel", "{\"dataSourceCode\":\"" + id + "\"}");
			assertTrue(s[0] + " " + tables, tables.get("flag").asBoolean());
			JsonNode table = null;
			for (JsonNode t : tables.get("data")) {
				if ("page_sales".equalsIgnoreCase(t.get("name").asText())) {
					table = t;
				}
			}
			assertNotNull(s[0] + " " + tables, table);
			assertEquals(s[0], s[2], table.get("schema").asText());

			List<String> columns = new ArrayList<String>();
			for (JsonNode c : post("/sqldataset/getColumnByTable", "dataSourceCode", id, "tableName",
					table.get("name").asText(), "schema", s[2])) {
				columns.add(c.get("oriName").asText() + ":" + c.get("type").asText());
			}
			assertEquals(s[0], Arrays.asList("id:INT", "region:STRING", "amount:DOUBLE"), columns);

			JsonNode preview = post("/dataview/tableDatas", "dsId", id, "name", table.get("name").asText(), "schema", s[2],
					"type", table.get("type").asText(), "page", "1", "rows", "10");
			assertEquals(s[0] + " " + preview, "[north, south, south]", values(preview.get("rows"), "region"));

			// a row privilege rule on the table restricts what its preview returns
			JsonNode rule = post("/dataprivilege/saveorupdate", "name", "page-south", "dataSourceCode", id,
					"tableName", table.get("name").asText(), "schema", s[2], "ruleType", table.get("type").asText(),
					"columns", "[\"id\",\"region\",\"amount\"]",
					"dataPriviItems", "[{\"filterField\":\"region\",\"regOperator\":\"=\",\"filterFieldValue\":\"south\"}]");
			assertTrue(s[0] + " " + rule, rule.get("flag").asBoolean());
			String ruleId = rule.get("data").get("id").asText();
			try {
				preview = post("/dataview/tableDatas", "dsId", id, "name", table.get("name").asText(), "schema", s[2],
						"type", table.get("type").asText(), "ruleId", ruleId, "page", "1", "rows", "10");
				assertEquals(s[0] + " " + preview, "[20.25, 5.0]", values(preview.get("rows"), "amount"));
			} finally {
				post("/dataprivilege/deleteRuleInfo", "id", ruleId);
			}

			JsonNode count = post("/dsTable/getSqlDataCount", "dataSourceCode", id, "sql",
					"select id from page_sales where region = 'south' and amount > 10");
			assertTrue(s[0] + " " + count, count.get("flag").asBoolean());
			assertEquals(s[0], 1, count.get("dataGridCount").asInt());

			// a SQL data set of the source is listed with its tables (name: its code, title: its name), until removed
			String sql = "select region, sum(amount) total from page_sales group by region";
			JsonNode set = post("/sqldataset/saveSql", "datasourceId", id, "name", "page-set", "sql", sql);
			assertTrue(s[0] + " " + set, set.get("flag").asBoolean());
			String code = set.get("sqlDataset").get("code").asText();
			assertEquals(s[0], "page-set", sqlSetTitles(id).get(code));
			assertTrue(post("/sqldataset/removeSql", "code", code, "dataSourceCode", id, "sql", sql, "name", "page-set")
					.asBoolean());
			assertFalse(s[0], sqlSetTitles(id).containsKey(code));
		}
		List<String> listed = new ArrayList<String>();
		for (JsonNode m : post("/datasource/listDataSource", "name", RUN, "page", "1", "rows", "10").get("rows")) {
			listed.add(m.get("name").asText() + ":" + m.get("type").asText() + ":" + m.get("password").isNull());
		}
		assertTrue(listed.toString(), listed.containsAll(Arrays.asList("page-mysql-" + RUN + ":mysql:true",
				"page-gp-" + RUN + ":gp:true")));
	}

	@Test
	public void dictionaryCheckRefusesSqlWithoutADictionaryColumn() throws Exception {
		String id = save(SOURCES[0], "page-dic-" + RUN, "tempo");
		String columns = "select region DICPROFILE, 'r' DICTYPECODE, 'region' DICTYPENAME, id DICKEY, region DICVALUE";
		JsonNode ok = post("/dictable/excuteSql", "dataSourceCode", id, "sql", columns + " from page_sales");
		assertTrue(ok.toString(), ok.get("flag").asBoolean());
		JsonNode refused = post("/dictable/excuteSql", "dataSourceCode", id, "sql",
				columns.replace(", 'r' DICTYPECODE", "") + " from page_sales");
		assertFalse(refused.toString(), refused.get("flag").asBoolean());
		assertEquals("字典SQL视图中必须包含字段[DICTYPECODE]", refused.get("msg").asText());
	}

	@Test
	public void directoryFirstSortPutsDirectoriesBeforeTables() throws Exception {
		List<Map<String, Object>> tree = new ArrayList<Map<String, Object>>();
		for (String name : new String[] { "t1", "d1", "t2", "d2" }) {
			Map<String, Object> item = new HashMap<String, Object>();
			item.put("name", name);
			item.put(name.startsWith("d") ? "isDirection" : "isTable", true);
			tree.add(item);
		}
		MetaDataModel model = new MetaDataModel();
		model.setSortByDir(true);
		model.setSortByDirType("asc");
		MetaDataSortUtil.sort(tree, model);
		List<Object> names = new ArrayList<Object>();
		for (Map<String, Object> item : tree) {
			names.add(item.get("name"));
		}
		assertEquals(Arrays.asList("d1", "d2", "t1", "t2"), names);
	}

	@Test
	public void wrongPasswordGivesTheDriversError() throws Exception {
		for (String[] s : SOURCES) {
			JsonNode test = post("/datasource/testDataSource", "type", s[0], "url", s[1], "userName", "tempo",
					"password", pwd("wrong"));
			assertFalse(s[0] + " " + test, test.get("status").asBoolean());

			String id = save(s, "page-wrong-" + s[0] + "-" + RUN, "wrong");
			JsonNode tables = post("/permission/getTable", "metaDataModel", "{\"dataSourceCode\":\"" + id + "\"}");
			assertFalse(s[0] + " " + tables, tables.get("flag").asBoolean());
			assertTrue(s[0] + " " + tables, tables.get("msg").asText().contains(s[3]));
		}
	}

	/** Saves a source through the page and returns its id (the code too), found by its name in the list. */
	private static String save(String[] s, String name, String password) throws Exception {
		JsonNode r = post("/datasource/saveDataSource", "name", name, "type", s[0], "url", s[1], "userName", "tempo",
				"password", pwd(password), "status", "0", "isSource", "1");
		assertEquals(s[0] + " " + r, "success", r.get("status").asText());
		JsonNode rows = post("/datasource/listDataSource", "name", name).get("rows");
		assertEquals(rows.toString(), 1, rows.size());
		String id = rows.get(0).get("id").asText();
		saved.add(id);
		return id;
	}

	/** Titles by name of the entries of the permission page's tree of a source's tables and SQL data sets. */
	private static Map<String, String> sqlSetTitles(String id) throws Exception {
		JsonNode tables = post("/permission/loadTables", "metaDataModel", "{\"dataSourceCode\":\"" + id + "\"}");
		assertTrue(tables.toString(), tables.get("flag").asBoolean());
		Map<String, String> titles = new HashMap<String, String>();
		for (JsonNode t : tables.get("data")) {
			titles.put(t.get("name").asText(), t.path("title").asText());
		}
		return titles;
	}

	/** The values of a column of the rows of a grid, in their order. */
	private static String values(JsonNode rows, String column) {
		List<String> values = new ArrayList<String>();
		for (JsonNode row : rows) {
			values.add(row.get(column).asText());
		}
		return values.toString();
	}

	/** The password as the page sends it. */
	static String pwd(String password) {
		return Des.strEnc(password, "a1", "b1", "c1");
	}

	static JsonNode post(String path, String... nameValues) throws Exception {
		WebHarness.Response r = WebHarness.post(path, nameValues);
		assertEquals(path + " " + r, 200, r.status);
		return JSON.readTree(r.body);
	}

	private static void sql(String url, String... statements) throws Exception {
		try (Connection conn = DriverManager.getConnection(url, "tempo", "tempo"); Statement st = conn.createStatement()) {
			for (String s : statements) {
				st.execute(s);
			}
		}
	}
}
