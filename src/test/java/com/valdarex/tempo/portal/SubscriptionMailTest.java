package com.valdarex.tempo.portal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static com.valdarex.tempo.web.WebHarness.sql;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.valdarex.tempo.pa.mail.job.InitSendMailJob;
import com.valdarex.tempo.pa.mail.model.MsgRecords;
import com.valdarex.tempo.pa.mail.msg.service.ITableMsgService;
import com.valdarex.tempo.utils.DateUtils;
import com.valdarex.tempo.utils.MupBeanUtils;
import com.valdarex.tempo.web.WebHarness;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeUtility;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.quartz.JobKey;
import org.quartz.Scheduler;

/**
 * A user subscribes to a published scene whose table the data platform reports as updated today;
 * when the subscription mail job fires, the scene is captured (stand-in of stubs/phantomjs, which
 * PHANTOMJS_HOME names) and mailed to the user (GreenMail) with the capture in the text and as
 * attachment; the subscription manager then shows it as sent today, so it does not meet the mail
 * condition again.
 */
public class SubscriptionMailTest {

	private static GreenMail smtp;
	private static final String ID = "subtest" + System.nanoTime() % 1000000;
	private static final String NAME = "订阅测试场景" + ID;

	@BeforeClass
	public static void start() throws Exception {
		WebHarness.start();
		smtp = new GreenMail(new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_SMTP).dynamicPort());
		smtp.start();
		String info = "{\"host\":\"127.0.0.1\",\"port\":" + smtp.getSmtp().getPort()
				+ ",\"from\":\"tempo@localhost\",\"password\":\"\",\"enableSSL\":0,\"mailTemplate\":\"您订阅的成果已更新\"}";
		assertTrue(WebHarness.post("/mail/save", "info", info).body.contains("\"status\":true"));
		smtp.purgeEmailFromAllMailboxes(); // the test mail of the save
		// a data source, a published scene on one of its tables, the user's mail address
		sql("insert into PF_TEMPO_DATASOURCE (ID, SOURCE_CODE, NAME) values (?, ?, ?)", ID, ID.toUpperCase(), ID);
		sql("insert into PF_TEMPO_RUNTIME_RESOURCE (ID, PARENT_ID, CODE, NAME, TYPE, DEVICE, TABLES, HAS_RESOURCETREE)"
				+ " values (?, ?, ?, ?, 'scene', 'desktop', ?, '0')", ID, "app" + ID, ID, NAME, ID + ".cat.sales_schema.sales.table");
		sql("insert into PF_TEMPO_ACHIEVE_RESOURCE (ID, PARENT_ID, CODE, NAME, TYPE, DEVICE) values (?, ?, ?, ?, 'scene', 'desktop')",
				ID, "app" + ID, ID, NAME);
		sql("update PF_ORG_USER set EMAIL = ? where ID = 'admin'", "admin@localhost");
	}

	@AfterClass
	public static void stop() throws Exception {
		smtp.stop();
		sql("delete from PF_TEMPO_SUBSCRIBESEND where SUBSCRIBEID in (select ID from PF_TEMPO_SUBSCRIBE where CODE = ?)", ID);
		sql("delete from PF_TEMPO_SUBSCRIBE where CODE = ?", ID);
		sql("delete from PF_TEMPO_TABLE_MSG where DS_NAME = ?", ID.toUpperCase());
		sql("delete from PF_TEMPO_ACHIEVE_RESOURCE where ID = ?", ID);
		sql("delete from PF_TEMPO_RUNTIME_RESOURCE where ID = ?", ID);
		sql("delete from PF_TEMPO_DATASOURCE where ID = ?", ID);
		sql("update PF_ORG_USER set EMAIL = null where ID = 'admin'");
	}

	@Test
	public void subscriptionMailedWhenItsScheduleFires() throws Exception {
		MsgRecords update = new MsgRecords();
		update.setDsName(ID.toUpperCase());
		update.setSchemaName("sales_schema");
		update.setTableName("sales");
		update.setFrequency("40");
		update.setBsTime(DateUtils.getCurrDateStr());
		MupBeanUtils.getBean(ITableMsgService.class).saveOrUpdate(update);
		assertEquals("true", WebHarness.post("/subscribe/subscribeBycode", "code", ID, "isSubOrCollect", "subscribe", "value", "1",
				"type", "scene").body);

		Scheduler scheduler = MupBeanUtils.getBean(Scheduler.class);
		scheduler.triggerJob(JobKey.jobKey(InitSendMailJob.PA_SEND_MAIL_JOB_ID, InitSendMailJob.PA_SEND_MAIL_JOB_GROUPID));
		assertTrue("no subscription mail", smtp.waitForIncomingEmail(90000, 1));
		MimeMessage mail = smtp.getReceivedMessages()[0];
		assertEquals(NAME, mail.getSubject());
		assertEquals("admin@localhost", mail.getAllRecipients()[0].toString());
		List<String> attachments = new ArrayList<>();
		List<String> images = new ArrayList<>();
		parts(mail, attachments, images);
		assertEquals(java.util.Arrays.asList(NAME + ".jpeg"), attachments);
		assertEquals(1, images.size());

		long end = System.currentTimeMillis() + 10000;
		while (!DateUtils.getCurrDateStr().equals(sentOn())) {
			assertTrue("send not recorded", System.currentTimeMillis() < end);
			Thread.sleep(200);
		}
		JsonNode info = new ObjectMapper().readTree(WebHarness.post("/subscribeManager/getSingleSubscribeInfo", "resourceCode", ID).body);
		assertEquals(info.toString(), "今天", info.get("hasSendTime").asText());
		assertTrue(info.toString(), info.get("meetingLog").toString().contains("今天已经发送过邮件"));
		assertEquals("admin@localhost", info.get("shareTarget").get(0).get("email").asText());
		WebHarness.Response page = WebHarness.get("/subscribeManager/index");
		assertEquals(page.toString(), 200, page.status);

		// a table with no schema (ES) reported again with a new frequency: its one record is updated
		MsgRecords es = new MsgRecords();
		es.setDsName(ID.toUpperCase());
		es.setTableName("es_index");
		es.setFrequency("40");
		es.setBsTime(DateUtils.getCurrDateStr());
		MupBeanUtils.getBean(ITableMsgService.class).saveOrUpdate(es);
		es.setFrequency("50");
		MupBeanUtils.getBean(ITableMsgService.class).saveOrUpdate(es);
		assertEquals("[50]", frequencies("es_index"));
	}

	/** attachment file names and inline images of a mail */
	private static void parts(Part part, List<String> attachments, List<String> images) throws Exception {
		if (part.getContent() instanceof Multipart) {
			Multipart multipart = (Multipart) part.getContent();
			for (int i = 0; i < multipart.getCount(); i++) {
				parts(multipart.getBodyPart(i), attachments, images);
			}
		} else if (Part.ATTACHMENT.equalsIgnoreCase(part.getDisposition())) {
			attachments.add(MimeUtility.decodeText(part.getFileName()));
		} else if (Part.INLINE.equalsIgnoreCase(part.getDisposition()) && part.isMimeType("image/*")) {
			images.add(part.getFileName());
		}
	}

	/** the frequencies of the records of a table of the test's data source */
	private static String frequencies(String table) throws Exception {
		List<String> found = new ArrayList<>();
		try (Connection c = WebHarness.platformDb();
				PreparedStatement ps = c.prepareStatement("select FREQUENCY from PF_TEMPO_TABLE_MSG where DS_NAME = ? and TABLE_NAME = ?")) {
			ps.setString(1, ID.toUpperCase());
			ps.setString(2, table);
			try (ResultSet rs = ps.executeQuery()) {
				while (rs.next()) {
					found.add(rs.getString(1));
				}
			}
		}
		return found.toString();
	}

	/** the send date recorded for the subscription */
	private static String sentOn() throws Exception {
		try (Connection c = WebHarness.platformDb(); PreparedStatement ps = c.prepareStatement("select s.SENDTIME from PF_TEMPO_SUBSCRIBESEND s"
				+ " join PF_TEMPO_SUBSCRIBE sub on sub.ID = s.SUBSCRIBEID where sub.CODE = ?")) {
			ps.setString(1, ID);
			try (ResultSet rs = ps.executeQuery()) {
				return rs.next() ? rs.getString(1) : null;
			}
		}
	}
}
