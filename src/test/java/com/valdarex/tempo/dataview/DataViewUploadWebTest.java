package com.valdarex.tempo.dataview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.valdarex.tempo.datasource.model.DataSourceModel;
import com.valdarex.tempo.datasource.service.IDataSourceService;
import com.valdarex.tempo.utils.MupBeanUtils;
import com.valdarex.tempo.web.WebHarness;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.Statement;
import java.util.Collections;
import java.util.UUID;

import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The data view (preview and count of a table's rows on a MySQL-type data source on the local MariaDB) and the
 * resolving of an uploaded Excel file (its sheets become table definitions with a preview of their rows) over HTTP.
 */
public class DataViewUploadWebTest {

	private static final ObjectMapper JSON = new ObjectMapper();
	private static String dsCode;

	@BeforeClass
	public static void start() throws Exception {
		WebHarness.start();
		sql("drop table if exists view_goods", "create table view_goods (region varchar(20), amount decimal(10,2))",
				"insert into view_goods values ('north', 10), ('south', 7.5), ('east', 1), ('west', 4)");
		DataSourceModel ds = new DataSourceModel();
		ds.setName("dataview-" + UUID.randomUUID());
		ds.setType("mysql");
		ds.setUrl("jdbc:mysql://127.0.0.1:3306/tempo");
		ds.setUserName("tempo");
		ds.setPassword("tempo");
		ds.setStatus("0");
		assertEquals("success", MupBeanUtils.getBean(IDataSourceService.class).saveDataSource(ds).get("status"));
		dsCode = ds.getCode();
	}

	@AfterClass
	public static void stop() throws Exception {
		if (dsCode != null) {
			MupBeanUtils.getBean(IDataSourceService.class).deleteDataSource(Collections.singletonList(dsCode));
		}
		sql("drop table if exists view_goods");
	}

	@Test
	public void dataViewPreviewsAPageOfATableAndCountsItsRows() throws Exception {
		JsonNode columns = JSON.readTree(WebHarness.post("/dataview/tableInfo", "dsId", dsCode, "name", "view_goods",
				"type", "TABLE").body);
		assertEquals(columns.toString(), 2, columns.get("data").size());

		JsonNode page = JSON.readTree(WebHarness.post("/dataview/tableDatas", "dsId", dsCode, "name", "view_goods",
				"type", "TABLE", "page", "2", "rows", "3").body);
		assertEquals(page.toString(), 1, page.get("rows").size());
		assertEquals("west", page.at("/rows/0/region").asText());

		JsonNode count = JSON.readTree(WebHarness.post("/dataview/getTableDatasCount", "dsId", dsCode, "name", "view_goods",
				"type", "TABLE").body);
		assertEquals(4, count.get("dataGridCount").asInt());

		// an SQL data set whose query fails (a misspelt column) is an error with the database's message, not an empty page
		for (String endpoint : new String[] { "/dataview/tableDatas", "/dataview/getTableDatasCount" }) {
			JsonNode failed = JSON.readTree(WebHarness.post(endpoint, "dsId", dsCode, "name", "view_regions", "type", "MSQL",
					"sql", "select regoin from view_goods", "page", "1", "rows", "3").body);
			assertEquals(endpoint + ": " + failed, "error", failed.path("type").asText());
			assertTrue(endpoint + ": " + failed, failed.path("msg").asText().contains("regoin"));
		}

		WebHarness.Response approve = WebHarness.post("/dataview/saveApproveInfo", "disAllows", "", "allowsId", "");
		assertEquals(approve.toString(), "true", approve.body);

		for (String view : new String[] { "main", "tabledata", "uploaddata", "myDownload", "downloadApprove" }) {
			WebHarness.Response r = WebHarness.get("/dataview/" + view);
			assertEquals(view + ": " + r, 200, r.status);
		}
	}

	@Test
	public void anUploadedSheetBecomesATableDefinitionAndASheetWithoutHeaderIsRefused() throws Exception {
		JsonNode resolved = upload("goods.xlsx", workbook(true));
		assertTrue(resolved.toString(), resolved.get("flag").asBoolean());
		assertEquals("[\"销售\"]", resolved.get("sheetNames").toString());
		JsonNode sheet = resolved.at("/metaData/sheetMetadatas/0");
		assertEquals("T_XIAOSHOU", sheet.get("tablename").asText());
		assertEquals("C_DIQU", sheet.at("/columns/0/columnName").asText());
		assertEquals("STRING", sheet.at("/columns/0/type").asText());
		assertEquals("C_JINE", sheet.at("/columns/1/columnName").asText());
		assertEquals("DOUBLE", sheet.at("/columns/1/type").asText());
		assertEquals("DATE", sheet.at("/columns/2/type").asText());
		assertEquals("[[\"地区\",\"金额\",\"日期\"],[\"north\",\"10\",\"2024-01-05\"],[\"south\",\"7.5\",\"2024-02-10\"]]",
				resolved.at("/data/销售").toString());

		JsonNode refused = upload("noheader.xlsx", workbook(false));
		assertFalse(refused.toString(), refused.get("flag").asBoolean());
		assertEquals("Sheet页\"销售\"没有标题行，请在第一行填写列名", refused.get("msg").asText());

		JsonNode csv = upload("goods.csv", "a,b\n1,2\n".getBytes(StandardCharsets.UTF_8));
		assertFalse(csv.get("flag").asBoolean());
	}

	/** a sheet 销售 of two rows under the header 地区, 金额, 日期; without the header, the rows start on the second line */
	private static byte[] workbook(boolean header) throws Exception {
		try (XSSFWorkbook wb = new XSSFWorkbook(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
			Sheet sheet = wb.createSheet("销售");
			CellStyle date = wb.createCellStyle();
			date.setDataFormat(wb.getCreationHelper().createDataFormat().getFormat("yyyy-mm-dd"));
			int r = 0;
			if (header) {
				Row h = sheet.createRow(r++);
				h.createCell(0).setCellValue("地区");
				h.createCell(1).setCellValue("金额");
				h.createCell(2).setCellValue("日期");
			} else {
				r++;
			}
			Object[][] rows = { { "north", 10d, "2024-01-05" }, { "south", 7.5d, "2024-02-10" } };
			for (Object[] values : rows) {
				Row row = sheet.createRow(r++);
				row.createCell(0).setCellValue((String) values[0]);
				row.createCell(1).setCellValue((Double) values[1]);
				row.createCell(2).setCellValue(java.sql.Date.valueOf((String) values[2]));
				row.getCell(2).setCellStyle(date);
			}
			wb.write(out);
			return out.toByteArray();
		}
	}

	/** posts the file as the multipart field "file" to /uploaddata/resolveFile, in the harness's session */
	private static JsonNode upload(String fileName, byte[] content) throws Exception {
		WebHarness.Response r = WebHarness.upload("/uploaddata/resolveFile", "file", fileName, content);
		assertEquals(r.toString(), 200, r.status);
		return JSON.readTree(r.body);
	}

	private static void sql(String... statements) throws Exception {
		try (Connection conn = WebHarness.platformDb();
				Statement st = conn.createStatement()) {
			for (String s : statements) {
				st.execute(s);
			}
		}
	}
}
