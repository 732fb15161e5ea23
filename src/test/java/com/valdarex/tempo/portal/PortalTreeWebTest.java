package com.valdarex.tempo.portal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.valdarex.tempo.web.WebHarness.sql;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.valdarex.tempo.organization.service.impl.ResourcePermissionContainer;
import com.valdarex.tempo.utils.MD5;
import com.valdarex.tempo.utils.MupBeanUtils;
import com.valdarex.tempo.web.WebHarness;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The data portal's tree: published scenes that the user may open hang in their achievement folders
 * (a sub-folder under its parent), a scene whose folder is gone goes to "其他", and a scene the user
 * has no right to is left out; the desktop and mobile portal pages show them.
 */
public class PortalTreeWebTest {

	private static final String ID = "portaltest" + System.nanoTime() % 1000000;

	@BeforeClass
	public static void start() throws Exception {
		WebHarness.start();
		sql("insert into PF_TEMPO_ACHIEVE_FOLDER (ID, PID, NAME, SORT) values (?, '-1', ?, 1)", ID + "top", "顶层目录" + ID);
		sql("insert into PF_TEMPO_ACHIEVE_FOLDER (ID, PID, NAME, SORT) values (?, ?, ?, 1)", ID + "sub", ID + "top", "子目录" + ID);
		scene("a", ID + "sub", true);
		scene("b", "gone" + ID, true);
		scene("c", ID + "sub", false);
		sql("insert into PF_TEMPO_ACHIEVE_FOLDER (ID, PID, NAME, SORT) values (?, '-1', ?, 2)", ID + "top2", "上层目录" + ID);
		sql("insert into PF_TEMPO_ACHIEVE_FOLDER (ID, PID, NAME, SORT) values (?, ?, ?, 1)", ID + "mid", ID + "top2", "中层目录" + ID);
		sql("insert into PF_TEMPO_ACHIEVE_FOLDER (ID, PID, NAME, SORT) values (?, ?, ?, 1)", ID + "leaf", ID + "mid", "底层目录" + ID);
		scene("d", ID + "leaf", true);
		sql("insert into PF_TEMPO_RUNTIME_RESOURCE (ID, PARENT_ID, CODE, NAME, TYPE, DEVICE) values (?, ?, ?, ?, 'scene', 'mobile')",
				ID + "am", "app" + ID, ID + "a", "场景" + ID + "a");
		MupBeanUtils.getBean(ResourcePermissionContainer.class).init();
	}

	@AfterClass
	public static void stop() throws Exception {
		sql("delete from PF_TEMPO_ASSIGN where ID like ?", ID + "%");
		sql("delete from PF_TEMPO_ACHIEVE_RESOURCE where ID like ?", ID + "%");
		sql("delete from PF_TEMPO_RUNTIME_RESOURCE where ID like ?", ID + "%");
		sql("delete from PF_TEMPO_ACHIEVE_FOLDER where ID like ?", ID + "%");
	}

	@Test
	public void scenesHangInTheirFoldersForTheUser() throws Exception {
		JsonNode tree = new ObjectMapper().readTree(WebHarness.post("/outLook/queryFolderByUserid").body).get("treeData");
		JsonNode top = child(tree, "顶层目录" + ID);
		assertNotNull(tree.toString(), top);
		JsonNode sub = child(top.get("children"), "子目录" + ID);
		assertNotNull(top.toString(), sub);
		assertEquals(1, sub.get("children").size());
		assertEquals("/publish/show/app" + ID + "/" + ID + "a", sub.get("children").get(0).get("name").asText());
		JsonNode other = child(tree, "其他");
		assertNotNull(tree.toString(), child(other.get("children"), "场景" + ID + "b"));
		assertNull(child(other.get("children"), "场景" + ID + "c"));

		for (String page : new String[] { "/outLook/index", "/outLook/content", "/outLook/homePage", "/mobileportal/index",
				"/mobileportal/listview?pid=" + ID + "sub" }) {
			WebHarness.Response r = WebHarness.get(page);
			assertEquals(page + " " + r, 200, r.status);
		}
		assertTrue(WebHarness.get("/mobileportal/index").body.contains("顶层目录" + ID));
		assertTrue(WebHarness.get("/mobileportal/listview?pid=" + ID + "sub").body.contains("场景" + ID + "a"));
	}

	@Test
	public void folderWhoseScenesLieTwoLevelsDownIsKept() throws Exception {
		JsonNode tree = new ObjectMapper().readTree(WebHarness.post("/outLook/queryFolderByUserid").body).get("treeData");
		JsonNode top = child(tree, "上层目录" + ID);
		assertNotNull(tree.toString(), top);
		JsonNode mid = child(top.get("children"), "中层目录" + ID);
		assertNotNull(top.toString(), mid);
		JsonNode leaf = child(mid.get("children"), "底层目录" + ID);
		assertNotNull(mid.toString(), leaf);
		assertEquals(1, leaf.get("children").size());
	}

	/** a published desktop scene in the portal's folder; open to every user when granted */
	private static void scene(String suffix, String folder, boolean granted) throws Exception {
		String code = ID + suffix;
		sql("insert into PF_TEMPO_RUNTIME_RESOURCE (ID, PARENT_ID, CODE, NAME, TYPE, DEVICE) values (?, ?, ?, ?, 'scene', 'desktop')",
				code, "app" + ID, code, "场景" + code);
		sql("insert into PF_TEMPO_ACHIEVE_RESOURCE (ID, PARENT_ID, FOLDERID, CODE, NAME, TYPE) values (?, ?, ?, ?, ?, 'scene')", code,
				"app" + ID, folder, code, "场景" + code);
		if (granted) {
			String url = "/publish/show/app" + ID + "/" + code;
			sql("insert into PF_TEMPO_ASSIGN (ID, CODE, TYPE, URL) values (?, ?, '100', ?)", code, MD5.get(url), url);
		}
	}

	private static JsonNode child(JsonNode children, String title) {
		for (JsonNode c : children) {
			if (title.equals(c.path("title").asText())) {
				return c;
			}
		}
		return null;
	}
}
