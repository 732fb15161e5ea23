/*
 * Serves i18n resources per hyphen-separated type list. listI18n builds and caches any missing
 * resources for the session locale, then writes JavaScript rendered from a template with a
 * type-to-digest map and the locale. loadI18n returns the cached digest-and-content entries for
 * the types, so a type is filled only after listI18n has cached it for that locale.
 */
package com.valdarex.tempo.sysconfig.i18nmanage.controller;

import com.valdarex.tempo.sysconfig.i18nmanage.cache.I18nManagerCache;
import com.valdarex.tempo.utils.I18nUtils;
import com.valdarex.tempo.utils.JSONUtils;
import com.valdarex.tempo.utils.MD5;
import com.valdarex.tempo.utils.StringTemplateUtils;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.servlet.i18n.SessionLocaleResolver;

/**
 * 国际化语言资源管理
 *
 */
@RequestMapping("/i18nManager")
@Controller
public class I18nManagerController {
    @RequestMapping(value = "/listI18n", method = RequestMethod.GET)
    public void listI18n(HttpServletRequest req, HttpServletResponse resp, String type) {
        // Example: "chart-common" gives the types "chart" and "common".
        String[] keys = type.split("-");
        Map<String, String> ks = new HashMap<>();
        String loc = getLoacel(req);
        for (String k : keys) {
            if (!I18nManagerCache.isExist(k, loc)) {
                /**获取资源*/
                Map<String, Object> i18n = null;
                // "chart" and "algorithm" gather resources from plugin lists; any other type is
                // looked up by its own name.
                if ("chart".equals(k)) {
                    i18n = getAllChart(req);
                } else if ("algorithm".equals(k)) {
                    i18n = getAllArithmetic(req);
                } else {
                    i18n = I18nUtils.listI18n(req, new String[]{k});
                }
                // Empty results are not cached, so the digest of their JSON is reported and the
                // lookup is repeated on every call.
                if (i18n == null || i18n.isEmpty()) {
                    ks.put(k, MD5.get(JSONUtils.object2String(i18n)));
                    continue;
                }
                I18nManagerCache.add(k, loc, i18n);
            }
            ks.put(k, I18nManagerCache.get(k, loc).get("md5").toString());
        }
        try {
            resp.setContentType("application/javascript;charset=utf-8");
            ServletOutputStream os = resp.getOutputStream();
            Map<String, Object> rs = new HashMap<>();
            rs.put("keys", JSONUtils.object2String(ks));
            rs.put("loc", loc);
            // The template gets "keys", the digest map as JSON, and "loc".
            os.write(StringTemplateUtils.parseByStringTemplate(rs, I18nManagerCache.getTemplate()).getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @ResponseBody
    @RequestMapping(value = "/loadI18n", method = RequestMethod.POST)
    public Map<String, Object> loadI18n(HttpServletRequest req, String type) {
        String[] keys = type.split("-");
        String loc = getLoacel(req);
        Map<String, Object> i18ns = new HashMap<>();
        for (String key : keys) {
            // A type not yet cached for this locale maps to null.
            i18ns.put(key, I18nManagerCache.get(key, loc));
        }
        return i18ns;
    }

    /**
     * 获得图表资源文件
     *
     * @param request 请求
     * @return 图表资源
     */
    private Map<String, Object> getAllChart(HttpServletRequest request) {
        // Collects the "graph" plugin names and adds "chart" to them, then loads resources for all
        // of them together.
        Map<String, Object> plugins = (Map<String, Object>) I18nUtils.listPluginbyLanguage(request, new String[]{"graph"}).get("graph");
        List<String> cs = new ArrayList<>(plugins.keySet().size() + 1);
        for (String key : plugins.keySet()) {
            cs.add(key);
        }
        cs.add("chart");
        Map<String, Object> result = I18nUtils.listI18n(request, cs.toArray(new String[]{}));
        return result;
    }

    /**
     * 获得算法资源文件
     *
     * @param request 请求
     * @return 算法资源
     */
    private Map<String, Object> getAllArithmetic(HttpServletRequest request) {
        // Each plugin group maps to a nested map whose keys are all joined into one resource list.
        Map<String, Object> plugins = I18nUtils.listPluginbyLanguage(request, new String[]{"datamine", "dm_model", "dm_preprocess", "dm_data", "minechart", "dm_control"});
        List<String> cs = new ArrayList<>(plugins.keySet().size() + 1);
        for (String key : plugins.keySet()) {
            Map<String, Object> ps = (Map<String, Object>) plugins.get(key);
            for (String k : ps.keySet()) {
                cs.add(k);
            }
        }
        Map<String, Object> result = I18nUtils.listI18n(request, cs.toArray(new String[]{}));
        return result;
    }

    private String getLoacel(HttpServletRequest request) {
        HttpSession session = request.getSession();
        Locale locale = (Locale) session.getAttribute(SessionLocaleResolver.LOCALE_SESSION_ATTRIBUTE_NAME);
        // Falls back to zh_CN when the session has no locale set.
        String loc = locale == null ? "zh_CN" : locale.toString();
        return loc;
    }
}
