package com.valdarex.tempo.achievemgt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static com.valdarex.tempo.web.WebHarness.sql;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.valdarex.tempo.designer.bicommon.datasource.model.DataTable;
import com.valdarex.tempo.designer.bicommon.utils.DSUtil;
import com.valdarex.tempo.project.model.Project;
import com.valdarex.tempo.project.service.IProjectService;
import com.valdarex.tempo.resource.model.TempoResource;
import com.valdarex.tempo.resource.service.IResourceService;
import com.valdarex.tempo.utils.Des;
import com.valdarex.tempo.utils.IDGenerator;
import com.valdarex.tempo.utils.MupBeanUtils;
import com.valdarex.tempo.web.WebHarness;

import java.net.CookieManager;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Achievements over HTTP: the administrator publishes a scene of a visual analysis (theme), shares it
 * with a second user and describes it; the second user reaches it, reads its description and its
 * sharing, and saves it as an analysis of his own, which only he may open. The project and the
 * analysis are saved by the services behind the licence check of their pages (the test platform has
 * no key, see ProjectResourceWebTest).
 */
public class AchievementWebTest {

	private static final ObjectMapper JSON = new ObjectMapper();

	private static final String PASSWORD = "Secret-1";

	private static final String SUFFIX = Long.toString(System.nanoTime() % 1000000000L, 36);

	private static final String LOGIN = "achuser" + SUFFIX;

	private static String deptId;

	private static String employeeId;

	private static String projectId;

	private static String themeId;

	private static String sceneId;

	private static String sceneCode;

	private static String freedomId;

	private static final String DS_RECORD = IDGenerator.getUUID();

	private static final String TABLE_RECORD = IDGenerator.getUUID();

	private static final String IMAGE = IDGenerator.getUUID();

	@BeforeClass
	public static void adminMakesAUserAndAVisualAnalysis() throws Exception {
		JsonNode dept = json(WebHarness.post("/org/save", "org", "{\"name\":\"achieve dept " + SUFFIX + "\",\"simpleName\":\"d\","
				+ "\"deptCode\":\"ACH" + SUFFIX + "\",\"parentId\":\"1\",\"dLevel\":\"0\",\"sort\":1}"));
		assertTrue(dept.toString(), dept.get("success").asBoolean());
		deptId = value("select ID from PF_ORG_DEPARTMENT where DEPTCODE = ?", "ACH" + SUFFIX);
		assertTrue(json(WebHarness.post("/orguser/save", "orgUser", "{\"name\":\"achieve user " + SUFFIX + "\",\"code\":\"ACH" + SUFFIX
				+ "\",\"deptId\":\"" + deptId + "\",\"systemUser\":1}", "userInfo", "{\"userName\":\"" + LOGIN + "\",\"password\":\""
				+ Des.strEnc(PASSWORD, "a2", "b3", "C4") + "\",\"status\":1}")).get("success").asBoolean());
		employeeId = value("select ID from PF_ORG_USER where CODE = ?", "ACH" + SUFFIX);

		String adminId = value("select ID from PF_USER_INFO where USER_NAME = ?", "admin");
		Project p = new Project();
		p.setName("achievements " + SUFFIX);
		p.setDescr("");
		p.setAuthor(adminId);
		p.setCreateTime(new Date());
		projectId = MupBeanUtils.getBean(IProjectService.class).saveProject(p, null).getId();
		// a visual analysis gets its first scene; what ResourceController.saveTempoResource does after its licence checks
		TempoResource visual = new TempoResource();
		visual.setId(IDGenerator.getUUID());
		visual.setName("sales " + SUFFIX);
		visual.setType("visual");
		visual.setParentId(projectId);
		visual.setAuthor(adminId);
		visual.setVisitUser(adminId);
		visual.setCreateTime(new Date());
		themeId = MupBeanUtils.getBean(IResourceService.class).saveTempoResource(visual, null).getId();
		JsonNode scene = json(WebHarness.post("/resource/queryResourceByParentId", "parentId", themeId, "type", "scene")).get(0);
		sceneId = scene.get("id").asText();
		sceneCode = scene.get("code").asText();
		assertEquals("true", WebHarness.post("/resource/updateContent", "id", sceneId, "content", "{\"title\":\"sales by month\"}").body);
		// and a free-form analysis beside the scene
		TempoResource freedom = new TempoResource();
		freedom.setId(IDGenerator.getUUID());
		freedom.setCode(freedom.getId());
		freedom.setName("free " + SUFFIX);
		freedom.setType("freedom");
		freedom.setDevice("desktop");
		freedom.setParentId(themeId);
		freedom.setAuthor(adminId);
		freedom.setCreateTime(new Date());
		freedomId = MupBeanUtils.getBean(IResourceService.class).saveTempoResource(freedom, null).getId();
		// neither marked as anyone's own analysis ("0" by default), as the list of scenes to describe takes them
		sql("update PF_TEMPO_RESOURCE set IS_MYANALYZE = null where PARENT_ID = ?", themeId);
		// the analysis' data source with one table, and an image of its scene
		sql("insert into PF_TEMPO_DATAMODEL (ID, PID, NAME, TYPE) values (?, ?, 'sales_ds', 'datasource')", DS_RECORD, themeId);
		sql("insert into PF_TEMPO_DATAMODEL (ID, PID, NAME, TYPE, CONTENT) values (?, ?, 'T1', 'table', ?)", TABLE_RECORD, DS_RECORD,
				"{\"name\":\"T1\",\"title\":\"sales\",\"type\":\"table\"}");
		sql("insert into PF_TEMPO_UPLOAD (ID, PID, NAME, CONTENT) values (?, ?, 'logo.svg', ?)", IMAGE, themeId,
				"<svg/>".getBytes(StandardCharsets.UTF_8));
	}

