package com.valdarex.tempo.report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static com.valdarex.tempo.web.WebHarness.sql;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.valdarex.tempo.datasource.model.DataSourceModel;
import com.valdarex.tempo.datasource.service.IDataSourceService;
import com.valdarex.tempo.utils.MupBeanUtils;
import com.valdarex.tempo.web.WebHarness;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jxl.Sheet;
import jxl.Workbook;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The free-form report (BiChartReportController, the report engine of bi.report.designer) on a MySQL-type data source on the
 * local MariaDB: a region cell grouped down with a drill, the sum of each region's amounts beside it, its position, and
 * a total row; rendered to HTML and exported to Excel. Expressions are checked with their syntax errors' positions.
 */
public class BiReportWebTest {

	private static final ObjectMapper JSON = new ObjectMapper();
	private static final String APP = "report-app-" + UUID.randomUUID();
	private static final String PROJECT = UUID.randomUUID().toString();
	private static final String DS_RECORD = UUID.randomUUID().toString();
	private static final String TABLE_RECORD = UUID.randomUUID().toString();
	private static String dsId;

	@BeforeClass
	public static void start() throws Exception {
		WebHarness.start();
		sql("drop table if exists report_sales");
		sql("create table report_sales (region varchar(20), amount decimal(10,2))");
		sql("insert into report_sales values ('north',10), ('north',5), ('north',20), ('south',7), ('south',30), ('south',3),"
				+ " ('east',1)");
		DataSourceModel ds = new DataSourceModel();
		ds.setName("report-mysql-" + APP);
		ds.setType("mysql");
		ds.setUrl("jdbc:mysql://127.0.0.1:3306/tempo");
		ds.setUserName("tempo");
		ds.setPassword("tempo");
		ds.setStatus("0");
		assertEquals("success", MupBeanUtils.getBean(IDataSourceService.class).saveDataSource(ds).get("status"));
		dsId = ds.getId();
		Map<String, Object> table = map("name", "sales", "title", "销售", "originName", "report_sales", "type", "table",
				"column", map("AREA", map("alias", "AREA", "name", "region", "title", "region", "type", "STRING"),
						"AMT", map("alias", "AMT", "name", "amount", "title", "amount", "type", "DOUBLE")));
		sql("insert into PF_TEMPO_DATAMODEL (ID, PID, NAME, TYPE) values (?, ?, ?, 'datasource')", DS_RECORD, APP, dsId);
		sql("insert into PF_TEMPO_DATAMODEL (ID, PID, NAME, TYPE, CONTENT) values (?, ?, 'sales', 'table', ?)",
				TABLE_RECORD, DS_RECORD, JSON.writeValueAsString(table));
		sql("insert into PF_TEMPO_PROJECT (ID, NAME) values (?, '报表工程')", PROJECT);
		sql("insert into PF_TEMPO_RESOURCE (ID, NAME, PARENT_ID) values (?, '报表主题', ?)", APP, PROJECT);
	}

	@AfterClass
	public static void stop() throws Exception {
		sql("delete from PF_TEMPO_DATAMODEL where ID in (?, ?)", DS_RECORD, TABLE_RECORD);
		sql("delete from PF_TEMPO_RESOURCE where ID = ?", APP);
		sql("delete from PF_TEMPO_PROJECT where ID = ?", PROJECT);
		if (dsId != null) {
			MupBeanUtils.getBean(IDataSourceService.class).deleteDataSource(Collections.singletonList(dsId));
		}
		sql("drop table if exists report_sales");
	}

