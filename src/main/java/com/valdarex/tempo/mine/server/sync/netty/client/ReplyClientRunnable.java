/*
 * Runs the heartbeat loop. Every cycle it posts ReplyClient's fields and pending logs to the url
 * and acknowledges the logs on any nonblank reply. The loop ends on a STOP reply, on stop(), or
 * after too many empty replies, and then calls ReplyClient.shutdown().
 */
package com.valdarex.tempo.mine.server.sync.netty.client;

import com.valdarex.tempo.mine.server.executor.SyncExcutor;
import com.valdarex.tempo.utils.HttpClientUtils;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

class ReplyClientRunnable implements Runnable{
    /**
     * Volatile so a stop() call from another thread is seen by the loop.
     */
    private volatile boolean isStop = false;
    private String url = null;
    private Map<String, Object> params = null;
    private static final int INTERVAL_MILLIS = 3000;
    /**
     * More than this many consecutive empty replies end the loop. At 3 s of sleep each, the 1201
     * failures this takes last at least about an hour.
     */
    private static final int RETRY_TIMES = 1200;

    private int errTimes = 0;
    ReplyClientRunnable(String url){
        this.url = url;
        params= new HashMap<>();
    }
    @Override
    public void run() {
        while (!isStop){

            // params is refilled each cycle, so changes made through ReplyClient's setters go out
            // in the next post.
            params.put("id", ReplyClient.getId());
            params.put("ip", ReplyClient.getIp());
            params.put("port", ReplyClient.getPort());
            params.put("appId", ReplyClient.getAppId());
            params.put("exeId", ReplyClient.getExeId());
            params.put("projectName", ReplyClient.getProjectName());
            params.put("analyseName", ReplyClient.getAnalyseName());
            params.put("syncName", ReplyClient.getSyncName());
            params.put("name", ReplyClient.getSyncName());
            params.put("userName", ReplyClient.getUserName());
            params.put("type", ReplyClient.getType());
            params.put("localPort", ReplyClient.getLocalPort());
            params.put("stream", ReplyClient.isStream());

            params.put("logs", ReplyClient.snapshsot());

            String result = HttpClientUtils.httpPost(url, params);
            if(StringUtils.isNotBlank(result)){
                // reset() runs before the reply is parsed, so any nonblank reply counts as receipt
                // of the logs just sent. Then one character is stripped from each end. A stripped
                // reply starting with true:token: loads the rest as the token and becomes plain
                // true. A one-character reply makes substring throw, and the catch leaves the
                // result unchanged.
                ReplyClient.reset();
                try {
                    //获得结果时 移除对应项 并且要求之前的 全部删除 防范 0与 1 两个 心跳

                result = result.substring(1, result.length() - 1);
                if (result.startsWith(ReplyClient.CLIENT_OK + ":token:")) {
                    String token = result.substring((ReplyClient.CLIENT_OK + ":token:").length());
                    result = ReplyClient.CLIENT_OK;
                    SyncExcutor.loadToken(token);
                }
                } catch (Throwable e) {
                    e.printStackTrace();
                }

            }

            // A reply that strips to nothing, such as a two-character one, counts as a failure. A
            // whitespace-only reply skipped the parse above, is not empty, and so resets the
            // count.
            if(result == null || StringUtils.isEmpty(result)){
                errTimes++;
            }else{
                if(ReplyClient.CLIENT_STOP.equals(result.replaceAll("\"", ""))){
                    isStop = true;
                }else{
                    errTimes = 0;
                }
            }
            try {
                Thread.sleep(INTERVAL_MILLIS);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            // Checked after the sleep, so the last failed post is still followed by a 3 s pause
            // before shutdown.
            if(RETRY_TIMES < errTimes){
                isStop = true;
            }
        }
        ReplyClient.shutdown();
    }

    public void stop(){
        isStop = true;
    }
}
