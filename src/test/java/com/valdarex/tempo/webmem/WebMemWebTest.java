package com.valdarex.tempo.webmem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static com.valdarex.tempo.web.WebHarness.sql;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpServer;
import com.valdarex.tempo.web.WebHarness;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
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
 * Web data sources over HTTP: JSON, CSV and XML answers of a server on 127.0.0.1 (made here) are read into tables
 * and queried with SQL through the jdbc:tempoweb driver, and a bar chart sums a JSON source's rows.
 */
public class WebMemWebTest {

	private static final ObjectMapper JSON = new ObjectMapper();
	/** the code of the platform's one web data source (PermissionService.WEB_DATASOURCE_VIRTUAL_CODE) */
	private static final String WEB_DS = "954b1417bf674cd2850f2e60f1890b90";
	private static final String CODE = "WEBGOODS" + UUID.randomUUID().toString().substring(0, 6).toUpperCase();
	private static final String APP = "webmem-app-" + UUID.randomUUID();
	private static final String DS_RECORD = UUID.randomUUID().toString();
	private static final String TABLE_RECORD = UUID.randomUUID().toString();
	private static HttpServer server;
	private static String base;
	private static final List<String> ids = new ArrayList<String>();

	@BeforeClass
	public static void start() throws Exception {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		serve("/goods.json", "{\"rows\":[{\"region\":\"north\",\"amount\":10},{\"region\":\"south\",\"amount\":7.5},"
				+ "{\"region\":\"north\",\"amount\":5}]}");
		serve("/goods.csv", "region,amount\nnorth,10\nsouth,7.5\n");
		serve("/goods.xml", "<rows><row><region>north</region><amount>10</amount></row>"
				+ "<row><region>south</region><amount>7.5</amount></row></rows>");
		serveAfterLogin("/login/goods.csv", "region,amount\nnorth,10\n");
		serveAfterLogin("/login/goods.json", "{\"rows\":[{\"region\":\"north\",\"amount\":10}]}");
		serveAfterLogin("/login/goods.xml", "<rows><row><region>north</region><amount>10</amount></row></rows>");
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
		WebHarness.start();
	}

	@AfterClass
	public static void stop() throws Exception {
		if (!ids.isEmpty()) {
			WebHarness.post("/webMemAction/remove", "ids", JSON.writeValueAsString(ids));
		}
		sql("delete from PF_TEMPO_DATAMODEL where ID in (?, ?)", DS_RECORD, TABLE_RECORD);
		server.stop(0);
	}

	@Test
	public void jsonCsvAndXmlAnswersAreQueriedWithSql() throws Exception {
		JsonNode json = JSON.readTree(WebHarness.post("/webMemAction/getDataList", source("json", "/goods.json",
				".rows.region", ".rows.amount")).body);
		assertTrue(json.toString(), json.get("flag").asBoolean());
		assertEquals(3, json.get("data").size());
		assertEquals("north", json.at("/data/0/REGION").asText());
		assertEquals(7.5, json.at("/data/1/AMOUNT").asDouble(), 0);

		Map<String, String> csv = source("csv", "/goods.csv", "0", "1");
		csv.put("csvContainsHead", "1");
		JsonNode csvRows = JSON.readTree(WebHarness.post("/webMemAction/getDataList", csv).body);
		assertEquals(csvRows.toString(), "[\"north\",\"south\"]", values(csvRows.get("data"), "REGION"));

		JsonNode xml = JSON.readTree(WebHarness.post("/webMemAction/getDataList", source("xml", "/goods.xml",
				"/rows/row/region", "/rows/row/amount")).body);
		assertEquals(xml.toString(), "[\"10.0\",\"7.5\"]", values(xml.get("data"), "AMOUNT"));
		JsonNode count = JSON.readTree(WebHarness.post("/webMemAction/getDataListCount", source("xml", "/goods.xml",
				"/rows/row/region", "/rows/row/amount")).body);
		assertEquals(2, count.get("count").asInt());

		JsonNode missing = JSON.readTree(WebHarness.post("/webMemAction/getDataList", source("json", "/nothing.json",
				".rows.region", ".rows.amount")).body);
		assertEquals(missing.toString(), false, missing.get("flag").asBoolean());

		WebHarness.Response page = WebHarness.get("/webMemAction/index");
		assertEquals(page.toString(), 200, page.status);
		assertTrue(page.body, page.body.contains("/webMemAction/getDataList"));
	}

