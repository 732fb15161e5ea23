/*
 * Serves the organization-sync configuration screen. index renders the "syncconfig/index" view
 * with the "orgsync" translation entries embedded as a JSON string, while listall and edit answer
 * AJAX calls with a paged grid and an update flag. All data access goes to the injected sync
 * configuration service, and the controller adds no checks of its own.
 */
package com.valdarex.tempo.organization.sync.syncconfig.controller;

import com.valdarex.tempo.annotation.RequestJsonParam;
import com.valdarex.tempo.jpa.web.GridView;
import com.valdarex.tempo.organization.sync.syncconfig.model.SyncConfigInfo;
import com.valdarex.tempo.organization.sync.syncconfig.service.ISyncConfigService;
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
@RequestMapping("syncAction")
public class SyncController {

    @Autowired
    private ISyncConfigService syncConfigService;



    @RequestMapping("/index")
    public ModelAndView index(HttpServletRequest request) {

        final ModelAndView v = new ModelAndView("syncconfig/index");

        // The translation entries that I18nUtils returns for the "orgsync" group are serialized
        // into one JSON string and exposed under the model key i18ndict.
        final String i18ndict = JSONObject.fromObject(
                I18nUtils.listI18n(request, new String[] { "orgsync" }))
                .toString();

        v.addObject("i18ndict", i18ndict);

        return v;
    }

    @RequestMapping("/listall")
    @ResponseBody
    public GridView listall(@RequestParam Map<String, Object> params) {
       // Every query-string parameter is forwarded unchanged as one map, so the filter and paging
       // keys are interpreted further down.
       return  syncConfigService.list(params);
    }


    @RequestMapping("/edit")
    @ResponseBody
    public Boolean edit(@RequestJsonParam SyncConfigInfo syncConfigInfo){
        // The body is bound to SyncConfigInfo by the custom @RequestJsonParam annotation, and the
        // service's Boolean result becomes the response body.
        return syncConfigService.update(syncConfigInfo);
    }

}
