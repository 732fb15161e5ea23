/*
 * Sends one HTTP GET or POST through commons-httpclient 3 and returns the response body as text.
 * Calls route through invoke(HttpRequestParam). With a real user name it first posts a login to
 * the same URI on the same client and sends the resulting cookies as a Cookie header. Otherwise it
 * goes straight to requeseWithCookies, which builds the method and adds headers and the caller's
 * address. That method then executes the request, reads a 200 body, strips control characters, and
 * throws if nothing is left.
 */
package com.valdarex.tempo.calcite.jdbc.utils;

import com.valdarex.tempo.utils.JSONUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;
import java.util.Map.Entry;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.httpclient.Cookie;
import org.apache.commons.httpclient.DefaultHttpMethodRetryHandler;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpConnectionManager;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.NameValuePair;
import org.apache.commons.httpclient.SimpleHttpConnectionManager;
import org.apache.commons.httpclient.cookie.CookiePolicy;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.RequestEntity;
import org.apache.commons.httpclient.methods.StringRequestEntity;
import org.apache.commons.httpclient.params.HttpConnectionManagerParams;
import org.apache.commons.httpclient.params.HttpMethodParams;
import org.apache.log4j.Logger;
import org.springframework.web.context.request.RequestAttributes;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

/**
 * HTTP请求工具类，包括POST 、GET
 * 
 */
public class HttpUtil {
	private static final Logger LOGGER = Logger.getLogger(HttpUtil.class);

	/**
	 * HTTP调用方法
	 *
	 * @param uri
	 * @param patameterMap
	 * @param met
	 * @param charSet
	 *            "UTF-8" 访问编码
	 * @return
	 * @throws IOException
	 */
	public static String invoke(String uri, Map<String, String> patameterMap, Map<String, String> httpHeadParams, String met, String charSet)
			throws IOException {
		// Uses form encoding rather than a JSON body.
		return invoke(uri, patameterMap, httpHeadParams, met, charSet, false);
	}
	
	public static String invoke(String uri, Map<String, String> patameterMap, Map<String, String> httpHeadParams,
			String met, String charSet, boolean isJsonObject) throws IOException {
		// "2" means a JSON body and "1" means form pairs. Only "2" is checked later, so any other
		// value posts form pairs.
		String  requestDataType = isJsonObject ? "2" : "1";
		HttpRequestParam httpRequestParam =new HttpRequestParam();
		httpRequestParam.setUri(uri);
		httpRequestParam.setPatameters(patameterMap);
		httpRequestParam.setHttpHeadParams(httpHeadParams);
		httpRequestParam.setMethod(met);
		httpRequestParam.setCharSet(charSet);
		httpRequestParam.setRequestDataType(requestDataType);
		return invoke(httpRequestParam);
	}

	/**
	 * HTTP调用方法
	 *
	 * @param httpRequestParam
	 *            URI调用参数
	 * @return
	 * @throws IOException
	 */
	public static String invoke(HttpRequestParam httpRequestParam) throws IOException {
		String userName = httpRequestParam.getUserName();
		// A null or empty user name, or the literal "TEMPO_NONE_USER", skips the login step.
		if (userName != null && !"".equals(userName) && !userName.equals("TEMPO_NONE_USER")) {
			return invokeWithUser(httpRequestParam);
		}
		// A new connection manager and client are built per call, so nothing is pooled or kept
		// between requests.
		HttpConnectionManager httpConMan = new SimpleHttpConnectionManager();
		HttpConnectionManagerParams params = httpConMan.getParams();
		// 连接超时1000毫秒
		params.setConnectionTimeout(1000);
		// 出错后不再重试
		params.setParameter(HttpMethodParams.RETRY_HANDLER, new DefaultHttpMethodRetryHandler(0, false));
		HttpClient client = new HttpClient(httpConMan);
		// A null cookie builder means no Cookie header is set.
		return requeseWithCookies(httpRequestParam, null, client);
	}