	@AfterClass
	public static void cleanUp() throws Exception {
		for (String table : new String[] { "PF_TEMPO_PRIVILEGE where OBJID in (select ID from PF_TEMPO_RESOURCE where PARENT_ID = ? or ID = ?)",
				"PF_TEMPO_RESOURCE where PARENT_ID in (select ID from (select ID from PF_TEMPO_RESOURCE where PARENT_ID = ? or ID = ?) R)",
				"PF_TEMPO_RESOURCE where PARENT_ID = ? or ID = ?", "PF_TEMPO_RUNTIME_RESOURCE where PARENT_ID in (?, ?)" }) {
			sql("delete from " + table, projectId, themeId);
		}
		sql("delete from PF_TEMPO_RUNTIME_DATAMODEL where PID = ? or PID in (select ID from (select ID from PF_TEMPO_RUNTIME_DATAMODEL"
				+ " where PID = ?) M)", themeId, themeId);
		sql("delete from PF_TEMPO_DATAMODEL where ID = ? or ID = ?", DS_RECORD, TABLE_RECORD);
		sql("delete from PF_TEMPO_UPLOAD where PID = ?", themeId);
		sql("delete from PF_TEMPO_RUNTIME_UPLOAD where PID = ?", themeId);
		sql("delete from PF_TEMPO_ASSIGN where OBJ_ID = ?", employeeId);
		sql("delete from PF_TEMPO_PRIVILEGE where OBJID = ?", projectId);
		sql("delete from PF_TEMPO_PROJECT where ID = ?", projectId);
		sql("delete from PF_USER_INFO where USER_ID = ?", employeeId);
		sql("delete from PF_ORG_USER where ID = ?", employeeId);
		sql("delete from PF_ORG_DEPARTMENT where ID = ?", deptId);
	}

