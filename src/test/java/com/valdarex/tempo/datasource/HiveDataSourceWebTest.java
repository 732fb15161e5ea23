package com.valdarex.tempo.datasource;

import static com.valdarex.tempo.datasource.DataSourceWebTest.post;
import static com.valdarex.tempo.datasource.DataSourceWebTest.pwd;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.valdarex.tempo.web.WebHarness;

import java.io.ByteArrayOutputStream;
import java.io.File;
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

import org.apache.commons.io.FileUtils;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Hive-type data sources (hive, sparkSqlDs) on the HiveServer2 stand-in (stubs/hiveserver2, 127.0.0.1:10000, started by
 * bin/test-services) over HTTP: tested (also on a wrong port), saved, their tables and columns listed, a table previewed,
 * a bar chart summed through the hive SQL dialect; and an uploaded two-sheet .xlsx saved to Hive as two tables, not twice.
 */
public class HiveDataSourceWebTest {

	private static final ObjectMapper JSON = new ObjectMapper();
	private static final String URL = "jdbc:hive2://127.0.0.1:10000/default";
	private static final String RUN = UUID.randomUUID().toString().substring(0, 8);
	private static final String TABLE = "hive_sales_" + RUN;
	private static final List<String> saved = new ArrayList<String>();
	private static final List<String> tables = new ArrayList<String>(Collections.singletonList(TABLE));
	private static final List<String> records = new ArrayList<String>();

	@BeforeClass
	public static void start() throws Exception {
		hive("create table " + TABLE + " (id int, region string, amount double)",
				"insert into " + TABLE + " values (1, 'north', 10.5), (2, 'south', 20.25), (3, 'south', 5.0), (4, 'east', 1.0)");
		WebHarness.start();
	}

	@AfterClass
	public static void stop() throws Exception {
		for (String id : records) {
			WebHarness.sql("delete from PF_TEMPO_DATAMODEL where ID = ?", id);
		}
		for (String id : saved) {
			WebHarness.post("/datasource/deleteDataSourceById", "dataSourceId", id);
			try (Connection c = WebHarness.platformDb();
					PreparedStatement ps = c.prepareStatement("select local_file_path from PF_TEMPO_UPLOAD_DATA_RECORD where ds_id = ?")) {
				ps.setString(1, id);
				try (ResultSet rs = ps.executeQuery()) {
					while (rs.next()) {
						FileUtils.deleteDirectory(new File(rs.getString(1)));
					}
				}
			}
			WebHarness.sql("delete from PF_TEMPO_UPLOAD_DATA_RECORD where ds_id = ?", id);
		}
		for (String t : tables) {
			hive("drop table if exists " + t);
		}
	}

