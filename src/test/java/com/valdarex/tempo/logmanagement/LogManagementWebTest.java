package com.valdarex.tempo.logmanagement;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static com.valdarex.tempo.web.WebHarness.sql;

import com.valdarex.tempo.logclear.job.InitClearLogJob;
import com.valdarex.tempo.quartz.service.QuartzManagerService;
import com.valdarex.tempo.utils.MupBeanUtils;
import com.valdarex.tempo.web.WebHarness;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import org.junit.Test;

/**
 * Log management over HTTP (list, statistics, export as zip, import of that zip) and the clear-log job,
 * on the platform database.
 */
public class LogManagementWebTest {

	private static final String LOG_MANAGE = "日志管理";

	private static final ObjectMapper JSON = new ObjectMapper();

	@Test
	public void actionLogIsListedExportedAndImportedBack() throws Exception {
		sql("delete from PF_TEMPO_LOG where FUNCMODULE = ?", LOG_MANAGE);
		// the listing is itself an action that writes a log (asynchronously)
		assertEquals(200, list().status);
		waitFor(() -> count("select count(*) from PF_TEMPO_LOG where FUNCMODULE = ?", LOG_MANAGE) > 0);
		JsonNode row = JSON.readTree(list().body).get("rows").get(0);
		String id = row.get("id").asText();
		assertEquals("查询操作日志", row.get("message").asText());
		assertEquals("4", row.get("module").asText());

		JsonNode stats = JSON.readTree(WebHarness.post("/logManagement/listLogStatistics", "funcType", LOG_MANAGE,
				"page", "1", "rows", "10").body);
		assertTrue(stats.toString(), stats.get("rows").get(0).get("num").asLong() >= 1);

		// more rows than numPerFile: one csv per row, in a zip
		byte[] zip = download("/logManagement/export?numPerFile=1");
		List<String> lines = new ArrayList<>();
		try (ZipInputStream in = new ZipInputStream(new java.io.ByteArrayInputStream(zip))) {
			for (ZipEntry e = in.getNextEntry(); e != null; e = in.getNextEntry()) {
				for (String line : new String(in.readAllBytes(), Charset.forName("GBK")).split("\r?\n")) {
					lines.add(line);
				}
			}
		}
		assertTrue(lines.toString(), lines.stream().anyMatch(l -> l.startsWith(id + ",") && l.contains("查询操作日志")));

		sql("delete from PF_TEMPO_LOG where ID = ?", id);
		assertEquals("true", upload("/logManagement/import", "log", "log.zip", zip));
		assertEquals(1, count("select count(*) from PF_TEMPO_LOG where ID = ? and MESSAGE = ? and MODULE = '4' and STATUS = '1'",
				id, "查询操作日志"));

		WebHarness.Response page = WebHarness.get("/logManagement/view/index");
		assertEquals(page.toString(), 200, page.status);
		assertTrue(page.body, page.body.contains("<title>日志管理</title>"));
		page = WebHarness.get("/logManagement/view/logstatistics");
		assertTrue(page.toString(), page.status == 200 && page.body.contains("<title>日志统计</title>"));
	}

	@Test
	public void messageWithDateAndCommentWithCommaComeBackFromExportAndImport() throws Exception {
		WebHarness.start();
		String id = "log-csv-roundtrip-test";
		String message = "任务于 2024-01-02 03:04:05 完成";
		String comments = "备注一, 备注二";
		sql("delete from PF_TEMPO_LOG where ID = ?", id);
		sql("insert into PF_TEMPO_LOG (ID, FUNCMODULE, MODULE, MESSAGE, COMMENTS, STATUS, OPERATION, TYPE, LOGLEVEL, CREATETIME)"
				+ " values (?, ?, '4', ?, ?, '1', '0', '0', 1, ?)", id, LOG_MANAGE, message, comments,
				new Timestamp(System.currentTimeMillis()));
		assertEquals(200, list().status);
		byte[] csv = download("/logManagement/export");
		sql("delete from PF_TEMPO_LOG where ID = ?", id);
		assertEquals("true", upload("/logManagement/import", "log", "log.csv", csv));
		assertEquals(1, count("select count(*) from PF_TEMPO_LOG where ID = ? and MESSAGE = ? and COMMENTS = ?", id, message,
				comments));
		sql("delete from PF_TEMPO_LOG where ID = ?", id);
	}

