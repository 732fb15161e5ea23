/*
 * Serves the scene-description pages and their AJAX endpoints: it resolves view names, returns a
 * scene's plain and rich description as small result maps, reports visit counts, assignments and
 * PV/UV chart data, and bulk-loads descriptions from a classpath CSV file. Lookups that find no
 * scene answer with "error" set to true and a localized "info" message, and found ones with
 * "success" set to true. Every method delegates to the injected services and only reshapes their
 * results into the maps the views expect.
 */
package com.valdarex.tempo.scene.description.controller;

import com.valdarex.tempo.achievemgt.service.IPriviAssignService;
import com.valdarex.tempo.designer.bi.scene.service.ISceneService;
import com.valdarex.tempo.designer.bicommon.runtime.model.RuntimeResource;
import com.valdarex.tempo.jpa.log.service.ILogService;
import com.valdarex.tempo.jpa.log.util.LogMessage;
import com.valdarex.tempo.jpa.log.util.LogServiceFacade;
import com.valdarex.tempo.jpa.web.GridView;
import com.valdarex.tempo.organization.model.Workgroup;
import com.valdarex.tempo.organization.workgroup.service.IWorkgroupService;
import com.valdarex.tempo.resource.model.TempoResource;
import com.valdarex.tempo.scene.description.service.ISceneDescriptionService;
import com.valdarex.tempo.user.service.IUserService;
import com.valdarex.tempo.utils.DateUtils;
import com.valdarex.tempo.utils.I18nUtils;
import com.valdarex.tempo.utils.JSONUtils;
import com.valdarex.tempo.utils.Utils;

import java.io.BufferedReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import net.sf.json.JSONObject;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.io.ClassPathResource;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.servlet.ModelAndView;

import java.io.InputStreamReader;

@Controller
@RequestMapping("sceneDescription")
public class SceneDescriptionController {

    @Autowired
    private ISceneService sceneService;

    @Autowired
    private ISceneDescriptionService sceneDescriptionService;

    @Autowired
    private IUserService userService;

    @Autowired
    private IPriviAssignService priviAssignService;

    @Autowired
    private IWorkgroupService workgroupService;

    @Autowired
    private ILogService logService;

    /**
     * Any single path segment becomes a view under the scene-description folder, and
     * resolveViewName rejects segments that leave it.
     */
    @RequestMapping("/{page}")
    public ModelAndView loadSceneDescPage(HttpServletRequest request, @PathVariable String page) {
        ModelAndView m = new ModelAndView();
        Map<String, Object> i18ns = loadi18nPlugins(request);
        // The view receives a JSON string whose top level is the map from loadi18nPlugins, so the
        // messages sit one level down under "i18ndict", for example {"i18ndict":{...}}.
        m.addObject("i18ndict", JSONObject.fromObject(i18ns).toString());
        m.setViewName(resolveViewName(page));
        return m;
    }

    private String resolveViewName(String page) {
        String base = "/scenedescription/view/";
        // cleanPath collapses "." and ".." segments first, so "../x" becomes "/scenedescription/x"
        // and then fails the startsWith check.
        String viewName = org.springframework.util.StringUtils.cleanPath(base + page);
        // A name no longer than the base would resolve to the folder itself, and any ".." left
        // after cleaning would climb out of it, so both throw.
        if (!viewName.startsWith(base) || viewName.length() == base.length() || viewName.contains("..")) {
            throw new IllegalArgumentException("Invalid page: " + page);
        }
        return viewName;
    }

    @RequestMapping("/desclist")
    public ModelAndView desclist(HttpServletRequest request) {
        ModelAndView m = new ModelAndView();
        Map<String, Object> i18ns = loadi18nPlugins(request);
        m.addObject("i18ndict", JSONObject.fromObject(i18ns).toString());
        m.setViewName("/scenedescription/view/achieve_desc_list");
        return m;
    }

