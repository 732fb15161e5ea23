package com.valdarex.tempo.designer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.valdarex.tempo.base.util.PluginsEnvUtils;
import com.valdarex.tempo.datasource.model.DataSourceModel;
import com.valdarex.tempo.datasource.service.IDataSourceService;
import com.valdarex.tempo.utils.MupBeanUtils;
import com.valdarex.tempo.web.WebHarness;

import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Bar, line and pie data, the detail rows and the offline download over HTTP (the chart controllers, their services and
 * the designer.bicommon query layer) on a MySQL-type data source on the local MariaDB (and a bar on a Greenplum-type one on
 * the local PostgreSQL), with a small sales table made here. The scene's table is a data model
 * record (PF_TEMPO_DATAMODEL) whose columns carry names of their own (AREA for region ...), which the charts use.
 */
public class ChartDataWebTest {

	private static final ObjectMapper JSON = new ObjectMapper();
	private static final String APP = "charts-app-" + UUID.randomUUID();
	private static final String PROJECT = UUID.randomUUID().toString();
	private static final String DS_RECORD = UUID.randomUUID().toString();
	private static final String TABLE_RECORD = UUID.randomUUID().toString();
	private static final String GP_RECORD = UUID.randomUUID().toString();
	private static final String GP_TABLE_RECORD = UUID.randomUUID().toString();
	private static final String GP_URL = "jdbc:postgresql://127.0.0.1:5432/tempo";
	private static String dsId, gpId;

	@BeforeClass
	public static void start() throws Exception {
		WebHarness.start();
		sql("drop table if exists chart_sales",
				"create table chart_sales (region varchar(20), product varchar(20), sold_on date, amount decimal(10,2))",
				"insert into chart_sales values ('north','pen','2024-01-05',10), ('north','pen','2024-01-20',5),"
						+ " ('north','book','2024-02-03',20), ('south','pen','2024-02-10',7), ('south','book','2024-03-01',30),"
						+ " ('south','book','2024-03-15',3), ('east','pen','2024-03-20',1)");
		dsId = saveSource("charts-mysql-" + APP, "mysql", "jdbc:mysql://127.0.0.1:3306/tempo");
		// the same table on a Greenplum-type source (the local PostgreSQL)
		gpSql("drop table if exists chart_gp_sales", "create table chart_gp_sales (region varchar(20), product varchar(20), sold_on date,"
				+ " amount decimal(10,2))", "insert into chart_gp_sales values ('north','pen','2024-01-05',10),"
				+ " ('north','book','2024-02-03',20), ('south','pen','2024-02-10',7)");
		gpId = saveSource("charts-gp-" + APP, "gp", GP_URL);
		Map<String, Object> table = map("name", "sales", "title", "销售", "originName", "chart_sales", "type", "table",
				"column", map("AREA", dataColumn("AREA", "region", "STRING"), "ITEM", dataColumn("ITEM", "product", "STRING"),
						"DAY", dataColumn("DAY", "sold_on", "DATE"), "AMT", dataColumn("AMT", "amount", "DOUBLE")));
		Map<String, Object> gpTable = new LinkedHashMap<String, Object>(table);
		gpTable.put("originName", "chart_gp_sales");
		sql("insert into PF_TEMPO_DATAMODEL (ID, PID, NAME, TYPE) values (?, ?, ?, 'datasource')",
				new Object[] { DS_RECORD, APP, dsId },
				"insert into PF_TEMPO_DATAMODEL (ID, PID, NAME, TYPE, CONTENT) values (?, ?, 'sales', 'table', ?)",
				new Object[] { TABLE_RECORD, DS_RECORD, JSON.writeValueAsString(table) },
				"insert into PF_TEMPO_DATAMODEL (ID, PID, NAME, TYPE) values (?, ?, ?, 'datasource')",
				new Object[] { GP_RECORD, APP, gpId },
				"insert into PF_TEMPO_DATAMODEL (ID, PID, NAME, TYPE, CONTENT) values (?, ?, 'sales', 'table', ?)",
				new Object[] { GP_TABLE_RECORD, GP_RECORD, JSON.writeValueAsString(gpTable) },
				"insert into PF_TEMPO_PROJECT (ID, NAME) values (?, '销售工程')", new Object[] { PROJECT },
				"insert into PF_TEMPO_RESOURCE (ID, NAME, PARENT_ID) values (?, '销售主题', ?)", new Object[] { APP, PROJECT });
	}

