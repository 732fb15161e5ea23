package com.valdarex.tempo.web;

import com.valdarex.tempo.web.start.TempoWebServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.catalina.startup.Tomcat;
import org.springframework.context.ApplicationContext;
import org.springframework.web.context.support.WebApplicationContextUtils;

import com.valdarex.tempo.base.config.LoadProperties;
import com.valdarex.tempo.utils.MupBeanUtils;

/**
 * The web platform for tests: the same Tomcat and Spring context as TempoWebServer, without the
 * licence bean, on a free port of 127.0.0.1, started once per JVM. Requests share one cookie store
 * (one session), which the start logs in as the administrator (admin/1) that the platform creates;
 * {@link #login(String, String)} logs it in as another user.
 * <pre>
 *   WebHarness.Response r = WebHarness.get("/globalparams/getPlatformParam");
 *   WebHarness.post("/globalparams/updataTempoParams", "data", "[{\"key\":\"k\",\"value\":\"v\"}]");
 * </pre>
 */
public final class WebHarness {

	private static Tomcat tomcat;
	private static String baseUrl;
	private static ApplicationContext context;

	private WebHarness() {
	}

	/** Starts the platform (once) and returns its base URL, e.g. http://127.0.0.1:41234 */
	public static synchronized String start() {
		if (tomcat == null) {
			try {
				CookieHandler.setDefault(new CookieManager());
				tomcat = TempoWebServer.start("127.0.0.1", 0, TempoWebServer.PLATFORM);
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
			baseUrl = "http://127.0.0.1:" + tomcat.getConnector().getLocalPort();
			context = WebApplicationContextUtils.findWebApplicationContext(
					((org.apache.catalina.Context) tomcat.getHost().findChildren()[0]).getServletContext());
			Response login = login("admin", "1");
			if (!login.body.contains("\"status\":\"true\"")) {
				throw new IllegalStateException("admin did not log in: " + login);
			}
		}
		// other tests' own Spring contexts (closed by now) may have taken MupBeanUtils over
		new MupBeanUtils().setApplicationContext(context);
		return baseUrl;
	}

	/** A connection of its own to the platform database (platform.properties). */
	public static Connection platformDb() throws SQLException {
		return DriverManager.getConnection(LoadProperties.getPro("jdbc.url"), LoadProperties.getPro("jdbc.username"),
				LoadProperties.getPro("jdbc.password"));
	}

	/** Runs one statement on the platform database with its ? parameters. */
	public static void sql(String statement, Object... params) throws SQLException {
		try (Connection c = platformDb(); PreparedStatement ps = c.prepareStatement(statement)) {
			for (int i = 0; i < params.length; i++) {
				ps.setObject(i + 1, params[i]);
			}
			ps.execute();
		}
	}

	/** Logs the session in as this user: {"status":"true"}, or "false" with "error" and "msg". */
	public static Response login(String user, String password) {
		return post("/login", "username", user, "password", password);
	}

	public static String baseUrl() {
		return start();
	}

	/** GET of a path (with its query), e.g. "/org/view/index?x=1". */
	public static Response get(String path) {
		return send("GET", path, null, null);
	}

	/** POST of form parameters given as name, value, name, value... */
	public static Response post(String path, String... nameValues) {
		Map<String, String> params = new LinkedHashMap<>();
		for (int i = 0; i < nameValues.length; i += 2) {
			params.put(nameValues[i], nameValues[i + 1]);
		}
		return post(path, params);
	}

	public static Response post(String path, Map<String, String> params) {
		StringBuilder form = new StringBuilder();
		for (Map.Entry<String, String> e : params.entrySet()) {
			if (form.length() > 0) {
				form.append('&');
			}
			form.append(encode(e.getKey())).append('=').append(encode(e.getValue()));
		}
		return send("POST", path, "application/x-www-form-urlencoded; charset=UTF-8", form.toString().getBytes(StandardCharsets.UTF_8));
	}

	/** POST of one file as the multipart field, with form fields given as name, value, name, value... */
	public static Response upload(String path, String field, String fileName, byte[] content, String... nameValues) {
		String boundary = "----tempo" + System.nanoTime();
		StringBuilder head = new StringBuilder();
		for (int i = 0; i < nameValues.length; i += 2) {
			head.append("--").append(boundary).append("\r\nContent-Disposition: form-data; name=\"").append(nameValues[i])
					.append("\"\r\n\r\n").append(nameValues[i + 1]).append("\r\n");
		}
		head.append("--").append(boundary).append("\r\nContent-Disposition: form-data; name=\"").append(field).append("\"; filename=\"")
				.append(fileName).append("\"\r\nContent-Type: application/octet-stream\r\n\r\n");
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		body.writeBytes(head.toString().getBytes(StandardCharsets.UTF_8));
		body.writeBytes(content);
		body.writeBytes(("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
		return send("POST", path, "multipart/form-data; boundary=" + boundary, body.toByteArray());
	}

	private static Response send(String method, String path, String contentType, byte[] content) {
		try {
			HttpURLConnection con = (HttpURLConnection) new URL(start() + path).openConnection();
			con.setRequestMethod(method);
			con.setInstanceFollowRedirects(false);
			if (content != null) {
				con.setDoOutput(true);
				con.setRequestProperty("Content-Type", contentType);
				try (OutputStream out = con.getOutputStream()) {
					out.write(content);
				}
			}
			int status = con.getResponseCode();
			InputStream in = status < 400 ? con.getInputStream() : con.getErrorStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			if (in != null) {
				try (InputStream i = in) {
					i.transferTo(body);
				}
			}
			return new Response(status, con.getContentType(), body.toString(StandardCharsets.UTF_8.name()), con);
		} catch (IOException e) {
			throw new IllegalStateException(method + " " + path, e);
		}
	}

	private static String encode(String s) {
		try {
			return URLEncoder.encode(s, "UTF-8");
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Status, content type, body (UTF-8) and headers of a response. */
	public static final class Response {
		public final int status;
		public final String contentType;
		public final String body;
		private final HttpURLConnection con;

		Response(int status, String contentType, String body, HttpURLConnection con) {
			this.status = status;
			this.contentType = contentType;
			this.body = body;
			this.con = con;
		}

		public String header(String name) {
			return con.getHeaderField(name);
		}

		@Override
		public String toString() {
			return status + " " + contentType + "\n" + body;
		}
	}
}
