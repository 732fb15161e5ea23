/*
 * Serves the online-user admin screens: it renders a named page with its i18n dictionary, returns
 * a filtered and paged slice of the cached session list as a GridView, and passes kick requests to
 * ShiroUtil. Each list request reads the whole session cache, filters it by the "name" parameter,
 * then cuts out the requested page.
 */
package com.valdarex.tempo.monitor.online.controller;

import com.valdarex.tempo.foundation.security.service.ShiroUtil;
import com.valdarex.tempo.foundation.security.util.SessionUserListUtils;
import com.valdarex.tempo.jpa.web.GridView;
import com.valdarex.tempo.jpa.web.PageAble;
import com.valdarex.tempo.utils.I18nUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import net.sf.json.JSONObject;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.servlet.ModelAndView;

/**
 * 在线用户控制器
 *
 */
@Controller
@RequestMapping("onlineuser")
public class OnlineUserController {

    private static final Logger LOGGER = Logger.getLogger(OnlineUserController.class);

    @Autowired
    private SessionUserListUtils sessionUserListUtils;

    @Autowired
    private ShiroUtil shiroUtil;

    /**
     * 当前页面跳转
     *
     * @param request 请求对象
     * @param page    页面地址
     * @return ModelAndView
     */
    @RequestMapping(value = "/view/{page}")
    public ModelAndView index(HttpServletRequest request, @PathVariable String page) {
        // The page name is joined into a view path, so names that are empty, "." or "..", or that
        // hold a slash, backslash or colon, are rejected before the path is built.
        if (!isPageName(page)) {
            throw new IllegalArgumentException("Invalid page: " + page);
        }
        ModelAndView v = new ModelAndView("/onlineuser/view/" + page);
        addI18N(request, v, "onlineuser");
        return v;
    }

    /**
     * 获取在线用户列表
     *
     * @param param 请求参数
     * @return 在线用户列表
     */
    @RequestMapping(value = "/getOnlineList", method = {RequestMethod.POST})
    @ResponseBody
    public GridView onlineList(@RequestParam Map<String, Object> param) {
        GridView gv = null;
        List<Map<String, Object>> onlineList = new ArrayList<>();
        try {
            Map<String, Map<String, Object>> data = sessionUserListUtils.getCacheSessionList();
            List<Map<String, Object>> all = new ArrayList<>(data.values());
            List<Map<String, Object>> res = new ArrayList<>();

            PageAble pageAble = PageAble.createPage(param);
            int fromIndex = pageAble.getOffset();
            // Widening to long keeps offset plus page size from wrapping past Integer.MAX_VALUE;
            // for example, offset 20 and size 10 give toIndex 30.
            int toIndex = (int) Math.min((long) fromIndex + pageAble.getPageSize(), Integer.MAX_VALUE);
            String seachText = (String) param.get("name");
            // A missing or blank "name" applies no filter, and every cached entry is kept.
            if (seachText != null && !"".equals(seachText.trim())) {
                // An entry is kept if its username contains the text (case-sensitive) or its
                // usercode contains it (case-insensitive).
                for (Map<String, Object> map : all) {
                    String username = (String) map.get("username");
                    String usercode = (String) map.get("usercode");
                    // 账号和名称过滤
                    if (((username != null && !"".equals(username.trim()))
                            && username.indexOf(seachText) > -1)
                            || ((usercode != null && !"".equals(usercode.trim()))
                            && usercode.toLowerCase().indexOf(seachText.toLowerCase()) > -1)) {
                        res.add(map);
                    }
                }
            } else {
                res = all;
            }

            // With 25 results, offset 20 and toIndex 30, the first branch fails and the second
            // returns items 20 to 24. An offset of 30 or more adds nothing, so the page is empty.
            if (res.size() > toIndex) {
                onlineList.addAll(res.subList(fromIndex, toIndex));
            } else if (fromIndex < res.size()) {
                onlineList.addAll(res.subList(fromIndex, res.size()));
            }

            // The total is the filtered count, not the size of the whole cache.
            gv = new GridView(pageAble.getPageSize(), res.size(), onlineList);
        } catch (Exception e) {
            LOGGER.error("查询在线用户列表出错 ", e);
            // Failures are logged and rethrown, so the caller gets an error rather than a null
            // grid.
            throw new IllegalStateException("Failed to query online user list", e);
        }
        return gv;
    }

    /**
     * 踢人
     *
     * @param loginName 被踢用户登录账号
     * @return Map
     */
    @RequestMapping(value = "/kickPerson", method = {RequestMethod.POST})
    @ResponseBody
    public Map<String, String> kickPerson(String loginName) {
        // The map from ShiroUtil is returned unchanged as the JSON response body.
        return shiroUtil.kickOutUser(loginName);
    }

    private static boolean isPageName(String page) {
        return page != null && !page.isEmpty()
                && page.indexOf('/') < 0 && page.indexOf('\\') < 0
                && !".".equals(page) && !"..".equals(page)
                && page.indexOf(':') < 0;
    }

    private void addI18N(HttpServletRequest request, ModelAndView v, String name) {
        // The dictionary for the given name is stored as a JSON string under "i18ndict" for the
        // view to read.
        v.addObject("i18ndict", JSONObject.fromObject(I18nUtils.listI18n(request, new String[]{name})).toString());
    }
}