	@Test
	public void publishedSceneIsSharedDescribedAndSavedByTheSecondUserAsHisOwn() throws Exception {
		JsonNode published = json(WebHarness.post("/achievepublish/syncPublish", "themeId", themeId, "sceneCodes", "[\"" + sceneCode + "\"]",
				"tIds", "[]", "reports", "[]", "freedoms", "[\"" + freedomId + "\"]"));
		assertEquals(published.toString(), "succeed", published.get("msg").asText());
		JsonNode scenes = json(WebHarness.post("/achieve/getScenes", "pid", themeId));
		List<String> ids = new ArrayList<>();
		scenes.forEach(node -> ids.add(node.get("ID").asText()));
		assertTrue(ids.toString(), ids.contains(themeId) && ids.contains(sceneCode));
		assertEquals(0, json(WebHarness.post("/achieve/getUnPublish", "pid", themeId)).size());
		// published copies: the data model under new ids, read by charts of published scenes; the image
		DataTable table = DSUtil.getTable("publish", themeId, "sales_ds", "T1");
		assertEquals("sales", table.getTitle());
		assertNotEquals(TABLE_RECORD, table.getId());
		assertEquals(TABLE_RECORD, DSUtil.getTable(null, themeId, "sales_ds", "T1").getId());
		WebHarness.Response image = WebHarness.get("/pictureNode/loadImage/publish/" + IMAGE);
		assertTrue(image.contentType, image.contentType.startsWith("image/svg+xml"));
		assertEquals("<svg/>", image.body);
		assertEquals("<svg/>", WebHarness.get("/mulitpictureNode/loadImage/design/" + IMAGE).body);

		JsonNode shared = json(WebHarness.post("/achievepublish/assign", "objId", sceneCode, "pid", themeId, "isAnonAccess", "false",
				"enableComment", "1", "enableSaveAsMyAnalyze", "1", "roleIds", "[]", "orgIds", "[]", "hasProgenyOrgIds", "[]",
				"orgLevelCodes", "[]", "noRenderOrgIds", "[]", "workgroupIds", "[]", "userIds", "[\"" + employeeId + "\"]"));
		assertTrue(shared.toString(), shared.get("flag").asBoolean());
		assertEquals("true", WebHarness.post("/sceneDescription/editSceneDescription", "id", sceneId, "description", "monthly sales",
				"richDescription", "<p>monthly sales</p>").body);
		// the list of published scenes to describe holds the scene, not the free-form analysis
		String descList = json(WebHarness.post("/sceneDescription/getRuntimeSceneDescList", "name", "achievements " + SUFFIX))
				.get("rows").toString();
		assertTrue(descList, descList.contains(sceneId));
		assertFalse(descList, descList.contains(freedomId));

		// the result's address is now open to the second user only (no page of this code shows it: 404, not 403)
		String url = "/publish/show/" + themeId + "/" + sceneCode;
		Client user = new Client();
		assertEquals("true", user.login(LOGIN, PASSWORD).get("status").asText());
		assertEquals(404, user.get(url).statusCode());
		assertEquals(403, WebHarness.get(url).status);
		JsonNode assigns = json(user.post("/sceneDescription/getAssigns", "code", sceneCode, "device", "desktop"));
		assertEquals(employeeId, assigns.get("userIds").get(0).asText());
		assertEquals("1", assigns.get("enableComment").asText());
		JsonNode described = json(user.post("/sceneDescription/getRuntimeSceneDescription", "code", sceneCode, "device", "desktop"));
		assertEquals("monthly sales", described.get("description").asText());
		assertEquals("<p>monthly sales</p>", described.get("richDescription").asText());
		// the design-time scene carries the description too, and lists with it
		assertEquals("monthly sales", json(WebHarness.post("/resource/queryResourceByParentId", "parentId", themeId, "type", "scene"))
				.get(0).get("description").asText());

		// saved as his own analysis: a copy under a new analysis that only he may open
		JsonNode mine = json(user.post("/myanalyze/saveAsMyAnalyze", "code", sceneCode));
		assertEquals("1_副本", mine.get("name").asText());
		assertTrue(mine.get("content").asText().contains("sales by month"));
		String page = "/myanalyze/view/" + mine.get("appId").asText() + "/" + mine.get("id").asText();
		HttpResponse<String> opened = user.get(page);
		assertEquals(200, opened.statusCode());
		assertTrue(opened.body(), opened.body().contains("sales by month"));
		assertTrue(WebHarness.get(page).body.contains("无权访问"));
		// nor may another user delete it; he himself may
		String[] analysis = { "visualId", mine.get("appId").asText(), "sceneId", mine.get("id").asText() };
		JsonNode notHis = json(WebHarness.post("/myanalyze/removeMyanalyze", analysis));
		assertEquals(notHis.toString(), "无权删除该分析", notHis.path("msg").asText());
		assertEquals(false, notHis.get("success").asBoolean());
		assertEquals(analysis[1], value("select ID from PF_TEMPO_RESOURCE where ID = ?", analysis[1]));
		assertEquals(analysis[3], value("select ID from PF_TEMPO_RESOURCE where ID = ?", analysis[3]));
		assertTrue(json(user.post("/myanalyze/removeMyanalyze", analysis)).get("success").asBoolean());
		assertEquals(null, value("select ID from PF_TEMPO_RESOURCE where ID = ? or ID = ?", analysis[1], analysis[3]));
		sql("delete from PF_TEMPO_PRIVILEGE where OBJID = ?", mine.get("appId").asText());
		sql("delete from PF_TEMPO_RESOURCE where ID = ? or ID = ?", mine.get("appId").asText(), mine.get("id").asText());

		// his comment on the result, his visit to it and his claim on it go when the administrator withdraws it
		sql("insert into PF_TEMPO_COMMENT (ID, RESID, USERID, CONTENT, CREATETIME) values (?, ?, ?, 'clear', now())", IDGenerator.getUUID(),
				sceneCode, employeeId);
		sql("insert into PF_TEMPO_ACHIEVE_BROWSE_HISTORY (ID, USERID, URL, BROWSETIME) values (?, ?, ?, now())", IDGenerator.getUUID(),
				employeeId, url);
		sql("insert into PF_TEMPO_RUNTIME_RES_SUBMIT (ID, CODE, USERID, PROJECTID, THEMEID) values (?, ?, ?, ?, ?)", IDGenerator.getUUID(),
				sceneCode, employeeId, projectId, themeId);
		JsonNode removed = json(WebHarness.post("/achievepublish/removePublish", "themeId", themeId, "sceneCodes", "[\"" + sceneCode + "\"]",
				"tIds", "[]", "reports", "[]", "freedoms", "[]"));
		assertEquals(removed.toString(), "succeed", removed.get("msg").asText());
		assertEquals(null, value("select ID from PF_TEMPO_COMMENT where RESID = ?", sceneCode));
		assertEquals(null, value("select ID from PF_TEMPO_ACHIEVE_BROWSE_HISTORY where URL = ?", url));
		assertEquals(null, value("select ID from PF_TEMPO_RUNTIME_RES_SUBMIT where CODE = ?", sceneCode));
	}