    @RequestMapping(value = "/updateSceneDescription", method = RequestMethod.POST)
    @ResponseBody
    public boolean updateSceneDescription(String description, String richDescription, String id) {
        // This endpoint and editSceneDescription write the same log message, filled with the id,
        // and differ only in the service method they call.
        boolean result = sceneDescriptionService.updateSceneDescription(description, richDescription, id);
        if (result) {
            // The log entry is written only after a successful update, so a false result leaves no
            // trace in the data-analysis log.
            LogServiceFacade.noteDataAnalyseLog(new LogMessage(Utils.replaceArray(I18nUtils.getSystemMessage("logmanagement.scene_desc_tip_1"), new Object[]{id}), "2", "1", "logmanagement.funcmodule_visual_design", 0));
        }
        return result;
    }

    @RequestMapping(value = "/editSceneDescription", method = RequestMethod.POST)
    @ResponseBody
    public boolean editSceneDescription(String description, String richDescription, String id) {
        boolean result = sceneDescriptionService.updateAchieveDesc(description, richDescription, id);
        if (result) {
            LogServiceFacade.noteDataAnalyseLog(new LogMessage(Utils.replaceArray(I18nUtils.getSystemMessage("logmanagement.scene_desc_tip_1"), new Object[]{id}), "2", "1", "logmanagement.funcmodule_visual_design", 0));
        }
        return result;
    }

    @RequestMapping(value = "/getSceneDescription", method = RequestMethod.POST)
    @ResponseBody
    public Map<String, Object> getSceneDescription(String id) {
        Map<String, Object> result = new HashMap<String, Object>();
        // The design-time scene is read through the scene service, while the runtime variants
        // below go through the description service.
        TempoResource scene = sceneService.querySceneById(id);
        if (scene != null) {
            result.put("success", true);
            result.put("description", scene.getDescription());
            result.put("richDescription", scene.getRichDescription());
        } else {
            result.put("error", true);
            result.put("info", I18nUtils.getMessage("scenedesc.not_find_achieve"));
        }
        return result;
    }

    @RequestMapping(value = "/getRuntimeSceneForDesc", method = RequestMethod.POST)
    @ResponseBody
    public Map<String, Object> getRuntimeSceneDescription(String id) {
        Map<String, Object> result = new HashMap<String, Object>();
        RuntimeResource scene = sceneDescriptionService.queryRuntimeSceneByID(id);
        if (scene != null) {
            result.put("success", true);
            result.put("description", scene.getDescription());
            result.put("richDescription", scene.getRichDescription());
        } else {
            result.put("error", true);
            result.put("info", I18nUtils.getMessage("scenedesc.not_find_achieve"));
        }
        return result;
    }

