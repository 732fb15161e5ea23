package com.valdarex.tempo.mine.server.sync.model;

import java.util.Map;

/**
 * An HTTP request as the sync service parses it from the raw bytes: request line, headers and
 * body.
 */
public class THttpRequest {
	private String method;
	private String path;
	private String version;
	private Map<String, String> headers;
	private byte[] entity;

	public String getMethod() {
		return method;
	}

	public void setMethod(String method) {
		this.method = method;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public Map<String, String> getHeaders() {
		return headers;
	}

	public void setHeaders(Map<String, String> headers) {
		this.headers = headers;
	}

	public byte[] getEntity() {
		return entity;
	}

	public void setEntity(byte[] entity) {
		this.entity = entity;
	}
}
