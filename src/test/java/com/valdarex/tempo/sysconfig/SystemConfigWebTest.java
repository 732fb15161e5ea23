package com.valdarex.tempo.sysconfig;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.valdarex.tempo.web.WebHarness;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

import org.junit.Test;

/**
 * System configuration through HTTP: the chart themes the header page loads (/theme/tempothemes) follow a
 * theme being switched off and on, and the audit KPI page shows the login counts of the database.
 */
public class SystemConfigWebTest {

	private static final ObjectMapper JSON = new ObjectMapper();

	@Test
	public void switchingAThemeOffChangesTheThemesTheHeaderLoads() throws Exception {
		HttpURLConnection first = themes(null);
		assertEquals(200, first.getResponseCode());
		String before = read(first);
		assertTrue(before, before.contains("[\"dark\", ") && before.contains("window.TempoThemes"));
		String lastModified = first.getHeaderField("Last-Modified");
		assertEquals(304, themes(lastModified).getResponseCode());

		Thread.sleep(1100);
		try {
			assertEquals("true", WebHarness.post("/theme/updateStatus", "id", "dark", "status", "0").body);
			HttpURLConnection after = themes(lastModified); // the browser's copy is stale now
			assertEquals(200, after.getResponseCode());
			String js = read(after);
			assertTrue(js, js.matches("(?s).*\\[\"dark\", \"[^\"]*\", 0, .*"));
			assertTrue(before.matches("(?s).*\\[\"dark\", \"[^\"]*\", 1, .*"));
		} finally {
			WebHarness.post("/theme/updateStatus", "id", "dark", "status", "1");
		}
	}

	@Test
	public void auditKpiPageShowsTheLoginCountsOfTheDatabase() throws Exception {
		assertEquals(200, WebHarness.get("/auditKPIAction/view/index").status);
		JsonNode kpi = JSON.readTree(WebHarness.post("/auditKPIAction/loadData").body);
		long all;
		try (Connection c = WebHarness.platformDb(); Statement st = c.createStatement();
				ResultSet rs = st.executeQuery("select SUM(TOTALNUM) from PF_TEMPO_SYSTEMKPI")) {
			rs.next();
			all = rs.getLong(1);
		}
		assertTrue(kpi.toString(), all > 0);
		assertEquals(all, kpi.get("audit_allvisit").asLong());
		assertTrue(kpi.toString(), kpi.get("audit_dayvisit").asLong() > 0);
		assertTrue(kpi.toString(), kpi.get("audit_dayusers").toString().contains("\"code\":\"admin\""));
		assertTrue(kpi.toString(), kpi.get("audit_onlineusers").toString().contains("\"code\":\"admin\""));
	}

	@Test
	public void configurationPagesAndScriptsRender() throws Exception {
		for (String page : new String[] { "/syncAction/index", "/syncErrorAction/index", "/theme/index", "/importcommon/view/import" }) {
			assertEquals(page, 200, WebHarness.get(page).status);
		}
		assertTrue(WebHarness.get("/support/index/operator").body.contains("使用帮助"));
		// the organisation sync mappings seeded from org_sync_mapping.csv
		assertTrue(WebHarness.post("/syncAction/listall", "page", "1", "rows", "100").body.contains("\"keyCode\":\"dept_root_flag\""));
		String i18n = WebHarness.get("/i18nManager/listI18n?type=theme-webapi").body;
		assertTrue(i18n, i18n.matches("(?s).*var keys = \\{\"(theme|webapi)\":\"[0-9a-fA-F]+\",\"(theme|webapi)\":\"[0-9a-fA-F]+\"\\};.*"));
		String plugins = WebHarness.get("/plugin/listVisualPlugins").body;
		assertTrue(plugins, plugins.matches("(?s).*var digests = \\{\"graph\":\"[0-9a-fA-F]+\"\\};.*"));
	}

	private static HttpURLConnection themes(String ifModifiedSince) throws Exception {
		HttpURLConnection con = (HttpURLConnection) new URL(WebHarness.baseUrl() + "/theme/tempothemes").openConnection();
		if (ifModifiedSince != null) {
			con.setRequestProperty("If-Modified-Since", ifModifiedSince);
		}
		return con;
	}

	private static String read(HttpURLConnection con) throws Exception {
		return new String(con.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
	}
}