	@AfterClass
	public static void stop() throws Exception {
		sql("delete from PF_TEMPO_DATAMODEL where ID in (?, ?, ?, ?)",
				new Object[] { DS_RECORD, TABLE_RECORD, GP_RECORD, GP_TABLE_RECORD },
				"delete from PF_TEMPO_RESOURCE where ID = ?", new Object[] { APP },
				"delete from PF_TEMPO_PROJECT where ID = ?", new Object[] { PROJECT });
		for (String id : Arrays.asList(dsId, gpId)) {
			if (id != null) {
				MupBeanUtils.getBean(IDataSourceService.class).deleteDataSource(Collections.singletonList(id));
			}
		}
		sql("drop table if exists chart_sales");
		gpSql("drop table if exists chart_gp_sales");
	}

	@Test
	public void barSumsByRegionAndSpreadsTheLegendIntoColumns() throws Exception {
		List<Object> columns = new ArrayList<Object>(Arrays.asList(
				column("AREA", "c_area", "dimension", "STRING", map("order", map("type", "ASC"))),
				column("AMT", "c_amt", "measure", "DOUBLE", map("type", "AGG", "options", map("agg", "SUM")))));
		JsonNode bar = load("/barController/loadData", "bar", columns, "{}");
		assertEquals(bar.toString(), "normal", bar.get("type").asText());
		assertEquals("[\"east\",\"north\",\"south\"]", bar.at("/data/data/c_area").toString());
		assertEquals(Arrays.asList(1.0, 35.0, 40.0), numbers(bar.at("/data/data/c_amt")));
		assertEquals("[]", bar.at("/data/legend").toString());
		assertEquals("the SQL trace is shown only when asked", 0, bar.get("processList").size());

		// more rows than the chart's limit: the first ones, with the notice
		JsonNode cut = load("/barController/loadData", "bar", columns, "{\"udfDataPointNum\":2}");
		assertEquals(cut.toString(), "warning", cut.get("type").asText());
		assertEquals("数据过多，仅显示前2条", cut.get("msg").asText());
		assertEquals("[\"east\",\"north\"]", cut.at("/data/data/c_area").toString());

		columns.add(column("ITEM", "c_item", "legend", "STRING", null));
		JsonNode legend = load("/barController/loadData", "bar", columns, "{}");
		assertTrue(legend.toString(), legend.get("legend").asBoolean());
		assertEquals("[\"pen\",\"book\"]", legend.at("/data/legend").toString());
		assertEquals("[\"east\",\"north\",\"south\"]", legend.at("/data/data/c_area").toString());
		assertEquals(Arrays.asList(1.0, 15.0, 7.0), numbers(legend.at("/data/data/pen")));
		assertEquals(Arrays.asList(null, 20.0, 33.0), numbers(legend.at("/data/data/book")));

		columns.set(1, column("NO_SUCH", "c_amt", "measure", "DOUBLE", map("options", map("agg", "SUM"))));
		JsonNode error = load("/barController/loadData", "bar", columns.subList(0, 2), "{}");
		assertEquals("error", error.get("type").asText());
		assertTrue(error.toString(), error.get("msg").asText().contains("Unknown column 'NO_SUCH'"));
	}

	@Test
	public void barOnAGreenplumSourceSumsByRegion() throws Exception {
		// the data model names its columns AREA, ITEM, DAY (a word PostgreSQL reserves) and AMT
		Map<String, Object> params = chartParams("bar", Arrays.asList(
				column("AREA", "c_area", "dimension", "STRING", map("order", map("type", "ASC"))),
				column("AMT", "c_amt", "measure", "DOUBLE", map("type", "AGG", "options", map("agg", "SUM")))));
		((Map<String, Object>) params.get("dataset")).put("dsId", gpId);
		WebHarness.Response r = WebHarness.post("/barController/loadData", "chartParams", JSON.writeValueAsString(params),
				"userParams", "{}");
		JsonNode bar = JSON.readTree(r.body);
		assertEquals(bar.toString(), "normal", bar.get("type").asText());
		assertEquals("[\"north\",\"south\"]", bar.at("/data/data/c_area").toString());
		assertEquals(Arrays.asList(30.0, 7.0), numbers(bar.at("/data/data/c_amt")));
	}

