package com.valdarex.tempo.chart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.valdarex.tempo.base.util.PluginsEnvUtils;
import com.valdarex.tempo.datasource.model.DataSourceModel;
import com.valdarex.tempo.datasource.service.IDataSourceService;
import com.valdarex.tempo.utils.MupBeanUtils;
import com.valdarex.tempo.web.WebHarness;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import jxl.Sheet;
import jxl.Workbook;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The cross table, grid, map, R, sankey and scatter charts and the trend-line fit over HTTP, on a MySQL-type data
 * source on the local MariaDB holding a small sales table (and a table of flows for the sankey) made here. The scene's
 * tables are data model records (PF_TEMPO_DATAMODEL) whose columns carry names of their own (AREA for region ...).
 */
public class ChartTypesWebTest {

	static final ObjectMapper JSON = new ObjectMapper();
	// new for each start: the platform caches the scene's data model by its app id
	private static String APP, DS_RECORD, SALES_RECORD, FLOWS_RECORD, PROJECT;
	private static String dsId;

	@BeforeClass
	public static void start() throws Exception {
		APP = "types-app-" + UUID.randomUUID();
		DS_RECORD = UUID.randomUUID().toString();
		SALES_RECORD = UUID.randomUUID().toString();
		FLOWS_RECORD = UUID.randomUUID().toString();
		PROJECT = UUID.randomUUID().toString();
		WebHarness.start();
		sql("drop table if exists types_sales", "drop table if exists types_flows",
				"create table types_sales (region varchar(20), product varchar(20), sold_on date, amount decimal(10,2))",
				"insert into types_sales values ('north','pen','2024-01-05',10), ('north','pen','2024-01-20',5),"
						+ " ('north','book','2024-02-03',20), ('south','pen','2024-02-10',7), ('south','book','2024-03-01',30),"
						+ " ('south','book','2024-03-15',3), ('east','pen','2024-03-20',1)",
				"create table types_flows (src varchar(10), dst varchar(10), qty int)",
				"insert into types_flows values ('a','b',5), ('b','c',3), ('c','a',1)");
		DataSourceModel ds = new DataSourceModel();
		ds.setName("types-charts-" + APP);
		ds.setType("mysql");
		ds.setUrl("jdbc:mysql://127.0.0.1:3306/tempo");
		ds.setUserName("tempo");
		ds.setPassword("tempo");
		ds.setStatus("0");
		assertEquals("success", MupBeanUtils.getBean(IDataSourceService.class).saveDataSource(ds).get("status"));
		dsId = ds.getId();
		// the sales table carries the map's position rule: regions with their codes on the shipped map (default)
		Map<String, Object> positions = map("north", map("code", "110000"), "south", map("code", "440000", "children",
				map()), "east", map("code", "310000"));
		Map<String, Object> sales = map("name", "sales", "title", "销售", "originName", "types_sales", "type", "table",
				"column", map("AREA", dataColumn("AREA", "region", "STRING"), "ITEM", dataColumn("ITEM", "product", "STRING"),
						"DAY", dataColumn("DAY", "sold_on", "DATE"), "AMT", dataColumn("AMT", "amount", "DOUBLE")),
				"rules", Collections.singletonList(map("id", "pos", "name", "区域", "type", "position", "config",
						map("data", positions))));
		Map<String, Object> flows = map("name", "flows", "title", "流向", "originName", "types_flows", "type", "table",
				"column", map("SRC", dataColumn("SRC", "src", "STRING"), "DST", dataColumn("DST", "dst", "STRING"),
						"QTY", dataColumn("QTY", "qty", "DOUBLE")));
		sql("insert into PF_TEMPO_DATAMODEL (ID, PID, NAME, TYPE) values (?, ?, ?, 'datasource')",
				new Object[] { DS_RECORD, APP, dsId },
				"insert into PF_TEMPO_DATAMODEL (ID, PID, NAME, TYPE, CONTENT) values (?, ?, 'sales', 'table', ?)",
				new Object[] { SALES_RECORD, DS_RECORD, JSON.writeValueAsString(sales) },
				"insert into PF_TEMPO_DATAMODEL (ID, PID, NAME, TYPE, CONTENT) values (?, ?, 'flows', 'table', ?)",
				new Object[] { FLOWS_RECORD, DS_RECORD, JSON.writeValueAsString(flows) },
				"insert into PF_TEMPO_PROJECT (ID, NAME) values (?, '销售工程')", new Object[] { PROJECT },
				"insert into PF_TEMPO_RESOURCE (ID, NAME, PARENT_ID) values (?, '销售主题', ?)", new Object[] { APP, PROJECT });
	}