	/**
	 * Builds, sends and reads one request. met decides GET versus POST, charSet drives URL
	 * encoding and response decoding, and sbuCookies, when not null, becomes the Cookie header.
	 */
	public static String requeseWithCookies(HttpRequestParam httpRequestParam, StringBuilder sbuCookies, HttpClient client)
			throws UnsupportedEncodingException, IOException, HttpException {
		StringBuilder soapResponseData = new StringBuilder();
		String uri = httpRequestParam.getUri();
		String met = httpRequestParam.getMethod();
		String charSet = httpRequestParam.getCharSet();
		String requestDataType = httpRequestParam.getRequestDataType();
		Map<String, String> patameterMap = httpRequestParam.getPatameters();
		Map<String, String> httpHeadParams = httpRequestParam.getHttpHeadParams();
		HttpMethod method;
		// GET方式
		if ("get".equalsIgnoreCase(met)) {
			StringBuffer sb = new StringBuffer();
			// 拼接参数
			if (patameterMap != null) {
				for (Entry<String, String> entry : patameterMap.entrySet()) {
					// GET模式URL中如果有特殊字符，需要进行转换，否则会存在调用异常或者取不到全部结果【如：# %】
					String value = URLEncoder.encode(entry.getValue(), charSet);
					sb.append("&" + entry.getKey() + "=" + value);
				}
			}
			// 合并调用地址
			if (sb.length() > 0) {
				// Example: params a=1 and b="x y" build "&a=1&b=x+y", whose first "&" becomes "?",
				// giving uri + "?a=1&b=x+y". The order follows the map's iteration.
				String param = sb.toString().replaceFirst("&", "?");
				uri = uri + param;
			}
			method = new GetMethod(uri);
		} else {// default POST
			// Charset and user agent are set on the client's params, so they apply to this and any
			// later method run on the same client.
			client.getParams().setParameter(HttpMethodParams.HTTP_CONTENT_CHARSET, charSet);
			client.getParams().setParameter(HttpMethodParams.USER_AGENT, "Mozilla/5.0 (Windows; U; Windows NT 5.1; zh-CN; rv:1.9.2.13) Gecko/20101203 Firefox/3.6.13");
			method = new PostMethod(uri);

			PostMethod postMethod = (PostMethod) method;
			// 使用json方式传递对象
			if (requestDataType != null && "2".equals(requestDataType)) {
				// The JSON body is always sent as UTF-8, whatever charSet says.
				RequestEntity requestEntity = new StringRequestEntity(JSONUtils.object2String(patameterMap), "application/json", "UTF-8");
				postMethod.setRequestEntity(requestEntity);
			} else {
				// 如果没有参数判断
				int size = patameterMap == null ? 0 : patameterMap.size();
				// The array is sized to the map, so a null map sends an empty form body.
				NameValuePair[] pairs = new NameValuePair[size];
				int i = 0;
				if (patameterMap != null) {
					for (Entry<String, String> entry : patameterMap.entrySet()) {
						// 设置请求参数值，各参数之间不能有顺序要求
						pairs[i] = new NameValuePair(entry.getKey(), entry.getValue());
						i++;
					}
				}
				postMethod.setRequestBody(pairs);
			}

		}
		if (sbuCookies != null) {
			// Set before the header map is applied, so a "Cookie" entry in httpHeadParams replaces
			// the login cookies.
			method.setRequestHeader("Cookie", sbuCookies.toString());
		}
		if (httpHeadParams != null) {
			for (Entry<String, String> entry : httpHeadParams.entrySet()) {
				LOGGER.info("Header:" + entry.getKey());
				method.setRequestHeader(entry.getKey(), entry.getValue());
			}
		}

		// Runs after the header map, so it replaces any caller-given X-Forwarded-For.
		setClientAddr(method);
		int statusCode = client.executeMethod(method); // 执行请求
		LOGGER.info("statusCode:" + statusCode);
		// Only a 200 body is read, and only then is the connection released. Any other status
		// leaves the buffer empty and ends in the IOException below.
		if (method.getStatusCode() == HttpStatus.SC_OK) {
			BufferedReader reader = new BufferedReader(new InputStreamReader(method.getResponseBodyAsStream(), charSet));
			String line;
			while ((line = reader.readLine()) != null) {
				// Each line gets "\n" appended, so the text ends with a newline and CRLF line ends
				// become LF.
				soapResponseData.append(line + "\n");
			}
			reader.close();
			method.releaseConnection();
		}

		// Removes control bytes 0x00-0x08, 0x0B-0x0C and 0x0E-0x1F, and keeps tab, line feed and
		// carriage return.
		String soapResponsStr = soapResponseData.toString().replaceAll("[\\x00-\\x08\\x0b-\\x0c\\x0e-\\x1f]", "");
		// A body of only whitespace counts as empty, the same as a non-200 reply.
		if (soapResponsStr.trim().equals("")) {
			throw new IOException("ResponseData is empty");
		}
		return soapResponsStr;
	}

