package com.valdarex.tempo.schedule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.valdarex.tempo.logclear.job.ClearLogJob;
import com.valdarex.tempo.schedule.model.TriggerRole;
import com.valdarex.tempo.schedule.service.ITriggerService;
import com.valdarex.tempo.utils.DateUtils;
import com.valdarex.tempo.utils.MupBeanUtils;
import com.valdarex.tempo.web.WebHarness;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Date;

import org.apache.shiro.SecurityUtils;
import org.apache.shiro.UnavailableSecurityManagerException;
import org.apache.shiro.mgt.DefaultSecurityManager;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A schedule on the platform's Quartz (JDBC job store in the platform database): it does not run while
 * paused, runs once restarted and writes its run log, which the schedule list shows over HTTP.
 */
public class ScheduleWebTest {

	@BeforeClass
	public static void start() {
		WebHarness.start();
		try {
			SecurityUtils.getSecurityManager();
		} catch (UnavailableSecurityManagerException e) {
			// what the security configuration gives the services (TriggerServiceImpl.create reads the session)
			SecurityUtils.setSecurityManager(new DefaultSecurityManager());
		}
	}

	@Test
	public void scheduleRunsAndLogsButNotWhilePaused() throws Exception {
		ITriggerService triggers = MupBeanUtils.getBean(ITriggerService.class);

		// every minute from 10 s from now (time to pause it first)
		Date start = new Date((System.currentTimeMillis() / 1000 + 10) * 1000);
		TriggerRole role = new TriggerRole();
		role.setName("schedule-test-" + System.nanoTime());
		role.setTriggertype("-2");
		role.setInterval("1");
		role.setStarttime(DateUtils.format(start, "yyyy-MM-dd"));
		role.setStime(DateUtils.format(start, "HH:mm:ss"));
		role.setPriority("5");
		assertTrue(triggers.create(role));
		String id = role.getId();
		String group = id + "_flowjob_group";
		// as a published flow is scheduled: the job class given, here the platform's clear-log job
		triggers.run(id, id, group, ClearLogJob.class);
		triggers.pauseTrigger(id, id, group);

		Thread.sleep(start.getTime() + 3000 - System.currentTimeMillis());
		assertEquals(0, runs(id, ""));
		JsonNode paused = listed(role.getName());
		assertEquals("PAUSED", paused.get("status").asText());
		assertEquals(DateUtils.format(start, "yyyy-MM-dd HH:mm:ss"), paused.get("nexttime").asText());

		triggers.restartTrigger(id, id, group);
		long end = System.currentTimeMillis() + 30000;
		while (runs(id, " and RUNRESULT = 1") == 0) {
			assertTrue("no run after restart", System.currentTimeMillis() < end);
			Thread.sleep(200);
		}
		JsonNode row = listed(role.getName());
		assertEquals(row.toString(), 1, row.get("successCount").asInt());
		assertEquals(1, row.get("logs").size());
		assertEquals(DateUtils.format(new Date(start.getTime() + 60000), "yyyy-MM-dd HH:mm:ss"), row.get("nexttime").asText());

		triggers.remove(id, id, group);
		assertEquals(0, listedCount(role.getName()));

		WebHarness.Response page = WebHarness.get("/schedule/view/index");
		assertEquals(page.toString(), 200, page.status);
		assertTrue(page.body, page.body.contains("<title>调度任务</title>"));
	}

	@Test
	public void schedulePageSavesPausesRestartsAndDeletes() throws Exception {
		String name = "script-schedule-test-" + System.nanoTime();
		String trigger = "{\"name\":\"" + name + "\",\"jobcode\":\"script\",\"triggertype\":\"-2\",\"interval\":\"5\","
				+ "\"starttime\":\"2099-01-01\",\"stime\":\"08:00:00\",\"priority\":\"5\",\"param\":\"{\\\"code\\\":\\\"echo\\\"}\"}";
		assertTrue(new ObjectMapper().readTree(WebHarness.post("/schedule/save", "trigger", trigger).body).get("scuccess").asBoolean());
		// a second schedule of the same name is refused
		assertEquals("名称已存在", new ObjectMapper().readTree(WebHarness.post("/schedule/save", "trigger", trigger).body).get("msg").asText());
		JsonNode row = listed("script", name);
		assertEquals("WAITING", row.get("status").asText());
		assertEquals("2099-01-01 08:00:00", row.get("nexttime").asText());
		String id = row.get("id").asText();

		assertEquals("0", WebHarness.post("/schedule/pause", "id", id).body);
		assertEquals("PAUSED", listed("script", name).get("status").asText());
		assertEquals(200, WebHarness.post("/schedule/restart", "id", id).status);
		assertEquals("WAITING", listed("script", name).get("status").asText());
		assertEquals(200, WebHarness.post("/schedule/delete", "id", id).status);
		assertEquals(0, listedCount("script", name));
		assertEquals(0, quartzTriggers(id));
	}