	@AfterClass
	public static void stop() throws Exception {
		sql("delete from PF_TEMPO_DATAMODEL where ID in (?, ?, ?)", new Object[] { DS_RECORD, SALES_RECORD, FLOWS_RECORD },
				"delete from PF_TEMPO_RESOURCE where ID = ?", new Object[] { APP },
				"delete from PF_TEMPO_PROJECT where ID = ?", new Object[] { PROJECT });
		if (dsId != null) {
			MupBeanUtils.getBean(IDataSourceService.class).deleteDataSource(Collections.singletonList(dsId));
		}
		sql("drop table if exists types_sales", "drop table if exists types_flows");
	}

	@Test
	public void crossTablePivotsRegionsAgainstProductsWithTotals() throws Exception {
		Map<String, Object> area = column("AREA", "c_area", "dimension", "row", "STRING", map("order", map("type", "ASC")));
		area.put("aliasTitle", "地区");
		Map<String, Object> amount = column("AMT", "c_amt", "measure", "measure", "DOUBLE",
				map("type", "AGG", "options", map("agg", "SUM")));
		amount.put("aliasTitle", "金额");
		List<Object> columns = Arrays.asList(area,
				column("ITEM", "c_item", "dimension", "col", "STRING", map("order", map("type", "ASC"))), amount);
		JsonNode cross = load("/crossTableController/loadData", "crosstable", columns, "sales",
				"{\"rowSum\":true,\"colSum\":true,\"rowSubtotal\":false,\"colSubtotal\":false}");
		assertEquals(cross.toString(), "normal", cross.get("type").asText());
		Element table = DocumentHelper.parseText(cross.at("/data/htmlPage").asText()).getRootElement();
		List<List<String>> rows = new ArrayList<List<String>>();
		List<List<String>> indexes = new ArrayList<List<String>>();
		for (Object tr : table.elements("tr")) {
			List<String> cells = new ArrayList<String>();
			List<String> ci = new ArrayList<String>();
			for (Object cell : ((Element) tr).elements()) {
				cells.add(((Element) cell).getText());
				ci.add(((Element) cell).attributeValue("ci"));
			}
			rows.add(cells);
			indexes.add(ci);
		}
		assertEquals(Arrays.asList(
				Arrays.asList("east", "1", "", "1"),
				Arrays.asList("north", "15", "20", "35"),
				Arrays.asList("south", "7", "33", "40"),
				Arrays.asList("总计", "23", "53", "76")), rows);
		List<String> head = new ArrayList<String>();
		Map<String, String> headIndex = new HashMap<String, String>();
		for (Object th : table.element("thead").elements("tr")) {
			for (Object cell : ((Element) th).elements()) {
				head.add(((Element) cell).getText());
				headIndex.put(((Element) cell).getText(), ((Element) cell).attributeValue("ci"));
			}
		}
		// the columns come in the order the products first show in the rows (east's pen first)
		assertTrue(head.toString(), head.containsAll(Arrays.asList("pen", "book", "总计", "地区", "金额")));
		assertTrue(head.indexOf("pen") < head.indexOf("book") && head.indexOf("book") < head.indexOf("总计"));
		// every row numbers its cells by column, as the headers above them: 地区 0, pen 1, book 2, 总计 3
		assertEquals(Arrays.asList("0", "1", "2", "3"), Arrays.asList(headIndex.get("地区"), headIndex.get("pen"),
				headIndex.get("book"), headIndex.get("总计")));
		assertEquals(Collections.nCopies(4, Arrays.asList("0", "1", "2", "3")), indexes);

		// the table as the page shows it goes to Excel: a title over two rows, a coloured cell, a number with its separator
		String page = "[[{\"value\":\"地区\",\"className\":\"ce\",\"rowspan\":\"2\",\"backgroundcolor\":\"rgb(10,20,30)\"},"
				+ "{\"value\":\"pen\",\"className\":\"ce\"}],[{\"value\":\"1,234.5\",\"color\":\"rgb(200,0,0)\"}]]";
		HttpURLConnection con = open("/crossTableController/download", "chartParams",
				JSON.writeValueAsString(chartParams("crosstable", columns, "sales")), "jsonData", page, "fileName", "cross", "fileType", "xls");
		assertEquals(200, con.getResponseCode());
		Sheet sheet = Workbook.getWorkbook(con.getInputStream()).getSheet(0);
		assertEquals(Arrays.asList(Arrays.asList("地区", "pen"), Arrays.asList("", "1,234.5")), cells(sheet));
		assertEquals(1, sheet.getMergedCells().length);
		assertEquals(1, sheet.getMergedCells()[0].getBottomRight().getRow());
		assertEquals(1234.5, ((jxl.NumberCell) sheet.getCell(1, 1)).getValue(), 0);
	}