	@Test
	public void aGroupedReportRendersItsSumsAndDrillsAndExportsToExcel() throws Exception {
		JsonNode res = JSON.readTree(WebHarness.post("/biChartReportController/parseData", "cp", chartParams(), "sc",
				sheetConfig(), "userParams", "{}").body);
		assertEquals(res.toString(), "normal", res.get("type").asText());
		String html = res.at("/data/htmlPage").asText();
		assertEquals(html, Arrays.asList("地区", "金额", "序号", "east", "1", "1", "north", "35", "2", "south", "40", "3",
				"合计", "76", "北方 35"), texts(html));
		assertTrue(html, html.contains("<td class='A2 notcolspan' data-drill='scene2' data-params='{&quot;A2&quot;:&quot;north&quot;}'>north</td>"));
		assertTrue(res.at("/data/htmlStyle").asText().contains("cursor:pointer;"));

		HttpURLConnection con = (HttpURLConnection) new URL(WebHarness.baseUrl() + "/biChartReportController/download?"
				+ "downloadType=list&fileName=report&chartParams=" + URLEncoder.encode(chartParams(), "UTF-8")
				+ "&sheetConfig=" + URLEncoder.encode(sheetConfig(), "UTF-8")).openConnection();
		assertEquals(200, con.getResponseCode());
		try (InputStream in = con.getInputStream()) {
			Sheet sheet = Workbook.getWorkbook(in).getSheet(0);
			List<String> rows = new ArrayList<String>();
			for (int r = 0; r < sheet.getRows(); r++) {
				List<String> row = new ArrayList<String>();
				for (int c = 0; c < 3; c++) {
					row.add(sheet.getCell(c, r).getContents());
				}
				rows.add(String.join(",", row));
			}
			assertEquals(Arrays.asList("地区,金额,序号", "east,1,1", "north,35,2", "south,40,3", "合计,76,北方 35"), rows);
		}

		// three cells grouped down, the innermost keeping the amounts over 5: north's 5, south's 3 and east's 1 have
		// nothing under them, so each region spans only its rows left
		String nested = JSON.writeValueAsString(map("appId", APP, "allCellConfigs", Arrays.asList(
				cell("A1", 1, 1, "cellInsertType", "field", "fieldInfo", map("alias", "AREA", "type", "STRING"),
						"extendType", "down", "sortOpt", map("sortType", "asc")),
				cell("B1", 1, 2, "cellInsertType", "field", "fieldInfo", map("alias", "AMT", "type", "DOUBLE"),
						"extendType", "down", "sortOpt", map("sortType", "asc"), "leftParentName", "A1"),
				cell("C1", 1, 3, "cellInsertType", "field", "fieldInfo", map("alias", "AREA", "type", "STRING"),
						"extendType", "down", "leftParentName", "B1",
						"cellConditionFilter", map("conditions", Collections.singletonList("TsalesT.AMT > 5"))))));
		res = JSON.readTree(WebHarness.post("/biChartReportController/parseData", "cp",
				chartParams("dataSourceModel", map("code", dsId)), "sc", nested, "userParams", "{}").body);
		html = res.at("/data/htmlPage").asText();
		assertTrue(html, html.contains("<td class='A1 notcolspan' rowspan='2'>north</td>"));
		assertTrue(html, html.contains("<td class='A1 notcolspan' rowspan='2'>south</td>"));
		assertEquals(html, Arrays.asList("north", "10", "north", "20", "north", "south", "7", "south", "30", "south"),
				texts(html));
	}

	@Test
	public void expressionsAreCheckedAndSyntaxErrorsReportedWithTheirPosition() throws Exception {
		String cp = JSON.writeValueAsString(map("appId", APP));
		JsonNode bad = JSON.readTree(WebHarness.post("/biReport/validate", "chartParams", cp, "expression",
				"sum(TsalesT.AMT").body);
		assertEquals(bad.toString(), 1, bad.at("/info/0/line").asInt());
		assertEquals(bad.toString(), 15, bad.at("/info/0/column").asInt());

		JsonNode unknown = JSON.readTree(WebHarness.post("/biReport/validate", "chartParams", cp, "expression",
				"total(TsalesT.AMT)").body);
		assertTrue(unknown.toString(), unknown.at("/info/0/msg").asText().contains("total"));

		JsonNode good = JSON.readTree(WebHarness.post("/biReport/validate", "chartParams", cp, "expression",
				"sum(TsalesT.AMT{AREA == 'north'})").body);
		assertEquals(good.toString(), 0, good.get("info").size());
		assertEquals("[{\"tableName\":\"TsalesT\",\"columnName\":\"AREA\"},{\"tableName\":\"TsalesT\",\"columnName\":\"AMT\"}]",
				JSON.writeValueAsString(good.get("datasetInfos")).replace("\"columnName\":\"AREA\",\"tableName\":\"TsalesT\"",
						"\"tableName\":\"TsalesT\",\"columnName\":\"AREA\"").replace(
						"\"columnName\":\"AMT\",\"tableName\":\"TsalesT\"", "\"tableName\":\"TsalesT\",\"columnName\":\"AMT\""));
	}

