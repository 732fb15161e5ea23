/*
 * Identifies the browser family and version from a request's User-Agent header. Regexes are tried
 * in a fixed order, and the first one that matches yields a Browser carrying the family name and
 * the captured version. If nothing matches, the result is a default Browser with "other" and
 * "1.0".
 */
package com.valdarex.tempo.utils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.math.NumberUtils;

public class BrowserUtil {

	private final static String IE_PATTERN = "MSIE (\\S+);";
	private final static String CHROME_PATTERN = "Chrome/(\\S+)";
	private final static String CHROME_FRAME_PATTERN = "chromeframe/(\\S+)";
	private final static String FIREFOX_PATTERN = "Firefox/(\\S+)";

	/**
	 * Holds the family name and version string that the helper methods test against. The defaults
	 * are returned when no pattern matches.
	 */
	public static class Browser {
		private String browser = "other";

		private String version = "1.0";

		public boolean isIE() {
			return "IE".equals(browser);
		}

		public boolean isIE8() {
			return "IE".equals(browser) && "8.0".equals(version);
		}

		/**
		 * Parses the version as a float. For example, "7.0" or "8.0" gives true, and a non-numeric
		 * version gives false.
		 */
		public boolean isLTIE8() {
			return "IE".equals(browser) && NumberUtils.isNumber(version)
					&& Float.parseFloat(version) <= 8.0f;
		}

		public boolean isIE9() {
			return "IE".equals(browser) && "9.0".equals(version);
		}

		public boolean isFirefox() {
			return "Firefox".equals(browser);
		}

		public boolean isChrome() {
			return "Chrome".equals(browser);
		}

		public String getBrowser() {
			return browser;
		}

		public String getVersion() {
			return version;
		}

		public void setBrowser(String browser) {
			this.browser = browser;
		}

		public void setVersion(String version) {
			this.version = version;
		}

	}

	/**
	 * Precedence is chromeframe, then IE, then Chrome, then Firefox. A missing header becomes "",
	 * which matches nothing and yields the default Browser.
	 */
	public static Browser getBrowser(HttpServletRequest request) {
		String ua = request.getHeader("User-Agent");
		if (ua == null) {
			ua = "";
		}

		Browser bw = null;
		// A User-Agent containing chromeframe is reported as Chrome, and the IE pattern is not
		// tried for it.
		if (ua.contains("chromeframe")) {
			bw = getBrowser(ua, CHROME_FRAME_PATTERN, "Chrome");
		} else {
			bw = getBrowser(ua, IE_PATTERN, "IE");
		}

		if (bw == null) {
			bw = getBrowser(ua, CHROME_PATTERN, "Chrome");
		}
		if (bw == null) {
			bw = getBrowser(ua, FIREFOX_PATTERN, "Firefox");
		}

		if (bw == null) {
			bw = new Browser();
		}

		return bw;
	}

	/**
	 * Returns null on no match so the caller can fall through to the next pattern. The version is
	 * group 1: "MSIE 10.0;" gives "10.0", and "Chrome/61.0.3127.0" gives "61.0.3127.0".
	 */
	private static Browser getBrowser(String ua, String pattern, String type) {
		Pattern pt = Pattern.compile(pattern);
		Matcher mc = pt.matcher(ua);

		if (mc.find()) {
			Browser browser = new Browser();
			browser.setBrowser(type);
			browser.setVersion(mc.group(1));

			return browser;
		} else {
			return null;
		}
	}
	
	/**
	 * Runs the Firefox pattern on the sample Firefox string, printing true and then "55.0".
	 */
	public static void main(String[] args) {
		String chrome  = "Mozilla/5.0 (Windows NT 6.1; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/61.0.3127.0 Safari/537.36";
		String firefox = "Mozilla/5.0 (Windows NT 6.1; WOW64; rv:55.0) Gecko/20100101 Firefox/55.0";
		String ie	   = "Mozilla/5.0 (compatible; MSIE 10.0; Windows NT 6.1; WOW64; Trident/6.0)";
		String chromePattern = "Firefox/(\\S+)"; 
		Pattern pattern = Pattern.compile(chromePattern);
		Matcher matcher = pattern.matcher(firefox);
		System.out.println(matcher.find());
		System.out.println(matcher.group(1));
	}
}