	@Test
	public void gridPagesTheRowsAndExportsThemToExcel() throws Exception {
		String params = JSON.writeValueAsString(chartParams("grid", Arrays.asList(
				column("AREA", "地区", "dimension", "tablecol", "STRING", map("order", map("type", "ASC"))),
				column("ITEM", "产品", "dimension", "tablecol", "STRING", map("order", map("type", "ASC"))),
				column("AMT", "金额", "measure", "tablecol", "DOUBLE", map("type", "AGG", "options", map("agg", "SUM")))), "sales"));
		JsonNode page = JSON.readTree(WebHarness.post("/gridController/loadData", "chartParams", params, "isPager", "true",
				"page", "2", "rows", "2", "dataLimit", "{\"enable\":false,\"max\":\"\"}").body);
		assertEquals(page.toString(), 5, page.get("records").asInt());
		assertEquals(3, page.get("total").asInt());
		assertEquals(2, page.get("page").asInt());
		assertEquals(page.toString(), Arrays.asList("north", "south"), texts(page.get("rows"), "地区"));
		assertEquals(Arrays.asList("pen", "book"), texts(page.get("rows"), "产品"));
		assertEquals(Arrays.asList(15.0, 33.0), Arrays.asList(page.at("/rows/0/金额").asDouble(), page.at("/rows/1/金额").asDouble()));

		String userParams = "{\"isPagerShow\":false,\"isDataLimit\":false,\"numPerPage\":\"20\",\"dataLimitMax\":\"100\","
				+ "\"colToRow\":false,\"footerrow\":false,\"colSubtotal\":{}}";
		HttpURLConnection con = open("/gridController/uploadData", "chartParams", params, "userParams", userParams, "formatOpts", "{}",
				"fileName", "销售明细");
		assertEquals(200, con.getResponseCode());
		assertTrue(con.getHeaderField("Content-disposition"), con.getHeaderField("Content-disposition").endsWith(".zip"));
		List<List<String>> sheet;
		try (ZipInputStream zip = new ZipInputStream(con.getInputStream())) {
			ZipEntry entry = zip.getNextEntry();
			assertEquals("销售明细.xls", entry.getName());
			sheet = cells(Workbook.getWorkbook(zip).getSheet(0));
		}
		List<List<String>> rows = Arrays.asList(Arrays.asList("地区", "产品", "金额"), Arrays.asList("east", "pen", "1"),
				Arrays.asList("north", "book", "20"), Arrays.asList("north", "pen", "15"), Arrays.asList("south", "book", "33"),
				Arrays.asList("south", "pen", "7"));
		assertEquals(rows, sheet.subList(0, 6));
		// with the pager off the export holds every row shown, not one page of numPerPage rows
		con = open("/gridController/uploadData", "chartParams", params, "userParams", userParams.replace("\"20\"", "\"2\""),
				"formatOpts", "{}", "fileName", "销售明细");
		assertEquals(200, con.getResponseCode());
		try (ZipInputStream zip = new ZipInputStream(con.getInputStream())) {
			zip.getNextEntry();
			sheet = cells(Workbook.getWorkbook(zip).getSheet(0));
		}
		assertEquals(rows, sheet.subList(0, Math.min(6, sheet.size())));

		// offline: the workbook is kept under TEMPO_HOME/offlinedownload and registered for approval
		String fileName = "types-" + UUID.randomUUID();
		assertEquals(200, WebHarness.post("/gridController/downloadDataOffLine", "chartParams", params, "userParams", userParams,
				"formatOpts", "{}", "fileName", fileName).status);
		List<Object> file = row("select F.ID, F.TYPE, P.HASAPPROVED from PF_TEMPO_OFFLINE_FILE F"
				+ " join PF_TEMPO_OFFLINE_FILE_PERMISSION P on P.FILEID = F.ID where F.FILENAME = ?", fileName);
		String id = (String) file.get(0);
		File xls = new File(new File(PluginsEnvUtils.getTempoHome(), "offlinedownload"), id);
		try {
			assertEquals(Arrays.asList(id, ".xls", "0"), file);
			assertEquals(rows, cells(Workbook.getWorkbook(xls).getSheet(0)).subList(0, 6));
		} finally {
			sql("delete from PF_TEMPO_OFFLINE_FILE_PERMISSION where FILEID = ?", new Object[] { id },
					"delete from PF_TEMPO_OFFLINE_FILE where ID = ?", new Object[] { id });
			xls.delete();
		}
	}

