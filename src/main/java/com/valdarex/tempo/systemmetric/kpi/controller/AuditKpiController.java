/*
 * Serves an audit KPI page and the data behind it. The page request renders the auditkpi/index
 * view with an i18n dictionary embedded as a JSON string. A separate loadData request returns
 * today's login count, the cumulative visit total, and the daily-login and online user rolls, all
 * fetched from the injected KPI facade service on each call.
 */
package com.valdarex.tempo.systemmetric.kpi.controller;

import com.valdarex.tempo.systemmetric.kpi.service.IKPIFacadeService;
import com.valdarex.tempo.utils.I18nUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import net.sf.json.JSONObject;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.servlet.ModelAndView;

/**
 * 系统run评价指标展示Action
 */
@Controller
@RequestMapping(value = "/auditKPIAction")
public class AuditKpiController {
    /**
     * Shared by both data calls in getData; nothing here caches its results, so every request
     * re-runs the underlying queries.
     */
    @Autowired
    private IKPIFacadeService kpiService;

    /**
     * 首页
     */
    @RequestMapping(value = "/view/index")
    public ModelAndView index(HttpServletRequest request) {
        ModelAndView v = new ModelAndView("auditkpi/index");
        // The returned map is a wrapper whose single entry holds the dictionary, not the
        // dictionary itself.
        Map<String, Object> i18ns = this.loadi18nPlugins(request);
        // Because of that wrapper, the string is an object with one key, i18ndict, whose value is
        // the dictionary, so page script has to read one level down.
        v.addObject("i18ndict", JSONObject.fromObject(i18ns).toString());
        return v;
    }

    /**
     * The two rolls are lists of per-user maps passed through from the service unchanged.
     */
    @RequestMapping(value = "/loadData")
    @ResponseBody
    public Map<String, Object> getData() {
        Map<String, Object> map = new HashMap<String, Object>();
        // 当天登陆人数
        long dayLogin = kpiService.getBusinessDayLoginNum();
        // 累计登陆
        long visitCount = kpiService.getBusinessVisitCount();
        // 日登陆人员
        List<Map<String, Object>> userList = kpiService.getBusinessSystemLoginRoll();
        // 在线人员
        List<Map<String, Object>> onlineUsers = kpiService.getBusinessSystemOnlineRoll();

        // These four key names form the response contract; renaming one changes what callers
        // receive.
        map.put("audit_dayvisit", dayLogin);
        map.put("audit_allvisit", visitCount);
        map.put("audit_dayusers", userList);
        map.put("audit_onlineusers", onlineUsers);
        return map;
    }

    /**
     * 加载国际化信息
     *
     * @param request
     */
    private Map<String, Object> loadi18nPlugins(HttpServletRequest request) {
        Map<String, Object> result = new HashMap<String, Object>();
        // Only the auditkpi resource group is requested, and it is looked up from the current
        // request.
        Map<String, Object> i18ns = I18nUtils.listI18n(request, new String[] {"auditkpi"});
        result.put("i18ndict", i18ns);
        return result;
    }

}
