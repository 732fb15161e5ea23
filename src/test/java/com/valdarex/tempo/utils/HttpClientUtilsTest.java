package com.valdarex.tempo.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

public class HttpClientUtilsTest {

	@Test
	public void postsFormAndReadsReply() throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/recordServer/log", ex -> {
			String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			byte[] reply = ("true:" + ex.getRequestMethod() + ":" + URLDecoder.decode(body, "UTF-8")).getBytes(StandardCharsets.UTF_8);
			ex.sendResponseHeaders(200, reply.length);
			try (OutputStream out = ex.getResponseBody()) {
				out.write(reply);
			}
		});
		server.createContext("/broken", ex -> {
			ex.sendResponseHeaders(500, -1);
			ex.close();
		});
		server.start();
		try {
			String base = "http://127.0.0.1:" + server.getAddress().getPort();
			Map<String, Object> params = new LinkedHashMap<String, Object>();
			params.put("exeId", "E1");
			params.put("logs", "步骤 a&b=c");
			params.put("stream", false);
			assertEquals("true:POST:exeId=E1&logs=步骤 a&b=c&stream=false", HttpClientUtils.httpPost(base + "/recordServer/log", params));
			assertNull(HttpClientUtils.getStackMessage());

			assertNull(HttpClientUtils.httpPost(base + "/broken", params));
			assertTrue(HttpClientUtils.getStackMessage().contains("500"));
		} finally {
			server.stop(0);
		}
		int closedPort;
		try (ServerSocket s = new ServerSocket(0)) {
			closedPort = s.getLocalPort();
		}
		assertNull(HttpClientUtils.httpGet("http://127.0.0.1:" + closedPort + "/x"));
		assertNotNull(HttpClientUtils.getStackMessage());
	}
}
