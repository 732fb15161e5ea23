package com.valdarex.tempo.webapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static com.valdarex.tempo.web.WebHarness.sql;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.valdarex.tempo.base.config.LoadProperties;
import com.valdarex.tempo.mine.jobproxy.MineProcess;
import com.valdarex.tempo.mine.jobproxy.TempoJobProcessManager;
import com.valdarex.tempo.utils.TempoCipher;
import com.valdarex.tempo.web.WebHarness;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Base64;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The interfaces for other systems: client codes issued on the API page, the organisation sync over
 * /webapi/org/sync (a valid request id adds the department, an invalid or disabled one is refused),
 * the SOAP services on /ws/* (WSDL, the user sync adding an employee, the KPI service answering
 * a valid request id with the users logged in today), and /webapi/minews reaching only the runs of
 * the service called.
 */
public class WebApiSyncWebTest {

	private static final ObjectMapper JSON = new ObjectMapper();

	private static final String SUFFIX = Long.toString(System.nanoTime() % 1000000000L, 36);

	private static final String ROOT = "R" + SUFFIX;

	private static final String DEPT = "D" + SUFFIX;

	private static final String DEPT2 = "E" + SUFFIX;

	private static final String CLIENT = "c" + SUFFIX;

	@BeforeClass
	public static void rootOrganisationAndClientCodes() throws Exception {
		JsonNode root = json(WebHarness.post("/org/save", "org", "{\"name\":\"sync root " + SUFFIX + "\",\"simpleName\":\"r\",\"deptCode\":\""
				+ ROOT + "\",\"parentId\":\"1\",\"dLevel\":\"0\",\"sort\":1}"));
		assertTrue(root.toString(), root.get("success").asBoolean());
		for (String api : new String[] { "systemOrgSyncRestfulApi", "systemUserSyncWebserviceApi", "systemKPIWebserviceApi",
				"flowPublishServiceInvokeApi" }) {
			String sk = WebHarness.post("/api/view/gen", "clientCode", CLIENT, "apiId", api).body;
			assertEquals("true", WebHarness.post("/api/view/saveCodeInfo", "apiId", api, "clientCode", CLIENT, "skCode", sk, "status", "1").body);
		}
	}

	@AfterClass
	public static void cleanUp() throws Exception {
		sql("delete from PF_USER_INFO where USER_ID in (select ID from PF_ORG_USER where CODE in (?, ?, ?))", "U" + SUFFIX, "V" + SUFFIX, "W" + SUFFIX);
		sql("delete from PF_ORG_USER where CODE in (?, ?, ?)", "U" + SUFFIX, "V" + SUFFIX, "W" + SUFFIX);
		sql("delete from PF_TEMPO_FlOWPUB_SER_AUTH where AUTHID = ?", CLIENT);
		sql("delete from PF_TEMPO_FlOWPUB_SERVLOG where SERVICEID in (?, ?)", "S" + SUFFIX, "T" + SUFFIX);
		sql("delete from PF_ORG_DEPARTMENT where DEPTCODE in (?, ?, ?)", DEPT, DEPT2, ROOT);
		sql("delete from PF_TEMPO_APICODE_INFO where CLIENT_CODE = ?", CLIENT);
	}

