package com.valdarex.tempo.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.valdarex.tempo.web.start.TempoWebServer;

import org.junit.Test;

/**
 * The web start: controllers over HTTP behind the licence check (the harness), a FreeMarker page with
 * its i18n text, and the real start, which stops without a licence key.
 */
public class WebPlatformTest {

	@Test
	public void servesPlatformParametersAndPages() {
		WebHarness.Response params = WebHarness.get("/globalparams/getPlatformParam");
		assertEquals(params.toString(), 200, params.status);
		assertTrue(params.contentType, params.contentType.startsWith("application/javascript"));
		assertTrue(params.body, params.body.startsWith("(function(){ window.platformParam = {"));
		assertTrue(params.body, params.body.contains("\"tempo_product_model\":false"));

		WebHarness.Response page = WebHarness.get("/globalparams/view/index");
		assertEquals(page.toString(), 200, page.status);
		assertTrue(page.contentType, page.contentType.startsWith("text/html"));
		assertTrue(page.body, page.body.contains("<title>全局参数</title>"));
	}

	@Test
	public void startStopsWithoutLicenceKey() throws Exception {
		// the real start, in a JVM of its own (its failed context must not touch the harness's statics)
		Process start = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
				System.getProperty("java.class.path"), TempoWebServer.class.getName(), "0").redirectErrorStream(true).start();
		String out = new String(start.getInputStream().readAllBytes(), "UTF-8");
		assertEquals(out, 1, start.waitFor());
		// the licence error (AuthorityConstants.ERROR_SERIALNUMBER) about the missing key file
		assertTrue(out, out.contains("web platform not started") && out.contains("key.tmp"));
	}
}