	@Test
	public void gridExportWithColumnsToRowsWritesARowPerMeasure() throws Exception {
		Map<String, Object> amount = column("AMT", "金额", "measure", "tablecol", "DOUBLE", map("type", "AGG", "options",
				map("agg", "SUM")));
		amount.put("aliasTitle", "金额"); // the measure's name in its rows
		String params = JSON.writeValueAsString(chartParams("grid", Arrays.asList(
				column("AREA", "地区", "dimension", "tablecol", "STRING", map("order", map("type", "ASC"))),
				column("ITEM", "产品", "dimension", "tablecol", "STRING", map("order", map("type", "ASC"))), amount), "sales"));
		// the pager on without a limit: every row is read from the query and written as it comes
		String userParams = "{\"isPagerShow\":true,\"isDataLimit\":false,\"numPerPage\":\"20\",\"dataLimitMax\":\"100\","
				+ "\"colToRow\":true,\"charName\":\"指标\",\"valueName\":\"值\",\"footerrow\":false,\"colSubtotal\":{}}";
		List<List<String>> rows = Arrays.asList(Arrays.asList("east", "pen", "金额", "1"),
				Arrays.asList("north", "book", "金额", "20"), Arrays.asList("north", "pen", "金额", "15"),
				Arrays.asList("south", "book", "金额", "33"), Arrays.asList("south", "pen", "金额", "7"));
		HttpURLConnection con = open("/gridController/uploadData", "chartParams", params, "userParams", userParams, "formatOpts", "{}",
				"fileName", "销售明细");
		assertEquals(200, con.getResponseCode());
		List<List<String>> sheet;
		try (ZipInputStream zip = new ZipInputStream(con.getInputStream())) {
			zip.getNextEntry();
			sheet = cells(Workbook.getWorkbook(zip).getSheet(0));
		}
		assertEquals(rows, sheet.subList(1, sheet.size()));

		// offline the same rows are kept under TEMPO_HOME/offlinedownload
		String fileName = "types-" + UUID.randomUUID();
		assertEquals(200, WebHarness.post("/gridController/downloadDataOffLine", "chartParams", params, "userParams", userParams,
				"formatOpts", "{}", "fileName", fileName).status);
		String id = (String) row("select ID from PF_TEMPO_OFFLINE_FILE where FILENAME = ?", fileName).get(0);
		File xls = new File(new File(PluginsEnvUtils.getTempoHome(), "offlinedownload"), id);
		try {
			sheet = cells(Workbook.getWorkbook(xls).getSheet(0));
			assertEquals(rows, sheet.subList(1, sheet.size()));
		} finally {
			sql("delete from PF_TEMPO_OFFLINE_FILE_PERMISSION where FILEID = ?", new Object[] { id },
					"delete from PF_TEMPO_OFFLINE_FILE where ID = ?", new Object[] { id });
			xls.delete();
		}
	}