	@Test
	public void orgSyncAddsTheDepartmentForAValidRequestIdOnly() throws Exception {
		String orgInfo = "<ROOT><ROOTORGCODE>" + ROOT + "</ROOTORGCODE><ORG><ORG_CODE>" + DEPT + "</ORG_CODE><ORG_NAME>sync dept " + SUFFIX
				+ "</ORG_NAME><ORG_SIMPLENAME>sd</ORG_SIMPLENAME><ORG_PARENT_CODE>" + ROOT + "</ORG_PARENT_CODE><ORG_DLEVEL>1</ORG_DLEVEL>"
				+ "<ORG_SORT>2</ORG_SORT></ORG></ROOT>";
		String sk = WebHarness.post("/api/view/gen", "clientCode", CLIENT, "apiId", "systemOrgSyncRestfulApi").body;
		// refused: a wrong call code, a request older than five minutes, a client code of another API
		String[] refused = { requestId(CLIENT, "0000000", System.currentTimeMillis()), requestId(CLIENT, sk, System.currentTimeMillis() - 600000),
				requestId("other" + SUFFIX, sk, System.currentTimeMillis()), "" };
		for (String requestId : refused) {
			assertFalse(requestId, "1".equals(WebHarness.post("/webapi/org/sync", "requestId", requestId, "orgInfo", orgInfo).body));
		}
		assertEquals(0, children(ROOT).size());

		// an unknown root organisation: the sync answers why and the sync error log keeps it
		int logged = json(WebHarness.post("/syncErrorAction/listall", "page", "1", "rows", "10")).get("records").asInt();
		assertEquals("组织同步：同步失败，所属根组织不存在", WebHarness.post("/webapi/org/sync", "requestId", requestId(CLIENT, sk, System.currentTimeMillis()),
				"orgInfo", orgInfo.replace("<ROOTORGCODE>" + ROOT, "<ROOTORGCODE>nowhere")).body);
		assertEquals(logged + 1, json(WebHarness.post("/syncErrorAction/listall", "page", "1", "rows", "10")).get("records").asInt());

		// a disabled client code is refused until it is enabled again
		WebHarness.post("/api/view/updateStatus", "apiId", "systemOrgSyncRestfulApi", "clientCode", CLIENT, "status", "false");
		assertFalse("1".equals(WebHarness.post("/webapi/org/sync", "requestId", requestId(CLIENT, sk, System.currentTimeMillis()), "orgInfo", orgInfo).body));
		WebHarness.post("/api/view/updateStatus", "apiId", "systemOrgSyncRestfulApi", "clientCode", CLIENT, "status", "true");

		assertEquals("1", WebHarness.post("/webapi/org/sync", "requestId", requestId(CLIENT, sk, System.currentTimeMillis()), "orgInfo", orgInfo).body);
		JsonNode dept = children(ROOT).get(0);
		assertEquals(DEPT, dept.get("deptCode").asText());
		assertEquals("sync dept " + SUFFIX, dept.get("name").asText());
		assertEquals("1", dept.get("dLevel").asText());

		// a batch whose parent codes are all in it, in a cycle, is refused and the stored parents stay
		assertEquals("1", WebHarness.post("/webapi/org/sync", "requestId", requestId(CLIENT, sk, System.currentTimeMillis()), "orgInfo",
				"<ROOT><ROOTORGCODE>" + ROOT + "</ROOTORGCODE>" + org(DEPT2, ROOT) + "</ROOT>").body);
		assertEquals("组织同步：同步失败，数据中存在循环引用(如A的父级组织是B,B的父级组织为A)", WebHarness.post("/webapi/org/sync", "requestId",
				requestId(CLIENT, sk, System.currentTimeMillis()), "orgInfo",
				"<ROOT><ROOTORGCODE>" + ROOT + "</ROOTORGCODE>" + org(DEPT, DEPT2) + org(DEPT2, DEPT) + "</ROOT>").body);
		assertEquals(2, children(ROOT).size());

		// the API page lists the interfaces and the client's code
		assertEquals(200, WebHarness.get("/api/view/index").status);
		JsonNode codes = json(WebHarness.post("/api/view/listApiCodeInfos", "apiId", "systemOrgSyncRestfulApi", "page", "1", "rows", "100"));
		assertTrue(codes.toString(), codes.toString().contains("\"clientCode\":\"" + CLIENT + "\""));
	}

