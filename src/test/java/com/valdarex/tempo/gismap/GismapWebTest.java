package com.valdarex.tempo.gismap;

import static com.valdarex.tempo.web.WebHarness.sql;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.valdarex.tempo.web.WebHarness;

import org.junit.Test;

/** GIS map management: its two pages render, and the lists they show give the saved maps and icons. */
public class GismapWebTest {

	@Test
	public void mapAndIconPagesRenderAndListTheirRows() throws Exception {
		String s = Long.toString(System.nanoTime(), 36);
		try {
			for (String i : new String[] { "1", "2" }) {
				sql("insert into PF_TEMPO_GISMAP (CODE, NAME, ENABLED) values (?, ?, 'true')", "gismap" + i + s, "map " + i);
				sql("insert into PF_TEMPO_GISMAP_ICON (ID, CODE, NAME, CONTENT) values (?, ?, ?, '<svg/>')", "icon" + i + s, "icon" + i + s,
						"icon " + i + s);
			}
			for (String page : new String[] { "/gismapManager/view/index", "/gismapManager/view/index_icons" }) {
				WebHarness.Response r = WebHarness.get(page);
				assertEquals(page, 200, r.status);
				assertTrue(r.body, r.body.contains("<title>地图管理</title>") || r.body.contains("<title>GIS maps</title>"));
			}
			String maps = WebHarness.post("/gismapManager/listGismapByPage", "page", "1", "rows", "1000").body;
			assertTrue(maps, maps.contains("gismap1" + s) && maps.contains("gismap2" + s));
			// the search word filters the maps, by code or by the name the list shows
			String found = WebHarness.post("/gismapManager/listGismapByPage", "searchWord", "gismap1" + s, "page", "1", "rows", "1000").body;
			assertTrue(found, found.contains("gismap1" + s) && !found.contains("gismap2" + s));
			found = WebHarness.post("/gismapManager/listGismapByPage", "searchWord", "map 2", "page", "1", "rows", "1000").body;
			assertTrue(found, found.contains("gismap2" + s) && !found.contains("gismap1" + s));
			String icons = WebHarness.post("/gismapManager/listIconsByPage", "searchWord", s, "page", "1", "rows", "10").body;
			assertTrue(icons, icons.contains("icon1" + s) && icons.contains("icon2" + s));
		} finally {
			sql("delete from PF_TEMPO_GISMAP where CODE like ?", "gismap%" + s);
			sql("delete from PF_TEMPO_GISMAP_ICON where ID like ?", "icon%" + s);
		}
	}
}