	@Test
	public void wordcloudNamesEachWordAndParallelColoursByItsLastAxis() throws Exception {
		// columns shown as "name" and "value": each word keeps both
		JsonNode words = load("/wordcloudController/loadData", "wordcloud", Arrays.asList(
				column("AREA", "name", "dimension", "dimension", "STRING", map("order", map("type", "ASC"))),
				column("AMT", "value", "measure", "measure", "DOUBLE", map("type", "AGG", "options", map("agg", "SUM")))),
				"sales", "{}");
		List<String> pairs = new ArrayList<String>();
		words.get("data").forEach(w -> pairs.add(w.path("name").asText() + "=" + w.path("value").asDouble()));
		assertEquals(words.toString(), Arrays.asList("east=1.0", "north=35.0", "south=40.0"), pairs);

		// three measures are axes 0 to 2 of each line; the colour scale reads the last one
		JsonNode parallel = load("/parallelController/loadData", "parallel", Arrays.asList(
				column("AREA", "c_area", "dimension", "dimension", "STRING", map("order", map("type", "ASC"))),
				column("AMT", "c_sum", "measure", "measure", "DOUBLE", map("type", "AGG", "options", map("agg", "SUM"))),
				column("AMT", "c_max", "measure", "measure", "DOUBLE", map("type", "AGG", "options", map("agg", "MAX"))),
				column("AMT", "c_min", "measure", "measure", "DOUBLE", map("type", "AGG", "options", map("agg", "MIN")))),
				"sales", "{}");
		assertEquals(parallel.toString(), "normal", parallel.get("type").asText());
		assertEquals(3, parallel.at("/data/parallelAxis").size());
		assertEquals(3, parallel.at("/data/series/0/data/0").size());
		assertEquals(2, parallel.at("/data/visualMap/dimension").asInt());
	}

	@Test
	public void mapGivesTheRegionValuesWithTheMapDrawnAtTheDrillPath() throws Exception {
		List<Object> columns = Arrays.asList(
				column("AREA", "c_area", "dimension", "position", "STRING", map("order", map("type", "ASC"))),
				column("AMT", "c_amt", "measure", "measureColor", "DOUBLE", map("type", "AGG", "options", map("agg", "SUM"))));
		Map<String, Object> top = chartParams("map", columns, "sales");
		top.put("mapConfig", map("mapType", "default", "ruleId", "pos", "ruleColumns", Collections.singletonList("region")));
		JsonNode map = JSON.readTree(WebHarness.post("/mapController/loadData", "chartParams", JSON.writeValueAsString(top),
				"userParams", "{}").body);
		assertEquals(map.toString(), "normal", map.get("type").asText());
		assertEquals("[\"east\",\"north\",\"south\"]", map.at("/data/data/c_area").toString());
		assertEquals(Arrays.asList(1.0, 35.0, 40.0), numbers(map.at("/data/data/c_amt")));
		// north and south are regions of the map drawn
		assertEquals("110000", map.at("/data/ruleConfigData/north/code").asText());
		assertEquals("440000", map.at("/data/ruleConfigData/south/code").asText());
		assertEquals("c_area", map.at("/data/dimensionColumnName").asText());
		assertEquals("100000", map.at("/data/mapConfig/mapCode").asText());
		assertEquals("[\"110000\",\"310000\",\"440000\"]", featureIds(map.at("/data/mapData").asText()));

		top.put("mapConfig", map("mapType", "default", "ruleId", "pos", "pcodes", "440000"));
		JsonNode south = JSON.readTree(WebHarness.post("/mapController/loadData", "chartParams", JSON.writeValueAsString(top),
				"userParams", "{}").body);
		assertEquals("440000", south.at("/data/mapConfig/mapCode").asText());
		assertEquals("[\"440100\",\"440300\"]", featureIds(south.at("/data/mapData").asText()));

		top.put("mapConfig", map("mapType", "default", "ruleId", "no-such-rule"));
		JsonNode noRule = JSON.readTree(WebHarness.post("/mapController/loadData", "chartParams", JSON.writeValueAsString(top),
				"userParams", "{}").body);
		assertEquals("error", noRule.get("type").asText());
	}

