/*
 * Static helpers for calling remote HTTP endpoints and for reading settings from
 * syncuserjob.properties on the classpath. readUserStatus looks up the configured status URL
 * through buildStatusUrl and getConfig, then fetches it with getGetHttp and returns the JSON text.
 * Each request helper builds a fresh client per call. requestPost uses Jersey, while getPostHttp,
 * getDeleteHttp and getGetHttp use Apache HttpClient, parse the body as a JSON object and shut the
 * connection manager down in finally. The properties are loaded lazily on the first getConfig call
 * and cached in a static field.
 */
package com.valdarex.tempo.organization.utils;

import com.valdarex.tempo.utils.JSONUtils;
import com.sun.jersey.api.client.Client;
import com.sun.jersey.api.client.WebResource;
import com.sun.jersey.api.client.config.ClientConfig;
import com.sun.jersey.api.client.config.DefaultClientConfig;
import com.sun.jersey.core.util.MultivaluedMapImpl;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.ws.rs.core.MediaType;

import net.sf.json.JSONObject;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.EntityBuilder;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.apache.log4j.Logger;
import org.springframework.core.io.ClassPathResource;

/**
 * 存在接口调用与接口处理
 */
public class ZtOrgInterfaces {

    /**
     * Cached properties, null until the first getConfig call; access is guarded by getConfig being
     * synchronized.
     */
    private static Properties configs = null;
    private static final String TEMPO_FC_USER_ENABLE_URL = "tempo_fc_user_enable_url";

    private static Logger logger = Logger.getLogger(ZtOrgInterfaces.class);


    private static String buildStatusUrl(String userName) {

        // The configured URL is returned unchanged; null means the setting is absent, and
        // readUserStatus then skips the request.
        String enableUrl = getConfig(TEMPO_FC_USER_ENABLE_URL);
        if (enableUrl == null) {
            return null;
        }

        return enableUrl;
    }

    public static Boolean updateUserStatus(String userName, boolean status) throws Exception {

        return true;

    }

    /**
     * Each map entry becomes a query parameter rather than body content. The call is sent with
     * get, and the response text is returned as is, without JSON parsing.
     */
    public static Object requestPost(String url, Map<String, String> params) {
        ClientConfig config = new DefaultClientConfig();
        //创建一个jersey客户端
        Client client = Client.create(config);
        //WebResource:相当于一个URl
        WebResource rs = client.resource(url);
        WebResource.Builder rst = null;
        //根据rs产生一个builder
        if (params != null && !params.isEmpty()) {
            MultivaluedMapImpl impl = new MultivaluedMapImpl();
            Set<Map.Entry<String, String>> set = params.entrySet();
            for (Map.Entry<String, String> entry : set) {
                impl.add(entry.getKey(), entry.getValue());
            }
            rst = rs.queryParams(impl).type(MediaType.APPLICATION_JSON);
        } else {
            rst = rs.type(MediaType.APPLICATION_JSON);
        }
        String result = null;
        result = rst.get(String.class);
        logger.error(String.format("Post Url:%s Post Result:%s", url, result));
        return result;
    }

    /**
     * HTTP Post获取内容
     *
     * @param url     请求的url地址 ?之前的地址
     * @param params  请求的参数
     */
    public static JSONObject getPostHttp(String url, Map<String, String> params) throws IOException {

        // params is serialised to JSON with JSONUtils and sent as the request body.
        HttpPost httpRequst = new HttpPost(url);
        EntityBuilder entity = EntityBuilder.create();
        entity.setContentType(ContentType.APPLICATION_JSON);
        String json = JSONUtils.object2String(params);
        entity.setText(json);

        httpRequst.setEntity(entity.build());

        JSONObject json1 = null;
        DefaultHttpClient httpclient = new DefaultHttpClient();
        try {
            HttpResponse res = httpclient.execute(httpRequst);
            // Any status other than 200 leaves the result null without reading the body.
            if (res.getStatusLine().getStatusCode() == 200) {
                HttpEntity rst = res.getEntity();
                String result = EntityUtils.toString(rst, "UTF-8");
                json1 = JSONObject.fromObject(result);
            }
        } finally {
            httpclient.getConnectionManager().shutdown();
        }
        return json1;
    }


    public static JSONObject getDeleteHttp(String url) throws IOException {
        HttpDelete get = new HttpDelete(url);
        JSONObject json = null;

        DefaultHttpClient client = new DefaultHttpClient();
        try {
            final HttpResponse res = client.execute(get);
            final HttpEntity entity = res.getEntity();
            // A response without a body returns null, and the finally block still shuts the client
            // down. IOException is not caught and reaches the caller.
            if (entity != null) {
                json = JSONObject.fromObject(EntityUtils.toString(entity, "UTF-8"));
            } else {
                return null;
            }
        } finally {
            client.getConnectionManager().shutdown();
        }

        return json;
    }


    public static JSONObject getGetHttp(String url) {
        HttpGet get = new HttpGet(url);

        JSONObject json = null;

        DefaultHttpClient client = new DefaultHttpClient();
        try {
            final HttpResponse res = client.execute(get);
            final HttpEntity entity = res.getEntity();
            // Protocol and I/O failures are printed and swallowed, so callers see null.
            json = JSONObject.fromObject(EntityUtils.toString(entity, "UTF-8"));
        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            client.getConnectionManager().shutdown();
        }

        return json;
    }


    public static String readUserStatus(String userName, String userCode) {

        String enableUrl = buildStatusUrl(userName);
        if (enableUrl == null) {
            return null;
        }
        JSONObject status = getGetHttp(enableUrl);

        // Null when the URL is not configured or the GET failed; otherwise the JSON text of the
        // response.
        return status == null ? null : status.toString();

    }

    /**
     * 读取Key对应的属性值
     *
     * @param key
     * @return
     */
    public static synchronized String getConfig(String key) {
        // configs is assigned before loading, so if the file cannot be read the error is printed,
        // the empty Properties stays cached, and later calls return null without retrying.
        if (configs == null) {
            configs = new Properties();
            ClassPathResource classPathRes =
                    new ClassPathResource("syncuserjob.properties");


            try (InputStream in = classPathRes.getInputStream()) {
                configs.load(in);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }


        // Properties.get returns null for an absent key. The cast holds because load stores every
        // value as a String.
        return (String) configs.get(key);
    }
}
