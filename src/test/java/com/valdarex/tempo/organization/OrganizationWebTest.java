package com.valdarex.tempo.organization;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static com.valdarex.tempo.web.WebHarness.sql;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.valdarex.tempo.base.config.LoadProperties;
import com.valdarex.tempo.organization.model.Tenancy;
import com.valdarex.tempo.organization.service.IInitService;
import com.valdarex.tempo.organization.service.IRefreshSecurityService;
import com.valdarex.tempo.organization.tenancy.model.TenancyVo;
import com.valdarex.tempo.organization.tenancy.service.ITenantApiService;
import com.valdarex.tempo.utils.Des;
import com.valdarex.tempo.utils.MupBeanUtils;
import com.valdarex.tempo.utils.TempoCipher;
import com.valdarex.tempo.web.WebHarness;

import java.net.CookieManager;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Log in and the organisation administration over HTTP: the administrator (the harness's session)
 * creates a department, an employee with a login account and a role; the employee logs in in a
 * session of its own, reaches what the role's permission grants and no other system page, shows in
 * the online list, is kicked out, and is locked after three wrong passwords until unlocked.
 * Organisations are disabled, enabled, hidden and removed, but not with employees; accounts are saved once by name and disabled.
 */
public class OrganizationWebTest {

	private static final ObjectMapper JSON = new ObjectMapper();

	private static final String PASSWORD = "Secret-1";

	private static final String SUFFIX = Long.toString(System.nanoTime() % 1000000000L, 36);

	private static final String LOGIN = "staff" + SUFFIX;

	private static String deptId;

	private static String employeeId;

	@BeforeClass
	public static void adminCreatesDepartmentAndEmployee() throws Exception {
		JsonNode dept = json(WebHarness.post("/org/save", "org", "{\"name\":\"dept " + SUFFIX + "\",\"simpleName\":\"d\",\"deptCode\":\"D"
				+ SUFFIX + "\",\"parentId\":\"1\",\"dLevel\":\"0\",\"sort\":1}"));
		assertTrue(dept.toString(), dept.get("success").asBoolean());
		for (JsonNode org : json(WebHarness.post("/org/listOrgByPid", "pid", "1"))) {
			if (("D" + SUFFIX).equals(org.get("deptCode").asText())) {
				deptId = org.get("id").asText();
			}
		}
		JsonNode employee = json(WebHarness.post("/orguser/save",
				"orgUser", "{\"name\":\"employee " + SUFFIX + "\",\"code\":\"E" + SUFFIX + "\",\"deptId\":\"" + deptId + "\",\"systemUser\":1}",
				"userInfo", "{\"userName\":\"" + LOGIN + "\",\"password\":\"" + Des.strEnc(PASSWORD, "a2", "b3", "C4") + "\",\"status\":1}"));
		assertTrue(employee.toString(), employee.get("success").asBoolean());
		employeeId = json(WebHarness.post("/orguser/listOrgUser", "name", "employee " + SUFFIX, "page", "1", "rows", "10"))
				.get("rows").get(0).get("id").asText();
	}

	@AfterClass
	public static void cleanUp() throws Exception {
		sql("delete from PF_ORG_USER_ROLE where USER_ID = ?", employeeId);
		sql("delete from PF_ORG_ROLE where ROLE_CODE = ?", "R" + SUFFIX);
		sql("delete from PF_ORG_ROLE where ID = ?", "S" + SUFFIX);
		sql("delete from PF_TEMPO_SYS_PERMISSION where OBJ_CODE = ?", "R" + SUFFIX);
		sql("delete from PF_USER_INFO where USER_ID = ?", employeeId);
		sql("delete from PF_ORG_USER where ID = ?", employeeId);
		sql("delete from PF_ORG_DEPARTMENT where ID = ?", deptId);
	}

	@Test
	public void loginRefusesWrongPasswordsLocksAfterThreeAndNeedsLoginForPages() throws Exception {
		Client anonymous = new Client();
		HttpResponse<String> page = anonymous.get("/org/view/index");
		assertEquals(302, page.statusCode());
		assertTrue(page.headers().firstValue("Location").get().endsWith("/login"));
		assertEquals(200, anonymous.get("/login").statusCode());
		assertEquals("incorrect", anonymous.login("admin", "wrong").get("error").asText());
		assertEquals("incorrect", anonymous.login("nobody" + SUFFIX, "x").get("error").asText());

		Client user = new Client();
		for (int i = 0; i < 3; i++) {
			assertEquals("incorrect", user.login(LOGIN, "wrong").get("error").asText());
		}
		// locked: the right password is refused too, until the administrator unlocks the account
		assertEquals("locked", user.login(LOGIN, PASSWORD).get("error").asText());
		String accountId = json(WebHarness.post("/userinfo/listUsers", "name", "E" + SUFFIX, "page", "1", "rows", "10"))
				.get("rows").get(0).get("id").asText();
		assertEquals("true", json(WebHarness.post("/userinfo/unlockUser", "ids", accountId)).get("status").asText());
		assertEquals("true", user.login(LOGIN, PASSWORD).get("status").asText());
		// a login resets the count: two more failures do not lock
		Client other = new Client();
		other.login(LOGIN, "wrong");
		other.login(LOGIN, "wrong");
		assertEquals("true", other.login(LOGIN, PASSWORD).get("status").asText());
	}

	@Test
	public void roleGrantsItsPagesOnlyAndOnlineUsersAreListedAndKicked() throws Exception {
		JsonNode role = json(WebHarness.post("/role/saveRole", "name", "role " + SUFFIX, "roleCode", "R" + SUFFIX, "deptId", deptId,
				"deptName", "dept " + SUFFIX, "roleType", "0", "sort", "1"));
		assertEquals("succeed", role.get("msg").asText());
		// three-member mode is off (platform.properties): the department's security roles are not listed, by name neither
		sql("insert into PF_ORG_ROLE (ID, DEPARTMENT_ID, NAME, ROLE_CODE, ROLE_TYPE, SORT) values (?, ?, ?, 'SYS_AQGLY', 1, 2)",
				"S" + SUFFIX, deptId, "role security " + SUFFIX);
		JsonNode roles = json(WebHarness.post("/role/listRoles", "parentId", deptId, "name", "role", "page", "1", "rows", "10")).get("rows");
		assertEquals(roles.toString(), 1, roles.size());
		assertEquals("R" + SUFFIX, roles.get(0).get("roleCode").asText());
		// the role may manage employees: a permission of PF_TEMPO_SYS_PERMISSION, then the security reloaded
		sql("insert into PF_TEMPO_SYS_PERMISSION (ID, CODE, URL, OBJ_CODE, TYPE) values (?, 'SYS_ORGUSER_MANAGE', '/orguser/index', ?, '4')",
				"P" + SUFFIX, "R" + SUFFIX);
		MupBeanUtils.getBean("refreshSecurity", IRefreshSecurityService.class).refreshShiroSecurity();
		assertEquals("succeed", json(WebHarness.post("/role/saveUserRole", "data", "[{\"roleId\":\"" + role.get("data").get("id").asText()
				+ "\",\"userId\":\"" + employeeId + "\",\"deptId\":\"" + deptId + "\"}]")).get("msg").asText());

		Client user = new Client();
		assertEquals("true", user.login(LOGIN, PASSWORD).get("status").asText());
		assertEquals(200, user.get("/orguser/index").statusCode());
		assertEquals(200, user.post("/orguser/listOrgUser", "page", "1", "rows", "10").statusCode());
		assertEquals(403, user.get("/org/view/index").statusCode());
		assertEquals(403, user.post("/role/saveRole", "name", "x").statusCode());
		assertEquals(403, user.get("/onlineuser/view/index").statusCode());
		// the session holds the employee (read by /orguser/getCurrentUser) and the home page lists only the permitted page
		assertEquals("E" + SUFFIX, json(user.post("/orguser/getCurrentUser")).get("code").asText());
		// a bare language code too, on both pages' endpoints
		assertEquals("true true", user.post("/userinfo/setLocale", "code", "en").body() + " " + user.post("/user/setLocale", "code", "en").body());
		assertEquals("true", user.post("/userinfo/setLocale", "code", "en-US").body());
		String home = user.get("/").body();
		assertTrue(home, home.contains("/orguser/index") && !home.contains("/org/view/index"));
		assertTrue(WebHarness.get("/").body.contains("/org/view/index"));
		for (String page : new String[] { "/org/view/index", "/org/view/orgDialog", "/org/view/addOrgPartUser", "/orguser/index",
				"/userinfo/view/index", "/user/view/index", "/role/index", "/role/view/sysRole", "/role/add", "/role/edit",
				"/role/addUserRole", "/workgroup/index", "/workgroup/add", "/workgroup/edit", "/workgroup/addUserWorkgroup",
				"/onlineuser/view/index" }) {
			assertEquals(page, 200, WebHarness.get(page).status);
		}

		JsonNode online = json(WebHarness.post("/onlineuser/getOnlineList", "page", "1", "rows", "100"));
		assertTrue(online.toString(), online.toString().contains("\"loginname\":\"admin\"") && online.toString().contains("\"loginname\":\"" + LOGIN + "\""));
		assertEquals("true", json(WebHarness.post("/onlineuser/kickPerson", "loginName", LOGIN)).get("status").asText());
		assertEquals(302, user.get("/").statusCode());
		assertFalse(json(WebHarness.post("/onlineuser/getOnlineList", "page", "1", "rows", "100")).toString().contains(LOGIN));
	}

	@Test
	public void systemPermissionsOfARoleKeepTheirColumnsInThePermissionView() throws Exception {
		String id = "V" + SUFFIX;
		sql("insert into PF_ORG_ROLE (ID, DEPARTMENT_ID, NAME, ROLE_CODE, ROLE_TYPE, SORT) values (?, ?, ?, ?, 0, 3)", id, deptId, "role " + id, id);
		sql("insert into PF_ORG_USER_ROLE (ID, DEPT_ID, ROLE_ID, USER_ID) values (?, ?, ?, ?)", id, deptId, id, employeeId);
		sql("insert into PF_TEMPO_SYS_PERMISSION (ID, CODE, URL, OBJ_CODE, TYPE) values (?, 'SYS_VIEW', ?, ?, '4')", id, "/sys" + id, id);
		try (Connection c = WebHarness.platformDb(); PreparedStatement ps = c.prepareStatement(
				"select HASPROGENY, OBJ_ID, RESOURCEID, TYPE, URL from V_TEMPOPERMISSION where ID = ? and USER_ID = ?")) {
			MupBeanUtils.getBean("initService", IInitService.class).initVPermission();
			ps.setString(1, id);
			ps.setString(2, employeeId);
			try (ResultSet rs = ps.executeQuery()) {
				assertTrue(rs.next());
				assertEquals("0 " + id + " [] 4 /sys" + id, rs.getString(1) + " " + rs.getString(2) + " [" + rs.getString(3) + "] "
						+ rs.getString(4) + " " + rs.getString(5));
			}
		} finally {
			sql("delete from PF_TEMPO_SYS_PERMISSION where ID = ?", id);
			sql("delete from PF_ORG_USER_ROLE where ID = ?", id);
			sql("delete from PF_ORG_ROLE where ID = ?", id);
		}
	}

	@Test
	public void postsNeedTheSessionsCsrfTokenWhenEnabled() throws Exception {
		Client admin = new Client();
		admin.login("admin", "1");
		Pattern token = Pattern.compile("var csrfToken = '([0-9a-f]+)'");
		LoadProperties.setPro("tempo_csrf_enable", "true");
		try {
			assertEquals(403, admin.post("/onlineuser/getOnlineList").statusCode());
			// the pages carry the session's token (common/admin.ftl); another session's token is refused
			Matcher other = token.matcher(WebHarness.get("/onlineuser/view/index").body);
			Matcher own = token.matcher(admin.get("/onlineuser/view/index").body());
			assertTrue(other.find() && own.find());
			assertEquals(403, admin.send("/onlineuser/getOnlineList", other.group(1)).statusCode());
			assertEquals(200, admin.send("/onlineuser/getOnlineList", own.group(1)).statusCode());
		} finally {
			LoadProperties.setPro("tempo_csrf_enable", "false");
		}
	}

	@Test
	public void organisationsAreDisabledEnabledHiddenAndRemovedButNotWithPartTimeMembers() throws Exception {
		String a = newOrg("A"), b = newOrg("B"), c = newOrg("C");
		String ids = a + "," + b;
		assertEquals("true", WebHarness.post("/org/disable", "ids", ids).body);
		assertEquals("00", isAble(a) + isAble(b));
		assertEquals("true", WebHarness.post("/org/enable", "ids", ids).body);
		assertEquals("11", isAble(a) + isAble(b));
		assertEquals(2, json(WebHarness.post("/org/notShow", "ids", ids)).get("notShowCount").asInt());
		assertEquals(2, json(WebHarness.post("/org/mustShow", "ids", ids)).get("notShowCount").asInt());
		// an organisation with a part-time member (the user-department relation) stays, with the bundle's message
		assertTrue(json(WebHarness.post("/userorg/save", "orgUserIds", employeeId, "userOrgId", c, "model", "org")).get("status").asBoolean());
		JsonNode refused = postInChinese("/org/remove", "ids", c);
		assertFalse(refused.toString(), refused.get("success").asBoolean());
		assertEquals("机构下有兼职人员，不能删除", refused.get("msg").asText());
		// one with employees stays too; a request without Accept-Language reads the platform's language (tempo_locale)
		JsonNode withEmployees = json(WebHarness.post("/org/remove", "ids", deptId));
		assertEquals(withEmployees.toString(), "机构下有人员，不能删除", withEmployees.get("msg").asText());
		assertTrue(json(WebHarness.post("/org/remove", "ids", ids)).get("success").asBoolean());
		assertEquals("", isAble(a) + isAble(b));
		assertEquals("1", isAble(c));
		sql("delete from PF_ORG_USER_DEPARTMENT where DEPT_ID = ?", c);
		assertTrue(json(WebHarness.post("/org/remove", "ids", c)).get("success").asBoolean());
	}

	@Test
	public void accountsAreSavedOnceByNameAndDisabled() throws Exception {
		String a = "accta" + SUFFIX, b = "acctb" + SUFFIX;
		try {
			for (String id : new String[] { a, b }) {
				assertEquals("true", json(WebHarness.post("/user/insertUser", "id", id, "userId", "owner" + SUFFIX, "userName", id,
						"password", "x", "status", "1")).get("status").asText());
			}
			JsonNode taken = json(WebHarness.post("/user/insertUser", "id", "acctc" + SUFFIX, "userId", "owner" + SUFFIX, "userName", a,
					"password", "x", "status", "1"));
			assertEquals(taken.toString(), "false", taken.get("status").asText());
			assertEquals("true", WebHarness.post("/user/changeStatus", "status", "0", "userIds", "[\"" + b + "\"]").body);
			JsonNode rows = json(WebHarness.post("/user/listUsers", "userId", "owner" + SUFFIX, "sidx", "userName", "sord", "asc",
					"page", "1", "rows", "10")).get("rows");
			assertEquals(rows.toString(), 2, rows.size());
			assertEquals(a + ":1 " + b + ":0", rows.get(0).get("userName").asText() + ":" + rows.get(0).get("status").asInt() + " "
					+ rows.get(1).get("userName").asText() + ":" + rows.get(1).get("status").asInt());
		} finally {
			sql("delete from PF_USER_INFO where USER_ID = ?", "owner" + SUFFIX);
		}
	}

	@Test
	public void initialPasswordsOfResetsAndNewTenantsComeFromTheSetting() throws Exception {
		String account = "accti" + SUFFIX, tenantLogin = "tenant" + SUFFIX;
		String initial = TempoCipher.userPwdEncode("Initial-7");
		String before = LoadProperties.getPro("tempo_security_initPassword");
		LoadProperties.setPro("tempo_security_initPassword", "Initial-7");
		Tenancy tenancy = null;
		try {
			assertEquals("true", json(WebHarness.post("/user/insertUser", "id", account, "userId", "owner" + SUFFIX, "userName", account,
					"password", "x", "status", "1")).get("status").asText());
			// a reset on the account page, and one on the user page
			assertEquals("true", WebHarness.post("/user/initUserPassword", "userIds", "[\"" + account + "\"]").body);
			assertEquals(initial, storedPassword(account));
			sql("update PF_USER_INFO set PASSWORD = ? where ID = ?", "x", account);
			assertEquals("true", json(WebHarness.post("/userinfo/initUserPassword", "ids", account)).get("status").asText());
			assertEquals(initial, storedPassword(account));

			// the administrator of a new tenant
			TenancyVo vo = new TenancyVo();
			vo.setCompanyName("tenant " + SUFFIX);
			vo.setLoginName(tenantLogin);
			vo.setRealName("tenant admin " + SUFFIX);
			tenancy = MupBeanUtils.getBean("tenantApiService", ITenantApiService.class).createTenant(vo);
			assertEquals(initial, storedPassword(tenantLogin));
		} finally {
			if (before == null) {
				LoadProperties.getProp().remove("tempo_security_initPassword");
			} else {
				LoadProperties.setPro("tempo_security_initPassword", before);
			}
			sql("delete from PF_USER_INFO where USER_ID = ?", "owner" + SUFFIX);
			if (tenancy != null) {
				sql("delete from PF_ORG_USER_ROLE where DEPT_ID = ?", tenancy.getOrgId());
				sql("delete from PF_USER_INFO where USER_NAME = ?", tenantLogin);
				sql("delete from PF_ORG_USER where DEPT_ID = ?", tenancy.getOrgId());
				sql("delete from PF_TEMPO_TENANCY where ID = ?", tenancy.getId());
				assertTrue(json(WebHarness.post("/org/remove", "ids", tenancy.getOrgId())).get("success").asBoolean());
			}
		}
	}

	@Test
	public void departmentsAreListedWithoutAParent() throws Exception {
		JsonNode rows = json(WebHarness.post("/org/listOrg", "name", "dept " + SUFFIX, "page", "1", "rows", "100")).get("rows");
		assertEquals(rows.toString(), 1, rows.size());
		assertEquals("D" + SUFFIX, rows.get(0).get("deptCode").asText());
	}

	/** A new organisation under the root; its id. */
	private static String newOrg(String code) throws Exception {
		assertTrue(json(WebHarness.post("/org/save", "org", "{\"name\":\"org " + code + SUFFIX + "\",\"deptCode\":\"" + code + SUFFIX
				+ "\",\"parentId\":\"1\",\"dLevel\":\"0\",\"sort\":1}")).get("success").asBoolean());
		for (JsonNode org : json(WebHarness.post("/org/listOrgByPid", "pid", "1"))) {
			if ((code + SUFFIX).equals(org.get("deptCode").asText())) {
				return org.get("id").asText();
			}
		}
		throw new AssertionError(code);
	}

	/** A POST in the harness's session (its cookies are the JVM's default) as a browser set to Chinese sends it. */
	private static JsonNode postInChinese(String path, String name, String value) throws Exception {
		HttpURLConnection con = (HttpURLConnection) new URL(WebHarness.baseUrl() + path + "?" + name + "=" + URLEncoder.encode(value, "UTF-8"))
				.openConnection();
		con.setRequestMethod("POST");
		con.setRequestProperty("Accept-Language", "zh-CN");
		return JSON.readTree(con.getInputStream());
	}

	/** The stored PF_USER_INFO.PASSWORD of the login name. */
	private static String storedPassword(String userName) throws Exception {
		try (Connection c = WebHarness.platformDb(); PreparedStatement ps = c.prepareStatement("select PASSWORD from PF_USER_INFO where USER_NAME = ?")) {
			ps.setString(1, userName);
			try (ResultSet rs = ps.executeQuery()) {
				assertTrue(userName, rs.next());
				return rs.getString(1);
			}
		}
	}

	/** The organisation's isAble ("" once removed). */
	private static String isAble(String id) throws Exception {
		for (JsonNode org : json(WebHarness.post("/org/listOrgByPid", "pid", "1"))) {
			if (id.equals(org.get("id").asText())) {
				return org.get("isAble").asText();
			}
		}
		return "";
	}

	// ---------------------------------------------------------------- a session of its own

	private static final class Client {
		private final HttpClient http = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();

		HttpResponse<String> get(String path) throws Exception {
			return http.send(HttpRequest.newBuilder(URI.create(WebHarness.baseUrl() + path)).build(), HttpResponse.BodyHandlers.ofString());
		}

		HttpResponse<String> post(String path, String... nameValues) throws Exception {
			StringBuilder form = new StringBuilder();
			for (int i = 0; i < nameValues.length; i += 2) {
				form.append(i == 0 ? "" : "&").append(URLEncoder.encode(nameValues[i], "UTF-8")).append('=')
						.append(URLEncoder.encode(nameValues[i + 1], "UTF-8"));
			}
			return http.send(HttpRequest.newBuilder(URI.create(WebHarness.baseUrl() + path))
					.header("Content-Type", "application/x-www-form-urlencoded").POST(HttpRequest.BodyPublishers.ofString(form.toString()))
					.build(), HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
		}

		HttpResponse<String> send(String path, String csrfToken) throws Exception {
			return http.send(HttpRequest.newBuilder(URI.create(WebHarness.baseUrl() + path)).header("Request-Csrf-Token", csrfToken)
					.POST(HttpRequest.BodyPublishers.noBody()).build(), HttpResponse.BodyHandlers.ofString());
		}

		JsonNode login(String user, String password) throws Exception {
			return json(post("/login", "username", user, "password", password));
		}
	}

	private static JsonNode json(WebHarness.Response response) throws Exception {
		assertEquals(response.toString(), 200, response.status);
		return JSON.readTree(response.body);
	}

	private static JsonNode json(HttpResponse<String> response) throws Exception {
		assertEquals(response.body(), 200, response.statusCode());
		return JSON.readTree(response.body());
	}
}