	@Test
	public void mapDataComesBackByItsCodePath() throws Exception {
		JsonNode region = JSON.readTree(WebHarness.post("/mapDataController/getMapDataByCode", "mapType", "default",
				"codePath", "440000").body);
		assertEquals(region.toString(), "440000", region.get("code").asText());
		assertEquals("[\"广东\"]", region.get("namePath").toString());
		assertEquals("[\"440100\",\"440300\"]", featureIds(region.get("mapData").asText()));
		JsonNode country = JSON.readTree(WebHarness.post("/mapDataController/getMapDataByCode", "mapType", "default").body);
		assertEquals(country.toString(), "100000", country.get("code").asText());
	}

	@Test
	public void rChartRunsTheScriptOnTheRowsAndServesTheGraph() throws Exception {
		List<Object> columns = Arrays.asList(
				column("AREA", "c_area", "dimension", "dimension", "STRING", map("order", map("type", "ASC"))),
				column("AMT", "c_amt", "measure", "measure", "DOUBLE", map("type", "AGG", "options", map("agg", "SUM"))));
		// the script stops (an error) unless R got the chart's rows, as columns c0, c1 of the data frame "data"
		Map<String, Object> user = map("type", "svg", "width", 400, "height", 300, "dpi", Arrays.asList(100, 100), "script",
				Arrays.asList("stopifnot(identical(as.character(data$c0), c('east', 'north', 'south')))",
						"stopifnot(all(data$c1 == c(1, 35, 40)))", "barplot(data$c1, names.arg = data$c0)"));
		JsonNode r = load("/rController/loadData", "r", columns, "sales", JSON.writeValueAsString(user));
		assertEquals(r.toString(), "normal", r.get("type").asText());
		String name = r.get("data").asText();
		WebHarness.Response svg = WebHarness.get("/rController/getGraph/svg/" + name);
		assertTrue(svg.contentType, svg.contentType.startsWith("image/svg+xml"));
		assertTrue(svg.body, svg.body.contains("<svg") && svg.body.contains("width=\"100%\""));

		user.put("script", Arrays.asList("stopifnot(sum(data$c1) == 0)", "plot(data$c1)"));
		JsonNode wrong = load("/rController/loadData", "r", columns, "sales", JSON.writeValueAsString(user));
		assertEquals(wrong.toString(), "error", wrong.get("type").asText());
	}

	@Test
	public void sankeyLinksTheFlowsAndRefusesACycle() throws Exception {
		List<Object> regionToProduct = Arrays.asList(
				column("AREA", "c_src", "dimension", "source", "STRING", map("order", map("type", "ASC"))),
				column("ITEM", "c_dst", "dimension", "target", "STRING", map("order", map("type", "ASC"))),
				column("AMT", "c_amt", "measure", "flow", "DOUBLE", map("type", "AGG", "options", map("agg", "SUM"))));
		JsonNode sankey = load("/sankeyController/loadData", "sankey", regionToProduct, "sales", "{}");
		assertEquals(sankey.toString(), "normal", sankey.get("type").asText());
		assertEquals(5, sankey.at("/data/links").size());
		assertEquals("north", sankey.at("/data/links/1/source").asText());
		assertEquals("book", sankey.at("/data/links/1/target").asText());
		assertEquals(20.0, sankey.at("/data/links/1/value").asDouble(), 0);
		assertEquals(Arrays.asList("east", "pen", "north", "book", "south"), texts(sankey.at("/data/nodes"), "name"));

		List<Object> flows = Arrays.asList(
				column("SRC", "c_src", "dimension", "source", "STRING", map()),
				column("DST", "c_dst", "dimension", "target", "STRING", map()),
				column("QTY", "c_qty", "measure", "flow", "DOUBLE", map("type", "AGG", "options", map("agg", "SUM"))));
		JsonNode cycle = load("/sankeyController/loadData", "sankey", flows, "flows", "{}");
		assertEquals("error", cycle.get("type").asText());
		assertTrue(cycle.toString(), cycle.get("msg").asText().contains("自循环"));

		// a self loop is a cycle too
		List<Object> selfLoop = Arrays.asList(regionToProduct.get(0),
				column("AREA", "c_dst", "dimension", "target", "STRING", map()), regionToProduct.get(2));
		assertEquals("error", load("/sankeyController/loadData", "sankey", selfLoop, "sales", "{}").get("type").asText());
	}