	@Test
	public void aYearlyScheduleIsSavedOnItsStartDate() throws Exception {
		String name = "yearly-schedule-test-" + System.nanoTime();
		String trigger = "{\"name\":\"" + name + "\",\"jobcode\":\"script\",\"triggertype\":\"5\",\"interval\":\"1\","
				+ "\"starttime\":\"2030-03-15\",\"stime\":\"08:00:00\",\"priority\":\"5\",\"param\":\"{\\\"code\\\":\\\"echo\\\"}\"}";
		WebHarness.Response saved = WebHarness.post("/schedule/save", "trigger", trigger);
		assertEquals(saved.toString(), 200, saved.status);
		assertTrue(saved.body, new ObjectMapper().readTree(saved.body).get("scuccess").asBoolean());
		JsonNode row = listed("script", name);
		assertEquals("WAITING", row.get("status").asText());
		String id = row.get("id").asText();
		// every year on 15 March, from 2030 on
		String cron = cronExpression(id);
		assertTrue(cron, cron.endsWith(" 15 3 ? 2030/1"));
		assertEquals(200, WebHarness.post("/schedule/delete", "id", id).status);
		assertEquals(0, quartzTriggers(id));
	}

	private static JsonNode listed(String name) throws Exception {
		return listed(null, name);
	}

	/** the schedule's row of the schedule list (type: the job code; none for flow schedules) */
	private static JsonNode listed(String type, String name) throws Exception {
		JsonNode rows = list(type, name);
		assertEquals(rows.toString(), 1, rows.size());
		return rows.get(0);
	}

	private static int listedCount(String name) throws Exception {
		return listedCount(null, name);
	}

	private static int listedCount(String type, String name) throws Exception {
		return list(type, name).size();
	}

	private static JsonNode list(String type, String name) throws Exception {
		WebHarness.Response r = type == null
				? WebHarness.post("/schedule/page", "name", name, "page", "1", "rows", "10")
				: WebHarness.post("/schedule/page", "type", type, "name", name, "page", "1", "rows", "10");
		return new ObjectMapper().readTree(r.body).get("rows");
	}

	private static long quartzTriggers(String jobName) throws Exception {
		try (Connection c = WebHarness.platformDb();
				PreparedStatement ps = c.prepareStatement("select count(*) from QRTZ_TRIGGERS where JOB_NAME = ?")) {
			ps.setString(1, jobName);
			try (ResultSet rs = ps.executeQuery()) {
				rs.next();
				return rs.getLong(1);
			}
		}
	}

	/** the cron expression Quartz holds for the schedule */
	private static String cronExpression(String triggerName) throws Exception {
		try (Connection c = WebHarness.platformDb();
				PreparedStatement ps = c.prepareStatement("select CRON_EXPRESSION from QRTZ_CRON_TRIGGERS where TRIGGER_NAME = ?")) {
			ps.setString(1, triggerName);
			try (ResultSet rs = ps.executeQuery()) {
				return rs.next() ? rs.getString(1) : null;
			}
		}
	}

	/** rows of the schedule's run log (with the given condition) */
	private static long runs(String triggerId, String condition) throws Exception {
		try (Connection c = WebHarness.platformDb();
				PreparedStatement ps = c.prepareStatement("select count(*) from PF_TEMPO_SCHEDULE_LOG where TRIGID = ?" + condition)) {
			ps.setString(1, triggerId);
			try (ResultSet rs = ps.executeQuery()) {
				rs.next();
				return rs.getLong(1);
			}
		}
	}
}