	@Test
	public void achievementPagesNeedTheProjectsPrivilege() throws Exception {
		assertEquals(200, WebHarness.get("/achieve/view/index?project=" + projectId).status);
		assertEquals(200, WebHarness.get("/achieve/indexDesign?themeId=" + themeId).status);
		assertEquals(200, WebHarness.get("/achieveWatch/index").status);
		assertEquals(200, WebHarness.get("/sceneDescription/desclist").status);
		assertTrue(WebHarness.get("/resourceimpexp/view/import").body.contains("<title>导入</title>"));
		Client user = new Client();
		user.login(LOGIN, PASSWORD);
		HttpResponse<String> refused = user.get("/achieve/view/index?project=" + projectId);
		assertEquals(403, refused.statusCode());
		assertTrue(refused.body().contains("无权访问"));
		// nor may he read the project, the scenes of its analysis or those not yet published; the administrator may
		assertEquals(403, user.post("/achieve/queryProjectById", "project", projectId).statusCode());
		assertEquals(403, user.post("/achieve/getScenes", "pid", themeId).statusCode());
		assertEquals(403, user.post("/achieve/getUnPublish", "pid", themeId).statusCode());
		assertEquals(projectId, json(WebHarness.post("/achieve/queryProjectById", "project", projectId)).get("id").asText());
		assertTrue(user.get("/myanalyze/view/" + themeId + "/" + IDGenerator.getUUID()).body().contains("未找到"));
	}

	// ---------------------------------------------------------------- a session of its own

	private static final class Client {
		private final HttpClient http = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();

		HttpResponse<String> get(String path) throws Exception {
			return http.send(HttpRequest.newBuilder(URI.create(WebHarness.baseUrl() + path)).build(),
					HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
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

	private static String value(String sql, Object... params) throws Exception {
		try (Connection c = WebHarness.platformDb(); PreparedStatement ps = c.prepareStatement(sql)) {
			for (int i = 0; i < params.length; i++) {
				ps.setObject(i + 1, params[i]);
			}
			try (ResultSet rs = ps.executeQuery()) {
				return rs.next() ? rs.getString(1) : null;
			}
		}
	}
}
