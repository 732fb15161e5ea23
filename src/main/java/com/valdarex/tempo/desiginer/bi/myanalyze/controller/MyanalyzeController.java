/*
 * Serves the my-analysis pages and AJAX calls: saving a scene code as an analysis, rendering a
 * preview, looking up a parent id, deleting and renaming. Each call hands storage work to
 * IMyAnalyzeService. The preview, delete and rename paths first read the logged-in User from the
 * session attribute "userInfo" and compare its id with the resource author before they act.
 */
package com.valdarex.tempo.desiginer.bi.myanalyze.controller;

import com.valdarex.tempo.base.util.PlatformUtil;
import com.valdarex.tempo.desiginer.bi.myanalyze.service.IMyAnalyzeService;
import com.valdarex.tempo.jpa.log.util.LogMessage;
import com.valdarex.tempo.jpa.log.util.LogServiceFacade;
import com.valdarex.tempo.resource.model.TempoResource;
import com.valdarex.tempo.user.model.User;
import com.valdarex.tempo.utils.I18nUtils;
import com.valdarex.tempo.utils.JSONUtils;
import com.valdarex.tempo.utils.Utils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import net.sf.json.JSONObject;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.servlet.ModelAndView;

@Controller
@RequestMapping("myanalyze")
public class MyanalyzeController {
    @Autowired
    private IMyAnalyzeService myAnalyzeService;

    //保存为我的分析；
    @RequestMapping(value = "saveAsMyAnalyze", method = RequestMethod.POST)
    @ResponseBody
    public TempoResource saveAsMyAnalyze(@RequestParam String code, HttpServletRequest request) {
        // The request is passed to the service as is, and the saved resource is written back as
        // the response body.
        return myAnalyzeService.saveAsMyAnalyze(code, request);
    }

    //跳转到我的分析预览页面；
    @RequestMapping(value = "/view/{appId}/{id}", method = RequestMethod.GET)
    public ModelAndView myanalyze(@PathVariable String id, HttpServletRequest request) {
        // This is the default view; it is swapped for the 404 page or the no-access page when the
        // lookup or the author check fails.
        ModelAndView view = new ModelAndView("/myanalyze/view/myanalyze");
        User user = (User) request.getSession().getAttribute("userInfo");
        // queryResource only matches rows flagged as my-analysis with type 'scene', so the id of
        // any other resource also ends on the 404 page.
        TempoResource resource = myAnalyzeService.queryResource(id);
        if (resource == null) {
            view.setViewName("/error404");
        } else if (!user.getId().equals(resource.getAuthor())) {
            view.setViewName("/noaccess");
        } else {
            view.addObject("scene", resource.getContent()); //场景内容；
            view.addObject("sceneId", resource.getId()); //场景id；
            // Each single quote in the name is replaced by a backslash and a quote, e.g. O'Neil
            // becomes O\'Neil.
            view.addObject("sceneName", resource.getName().replaceAll("'", "\\\\'")); //场景名称；
            //平台设置属性；
            view.addObject("platformProp", JSONUtils.object2String(PlatformUtil.loadPropMap()));

            // The helper nests the i18n entries under the key "i18ndict", so the page receives
            // JSON shaped like {"i18ndict": {...}}.
            Map loadi18n = loadi18nPlugins(request);
            view.addObject("i18ndict",
                    JSONObject.fromObject(loadi18n).toString());

            //记录预览日志
            LogMessage logM = new LogMessage(Utils.replaceArray(
                    I18nUtils.getSystemMessage("logmanagement.myanalyze_tip1"), new Object[]{resource.getName()}), null, "1",
                    I18nUtils.getSystemMessage("logmanagement.myanalyze_tip2"), "5", 1);
            // The log text is the tip1 message with the resource name filled in. The comment
            // carries the resource code, and the user agent is added only when the request sends
            // that header.
            logM.setComment(resource.getCode());
            if (request.getHeader("User-Agent") != null)
                logM.setAgent(request.getHeader("User-Agent").toString());
            LogServiceFacade.noteDataPortalLog(logM);
        }
        return view;
    }

    /**
     * Requests only the "myanalyze" i18n group and wraps it in a map with one entry.
     */
    private Map loadi18nPlugins(HttpServletRequest request) {
        Map result = new HashMap();
        String[] list = new String[1];
        list[0] = "myanalyze";
        Map i18ns = I18nUtils.listI18n(request, list); //获取国际化项目；
        result.put("i18ndict", i18ns); //国际化项目；
        return result;
    }

    @RequestMapping(value = "getProjectId", method = RequestMethod.POST)
    @ResponseBody
    public String getProjectId(@RequestParam String visualId) {
        return myAnalyzeService.getProjectId(visualId);
    }

    @RequestMapping(value = "removeMyanalyze", method = RequestMethod.POST)
    @ResponseBody
    public Map<String, Object> removeMyanalyze(@RequestParam String visualId, @RequestParam String sceneId, HttpServletRequest request) {
        Map<String, Object> result = new HashMap<>();
        // The visual and its scene are both loaded so the author check covers each of them; when
        // the scene is missing, its part of the check is skipped.
        TempoResource res = myAnalyzeService.getResourceById(visualId);
        User user = (User) request.getSession().getAttribute("userInfo");
        TempoResource scene = myAnalyzeService.getResourceById(sceneId);
        Integer status = res.getState();
        if (!user.getId().equals(res.getAuthor())
                || (scene != null && !user.getId().equals(scene.getAuthor()))) {
            result.put("success", false);
            result.put("msg", "无权删除该分析");
        } else if (status != null && status == 1) { //1-已发布
            result.put("success", false);
            result.put("msg", "我的分析已发布，无法删除");
        } else {
            // Deletes run in this order: uploaded images and data models keyed by the visual id,
            // then the visual's resource row, then the scene's resource row.
            myAnalyzeService.removeImageByVisualId(visualId);
            myAnalyzeService.removeDataModelByVisualId(visualId);
            myAnalyzeService.removeReourceById(visualId);
            myAnalyzeService.removeReourceById(sceneId);
            result.put("success", true);
        }
        return result;
    }

    @RequestMapping(value = "updateName", method = RequestMethod.POST)
    @ResponseBody
    public boolean updateName(String id, String name, HttpServletRequest request) {
        User user = (User) request.getSession().getAttribute("userInfo");
        // The rename is refused when the resource is missing or when the session user is not its
        // author.
        TempoResource resource = myAnalyzeService.getResourceById(id);
        if (resource == null || !user.getId().equals(resource.getAuthor())) {
            return false;
        }
        // listSimilarName returns this user's scene analyses whose names start with the new name,
        // and only an exact match blocks the rename. For example, renaming to "Sales" passes when
        // only "Sales 2" exists, while keeping an analysis's current name fails because the
        // resource matches itself.
        List<String> names = myAnalyzeService.listSimilarName(user, name);
        if (names.contains(name)) {
            return false;
        } else {
            return myAnalyzeService.updateName(id, name);
        }
    }
}