	@Test
	public void aSavedJsonSourceIsChartedAsATable() throws Exception {
		Map<String, String> saved = source("json", "/goods.json", ".rows.region", ".rows.amount");
		saved.put("code", CODE);
		saved.put("pid", "-1");
		JsonNode save = JSON.readTree(WebHarness.post("/webMemAction/saveorupdate", saved).body);
		assertTrue(save.toString(), save.get("flag").asBoolean());
		JsonNode list = JSON.readTree(WebHarness.post("/webMemAction/list", "pid", "-1", "name", saved.get("name")).body);
		ids.add(list.at("/rows/0/id").asText());

		Map<String, Object> table = map("name", "goods", "title", "商品", "originName", CODE, "type", "table", "column",
				map("AREA", map("alias", "AREA", "name", "REGION", "title", "地区", "type", "STRING"),
						"AMT", map("alias", "AMT", "name", "AMOUNT", "title", "金额", "type", "DOUBLE")));
		sql("insert into PF_TEMPO_DATAMODEL (ID, PID, NAME, TYPE) values (?, ?, ?, 'datasource')", DS_RECORD, APP, WEB_DS);
		sql("insert into PF_TEMPO_DATAMODEL (ID, PID, NAME, TYPE, CONTENT) values (?, ?, 'goods', 'table', ?)",
				TABLE_RECORD, DS_RECORD, JSON.writeValueAsString(table));
		Map<String, Object> params = map("nodeType", "bar", "appId", APP, "panelCode", "p1", "dataset",
				map("dsId", WEB_DS, "tables", Collections.singletonList(map("name", "goods"))), "columns", Arrays.asList(
						map("name", "AREA", "aliasName", "c_area", "title", "AREA", "areaType", "dimension", "areaCode",
								"dimension", "type", "STRING", "expression", map("order", map("type", "ASC"))),
						map("name", "AMT", "aliasName", "c_amt", "title", "AMT", "areaType", "measure", "areaCode",
								"measure", "type", "DOUBLE", "expression", map("options", map("agg", "SUM")))));
		JsonNode bar = JSON.readTree(WebHarness.post("/barController/loadData", "chartParams",
				JSON.writeValueAsString(params), "userParams", "{}").body);
		assertEquals(bar.toString(), "normal", bar.get("type").asText());
		assertEquals("[\"north\",\"south\"]", bar.at("/data/data/c_area").toString());
		assertEquals(15.0, bar.at("/data/data/c_amt/0").asDouble(), 0);
		assertEquals(7.5, bar.at("/data/data/c_amt/1").asDouble(), 0);
	}

	@Test
	public void sourcesWithALoginOrACommentedScriptAreParsedIntoColumns() throws Exception {
		for (String type : new String[] { "csv", "json", "xml" }) {
			Map<String, String> login = source(type, "/login/goods." + type, "", "");
			login.put("csvContainsHead", "1");
			login.put("userName", "reader");
			login.put("userPass", "s3cret");
			JsonNode parsed = JSON.readTree(WebHarness.post("/webMemAction/parse", login).body);
			assertTrue(type + " " + parsed, parsed.get("flag").asBoolean());
			assertTrue(type + " " + parsed, parsed.toString().contains("\"region\""));
			login.put("userPass", "s3cre7");
			parsed = JSON.readTree(WebHarness.post("/webMemAction/parse", login).body);
			assertEquals(type + " " + parsed, false, parsed.get("flag").asBoolean());
		}

		Map<String, String> script = source("csv", "/goods.csv", "0", "1");
		script.put("selecttype", "script");
		script.put("csvContainsHead", "1");
		script.put("executescript", "// the goods, as CSV with a header\nreturn \"region,amount\\nnorth,10\"");
		JsonNode parsed = JSON.readTree(WebHarness.post("/webMemAction/parse", script).body);
		assertTrue(parsed.toString(), parsed.get("flag").asBoolean());
		assertEquals("[\"region\",\"amount\"]", values(parsed.at("/resultData/0/children"), "name"));
	}