	@Test
	public void trendLinesFitTheMonthlySumsOfTheLineChart() throws Exception {
		Map<String, Object> month = column("DAY", "c_month", "dimension", "dimension", "DATE", map("order", map("type", "ASC")));
		month.put("dateFormatter", "yyyy-MM");
		JsonNode line = load("/lineController/loadData", "line", Arrays.asList(month,
				column("AMT", "c_amt", "measure", "measure", "DOUBLE", map("type", "AGG", "options", map("agg", "SUM")))),
				"sales", "{}");
		List<Object> x = JSON.convertValue(line.at("/data/c_month"), List.class);
		List<Double> y = numbers(line.at("/data/c_amt"));
		assertEquals(Arrays.asList(15.0, 27.0, 34.0), y);

		List<Object> fits = Arrays.asList(
				map("xName", "月份", "yName", "销售额", "xData", x, "yData", y, "xAxisType", "catalog", "calType", "LINEARITY-FITTER"),
				map("xName", "月份", "yName", "销售额", "xData", x, "yData", y, "xAxisType", "catalog", "calType", "POLYNOME-FITTER",
						"colTypeValue", 2));
		JsonNode res = JSON.readTree(WebHarness.post("/chartFitterController/chartfitter", "chartFitterParams",
				JSON.writeValueAsString(fits)).body);
		// y = 9.5 x + 19/3 over x = 1, 2, 3; R² and the F test's p value as R's lm() gives them
		JsonNode linear = res.get(0);
		assertEquals(res.toString(), "销售额 = 9.5*月份 + 6.333333", linear.get("funExp").asText());
		assertEquals(Arrays.asList(15.8333, 25.3333, 34.8333), rounded(linear.get("yData")));
		assertEquals(0.977437, linear.get("r2").asDouble(), 1e-6);
		assertEquals(0.09599, linear.get("pValue").asDouble(), 1e-5);
		// a parabola through three points fits them exactly
		JsonNode parabola = res.get(1);
		assertEquals(Arrays.asList(15.0, 27.0, 34.0), rounded(parabola.get("yData")));
		assertEquals(1.0, parabola.get("r2").asDouble(), 0);
	}

	@Test
	public void scatterClustersThePoints() throws Exception {
		List<Object> columns = Arrays.asList(
				column("AMT", "c_x", "measure", "xAxis", "DOUBLE", map("type", "NONE")),
				column("AMT", "c_y", "measure", "yAxis", "DOUBLE", map("type", "NONE")));
		JsonNode scatter = load("/scatterController/loadData", "scatter", columns, "sales",
				"{\"tempoCluster\":[{\"clusterQuantity\":2,\"clusterName\":\"类\"}]}");
		assertEquals(scatter.toString(), "normal", scatter.get("type").asText());
		assertEquals("[\"类1\",\"类2\"]", scatter.at("/data/legend").toString());
		Map<String, List<Double>> clusters = new HashMap<String, List<Double>>();
		scatter.at("/data/bubbles").fields().forEachRemaining(e -> {
			List<Double> xs = new ArrayList<Double>();
			e.getValue().forEach(b -> xs.add(b.get(0).asDouble()));
			Collections.sort(xs);
			clusters.put(e.getKey(), xs);
		});
		assertEquals(clusters.toString(), 2, clusters.size());
		assertTrue(clusters.toString(), clusters.containsValue(Arrays.asList(20.0, 30.0))
				&& clusters.containsValue(Arrays.asList(1.0, 3.0, 5.0, 7.0, 10.0)));
		assertNotEquals(clusters.get("类1"), clusters.get("类2"));
	}

