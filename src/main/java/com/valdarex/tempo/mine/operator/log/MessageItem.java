package com.valdarex.tempo.mine.operator.log;

import java.util.Map;

/**
 * 待发送的一条消息：目标地址、参数及序号
 */
public class MessageItem {
    private final String url;
    private final Map param;
    private int no;

    public MessageItem(String url, Map param) {
        this.url = url;
        this.param = param;
    }

    public String getUrl() {
        return url;
    }

    public Map getParam() {
        return param;
    }

    public int getNo() {
        return no;
    }

    public void setNo(int no) {
        this.no = no;
    }
}