	@Test
	public void sourcesConnectListTablesAndColumnsPreviewAndSumABarChart() throws Exception {
		for (String type : new String[] { "hive", "sparkSqlDs" }) {
			JsonNode test = post("/datasource/testDataSource", "type", type, "url", URL, "userName", "tempo", "password", pwd("tempo"));
			assertTrue(type + " " + test, test.get("status").asBoolean());
			// no password given: the stand-in takes any
			test = post("/datasource/testDataSource", "type", type, "url", URL, "userName", "tempo");
			assertTrue(type + " " + test, test.get("status").asBoolean());
			test = post("/datasource/testDataSource", "type", type, "url", URL.replace("10000", "10009"), "userName", "tempo",
					"password", pwd("tempo"));
			assertFalse(type + " " + test, test.get("status").asBoolean());

			String id = save(type, "hiveds-" + type + "-" + RUN);
			JsonNode table = null;
			for (JsonNode t : post("/permission/getTable", "metaDataModel", "{\"dataSourceCode\":\"" + id + "\"}").get("data")) {
				if (TABLE.equalsIgnoreCase(t.get("name").asText())) {
					table = t;
				}
			}
			assertNotNull(type, table);
			assertEquals(type, "default", table.get("schema").asText());

			List<String> columns = new ArrayList<String>();
			for (JsonNode c : post("/sqldataset/getColumnByTable", "dataSourceCode", id, "tableName", TABLE, "schema", "default")) {
				columns.add(c.get("oriName").asText() + ":" + c.get("type").asText());
			}
			assertEquals(type, Arrays.asList("id:INT", "region:STRING", "amount:DOUBLE"), columns);

			JsonNode preview = post("/dataview/tableDatas", "dsId", id, "name", TABLE, "schema", "default", "type",
					table.get("type").asText(), "page", "1", "rows", "10");
			assertEquals(type + " " + preview, 4, preview.get("rows").size());
			// in pages of 2, page 2 holds the two rows page 1 doesn't
			List<Integer> ids = new ArrayList<Integer>();
			for (String page : new String[] { "1", "2" }) {
				JsonNode rows = post("/dataview/tableDatas", "dsId", id, "name", TABLE, "schema", "default", "type",
						table.get("type").asText(), "page", page, "rows", "2").get("rows");
				assertEquals(type + " page " + page + " " + rows, 2, rows.size());
				for (JsonNode row : rows) {
					ids.add(row.get("id").asInt());
				}
			}
			Collections.sort(ids);
			assertEquals(type, Arrays.asList(1, 2, 3, 4), ids);

			JsonNode bar = bar(id);
			assertEquals(type + " " + bar, "normal", bar.get("type").asText());
			assertEquals(type, "[\"east\",\"north\",\"south\"]", bar.at("/data/data/c_area").toString());
			assertEquals(type, "[1.0,10.5,25.25]", bar.at("/data/data/c_amt").toString());
		}
	}

	@Test
	public void anUploadedWorkbookIsSavedToHiveAsATablePerSheet() throws Exception {
		String id = save("hive", "hiveds-upload-" + RUN);
		byte[] xlsx = workbook();
		JsonNode resolved = upload("/uploaddata/resolveFile", "goods.xlsx", xlsx);
		assertTrue(resolved.toString(), resolved.get("flag").asBoolean());
		JsonNode meta = resolved.get("metaData");
		int i = 0;
		for (JsonNode sheet : meta.get("sheetMetadatas")) {
			String name = "t_upload_" + RUN + "_" + i++;
			((ObjectNode) sheet).put("selected", true).put("tablename", name);
			tables.add(name);
		}
		JsonNode result = upload("/uploaddata/saveFile", "goods.xlsx", xlsx, "dsId", id, "sheetConfigStr", JSON.writeValueAsString(meta));
		assertTrue(result.toString(), result.get("flag").asBoolean());
		assertEquals("[[north, 10.0], [south, 7.5]]", hiveRows("select * from " + tables.get(1)));
		assertEquals("[[pen, 3.0], [book, 2.0], [ink, 1.0]]", hiveRows("select * from " + tables.get(2)));

		// saved again, the first sheet's table is there already
		result = upload("/uploaddata/saveFile", "goods.xlsx", xlsx, "dsId", id, "sheetConfigStr", JSON.writeValueAsString(meta));
		assertFalse(result.toString(), result.get("flag").asBoolean());
		assertEquals("表名\"" + tables.get(1) + "\"已存在，请修改表名", result.get("msg").asText());
	}

	/** Saves a source through the page and returns its id, found by its name in the list. */
	private static String save(String type, String name) throws Exception {
		JsonNode r = post("/datasource/saveDataSource", "name", name, "type", type, "url", URL, "userName", "tempo",
				"password", pwd("tempo"), "status", "0", "isSource", "1");
		assertEquals(type + " " + r, "success", r.get("status").asText());
		JsonNode rows = post("/datasource/listDataSource", "name", name).get("rows");
		assertEquals(rows.toString(), 1, rows.size());
		String id = rows.get(0).get("id").asText();
		saved.add(id);
		return id;
	}