	@Test
	public void soapServicesPublishTheirWsdlAndAnswer() throws Exception {
		for (String service : new String[] { "systemUserSyncWebService", "systemOrgSyncWebService", "systemKPIWebService", "syncUserWebService",
				"syncResourceWebService" }) {
			WebHarness.Response wsdl = WebHarness.get("/ws/" + service + "?wsdl");
			assertEquals(service, 200, wsdl.status);
			assertTrue(service, wsdl.body.contains("<service name=\"" + service + "\""));
		}

		// the user sync adds an employee (login name = code) to an organisation of the root
		String sk = WebHarness.post("/api/view/gen", "clientCode", CLIENT, "apiId", "systemUserSyncWebserviceApi").body;
		String ns = "http://localhost:8080/ws/systemUserSyncWebService";
		String userInfo = "<ROOT><ROOTORGCODE>" + ROOT + "</ROOTORGCODE><USER><RY_STAFFNAME>sync user " + SUFFIX + "</RY_STAFFNAME><RY_STAFFCODE>U"
				+ SUFFIX + "</RY_STAFFCODE><RY_DEPARTMENTCODE>" + ROOT + "</RY_DEPARTMENTCODE><RY_SEX>女</RY_SEX></USER></ROOT>";
		String answer = soap("systemUserSyncWebService", "<s:sync xmlns:s=\"" + ns + "\"><s:arg0>" + requestId(CLIENT, sk, System.currentTimeMillis())
				+ "</s:arg0><s:arg1>" + escape(userInfo) + "</s:arg1></s:sync>");
		assertTrue(answer, answer.contains("<return>1</return>"));
		JsonNode users = json(WebHarness.post("/orguser/listOrgUser", "name", "sync user " + SUFFIX, "page", "1", "rows", "10")).get("rows");
		assertEquals(1, users.size());
		assertEquals("U" + SUFFIX, users.get(0).get("code").asText());
		assertEquals(2, users.get(0).get("sex").asInt());

		// a sync with a password sets it; a later one without a password keeps it
		String initial = password("U" + SUFFIX);
		String synced = null;
		for (String sync : new String[] { userInfo.replace("</USER>", "<RY_PASSWORD>Synced-1</RY_PASSWORD></USER>"), userInfo }) {
			answer = soap("systemUserSyncWebService", "<s:sync xmlns:s=\"" + ns + "\"><s:arg0>" + requestId(CLIENT, sk, System.currentTimeMillis())
					+ "</s:arg0><s:arg1>" + escape(sync) + "</s:arg1></s:sync>");
			assertTrue(answer, answer.contains("<return>1</return>"));
			if (synced == null) {
				synced = password("U" + SUFFIX);
				assertFalse(synced, initial.equals(synced));
			}
		}
		assertEquals(synced, password("U" + SUFFIX));

		// the KPI service answers a valid request id (arg1) with the users logged in today (the harness's
		// administrator, by name); without one it answers no data
		String kpiSk = WebHarness.post("/api/view/gen", "clientCode", CLIENT, "apiId", "systemKPIWebserviceApi").body;
		String kpiCall = "<s:getKPIValue xmlns:s=\"http://localhost:8080/ws/systemKPIWebService\"><arg0>"
				+ escape("<info><api name=\"BusinessSystemLoginRoll\"/></info>") + "</arg0>";
		String kpi = soap("systemKPIWebService", kpiCall + "</s:getKPIValue>");
		assertFalse(kpi, kpi.contains("LOGINUSER"));
		kpi = soap("systemKPIWebService", kpiCall + "<arg1>" + requestId(CLIENT, kpiSk, System.currentTimeMillis()) + "</arg1></s:getKPIValue>");
		assertTrue(kpi, kpi.contains("LOGINUSER") && kpi.contains("USERINFO") && kpi.contains("&lt;NAME>系统管理员&lt;/NAME>"));
	}

	@Test
	public void newSyncedLoginsGetTheGivenPasswordOrTheInitialOneOfTheSetting() throws Exception {
		String sk = WebHarness.post("/api/view/gen", "clientCode", CLIENT, "apiId", "systemUserSyncWebserviceApi").body;
		// V comes without a password, W with one
		String userInfo = "<ROOT><ROOTORGCODE>" + ROOT + "</ROOTORGCODE><USER><RY_STAFFNAME>sync initial " + SUFFIX + "</RY_STAFFNAME><RY_STAFFCODE>V"
				+ SUFFIX + "</RY_STAFFCODE><RY_DEPARTMENTCODE>" + ROOT + "</RY_DEPARTMENTCODE></USER><USER><RY_STAFFNAME>sync given " + SUFFIX
				+ "</RY_STAFFNAME><RY_STAFFCODE>W" + SUFFIX + "</RY_STAFFCODE><RY_DEPARTMENTCODE>" + ROOT + "</RY_DEPARTMENTCODE>"
				+ "<RY_PASSWORD>Synced-1</RY_PASSWORD></USER></ROOT>";
		String before = LoadProperties.getPro("tempo_security_initPassword");
		LoadProperties.setPro("tempo_security_initPassword", "Initial-7");
		try {
			String answer = soap("systemUserSyncWebService", "<s:sync xmlns:s=\"http://localhost:8080/ws/systemUserSyncWebService\"><s:arg0>"
					+ requestId(CLIENT, sk, System.currentTimeMillis()) + "</s:arg0><s:arg1>" + escape(userInfo) + "</s:arg1></s:sync>");
			assertTrue(answer, answer.contains("<return>1</return>"));
		} finally {
			if (before == null) {
				LoadProperties.getProp().remove("tempo_security_initPassword");
			} else {
				LoadProperties.setPro("tempo_security_initPassword", before);
			}
		}
		assertEquals(TempoCipher.userPwdEncode("Initial-7"), password("V" + SUFFIX));
		assertEquals(TempoCipher.userPwdEncode("Synced-1"), password("W" + SUFFIX));
	}

