/*
 * Backs the organization-sync error log screen. index renders "syncconfigerror/index" with the
 * same "orgsync" translation dictionary as the configuration screen, listall returns a paged grid
 * of log entries, and clear empties the log. Each data call goes straight to the error log service
 * without extra handling.
 */
package com.valdarex.tempo.organization.sync.syncconfig.controller;

import com.valdarex.tempo.jpa.web.GridView;
import com.valdarex.tempo.organization.sync.syncconfig.service.ISyncConfigErrorLogService;
import com.valdarex.tempo.utils.I18nUtils;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import net.sf.json.JSONObject;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.servlet.ModelAndView;

@Controller
@RequestMapping("syncErrorAction")
public class SyncErrorController {

    @Autowired
    private ISyncConfigErrorLogService errorLogService;

    @RequestMapping("/index")
    public ModelAndView index(HttpServletRequest request) {
        final ModelAndView v = new ModelAndView("syncconfigerror/index");
        final String i18ndict = JSONObject.fromObject(
                I18nUtils.listI18n(request, new String[] { "orgsync" }))
                .toString();
        v.addObject("i18ndict", i18ndict);
        return v;
    }

    @RequestMapping("/listall")
    @ResponseBody
    public GridView listall(@RequestParam Map<String, Object> params) {
       return  errorLogService.list(params);
    }

    @RequestMapping("/clear")
    @ResponseBody
    public boolean clear(@RequestParam Map<String, Object> params) {
        // The request parameters are bound but never read, so any call to this endpoint removes
        // every log entry through clearAll.
        return  errorLogService.clearAll();
    }
}
