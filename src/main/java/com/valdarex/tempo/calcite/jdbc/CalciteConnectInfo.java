/*
 * Splits a tempoweb JDBC URL into protocol, host, port and index with one precompiled regex, and
 * rebuilds base, index and type URLs from those parts by appending slash-terminated segments. User
 * name and password are only held, set through setters.
 */
package com.valdarex.tempo.calcite.jdbc;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CalciteConnectInfo {

	public CalciteConnectInfo() {

	}

	/**
	 * jdbc:tempoweb:http://host:port/index , jdbc:tempoweb:https://host:port/index
	 */
	private String protocol;
	private String host;
	private String port;
	private String index;
	private String userName;
	private String password;

	private static String patternRegix = "^jdbc:tempoweb:((?:http)|(?:https)|(?:file))://([^/:]+):([^/]+)(?:/|(?:/([^/]+)/?))?$";
	private static Pattern pattern = Pattern.compile(patternRegix);

	
	/**
	 * Only checks the prefix, so a URL can pass here yet not match the parsing pattern.
	 */
	public static boolean matchURL(String url) {
		return url.startsWith("jdbc:tempoweb");
	}

	/**
	 * On no match every field stays null.
	 */
	private void parseUrl(String url) {
		Matcher matcher = pattern.matcher(url);
		if (matcher.find()) {
			protocol = matcher.group(1);
			host = matcher.group(2);
			port = matcher.group(3);
			index = matcher.group(4);
		}
	}

	public CalciteConnectInfo(String url) {
		parseUrl(url);
	}

	public String buildBaseUrl() {
		return protocol + "://" + host + ":" + port + "/";
	}

	public String buildIndexUrl() {
		return buildBaseUrl() + index + "/";
	}

	public String buildTypeUrl(String type) {
		return buildIndexUrl() + type + "/";
	}

	public CalciteConnectInfo(String protocol, String host, String port, String index) {
		this.protocol = protocol;
		this.host = host;
		this.port = port;
		this.index = index;
	}

	public String getHost() {
		return host;
	}

	public String getPort() {
		return port;
	}

	public String getIndex() {
		return index;
	}

	public String getProtocol() {

		return protocol;
	}

	@Override
	public String toString() {
		return "CalciteConnectInfo [host=" + host + ", port=" + port + ", index=" + index + "]";
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

}
