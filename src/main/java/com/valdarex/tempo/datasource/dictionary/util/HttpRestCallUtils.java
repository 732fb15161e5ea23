/*
 * Sends a JSON-typed POST or GET to a URL with the Jersey client, passing any form entries as
 * query-string parameters, and parses the response body into a Map with json-lib. Each call builds
 * a fresh client with a 20-second read timeout and logs the raw body at debug level. Any failure
 * is logged and the method returns null.
 */
package com.valdarex.tempo.datasource.dictionary.util;

import com.sun.jersey.api.client.Client;
import com.sun.jersey.api.client.ClientResponse;
import com.sun.jersey.api.client.WebResource;
import com.sun.jersey.api.representation.Form;

import java.util.Map;

import javax.ws.rs.core.MediaType;

import net.sf.json.JSONObject;

import org.apache.log4j.Logger;

public class HttpRestCallUtils {
    private static Logger logger = Logger.getLogger(HttpRestCallUtils.class);

    public static Map requestPost(String url, Form param) {
        ClientResponse res = null;
        try {
            Client client = Client.create();
            client.setReadTimeout(20000);
            WebResource rs = client.resource(url);

            // Form entries go into the query string rather than the body, so the POST carries no
            // entity. A null or empty form sends the bare URL.
            if (null != param && param.size() > 0) {
                res = rs.queryParams(param).type(MediaType.APPLICATION_JSON)
                        .post(ClientResponse.class);
            } else {
                res = rs.type(MediaType.APPLICATION_JSON).post(
                        ClientResponse.class);
            }

            // The body must be a JSON object. Other text makes fromObject throw, which lands in
            // the catch and yields null.
            String data = res.getEntity(String.class);
            logger.debug("字典data:" + data);
            return (Map) JSONObject.fromObject(data);

        } catch (Exception e) {
            logger.error("POST request failed: " + url, e);
        } finally {
            // res stays null if the request itself threw, so it is closed only when a response
            // exists.
            if (res != null) {
                res.close();
            }
        }
        return null;
    }


    public static Map requestGet(String url, Form param) {
        ClientResponse res = null;
        try {
            Client client = Client.create();
            client.setReadTimeout(20000);
            WebResource rs = client.resource(url);
            // This uses the same query-string handling as requestPost.
            if (null != param && param.size() > 0) {
                res = rs.queryParams(param).type(MediaType.APPLICATION_JSON)
                        .get(ClientResponse.class);
            } else {
                res = rs.type(MediaType.APPLICATION_JSON).get(
                        ClientResponse.class);
            }

            String data = res.getEntity(String.class);
            logger.debug("字典data:" + data);
            return (Map) JSONObject.fromObject(data);

        } catch (Exception e) {
            logger.error("GET request failed: " + url, e);
        } finally {
            if (res != null) {
                res.close();
            }
        }
        return null;
    }

}