	/**
	 * 使用有用户的模式调用HTTP
	 *
	 * @param httpRequestParam
	 * @return
	 * @throws IOException
	 */
	private static String invokeWithUser(HttpRequestParam httpRequestParam) throws IOException {
		String userName = httpRequestParam.getUserName();
		String uri = httpRequestParam.getUri();
		String password = httpRequestParam.getPassword();
		HttpConnectionManager httpConMan = new SimpleHttpConnectionManager();
		HttpConnectionManagerParams params = httpConMan.getParams();
		// 连接超时1000毫秒
		params.setConnectionTimeout(1000);
		// 出错后不再重试
		params.setParameter(HttpMethodParams.RETRY_HANDLER, new DefaultHttpMethodRetryHandler(0, false));
		HttpClient client = new HttpClient(httpConMan);
		// The same client runs the login and the data request, so its cookie state from the login
		// is still in place for the second call.
		StringBuilder sbuCookies = reqCookies(uri, client, userName, password);
		return requeseWithCookies(httpRequestParam, sbuCookies, client);
	}

	/**
	 * 获取Cookies
	 *
	 * @param uri
	 * @param client
	 * @param userName
	 * @param password
	 * @return
	 * @throws IOException
	 * @throws HttpException
	 */
	private static StringBuilder reqCookies(String uri, HttpClient client, String userName, String password) throws IOException, HttpException {
		// The login goes to the same URI as the data request, as a form with "userName" and
		// "password" fields.
		NameValuePair[] loginData = { new NameValuePair("userName", userName), new NameValuePair("password", password) };
		PostMethod loginPostMethod = new PostMethod(uri);
		loginPostMethod.setRequestBody(loginData);
		client.getParams().setCookiePolicy(CookiePolicy.BROWSER_COMPATIBILITY);
		// The login's status is not checked. Whatever cookies the client state holds afterwards
		// are used.
		client.executeMethod(loginPostMethod);
		Cookie[] cookies = client.getState().getCookies();
		StringBuilder sbuCookies = new StringBuilder();
		for (Cookie c : cookies) {
			// Cookies are joined as one header value separated by "; ", each in its string form.
			if (sbuCookies.length() > 0) {
				sbuCookies.append("; ");
			}
			sbuCookies.append(c.toString());
		}
		return sbuCookies;
	}

	/**
	 * 传递远端调用访问端访问地址
	 *
	 * @param method
	 */
	private static void setClientAddr(HttpMethod method) {
		// Outside a Spring-bound request thread there are no attributes and no header is added.
		// Inside one, the attributes are assumed to be servlet-based.
		RequestAttributes ra = RequestContextHolder.getRequestAttributes();
		if (ra != null) {
			HttpServletRequest request = ((ServletRequestAttributes) ra).getRequest();
			if (request != null) {
				method.setRequestHeader("X-Forwarded-For", request.getRemoteAddr());
			}
		}
	}
}