	@Test
	public void clearLogJobRemovesRowsOlderThanTheKeptDays() throws Exception {
		WebHarness.start();
		String module = "clear-log-test";
		sql("delete from PF_TEMPO_LOG where FUNCMODULE = ?", module);
		long day = 24 * 3600 * 1000L;
		sql("insert into PF_TEMPO_LOG (ID, FUNCMODULE, CREATETIME) values (?, ?, ?)", "clear-log-test-old", module,
				new Timestamp(System.currentTimeMillis() - 400 * day));
		sql("insert into PF_TEMPO_LOG (ID, FUNCMODULE, CREATETIME) values (?, ?, ?)", "clear-log-test-new", module,
				new Timestamp(System.currentTimeMillis() - day / 24));
		Timestamp before = new Timestamp(System.currentTimeMillis() - 1000);

		// the job the platform schedules at start (InitClearLogJob), run now through the scheduler
		MupBeanUtils.getBean(QuartzManagerService.class).manualJob(InitClearLogJob.CLEAR_SYSATEM_LOG_JOB_ID,
				InitClearLogJob.CLEAR_SYSATEM_LOG_JOB_GROUPID, InitClearLogJob.CLEAR_SYSATEM_LOG_TRIGGER_ID,
				InitClearLogJob.CLEAR_SYSATEM_LOG_TRIGGER_GROUPID);
		waitFor(() -> count("select count(*) from PF_TEMPO_SCHEDULE_LOG where JOBNAME = ? and RUNTIME >= ? and RUNRESULT = 1",
				InitClearLogJob.CLEAR_SYSATEM_LOG_JOB_ID, before) > 0);
		assertEquals(0, count("select count(*) from PF_TEMPO_LOG where ID = ?", "clear-log-test-old"));
		assertEquals(1, count("select count(*) from PF_TEMPO_LOG where ID = ?", "clear-log-test-new"));
		sql("delete from PF_TEMPO_LOG where FUNCMODULE = ?", module);
	}

	private static WebHarness.Response list() {
		return WebHarness.post("/logManagement/listLogManagement", "functionModel", LOG_MANAGE, "page", "1", "rows", "100",
				"sidx", "createTime", "sord", "asc");
	}

	// ---------------------------------------------------------------- HTTP with bytes (the harness's session)

	private static byte[] download(String path) throws Exception {
		HttpURLConnection con = (HttpURLConnection) new URL(WebHarness.baseUrl() + path).openConnection();
		assertEquals(200, con.getResponseCode());
		try (InputStream in = con.getInputStream()) {
			return in.readAllBytes();
		}
	}

	private static String upload(String path, String field, String fileName, byte[] content) throws Exception {
		WebHarness.Response r = WebHarness.upload(path, field, fileName, content);
		assertEquals(r.toString(), 200, r.status);
		return r.body;
	}

	// ---------------------------------------------------------------- database

	static long count(String sql, Object... params) {
		try (Connection c = WebHarness.platformDb(); PreparedStatement ps = c.prepareStatement(sql)) {
			for (int i = 0; i < params.length; i++) {
				ps.setObject(i + 1, params[i]);
			}
			try (ResultSet rs = ps.executeQuery()) {
				rs.next();
				return rs.getLong(1);
			}
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	interface Condition {
		boolean holds() throws Exception;
	}

	/** waits up to 30 s */
	static void waitFor(Condition condition) throws Exception {
		long end = System.currentTimeMillis() + 30000;
		while (!condition.holds()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(200);
		}
	}
}