	@Test
	public void aLoginThatSetsTwoCookiesSendsBoth() throws Exception {
		server.createContext("/login2/goods.json", exchange -> {
			String answer = "";
			if ("POST".equals(exchange.getRequestMethod())) {
				exchange.getResponseHeaders().add("Set-Cookie", "weblogin=ok; Path=/");
				exchange.getResponseHeaders().add("Set-Cookie", "webuser=reader; Path=/");
				answer = "ok";
			} else if (Arrays.asList(String.valueOf(exchange.getRequestHeaders().getFirst("Cookie")).split("; "))
					.containsAll(Arrays.asList("weblogin=ok", "webuser=reader"))) {
				answer = "{\"rows\":[{\"region\":\"north\"}]}";
			}
			byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(bytes.length > 0 ? 200 : 403, bytes.length > 0 ? bytes.length : -1);
			exchange.getResponseBody().write(bytes);
			exchange.close();
		});
		Map<String, String> login = source("json", "/login2/goods.json", "", "");
		login.put("userName", "reader");
		login.put("userPass", "s3cret");
		JsonNode parsed = JSON.readTree(WebHarness.post("/webMemAction/parse", login).body);
		assertTrue(parsed.toString(), parsed.get("flag").asBoolean());
		assertTrue(parsed.toString(), parsed.toString().contains("\"region\""));
	}

	/** the form of a web data source of this type at this path of the test server, with the columns REGION and AMOUNT */
	private static Map<String, String> source(String type, String path, String regionPath, String amountPath) throws Exception {
		Map<String, String> m = new LinkedHashMap<String, String>();
		m.put("name", "web " + type + " " + UUID.randomUUID());
		m.put("code", "WEB_" + type.toUpperCase());
		m.put("url", base + path);
		m.put("requestType", "get");
		m.put("selecttype", "http");
		m.put("dataType", type);
		m.put("mappings", JSON.writeValueAsString(Arrays.asList(
				map("name", "REGION", "title", "地区", "type", "string", "xpath", regionPath),
				map("name", "AMOUNT", "title", "金额", "type", "number", "xpath", amountPath))));
		return m;
	}

	private static String values(JsonNode rows, String column) {
		List<String> values = new ArrayList<String>();
		for (JsonNode row : rows) {
			values.add(row.get(column).asText());
		}
		return values.toString().replace("[", "[\"").replace("]", "\"]").replace(", ", "\",\"");
	}

	private static void serve(String path, String body) {
		server.createContext(path, exchange -> {
			byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, bytes.length);
			exchange.getResponseBody().write(bytes);
			exchange.close();
		});
	}

	/** a POST of the form userName=reader, password=s3cret logs in; a GET with the login's cookie gets the body */
	private static void serveAfterLogin(String path, String body) {
		server.createContext(path, exchange -> {
			String answer = "";
			if ("POST".equals(exchange.getRequestMethod())) {
				String form = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
				if (Arrays.asList(form.split("&")).containsAll(Arrays.asList("userName=reader", "password=s3cret"))) {
					exchange.getResponseHeaders().add("Set-Cookie", "weblogin=ok; Path=/");
					answer = "ok";
				}
			} else if (String.valueOf(exchange.getRequestHeaders().getFirst("Cookie")).contains("weblogin=ok")) {
				answer = body;
			}
			byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(bytes.length > 0 ? 200 : 403, bytes.length > 0 ? bytes.length : -1);
			exchange.getResponseBody().write(bytes);
			exchange.close();
		});
	}

	private static Map<String, Object> map(Object... keyValues) {
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		for (int i = 0; i < keyValues.length; i += 2) {
			m.put((String) keyValues[i], keyValues[i + 1]);
		}
		return m;
	}
}