	private static String featureIds(String geoJson) throws Exception {
		List<String> ids = new ArrayList<String>();
		for (JsonNode f : JSON.readTree(geoJson).get("features")) {
			ids.add(f.at("/properties/id").asText());
		}
		Collections.sort(ids);
		return JSON.writeValueAsString(ids);
	}

	static Map<String, Object> chartParams(String nodeType, List<Object> columns, String table) {
		return map("nodeType", nodeType, "appId", APP, "panelCode", "p1", "dataset",
				map("dsId", dsId, "appId", APP, "tables", Collections.singletonList(map("name", table, "title", table))),
				"columns", columns);
	}

	private static JsonNode load(String path, String nodeType, List<Object> columns, String table, String userParams)
			throws Exception {
		WebHarness.Response r = WebHarness.post(path, "chartParams", JSON.writeValueAsString(chartParams(nodeType, columns, table)),
				"userParams", userParams);
		assertEquals(r.toString(), 200, r.status);
		return JSON.readTree(r.body);
	}

	static Map<String, Object> column(String name, String alias, String areaType, String areaCode, String type,
			Map<String, Object> expression) {
		return map("name", name, "aliasName", alias, "title", name, "areaType", areaType, "areaCode", areaCode, "type", type,
				"expression", expression);
	}

	private static Map<String, Object> dataColumn(String alias, String name, String type) {
		return map("alias", alias, "name", name, "title", name, "type", type);
	}

	static Map<String, Object> map(Object... keyValues) {
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		for (int i = 0; i < keyValues.length; i += 2) {
			m.put((String) keyValues[i], keyValues[i + 1]);
		}
		return m;
	}

	private static List<String> texts(JsonNode array, String field) {
		List<String> list = new ArrayList<String>();
		for (JsonNode n : array) {
			list.add(n.get(field).asText());
		}
		return list;
	}

	private static List<Double> numbers(JsonNode array) {
		List<Double> list = new ArrayList<Double>();
		for (JsonNode n : array) {
			list.add(n.isNull() ? null : n.asDouble());
		}
		return list;
	}

	private static List<Double> rounded(JsonNode array) {
		List<Double> list = new ArrayList<Double>();
		for (JsonNode n : array) {
			list.add(Math.round(n.asDouble() * 10000) / 10000.0);
		}
		return list;
	}

	private static List<List<String>> cells(Sheet s) {
		List<List<String>> rows = new ArrayList<List<String>>();
		for (int r = 0; r < s.getRows(); r++) {
			List<String> row = new ArrayList<String>();
			for (int c = 0; c < s.getColumns(); c++) {
				row.add(s.getCell(c, r).getContents());
			}
			rows.add(row);
		}
		return rows;
	}

	/** the first row of a query on the platform database */
	private static List<Object> row(String query, Object... params) throws Exception {
		try (Connection conn = WebHarness.platformDb();
				PreparedStatement st = conn.prepareStatement(query)) {
			for (int i = 0; i < params.length; i++) {
				st.setObject(i + 1, params[i]);
			}
			try (ResultSet rs = st.executeQuery()) {
				assertTrue(query, rs.next());
				List<Object> row = new ArrayList<Object>();
				for (int c = 1; c <= rs.getMetaData().getColumnCount(); c++) {
					row.add(rs.getObject(c));
				}
				return row;
			}
		}
	}

	/** posts the form and gives the connection, for a response in bytes (a download) */
	private static HttpURLConnection open(String path, String... nameValues) throws Exception {
		HttpURLConnection con = (HttpURLConnection) new URL(WebHarness.baseUrl() + path).openConnection();
		con.setRequestMethod("POST");
		con.setDoOutput(true);
		con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
		StringBuilder form = new StringBuilder();
		for (int i = 0; i < nameValues.length; i += 2) {
			form.append(i == 0 ? "" : "&").append(nameValues[i]).append('=').append(java.net.URLEncoder.encode(nameValues[i + 1], "UTF-8"));
		}
		con.getOutputStream().write(form.toString().getBytes(StandardCharsets.UTF_8));
		return con;
	}

	/** runs statements on the platform database; a statement's ? take the values after it, as an Object[] */
	static void sql(Object... statementsAndParams) throws Exception {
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