	/** A bar of the sums of amount by region, ascending, on a data model record of the table on the source. */
	private static JsonNode bar(String dsId) throws Exception {
		String app = "hive-app-" + UUID.randomUUID(), dsRecord = UUID.randomUUID().toString(), tableRecord = UUID.randomUUID().toString();
		records.add(dsRecord);
		records.add(tableRecord);
		Map<String, Object> table = map("name", "sales", "title", "sales", "originName", TABLE, "type", "table", "column",
				map("AREA", map("alias", "AREA", "name", "region", "title", "region", "type", "STRING"),
						"AMT", map("alias", "AMT", "name", "amount", "title", "amount", "type", "DOUBLE")));
		WebHarness.sql("insert into PF_TEMPO_DATAMODEL (ID, PID, NAME, TYPE) values (?, ?, ?, 'datasource')", dsRecord, app, dsId);
		WebHarness.sql("insert into PF_TEMPO_DATAMODEL (ID, PID, NAME, TYPE, CONTENT) values (?, ?, 'sales', 'table', ?)",
				tableRecord, dsRecord, JSON.writeValueAsString(table));
		List<Object> columns = Arrays.asList(
				map("name", "AREA", "aliasName", "c_area", "title", "AREA", "areaType", "dimension", "areaCode", "dimension",
						"type", "STRING", "expression", map("order", map("type", "ASC"))),
				map("name", "AMT", "aliasName", "c_amt", "title", "AMT", "areaType", "measure", "areaCode", "measure",
						"type", "DOUBLE", "expression", map("type", "AGG", "options", map("agg", "SUM"))));
		Map<String, Object> params = map("nodeType", "bar", "appId", app, "panelCode", "p1", "dataset",
				map("dsId", dsId, "tables", Collections.singletonList(map("name", "sales"))), "columns", columns);
		return post("/barController/loadData", "chartParams", JSON.writeValueAsString(params), "userParams", "{}");
	}

	/** a sheet 销售 (region, amount) of two rows and a sheet 库存 (item, count) of three, each under its header */
	private static byte[] workbook() throws Exception {
		try (XSSFWorkbook wb = new XSSFWorkbook(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
			Object[][][] sheets = { { { "销售" }, { "地区", "金额" }, { "north", 10d }, { "south", 7.5d } },
					{ { "库存" }, { "货品", "数量" }, { "pen", 3d }, { "book", 2d }, { "ink", 1d } } };
			for (Object[][] s : sheets) {
				Sheet sheet = wb.createSheet((String) s[0][0]);
				for (int r = 1; r < s.length; r++) {
					Row row = sheet.createRow(r - 1);
					row.createCell(0).setCellValue((String) s[r][0]);
					if (s[r][1] instanceof Double) {
						row.createCell(1).setCellValue((Double) s[r][1]);
					} else {
						row.createCell(1).setCellValue((String) s[r][1]);
					}
				}
			}
			wb.write(out);
			return out.toByteArray();
		}
	}

	/** posts the file as the multipart field "file", with form fields, in the harness's session */
	private static JsonNode upload(String path, String fileName, byte[] content, String... nameValues) throws Exception {
		WebHarness.Response r = WebHarness.upload(path, "file", fileName, content, nameValues);
		assertEquals(path + " " + r, 200, r.status);
		return JSON.readTree(r.body);
	}

	private static Map<String, Object> map(Object... keyValues) {
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		for (int i = 0; i < keyValues.length; i += 2) {
			m.put((String) keyValues[i], keyValues[i + 1]);
		}
		return m;
	}

	private static void hive(String... statements) throws Exception {
		try (Connection conn = DriverManager.getConnection(URL, "tempo", "tempo"); Statement st = conn.createStatement()) {
			for (String s : statements) {
				st.execute(s);
			}
		}
	}

	private static String hiveRows(String query) throws Exception {
		List<List<String>> rows = new ArrayList<List<String>>();
		try (Connection conn = DriverManager.getConnection(URL, "tempo", "tempo"); Statement st = conn.createStatement();
				ResultSet rs = st.executeQuery(query)) {
			while (rs.next()) {
				List<String> row = new ArrayList<String>();
				for (int c = 1; c <= rs.getMetaData().getColumnCount(); c++) {
					row.add(rs.getString(c));
				}
				rows.add(row);
			}
		}
		return rows.toString();
	}
}
