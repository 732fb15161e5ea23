package com.valdarex.tempo.mail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.valdarex.tempo.utils.Des;
import com.valdarex.tempo.web.WebHarness;

import java.net.ServerSocket;

import javax.mail.internet.MimeMessage;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The mail server page: saving test-sends a mail to the sender (GreenMail as the SMTP server, with
 * an account) and saves only when it went; a wrong password or port is reported and not saved; the
 * page then shows the password masked, and saving the mask keeps the stored password.
 */
public class MailWebTest {

	private static GreenMail smtp;

	@BeforeClass
	public static void start() {
		WebHarness.start();
		smtp = new GreenMail(new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_SMTP).dynamicPort());
		smtp.start();
		smtp.setUser("tempo@localhost", "tempo@localhost", "secret");
	}

	@AfterClass
	public static void stop() {
		smtp.stop();
	}

	@Test
	public void testSendThenSaveAndWrongSettingsReported() throws Exception {
		int port = smtp.getSmtp().getPort();

		JsonNode wrongPassword = save(port, Des.strEnc("wrong", "A1", "b1", "C1"));
		assertFalse(wrongPassword.get("status").asBoolean());
		assertEquals("邮箱账户信息验证失败，请检查邮箱地址，密码（授权码）是否正确", wrongPassword.get("msg").asText());
		int closedPort;
		try (ServerSocket s = new ServerSocket(0)) {
			closedPort = s.getLocalPort();
		}
		JsonNode wrongPort = save(closedPort, Des.strEnc("secret", "A1", "b1", "C1"));
		assertFalse(wrongPort.get("status").asBoolean());
		assertTrue(wrongPort.get("msg").asText(), wrongPort.get("msg").asText().startsWith("邮箱服务器连接失败"));
		assertEquals(0, smtp.getReceivedMessages().length);

		assertTrue(save(port, Des.strEnc("secret", "A1", "b1", "C1")).get("status").asBoolean());
		assertTrue(smtp.waitForIncomingEmail(5000, 1));
		MimeMessage sent = smtp.getReceivedMessages()[0];
		assertEquals("测试邮件", sent.getSubject());
		assertEquals("tempo@localhost", sent.getAllRecipients()[0].toString());

		JsonNode shown = new ObjectMapper().readTree(WebHarness.get("/mail/getMailInfo").body);
		assertEquals(port, shown.get("port").asInt());
		String mask = shown.get("password").asText();
		assertFalse(mask.isEmpty() || "secret".equals(mask));
		assertTrue(save(port, Des.strEnc(mask, "A1", "b1", "C1")).get("status").asBoolean());
		assertTrue(smtp.waitForIncomingEmail(5000, 2));

		WebHarness.Response page = WebHarness.get("/mail/view/index");
		assertEquals(page.toString(), 200, page.status);
		assertTrue(page.body, page.body.contains("value=\"" + port + "\""));
	}

	private static JsonNode save(int port, String password) throws Exception {
		String info = "{\"host\":\"127.0.0.1\",\"port\":" + port + ",\"from\":\"tempo@localhost\",\"password\":\""
				+ password + "\",\"enableSSL\":0,\"mailTemplate\":\"订阅的成果已更新\"}";
		return new ObjectMapper().readTree(WebHarness.post("/mail/save", "info", info).body);
	}
}
