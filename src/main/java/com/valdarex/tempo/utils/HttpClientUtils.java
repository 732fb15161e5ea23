package com.valdarex.tempo.utils;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.apache.log4j.Logger;

/**
 * HTTP calls of the engine to the platform (log, status, insight and model callbacks). Failures
 * give null; the stack trace of the last failure of the calling thread is kept for
 * getStackMessage().
 */
public class HttpClientUtils {

	private static final Logger LOGGER = Logger.getLogger(HttpClientUtils.class);

	/** Certificate of the platform, trusted for https callbacks when it is on the classpath. */
	private static final String TEMPO_CERT_FILE_NAME = "tempo.crt";

	private static final int CONNECT_TIMEOUT = 10000;

	private static final int READ_TIMEOUT = 60000;

	private static final ThreadLocal<String> STACK_MESSAGE = new ThreadLocal<String>();

	public static String getTempoCertFileName() {
		return TEMPO_CERT_FILE_NAME;
	}

	public static String getStackMessage() {
		return STACK_MESSAGE.get();
	}

	/** POSTs params as a UTF-8 form (null params: empty body) and returns the response body. */
	public static String httpPost(String url, Map params) {
		StringBuilder form = new StringBuilder();
		try {
			if (params != null) {
				for (Object o : params.entrySet()) {
					Map.Entry e = (Map.Entry) o;
					if (form.length() > 0) {
						form.append('&');
					}
					form.append(URLEncoder.encode(String.valueOf(e.getKey()), "UTF-8")).append('=')
							.append(e.getValue() == null ? "" : URLEncoder.encode(String.valueOf(e.getValue()), "UTF-8"));
				}
			}
		} catch (Exception e) {
			return failed(url, e);
		}
		return request(url, "POST", form.toString().getBytes(StandardCharsets.UTF_8));
	}

	public static String httpGet(String url) {
		return request(url, "GET", null);
	}

	private static String request(String url, String method, byte[] body) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			if (conn instanceof HttpsURLConnection) {
				SSLContext ssl = tempoCertContext();
				if (ssl != null) {
					((HttpsURLConnection) conn).setSSLSocketFactory(ssl.getSocketFactory());
				}
			}
			conn.setConnectTimeout(CONNECT_TIMEOUT);
			conn.setReadTimeout(READ_TIMEOUT);
			conn.setRequestMethod(method);
			if (body != null) {
				conn.setDoOutput(true);
				conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
				try (OutputStream out = conn.getOutputStream()) {
					out.write(body);
				}
			}
			int code = conn.getResponseCode();
			if (code >= 400) {
				throw new java.io.IOException("HTTP " + code + " " + conn.getResponseMessage() + ": " + url);
			}
			try (InputStream in = conn.getInputStream()) {
				ByteArrayOutputStream buf = new ByteArrayOutputStream();
				byte[] b = new byte[8192];
				for (int n; (n = in.read(b)) > 0;) {
					buf.write(b, 0, n);
				}
				STACK_MESSAGE.remove();
				return new String(buf.toByteArray(), StandardCharsets.UTF_8);
			}
		} catch (Exception e) {
			return failed(url, e);
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	private static String failed(String url, Exception e) {
		StringWriter sw = new StringWriter();
		e.printStackTrace(new PrintWriter(sw));
		STACK_MESSAGE.set(sw.toString());
		LOGGER.error("请求失败: " + url + " " + e.getMessage());
		return null;
	}

	private static SSLContext tempoCertContext() throws Exception {
		try (InputStream in = HttpClientUtils.class.getResourceAsStream("/" + TEMPO_CERT_FILE_NAME)) {
			if (in == null) {
				return null;
			}
			KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
			ks.load(null, null);
			ks.setCertificateEntry("tempo", CertificateFactory.getInstance("X.509").generateCertificate(in));
			TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			tmf.init(ks);
			SSLContext ctx = SSLContext.getInstance("TLS");
			ctx.init(null, tmf.getTrustManagers(), null);
			return ctx;
		}
	}
}
