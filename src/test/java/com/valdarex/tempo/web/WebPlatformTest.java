package com.valdarex.tempo.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.valdarex.tempo.base.authority.AuthorityBean;
import com.valdarex.tempo.base.authority.AuthorityConstants;
import com.valdarex.tempo.web.start.PlatformConfig;
import com.valdarex.tempo.web.start.TempoWebServer;
import com.valdarex.tempo.web.start.WebConfig;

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
	public void startStopsWithoutLicenceKey() {
		try {
			TempoWebServer.start("127.0.0.1", 0, AuthorityBean.class, PlatformConfig.class, WebConfig.class);
			fail("started without a licence key");
		} catch (Exception e) {
			Throwable cause = e;
			while (cause.getCause() != null) {
				cause = cause.getCause();
			}
			assertTrue(String.valueOf(cause.getMessage()), String.valueOf(cause.getMessage()).startsWith(AuthorityConstants.ERROR_SERIALNUMBER));
		}
	}
}