	@Test
	public void minewsStatusAndKillReachOnlyTheRunsOfTheServiceCalled() throws Exception {
		String sk = WebHarness.post("/api/view/gen", "clientCode", CLIENT, "apiId", "flowPublishServiceInvokeApi").body;
		// the client may call service S; the run O is one of S, the run F one of another service T
		String service = "S" + SUFFIX, own = "O" + SUFFIX + "x", foreign = "F" + SUFFIX + "x";
		sql("insert into PF_TEMPO_FlOWPUB_SER_AUTH (ID, THEMEID, AUTHID) values (?, ?, ?)", "A" + SUFFIX, service, CLIENT);
		sql("insert into PF_TEMPO_FlOWPUB_SERVLOG (ID, SERVICEID, CLIENT, RUNTIME, SPENDTIME) values (?, ?, ?, now(), 0)", own, service, CLIENT);
		sql("insert into PF_TEMPO_FlOWPUB_SERVLOG (ID, SERVICEID, CLIENT, RUNTIME, SPENDTIME) values (?, ?, ?, now(), 0)", foreign, "T" + SUFFIX,
				"other" + SUFFIX);
		Map<String, MineProcess> running = TempoJobProcessManager.getAllProcesses();
		for (String run : new String[] { own, foreign }) {
			MineProcess process = new MineProcess(MineProcess.EJOBTYPE.MERIT_PROCESS);
			process.setProcessStatus(MineProcess.EPROCESS_STATUS.SUBMITTED);
			running.put(run, process);
		}
		try {
			// the run of the other service, by its id or a prefix of it, is neither shown nor stopped
			for (String call : new String[] { "status:" + foreign, "kill:" + foreign, "kill:F" + SUFFIX }) {
				String[] methodAndRun = call.split(":");
				JsonNode answer = json(WebHarness.post("/webapi/minews/" + methodAndRun[0] + "/" + service, "eid", methodAndRun[1],
						"requestId", requestId(CLIENT, sk, System.currentTimeMillis())));
				assertEquals(call + " " + answer, "106", answer.get("error").asText());
			}
			// the service's own run is
			JsonNode status = json(WebHarness.post("/webapi/minews/status/" + service, "eid", own, "requestId",
					requestId(CLIENT, sk, System.currentTimeMillis())));
			assertEquals(status.toString(), "SUBMITTED", status.get("status").asText());
			JsonNode kill = json(WebHarness.post("/webapi/minews/kill/" + service, "eid", own, "requestId",
					requestId(CLIENT, sk, System.currentTimeMillis())));
			assertEquals(kill.toString(), "0", kill.get("error").asText());
		} finally {
			running.remove(own);
			running.remove(foreign);
		}
	}

	// ---------------------------------------------------------------- helpers

	private static String requestId(String client, String sk, long millis) {
		return Base64.getEncoder().encodeToString((client + "#" + sk + "#" + millis).getBytes(StandardCharsets.UTF_8));
	}

	private static String org(String code, String parentCode) {
		return "<ORG><ORG_CODE>" + code + "</ORG_CODE><ORG_NAME>sync dept " + code + "</ORG_NAME><ORG_PARENT_CODE>" + parentCode
				+ "</ORG_PARENT_CODE><ORG_DLEVEL>1</ORG_DLEVEL></ORG>";
	}

	/** The stored PF_USER_INFO.PASSWORD of the employee with this code. */
	private static String password(String code) throws Exception {
		try (Connection c = WebHarness.platformDb(); PreparedStatement ps = c.prepareStatement(
				"select PASSWORD from PF_USER_INFO where USER_ID in (select ID from PF_ORG_USER where CODE = ?)")) {
			ps.setString(1, code);
			try (ResultSet rs = ps.executeQuery()) {
				assertTrue(code, rs.next());
				return rs.getString(1);
			}
		}
	}

	private static JsonNode children(String parentCode) throws Exception {
		for (JsonNode org : json(WebHarness.post("/org/listOrgByPid", "pid", "1"))) {
			if (parentCode.equals(org.get("deptCode").asText())) {
				return json(WebHarness.post("/org/listOrgByPid", "pid", org.get("id").asText()));
			}
		}
		throw new AssertionError("no organisation " + parentCode);
	}

	private static String soap(String service, String body) throws Exception {
		HttpURLConnection con = (HttpURLConnection) new URL(WebHarness.baseUrl() + "/ws/" + service).openConnection();
		con.setRequestMethod("POST");
		con.setDoOutput(true);
		con.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
		con.setRequestProperty("SOAPAction", "\"\"");
		try (OutputStream out = con.getOutputStream()) {
			out.write(("<?xml version=\"1.0\" encoding=\"UTF-8\"?><soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\">"
					+ "<soapenv:Body>" + body + "</soapenv:Body></soapenv:Envelope>").getBytes(StandardCharsets.UTF_8));
		}
		int status = con.getResponseCode();
		ByteArrayOutputStream answer = new ByteArrayOutputStream();
		try (InputStream in = status < 400 ? con.getInputStream() : con.getErrorStream()) {
			in.transferTo(answer);
		}
		assertEquals(answer.toString("UTF-8"), 200, status);
		return answer.toString("UTF-8");
	}

	private static String escape(String xml) {
		return xml.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	private static JsonNode json(WebHarness.Response response) throws Exception {
		assertEquals(response.toString(), 200, response.status);
		return JSON.readTree(response.body);
	}
}