	@Test
	public void lineSumsByMonthAndForecastsTheNextMonths() throws Exception {
		List<Object> columns = Arrays.asList(
				dateColumn("DAY", "c_month", "yyyy-MM"),
				column("AMT", "c_amt", "measure", "DOUBLE", map("options", map("agg", "SUM"))));
		String forecast = JSON.writeValueAsString(map("tempoTimeForecast", Collections.singletonList(map("ignoreLast", 0,
				"forecastLength", 2, "confidenceArea", 0.95, "thinkPeriodFactor", map("enable", false), "measures",
				Collections.singletonList(map("enable", true, "colId", "c_amt", "name", "销售额"))))));
		JsonNode line = load("/lineController/loadData", "line", columns, forecast);
		assertEquals(line.toString(), "normal", line.get("type").asText());
		assertEquals("[\"2024-01\",\"2024-02\",\"2024-03\",\"2024-04\",\"2024-05\"]", line.at("/data/c_month").toString());
		assertEquals(Arrays.asList(15.0, 27.0, 34.0, null, null), numbers(line.at("/data/c_amt")));
		List<Double> mean = numbers(line.at("/data/c_amt_FORECAST"));
		List<Double> up = numbers(line.at("/data/c_amt_UP_FORECAST"));
		List<Double> down = numbers(line.at("/data/c_amt_DOWN_FORECAST"));
		assertEquals(Arrays.asList(null, null, 34.0), mean.subList(0, 3));
		// the series rises, and so does its forecast, inside its bounds
		assertTrue(mean.toString(), mean.get(3) > 34 && mean.get(4) > mean.get(3));
		assertTrue(down.get(3) < mean.get(3) && mean.get(3) < up.get(3));
	}

	@Test
	public void pieSumsTheFilteredRowsBySlice() throws Exception {
		List<Object> columns = Arrays.asList(
				column("ITEM", "c_item", "dimension", "STRING", map("order", map("type", "ASC"))),
				column("AMT", "c_amt", "measure", "DOUBLE", map("options", map("agg", "SUM"))),
				column("AREA", "f_area", "filter", "STRING", map("options", map("oper", "in", "value", Arrays.asList("north", "east")))));
		JsonNode pie = load("/pieController/loadData", "pie", columns, "{}");
		assertEquals(pie.toString(), "normal", pie.get("type").asText());
		assertEquals("[\"book\",\"pen\"]", pie.at("/data/c_item").toString());
		assertEquals("book", pie.at("/data/c_amt/0/name").asText());
		assertEquals(20.0, pie.at("/data/c_amt/0/value").asDouble(), 0);
		assertEquals("pen", pie.at("/data/c_amt/1/name").asText());
		assertEquals(16.0, pie.at("/data/c_amt/1/value").asDouble(), 0);
	}

	@Test
	public void detailDataPagesTheUngroupedRowsOfTheChartsColumns() throws Exception {
		String params = JSON.writeValueAsString(chartParams("bar", Arrays.asList(
				column("AREA", "c_area", "dimension", "STRING", map("order", map("type", "ASC"))),
				column("AMT", "c_amt", "measure", "DOUBLE", map("options", map("agg", "SUM"))))));
		JsonNode model = JSON.readTree(WebHarness.post("/barController/getDetailDataModel", "chartParams", params).body);
		assertEquals("[\"AMT\",\"AREA\"]", model.get("names").toString());
		assertEquals("[\"amount\",\"region\"]", model.get("titles").toString());
		assertEquals("[\"DOUBLE\",\"STRING\"]", model.get("types").toString());

		JsonNode page = JSON.readTree(WebHarness.post("/barController/getDetailData", "chartParams", params, "rows", "3",
				"page", "3").body);
		assertEquals(7, page.get("records").asInt());
		assertEquals(3.0, page.get("total").asDouble(), 0);
		assertEquals(page.toString(), 1, page.get("rows").size());
	}

	@Test
	public void offlineDownloadWritesTheCsvAndAsksForApproval() throws Exception {
		String params = JSON.writeValueAsString(chartParams("bar", Arrays.asList(
				column("AREA", "c_area", "dimension", "STRING", map("order", map("type", "ASC"))),
				column("AMT", "c_amt", "measure", "DOUBLE", map("options", map("agg", "SUM"))))));
		String fileName = "charts-" + UUID.randomUUID();
		WebHarness.Response r = WebHarness.post("/barController/downloadDataOffLine", "chartParams", params, "userParams", "{}",
				"fileName", fileName);
		assertEquals(r.toString(), 200, r.status);
		List<Map<String, Object>> rows = query("select F.ID, F.TYPE, F.THEMEID, P.THEMENAME, P.PROJECTNAME, P.USERID,"
				+ " P.HASAPPROVED, P.APPROVENUM,"
				+ " (select max(APPROVENUM) from PF_TEMPO_OFFLINE_FILE_PERMISSION) as MAXNUM from PF_TEMPO_OFFLINE_FILE F"
				+ " join PF_TEMPO_OFFLINE_FILE_PERMISSION P on P.FILEID = F.ID where F.FILENAME = ?", fileName);
		assertEquals(1, rows.size());
		Map<String, Object> row = rows.get(0);
		String id = (String) row.get("ID");
		try {
			assertEquals(Arrays.asList(".csv", APP, "销售主题", "销售工程", "0"), Arrays.asList(row.get("TYPE"), row.get("THEMEID"),
					row.get("THEMENAME"), row.get("PROJECTNAME"), row.get("HASAPPROVED")));
			assertTrue(row.toString(), row.get("USERID") != null && row.get("APPROVENUM").equals(row.get("MAXNUM")));
			List<String> lines = Files.readAllLines(Paths.get(PluginsEnvUtils.getTempoHome(), "offlinedownload", id),
					Charset.forName("GBK"));
			assertEquals(Arrays.asList("\"AREA\t\",\"AMT\t\"", "\"east\t\",\"1\t\"", "\"north\t\",\"35\t\"",
					"\"south\t\",\"40\t\""), lines);
		} finally {
			sql("delete from PF_TEMPO_OFFLINE_FILE_PERMISSION where FILEID = ?", new Object[] { id },
					"delete from PF_TEMPO_OFFLINE_FILE where ID = ?", new Object[] { id });
			Files.deleteIfExists(Paths.get(PluginsEnvUtils.getTempoHome(), "offlinedownload", id));
		}
	}

