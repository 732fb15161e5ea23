package com.valdarex.tempo.project;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static com.valdarex.tempo.web.WebHarness.sql;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.valdarex.tempo.project.model.Project;
import com.valdarex.tempo.project.service.IProjectService;
import com.valdarex.tempo.resource.model.TempoResource;
import com.valdarex.tempo.resource.service.IResourceService;
import com.valdarex.tempo.utils.IDGenerator;
import com.valdarex.tempo.utils.MupBeanUtils;
import com.valdarex.tempo.web.WebHarness;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Date;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Projects and their resources over HTTP. Saving a project or a resource through its page is
 * refused here: both controllers first ask the licence (AuthorityIdentifier), and the test
 * platform has no key. The project and its resources are therefore saved by the services those
 * controllers call after the check; everything else goes through HTTP as the administrator.
 */
public class ProjectResourceWebTest {

	private static final ObjectMapper JSON = new ObjectMapper();

	private static final String SUFFIX = Long.toString(System.nanoTime() % 1000000000L, 36);

	private static String adminId;

	private static String projectId;

	@BeforeClass
	public static void adminSavesAProject() throws Exception {
		WebHarness.start();
		adminId = value("select ID from PF_USER_INFO where USER_NAME = ?", "admin");
		Project p = new Project();
		p.setName("resource project " + SUFFIX);
		p.setDescr("flows");
		p.setAuthor(adminId);
		p.setCreateTime(new Date());
		projectId = MupBeanUtils.getBean(IProjectService.class).saveProject(p, null).getId();
	}

	@AfterClass
	public static void cleanUp() throws Exception {
		sql("delete from PF_TEMPO_PRIVILEGE where OBJID = ? or OBJID in (select ID from PF_TEMPO_RESOURCE where PARENT_ID = ?)", projectId,
				projectId);
		sql("delete from PF_TEMPO_RESOURCE where PARENT_ID in (select ID from (select ID from PF_TEMPO_RESOURCE where PARENT_ID = ?) R)",
				projectId);
		sql("delete from PF_TEMPO_RESOURCE where PARENT_ID = ?", projectId);
		sql("delete from PF_TEMPO_PROJECT where ID = ? or NAME like ?", projectId, "unlicensed%");
	}

	@Test
	public void savingThroughThePagesIsRefusedWithoutALicenceKey() throws Exception {
		WebHarness.Response project = WebHarness.post("/project/saveProject", "p", "{\"name\":\"unlicensed " + SUFFIX + "\",\"descr\":\"\"}",
				"privileges", "[]");
		assertEquals(project.toString(), 500, project.status);
		assertEquals(null, value("select ID from PF_TEMPO_PROJECT where NAME = ?", "unlicensed " + SUFFIX));
		WebHarness.Response resource = WebHarness.post("/resource/saveTempoResource", "name", "unlicensed", "type", "mining", "parentId",
				projectId);
		assertEquals(resource.toString(), 500, resource.status);
		assertEquals(null, value("select ID from PF_TEMPO_RESOURCE where PARENT_ID = ? and NAME = ?", projectId, "unlicensed"));
	}

	@Test
	public void flowIsSavedIntoTheProjectRenamedAndOpenedAgain() throws Exception {
		assertTrue(WebHarness.post("/project/listAllProjects").body.contains("resource project " + SUFFIX));
		assertEquals(200, WebHarness.get("/project/view/index").status);

		// a mining resource gets its first flow "流程1"; the author may open it in the project
		String miningId = saveResource("mining", "analysis " + SUFFIX);
		saveResource("mining", "other " + SUFFIX);
		JsonNode listed = json(WebHarness.post("/resource/queryResource", "parentId", projectId, "type", "mining"));
		assertEquals(listed.toString(), 2, listed.size());
		JsonNode searched = json(WebHarness.post("/resource/querySubjectList", "userCode", "admin", "projectId", projectId, "type",
				"mining", "searchWord", "analysis"));
		assertEquals(searched.toString(), 1, searched.size());
		JsonNode flows = json(WebHarness.post("/resource/queryResourceByParentId", "parentId", miningId, "type", "flow"));
		assertEquals("流程1", flows.get(0).get("name").asText());
		String flowId = flows.get(0).get("id").asText();

		String xml = "<process><operator id=\"n1\" nodeType=\"exampledata\"/></process>";
		assertEquals("true", WebHarness.post("/resource/updateContent", "id", flowId, "content", xml).body);
		assertEquals("true", json(WebHarness.post("/resource/updateResourceName", "id", flowId, "name", " flow " + SUFFIX + " ", "type",
				"mining")).get("status").asText());
		// a name that another resource of the same project holds is refused
		JsonNode taken = json(WebHarness.post("/resource/updateResourceName", "id", miningId, "name", "other " + SUFFIX, "type", "mining"));
		assertEquals("false", taken.get("status").asText());
		assertEquals("2", taken.get("errorType").asText());

		JsonNode flow = json(WebHarness.post("/resource/getResourceById", "id", flowId));
		assertEquals("flow " + SUFFIX, flow.get("name").asText());
		assertEquals(xml, flow.get("content").asText());
		assertEquals(miningId, flow.get("parentId").asText());
		WebHarness.Response page = WebHarness.get("/resource/view/index?projectId=" + projectId);
		assertEquals(200, page.status);
		assertTrue(page.body, page.body.contains(projectId));
	}

	/** What ResourceController.saveTempoResource does after its licence checks. */
	private static String saveResource(String type, String name) throws Exception {
		TempoResource r = new TempoResource();
		r.setId(IDGenerator.getUUID());
		r.setName(name);
		r.setType(type);
		r.setParentId(projectId);
		r.setAuthor(adminId);
		r.setVisitUser(adminId);
		r.setCreateTime(new Date());
		return MupBeanUtils.getBean(IResourceService.class).saveTempoResource(r, null).getId();
	}

	private static JsonNode json(WebHarness.Response response) throws Exception {
		assertEquals(response.toString(), 200, response.status);
		return JSON.readTree(response.body);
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
