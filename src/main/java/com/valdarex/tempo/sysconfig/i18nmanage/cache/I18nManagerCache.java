/*
 * Holds i18n resource maps for the whole process, keyed by name and locale, each with an MD5 of
 * its JSON form. It also loads the JavaScript template that the controller renders, reading it
 * from the classpath on first use.
 */
package com.valdarex.tempo.sysconfig.i18nmanage.cache;

import com.valdarex.tempo.utils.IOUtils;
import com.valdarex.tempo.utils.JSONUtils;
import com.valdarex.tempo.utils.MD5;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.core.io.Resource;
import org.springframework.core.io.support.PathMatchingResourcePatternResolver;
import org.springframework.core.io.support.ResourcePatternResolver;

/**
 * 国际化管理缓存
 *
 */
public class I18nManagerCache {
    /**
     * Each value holds "md5" (digest of the content's JSON) and "content" (the resource map).
     */
    private static final Map<String, Map<String, Object>> I18NCACHE = new ConcurrentHashMap<>();
    private static String template = null;

    public static void add(String name, String loc, Map<String, Object> i18ns) {
        // Example: name "chart" and locale zh_CN give the key "chart_zh_CN".
        String key = name + "_" + loc;
        String md5 = MD5.get(JSONUtils.object2String(i18ns));
        Map<String, Object> ca = new HashMap<>();
        ca.put("md5", md5);
        ca.put("content", i18ns);
        // An existing entry for the same key is replaced.
        I18NCACHE.put(key, ca);
    }

    public static boolean isExist(String name, String loc) {
        String key = name + "_" + loc;
        return I18NCACHE.containsKey(key);
    }

    public static Map<String, Object> get(String name, String loc) {
        String key = name + "_" + loc;
        return I18NCACHE.get(key);
    }

    public static String getTemplate() {
        // Kept after the first successful read; if reading fails it stays null and is retried on
        // the next call.
        if (template != null) return template;
        ResourcePatternResolver resolver = new PathMatchingResourcePatternResolver();
        Resource resource = resolver.getResource("classpath:META-INF/resources/i18nManager/template/template.st");
        try {
            template = IOUtils.readStream(resource.getInputStream());
        } catch (IOException e) {
            e.printStackTrace();
        }
        return template;
    }
}
