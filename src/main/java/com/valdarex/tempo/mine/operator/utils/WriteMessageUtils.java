/*
 * Delivers log and status message maps to HTTP service URLs, either queued through a shared
 * MessageRecorder on its own thread or posted at once. log and status reject a blank URL, then
 * writeRecord picks the path: a map with any non-null "directly" value is posted synchronously,
 * and any other map is queued. init must run before queued writes. flush stops the recorder and
 * clears it so a later init can start a fresh one.
 */
package com.valdarex.tempo.mine.operator.utils;

import com.valdarex.tempo.mine.base.utils.MeritKeyUtils;
import com.valdarex.tempo.mine.operator.exception.LogServiceUrlNotSetException;
import com.valdarex.tempo.mine.operator.exception.StatusServiceURLNotSetException;
import com.valdarex.tempo.mine.operator.log.MessageItem;
import com.valdarex.tempo.mine.operator.log.MessageRecorder;
import com.valdarex.tempo.utils.HttpClientUtils;

import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class WriteMessageUtils {
    public static final Logger LOGGER = Logger.getLogger(WriteMessageUtils.class);
    /**
     * Null until init and again after flush.
     */
    private static MessageRecorder recorder;

    public static boolean log(Map params, String url) throws LogServiceUrlNotSetException {
        if (url == null || url.trim().equals("")) {
            LOGGER.warn("日志写入时的输入url为空，尝试从配置文件获取:" + url);
            throw new LogServiceUrlNotSetException("log_service_url");
        }
        return writeRecord(params, url);
    }

    public static boolean status(Map params, String url) throws StatusServiceURLNotSetException {
        if (url == null || url.trim().equals("")) {
            throw new StatusServiceURLNotSetException("status_service_url");
        }
        return writeRecord(params, url);
    }

    public static boolean writeRecord(Map params, String url) {
        Object direct = params.get("directly");
        // Only the queued path needs the recorder; a direct write works without init.
        if (direct == null && recorder == null) {
            throw new RuntimeException("消息记录器未启动");
        }

        if (direct == null) {
            recorder.save(new MessageItem(url, params));
        } else {
            writeRecordDirectly(params, url);
        }

        return true;
    }

    public static boolean writeRecordDirectly(Map params, String url) {
        boolean flag = true;
        // The post sends the map returned by encodeParamsWithPubKey, and masterType in the error
        // log is read from that map.
        params = MeritKeyUtils.encodeParamsWithPubKey(params);
        if (url == null || StringUtils.isEmpty(url)) {
            LOGGER.error("url不能为空!");
            flag = false;
        } else {
            String result = HttpClientUtils.httpPost(url, params);
            // A null or empty response counts as failure and returns false instead of throwing.
            if (result == null || StringUtils.isEmpty(result)) {
                String masterType = (String) params.get("masterType");
                LOGGER.error("信息保存失败! -> " + url + " ,masterType" + masterType);
                flag = false;
            }
        }
        return flag;
    }

    public static boolean varifyService(String url) {
        String reponse = HttpClientUtils.httpGet(url);
        System.out.println("reponse:" + reponse);
        // True only when the body is exactly "ok" with its double quotes.
        return "\"ok\"".equals(reponse);
    }

    /**
     * Sends what is queued and stops the recorder; a later init() starts a new one.
     */
    public static synchronized void flush() {
        if (recorder != null) {
            recorder.stop();
            recorder = null;
        }
    }

    public static synchronized void init() {
        // A second init while a recorder exists only logs an error and keeps the running one.
        if (recorder == null) {
            recorder = new MessageRecorder();
            new Thread(recorder, "MessageRecorder").start();;
        } else {
            LOGGER.error("MessageRecorder has been initlized.");
        }
    }
}