    @RequestMapping(value = "/getRuntimeSceneDescList", method = RequestMethod.POST)
    @ResponseBody
    public GridView getRuntimeSceneDescList(@RequestParam Map<String, String> param) {
        GridView list = null;
        try {
            // Any exception is printed and rethrown unchecked, so the caller gets an error
            // response instead of a null grid.
            list = sceneDescriptionService.queryRuntimeSceneForDesc(param);
        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
        return list;
    }

    @RequestMapping(value = "/getRuntimeSceneDescription", method = RequestMethod.POST)
    @ResponseBody
    public Map<String, Object> getRuntimeSceneDescription(String code, String device) {
        Map<String, Object> result = new HashMap<String, Object>();
        // The service takes device first and code second, the reverse of this method's parameter
        // order.
        RuntimeResource scene = sceneDescriptionService.loadRuntimeSceneByCodeDevice(device, code);
        if (scene != null) {
            result.put("success", true);
            result.put("description", scene.getDescription());
            result.put("richDescription", scene.getRichDescription());
            if (scene.getCreateTime() != null) {
                // Each date key is added only when its date is set, so a scene that was never
                // visited has no "visitTime" key at all.
                result.put("createTime", DateUtils.format(scene.getCreateTime(), "yyyy-MM-dd"));
            }
            if (scene.getVisitTime() != null) {
                result.put("visitTime", DateUtils.format(scene.getVisitTime(), "yyyy-MM-dd"));
            }
            // The author value is passed to queryCurrentUser, and the name is taken from the
            // "NAME" column of the returned row, if there is one.
            Map<String, Object> user = sceneDescriptionService.queryCurrentUser(scene.getAuthor());
            if(user != null) {
                result.put("authorName", user.get("NAME"));
            }
        } else {
            result.put("error", true);
            result.put("info", I18nUtils.getMessage("scenedesc.not_find_achieve"));
        }
        return result;
    }

    @RequestMapping(value = "/getSceneVisitCount", method = RequestMethod.POST)
    @ResponseBody
    public Map<String, Object> getSceneVisitCount(String id) {
        Map<String, Object> result = new HashMap<String, Object>();
        RuntimeResource scene = sceneDescriptionService.queryRuntimeSceneByID(id);
        if(scene != null) {
            result.put("success", true);
            // The count is asked for by the visit module key and the scene's code, not by the id
            // the client sent.
            long count = logService.countLog("logmanagement.funcmodule_achieve_visit", scene.getCode());
            result.put("visitCount", count);
        } else {
            result.put("error", true);
            result.put("info", I18nUtils.getMessage("scenedesc.not_find_achieve"));
        }
        return result;
    }

    @RequestMapping(value = "/getAssigns", method = RequestMethod.POST)
    @ResponseBody
    public Map<String, Object> listAssigns(String code, String device) {
        Map<String, Object> param = new HashMap<String, Object>();
        // The assignment lookup needs both the scene code and the parent id of its runtime
        // resource, so the resource must be found before the query can run.
        param.put("objId", code);
        // 查询 parentId
        RuntimeResource runtimeResource = sceneDescriptionService.loadRuntimeSceneByCodeDevice(device, code);
        if (runtimeResource == null) {
            Map<String, Object> error = new HashMap<String, Object>();
            error.put("error", true);
            error.put("info", I18nUtils.getMessage("scenedesc.not_find_achieve"));
            // This error map replaces the assignment map entirely, so callers must check "error"
            // before reading any assignment keys.
            return error;
        }
        param.put("pid", runtimeResource.getParentId());

        Map<String, Object> map = priviAssignService.findAllAssigns(param);

        // Workgroups come back only as ids, and the names are resolved here in the order the
        // workgroup service returns them.
        Set<String> groupIds = (Set<String>)map.get("workgroupIds");
        if(groupIds != null) {
            List<Workgroup> workGroupList = workgroupService.queryWorkgroupByIds(groupIds.toArray(new String[groupIds.size()]));
            List<String> groupNames = new ArrayList<>();
            for(int i=0;i<workGroupList.size();i++){
                groupNames.add(workGroupList.get(i).getName());
            }
            // The ids stay in the map, and the names are added next to them under
            // "workgroupNames".
            map.put("workgroupNames",groupNames);
        }

        return map;
    }

    @RequestMapping(value = "/queryPvUvData", method = RequestMethod.POST)
    @ResponseBody
    public Map<String, Object> queryPvUvData(String sceneCode) {
        Map<String, Object> result = new HashMap<String, Object>();

        // Each row carries one time point with its "TIME", "PV" and "UV" columns.
        List<Map<String, Object>> pvuv = sceneDescriptionService.queryPvUvBySceneCode(sceneCode);

        Map<String, Object> data = new HashMap<String, Object>();
        List<Object> time = new ArrayList<Object>();
        List<Object> pv = new ArrayList<Object>();
        List<Object> uv = new ArrayList<Object>();

        // Pivots the rows into three parallel lists for a chart: rows {TIME:t1,PV:3,UV:2} and
        // {TIME:t2,PV:5,UV:4} give TIME [t1,t2], PV [3,5] and UV [2,4]. No rows gives three empty
        // lists.
        for(Map<String, Object> map : pvuv) {
            time.add(map.get("TIME"));
            pv.add(map.get("PV"));
            uv.add(map.get("UV"));
        }

        data.put("TIME", time);
        data.put("PV", pv);
        data.put("UV", uv);

        result.put("data", data);

        return result;
    }

    @RequestMapping(value = "/queryTop5Data", method = RequestMethod.POST)
    @ResponseBody
    public Map<String, Object> queryTop5Data(String sceneCode) {
        Map<String, Object> result = new HashMap<String, Object>();

        List<Map<String, Object>> top5 = sceneDescriptionService.queryTop5BySceneCode(sceneCode);

        // The service rows are passed through unchanged under "data", unlike the pivoted PV/UV
        // result.
        result.put("data", top5);

        return result;
    }

    @RequestMapping(value = "/updateScenesDescForCsv", method = RequestMethod.GET)
    @ResponseBody
    public Map<String, Object> updateScenesDesc() {
        Map<String, Object> result = new HashMap<String, Object>();
        try {
            List<Map<String, Object>> scenesDesc = getScenesDesc();
            // On success the service's own map replaces the empty one, so the response keys are
            // whatever updateScenesDesc returns.
            result = sceneDescriptionService.updateScenesDesc(scenesDesc);
        } catch (Exception e) {
            e.printStackTrace();
            // If reading or updating throws, the response is the initial empty map with only "msg"
            // set to the exception message.
            result.put("msg", e.getMessage());
        }
        return result;
    }

    private List<Map<String, Object>> getScenesDesc() throws Exception {
        List<Map<String, Object>> result = new ArrayList<Map<String, Object>>();
        BufferedReader render = null;
        try {
            // Reads "sceneDesc.csv" from the classpath as UTF-8, so the file must be packaged with
            // the application and is not uploaded.
            ClassPathResource resource = new ClassPathResource("sceneDesc.csv");
            render = new BufferedReader(new InputStreamReader(resource.getInputStream(), "utf-8"));
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
        if (render == null) {
            throw new Exception("render is null");
        }
        try {
            String line = null;
            while ((line = render.readLine()) != null) {
                // Blank lines and rows whose first column is blank are skipped without error, and
                // every other row becomes one entry.
                if (line.isEmpty()) {
                    continue;
                }
                // A plain comma split does not handle quoted fields, and Java drops trailing empty
                // strings, so "s1,n,,," yields only two columns.
                String[] split = line.split(",");
                Map<String, Object> sceneDesc = buildSceneDesc(split);
                if (sceneDesc == null) {
                    continue;
                }
                result.add(sceneDesc);
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        } finally {
            if (render != null) {
                try {
                    // The reader is closed on both normal and failed reads, and a failure while
                    // closing is only printed, so it never hides an earlier exception.
                    render.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return result;
    }

    /**
     * Builds a description entry from one CSV row
     * (id, name, operator team, operator, custom author).
     *
     * @param split the row's columns
     * @return the id and its JSON description, or null if the id is blank
     */
    private Map<String, Object> buildSceneDesc(String[] split) {
        String id = null;
        String name = null;
        String operatorTeam = null;
        String operator = null;
        String customAuchor = null;
        // Columns are picked by position, columns after the fifth are ignored, and a short row
        // leaves the remaining fields null.
        for (int i = 0; i < split.length; i++) {
            if (i == 0) {
                id = split[i].trim();
                continue;
            }
            if (i == 1) {
                name = split[i].trim();
                continue;
            }
            if (i == 2) {
                operatorTeam = split[i].trim();
                continue;
            }
            if (i == 3) {
                operator = split[i].trim();
                continue;
            }
            if (i == 4) {
                customAuchor = split[i].trim();
            }
        }

        if (StringUtils.isBlank(id)) {
            return null;
        }
        Map<String, Object> desc = new HashMap<String, Object>();
        // Blank values are left out of the JSON. For example, "s1, Sales ,TeamA,,bob" gives id
        // "s1" and a description holding only operatorTeam "TeamA" and customAuchor "bob".
        if (StringUtils.isNotBlank(operatorTeam)) {
            desc.put("operatorTeam", operatorTeam);
        }
        if (StringUtils.isNotBlank(operator)) {
            desc.put("operator", operator);
        }
        if (StringUtils.isNotBlank(customAuchor)) {
            desc.put("customAuchor", customAuchor);
        }
        // The description column receives this JSON string, not free text, so any existing
        // description for that id is replaced by these fields.
        String descJson = JSONUtils.object2String(desc);
        Map<String, Object> result = new HashMap<String, Object>();
        result.put("id", id);
        result.put("description", descJson);
        return result;
    }


    private Map<String, Object> loadi18nPlugins(HttpServletRequest request) {
        Map<String, Object> result = new HashMap<String, Object>();
        // Only the "scenedesc" message group is loaded for the request, and it is wrapped under
        // one key before the pages serialize it.
        Map<String, Object> i18ns = I18nUtils.listI18n(request, new String[]{"scenedesc"});
        result.put("i18ndict", i18ns);
        return result;
    }
}
