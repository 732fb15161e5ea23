/*
 * Holds a sync client's heartbeat state in static fields: identity and job fields, two counters,
 * and a map of runtime records waiting to be reported. start() launches ReplyClientRunnable on its
 * own thread. Each cycle, that thread reads the getters, takes snapshsot() of the pending records
 * and posts them, then calls reset() on any nonblank reply to drop what it sent. record(),
 * snapshsot() and reset() lock the class, so records with new ids added during a post stay for the
 * next one. setUrl must come before the first start(), because that is when the runnable captures
 * the url.
 */
package com.valdarex.tempo.mine.server.sync.netty.client;

import com.valdarex.tempo.mine.base.utils.GzipUtils;
import com.valdarex.tempo.mine.server.sync.em.SyncType;
import com.valdarex.tempo.mine.server.sync.event.EventBus;
import com.valdarex.tempo.mine.server.sync.event.ShutDownHook;
import com.valdarex.tempo.mine.server.sync.model.SyncRuntime;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import net.sf.json.JSONArray;

public class ReplyClient {
    public static final String CLIENT_STOP = "STOP";
    public static final String CLIENT_OK = "true";
    public static final String CLIENT_ERROR = "false";

    private static final EventBus eventBus = new EventBus();
    private static String ip;
    private static String port;
    private static String id;
    private static String key;
    private static String appId;
    private static String projectName;
    private static String analyseName;
    private static String syncName;
    private static String userName;
    private static String exeId;
    private static String localPort;

    private static boolean stream = false;

    /**
     * These stay null until start(), and until then incrementTotal and incrementSuccess return -1
     * instead of a count.
     */
    private static AtomicLong totalCounter = null;
    private static AtomicLong successCounter = null;
    private static SyncType type;
    private static ReplyClientRunnable client = null;
    private static String url;
    /**
     * Pending records keyed by SyncRuntime id, null until start(). tempIds holds the ids put into
     * the last snapshot, so reset() removes only those.
     */
    private static Map<Long, SyncRuntime> logs = null;
    private static List<Long> tempIds = null;

    public static String getIp() {
        return ip;
    }

    public static void setIp(String ip) {
        ReplyClient.ip = ip;
    }

    public static String getPort() {
        return port;
    }

    public static void setPort(String port) {
        ReplyClient.port = port;
    }

    public static String getId() {
        return id;
    }

    public static void setId(String id) {
        ReplyClient.id = id;
    }

    public static String getKey() {
        return key;
    }

    public static void setKey(String key) {
        ReplyClient.key = key;
        // Also sets id to the first 32 characters of the key, overwriting any setId value. A key
        // shorter than 32 characters throws StringIndexOutOfBoundsException.
        ReplyClient.id = key.substring(0, 32);
    }

    public static String getAppId() {
        return appId;
    }

    public static void setAppId(String appId) {
        ReplyClient.appId = appId;
    }



    public static void start() {
        // Only the first call creates and starts the heartbeat thread. Later calls, including
        // after stop(), start none but still replace both counters and discard the pending
        // records.
        if(client ==null){
            client = new ReplyClientRunnable(url);
            new Thread(client,"同步服务心跳检测").start();
        }

        setTotalCounter(new AtomicLong(0));
        setSuccessCounter(new AtomicLong(0));

        logs = new HashMap<>();
        tempIds = new LinkedList<>();

    }
    /**
     * 关闭心跳监测边程
     */
    public static void stop(){//流程结束 关闭掉心跳监测
        // Only raises the runnable's flag. A post or 3 s sleep already under way finishes first;
        // then the loop exits and calls shutdown().
        if(client !=null){
            client.stop();
        }
    }

    public static String getProjectName() {
        return projectName;
    }

    public static void setProjectName(String projectName) {
        ReplyClient.projectName = projectName;
    }

    public static String getAnalyseName() {
        return analyseName;
    }

    public static void setAnalyseName(String analyseName) {
        ReplyClient.analyseName = analyseName;
    }

    public static String getSyncName() {
        return syncName;
    }

    public static void setSyncName(String syncName) {
        ReplyClient.syncName = syncName;
    }

    public static String getUserName() {
        return userName;
    }

    public static void setUserName(String userName) {
        ReplyClient.userName = userName;
    }

    public static void setUrl(String url) {
        ReplyClient.url = url;
    }


    public static String getUrl() {
        return url;
    }

    public static String getExeId() {
        return exeId;
    }

    public static void setExeId(String exeId) {
        ReplyClient.exeId = exeId;
    }

    public static void addShutDownHook(ShutDownHook event) {
        eventBus.addShutDownHook(event);
    }

    public static void shutdown() {
        eventBus.shutdown();
    }

    public static SyncType getType() {
        return type;
    }

    public static void setType(SyncType type) {
        ReplyClient.type = type;
    }

    public static String getLocalPort() {
        return localPort;
    }

    public static void setLocalPort(String localPort) {
        ReplyClient.localPort = localPort;
    }

    public static boolean isStream() {
        return stream;
    }

    public static void setStream(boolean stream) {
        ReplyClient.stream = stream;
    }

    public static AtomicLong getTotalCounter() {
        return totalCounter;
    }

    public static void setTotalCounter(AtomicLong totalCounter) {
        ReplyClient.totalCounter = totalCounter;
    }

    public static AtomicLong getSuccessCounter() {
        return successCounter;
    }

    public static void setSuccessCounter(AtomicLong successCounter) {
        ReplyClient.successCounter = successCounter;
    }

    public static synchronized long incrementTotal(){
        if(totalCounter != null){
            return totalCounter.incrementAndGet();
        }
        return -1;
    }

    public static synchronized long incrementSuccess(){
        if(successCounter != null){
            return successCounter.incrementAndGet();
        }
        return -1;
    }

    public static synchronized void reset() {
        for (long id : tempIds) {
            logs.remove(id);
        }
        tempIds.clear();
    }
    /**
     * Copies every pending record into a JSON array and remembers their ids, but removes nothing
     * here, so a failed post resends the same records next cycle. A result longer than
     * GzipUtils.COMPRESS_SIZE characters is replaced by GzipUtils.compressAndMarked. With no
     * records, or before start(), it returns "[]" and leaves tempIds as it was.
     */
    public static synchronized String snapshsot() {
        if (logs != null  && logs.size() > 0) {
            List<SyncRuntime> list = new ArrayList<>(logs.size());
            tempIds.clear();
            for (long id : logs.keySet()) {
                tempIds.add(id);
                list.add(logs.get(id));            }
            String result = JSONArray.fromObject(list).toString();
            if (result.length() > GzipUtils.COMPRESS_SIZE) {//大于2k 进行压缩
                result = GzipUtils.compressAndMarked(result);
            }
            return result;
        }
        return "[]";
    }

    /**
     * Ignored before start() and for runtimes with a null code. A later record with the same id
     * replaces the earlier one, so only the latest state per id is sent.
     */
    public static synchronized void record(SyncRuntime runtime) {
        if (logs != null && runtime.getCode() != null) {
            logs.put(runtime.getId(), runtime);
        }
    }
}
