package com.valdarex.tempo.support;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.valdarex.tempo.web.WebHarness;

import org.junit.Test;

/** Help: the guide downloads as a one-page PDF attachment. */
public class SupportWebTest {

	@Test
	public void theHelpGuideDownloadsAsAPdf() {
		WebHarness.Response r = WebHarness.get("/support/doDownload");
		assertEquals(200, r.status);
		assertTrue(r.header("Content-disposition"), r.header("Content-disposition").startsWith("attachment;"));
		assertTrue(r.body, r.body.startsWith("%PDF-") && r.body.contains("/Count 1") && r.body.trim().endsWith("%%EOF"));
	}
}