	private static Map<String, Object> chartParams(String nodeType, List<Object> columns) {
		return map("nodeType", nodeType, "appId", APP, "panelCode", "p1", "dataset",
				map("dsId", dsId, "tables", Collections.singletonList(map("name", "sales"))), "columns", columns);
	}

	private static JsonNode load(String path, String nodeType, List<Object> columns, String userParams) throws Exception {
		WebHarness.Response r = WebHarness.post(path, "chartParams", JSON.writeValueAsString(chartParams(nodeType, columns)),
				"userParams", userParams);
		assertEquals(r.toString(), 200, r.status);
		return JSON.readTree(r.body);
	}

	private static Map<String, Object> column(String name, String alias, String area, String type, Map<String, Object> expression) {
		return map("name", name, "aliasName", alias, "title", name, "areaType", area, "areaCode", area, "type", type,
				"expression", expression == null ? map() : expression);
	}

	private static Map<String, Object> dateColumn(String name, String alias, String format) {
		Map<String, Object> c = column(name, alias, "dimension", "DATE", map("order", map("type", "ASC")));
		c.put("dateFormatter", format);
		return c;
	}

	private static Map<String, Object> dataColumn(String alias, String name, String type) {
		return map("alias", alias, "name", name, "title", name, "type", type);
	}

	private static Map<String, Object> map(Object... keyValues) {
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		for (int i = 0; i < keyValues.length; i += 2) {
			m.put((String) keyValues[i], keyValues[i + 1]);
		}
		return m;
	}

	private static List<Double> numbers(JsonNode array) {
		List<Double> list = new ArrayList<Double>();
		for (JsonNode n : array) {
			list.add(n.isNull() ? null : n.asDouble());
		}
		return list;
	}

	private static List<Map<String, Object>> query(String statement, Object... params) throws Exception {
		List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
		try (Connection conn = WebHarness.platformDb();
				PreparedStatement st = conn.prepareStatement(statement)) {
			for (int i = 0; i < params.length; i++) {
				st.setObject(i + 1, params[i]);
			}
			try (ResultSet rs = st.executeQuery()) {
				while (rs.next()) {
					Map<String, Object> row = new LinkedHashMap<String, Object>();
					for (int c = 1; c <= rs.getMetaData().getColumnCount(); c++) {
						row.put(rs.getMetaData().getColumnLabel(c), rs.getObject(c));
					}
					rows.add(row);
				}
			}
		}
		return rows;
	}

	private static String saveSource(String name, String type, String url) {
		DataSourceModel ds = new DataSourceModel();
		ds.setName(name);
		ds.setType(type);
		ds.setUrl(url);
		ds.setUserName("tempo");
		ds.setPassword("tempo");
		ds.setStatus("0");
		assertEquals("success", MupBeanUtils.getBean(IDataSourceService.class).saveDataSource(ds).get("status"));
		return ds.getId();
	}

	private static void gpSql(String... statements) throws Exception {
		try (Connection conn = DriverManager.getConnection(GP_URL, "tempo", "tempo"); Statement st = conn.createStatement()) {
			for (String s : statements) {
				st.execute(s);
			}
		}
	}

	/** runs statements on the platform database; a statement's ? take the values after it, as an Object[] */
	private static void sql(Object... statementsAndParams) throws Exception {
		try (Connection conn = WebHarness.platformDb()) {
			for (int i = 0; i < statementsAndParams.length; i++) {
				try (PreparedStatement st = conn.prepareStatement((String) statementsAndParams[i])) {
					if (i + 1 < statementsAndParams.length && statementsAndParams[i + 1] instanceof Object[]) {
						Object[] params = (Object[]) statementsAndParams[++i];
						for (int p = 0; p < params.length; p++) {
							st.setObject(p + 1, params[p]);
						}
					}
					st.execute();
				}
			}
		}
	}
}
