package com.valdarex.tempo.mine.base.utils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 同步服务的数据暂存：请求数据按键放入，流程中的读取节点按键取出
 */
public class DataBasket {

    private static final Map<String, Object> BASKET = new ConcurrentHashMap<String, Object>();

    public static void put(String key, Object data) {
        BASKET.put(key, data);
    }

    public static Object get(String key) {
        return BASKET.get(key);
    }

    public static boolean contains(String key) {
        return BASKET.containsKey(key);
    }

    public static Object remove(String key) {
        return BASKET.remove(key);
    }
}