	private static String chartParams(Object... more) throws Exception {
		Map<String, Object> cp = map("nodeType", "biChartReport", "appId", APP, "panelCode", "p1", "dataset",
				map("dsId", dsId, "tables", Collections.singletonList(map("name", "sales"))), "columns", Arrays.asList(
						map("name", "AREA", "aliasName", "AREA", "title", "地区", "areaType", "dimension", "areaCode",
								"chartreport", "type", "STRING", "expression", map("isGroup", false)),
						map("name", "AMT", "aliasName", "AMT", "title", "金额", "areaType", "measure", "areaCode",
								"chartreport", "type", "DOUBLE", "expression", map("type", "NONE"))));
		cp.putAll(map(more));
		return JSON.writeValueAsString(cp);
	}

	/** A1 地区 B1 金额 C1 序号 / A2 the regions down (sorted, drilling to scene2), B2 their sums, C2 their place /
	 *  A3 合计 B3 the sum of all, C3 the sum of the north */
	private static String sheetConfig() throws Exception {
		Map<String, Object> digits = map("digit", 0);
		List<Object> cells = Arrays.asList(
				text("A1", 1, 1, "地区"), text("B1", 1, 2, "金额"), text("C1", 1, 3, "序号"),
				cell("A2", 2, 1, "cellInsertType", "field", "fieldInfo", map("alias", "AREA", "type", "STRING"),
						"extendType", "down", "sortOpt", map("sortType", "asc"), "cellDrill", map("target", "scene2")),
				cell("B2", 2, 2, "cellInsertType", "field", "fieldInfo", map("alias", "AMT", "type", "DOUBLE"),
						"aggType", "sum", "extendType", "none", "leftParentName", "A2", "decimalFormatter", digits),
				cell("C2", 2, 3, "cellInsertType", "expression", "expression", "&A2", "extendType", "none",
						"leftParentName", "A2", "decimalFormatter", digits),
				text("A3", 3, 1, "合计"),
				cell("B3", 3, 2, "cellInsertType", "expression", "expression", "sum(TsalesT.AMT)", "extendType", "none",
						"decimalFormatter", digits),
				cell("C3", 3, 3, "cellInsertType", "expression", "expression",
						"'北方 ' + sum(TsalesT.AMT{AREA == 'north'})", "extendType", "none", "decimalFormatter", digits));
		return JSON.writeValueAsString(map("appId", APP, "allCellConfigs", cells));
	}

	private static Map<String, Object> text(String name, int r, int c, String text) {
		return cell(name, r, c, "cellInsertType", "normalText", "normalText", text, "extendType", "none");
	}

	private static Map<String, Object> cell(String name, int r, int c, Object... more) {
		Map<String, Object> m = map("cellName", name, "rnum", r, "cnum", c);
		m.putAll(map(more));
		return m;
	}

	private static List<String> texts(String html) {
		List<String> texts = new ArrayList<String>();
		Matcher m = Pattern.compile("<td[^>]*>([^<]*)</td>").matcher(html);
		while (m.find()) {
			texts.add(m.group(1));
		}
		return texts;
	}

	private static Map<String, Object> map(Object... keyValues) {
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		for (int i = 0; i < keyValues.length; i += 2) {
			m.put((String) keyValues[i], keyValues[i + 1]);
		}
		return m;
	}
}
