/*
 * Serves the achievement-management pages and their JSON data under the "achieve" path. Page
 * handlers build a ModelAndView and attach an i18n dictionary, drawn from the "achieve" and
 * "sysheader" bundles, as a JSON string. Data handlers return response bodies from the achievement
 * service. Project access is checked against the User stored in the session under "userInfo". For
 * endpoints that take a theme id, the theme is first resolved to its parent project, and a denied
 * request gets status 403 with a null body.
 */
package com.valdarex.tempo.achievemgt.controller;

import com.valdarex.tempo.achievemgt.service.IAchievementManageService;
import com.valdarex.tempo.project.model.Project;
import com.valdarex.tempo.resource.model.TempoResource;
import com.valdarex.tempo.resource.service.IResourceService;
import com.valdarex.tempo.user.model.User;
import com.valdarex.tempo.utils.I18nUtils;
import com.valdarex.tempo.utils.QrcodeUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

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
@RequestMapping(value = "achieve")
public class AchievementManageController {
    @Autowired
    private IAchievementManageService achievementManageService;

    @Autowired
    private IResourceService resourceService;

    /**
     * The request itself is put into the model so the view can read the "project" attribute set
     * just before it. The view name is set before the privilege check, so a denied user gets
     * status 403, the "/noaccess" view and no i18n dictionary.
     */
    @RequestMapping(value = "/view/index")
    public ModelAndView index(@RequestParam("project") String project, HttpServletRequest request,HttpServletResponse response) {
        ModelAndView m = new ModelAndView();
        String url = "/achieve/index";
        request.setAttribute("project",project);
        m.addObject("request",request);
        m.setViewName(url);
        // Expects a User under the session key "userInfo", since getId is called on it directly.
        User user = (User) request.getSession().getAttribute("userInfo");
        boolean isOk = resourceService.hasProjectPriv(project, user.getId());
        if (!isOk){
            response.setStatus(403);
            m.setViewName("/noaccess");
            return m;
        }
        //load i18n
        Map<String, Object> i18ns = loadi18nPlugins(request);
        // The dictionary map is serialized to a JSON string so the page can embed it as-is.
        m.addObject("i18ndict",JSONObject.fromObject(i18ns.get("i18ndict")).toString());
        return m;
    }

    @RequestMapping(value = "view/{page}")
    public ModelAndView view(HttpServletRequest request,@PathVariable String page) {
        ModelAndView m = new ModelAndView();
        // The path segment becomes part of the view name, so anything that could change that path
        // is refused: "list" renders "/achieve/view/list", while "..%2Fadmin" decoded to
        // "../admin" renders "/noaccess".
        if (!isPlainViewName(page)) {
            m.setViewName("/noaccess");
            return m;
        }
        m.setViewName("/achieve/view/"+page);
        return m;
    }

    /**
     * Accepts only a non-empty single name with no "..", forward or back slash, or colon; for
     * example "a:b" and "x/y" are both rejected.
     */
    private static boolean isPlainViewName(String page) {
        return page != null && !page.isEmpty()
                && !page.contains("..") && !page.contains("/")
                && !page.contains("\\") && !page.contains(":");
    }

    @RequestMapping(value = "/indexDesign")
    public ModelAndView indexDesign(HttpServletRequest request, @RequestParam Map<String, Object> param){
        ModelAndView m = new ModelAndView();
        String url = "/achieve/index_designer";
        m.setViewName(url);
        //load i18n
        Map<String, Object> i18ns = loadi18nPlugins(request);
        m.addObject("i18ndict",JSONObject.fromObject(i18ns.get("i18ndict")).toString());
        return m;
    }


    /**
     * Wraps the I18nUtils result under the single key "i18ndict", which both page handlers unwrap
     * straight away.
     */
    private Map<String, Object> loadi18nPlugins(HttpServletRequest request){
        Map<String, Object> result = new HashMap<>();
        Map<String, Object> i18ns = I18nUtils.listI18n(request, new String[]{"achieve", "sysheader"});
        result.put("i18ndict", i18ns);
        return result;
    }

    @ResponseBody
    @RequestMapping(value = "/queryProjectById", method = RequestMethod.POST)
    public Project queryProjectById(@RequestParam("project") String projectId, HttpServletRequest request, HttpServletResponse response) {
        // On denial the helper has already set status 403, and null is returned as the body.
        if (!hasProjectPriv(projectId, request, response)) {
            return null;
        }
        return achievementManageService.queryProjectById(projectId);
    }

    @ResponseBody
    @RequestMapping(value = "/loadAllVisuals", method = RequestMethod.POST)
    public List<Map<String, Object>> queryAllThemeVisual(@RequestParam Map<String, String> params, HttpServletRequest request) {
        User user = (User) request.getSession().getAttribute("userInfo");
        // Map.put replaces any "userId" sent by the client, so the query always uses the session
        // user's id.
        params.put("userId", user.getId());
        return achievementManageService.getAllTheme(params);
    }

    @ResponseBody
    @RequestMapping(value = "/getScenes", method = RequestMethod.POST)
    public List<Map<String, Object>> getScenes(@RequestParam Map<String, String> params, HttpServletRequest request, HttpServletResponse response) {
        String pid = params.get("pid");
        // "pid" here is a theme id, and the privilege is checked on the project that holds that
        // theme.
        if (!hasProjectPriv(projectOfTheme(pid), request, response)) {
            return null;
        }
        //首先查出主题
        Map<String, Object> theme = achievementManageService.getRuntimeTheme(pid);
        //查出所有的场景
        List<Map<String, Object>> list = achievementManageService.getAllScenes(params);
        // The runtime theme, if any, goes first, followed by the scenes. If both are missing the
        // result is an empty list rather than the null returned on denial.
        List<Map<String, Object>> result = new ArrayList<>();
        if(theme != null){
            result.add(theme);
        }
        if(list != null && list.size() > 0){
            result.addAll(list);
        }
        return result ;
    }

    @ResponseBody
    @RequestMapping(value = "/getUnPublish", method = RequestMethod.POST)
    public List<Map<String, Object>> getUnPublishResource(@RequestParam Map<String, String> params, HttpServletRequest request, HttpServletResponse response) {
        String id = params.get("pid");
        if (!hasProjectPriv(projectOfTheme(id), request, response)) {
            return null;
        }
        return achievementManageService.getUnPublishResource(id);
    }

    /**
     * The project check of the index page; without the privilege the answer is 403.
     */
    private boolean hasProjectPriv(String project, HttpServletRequest request, HttpServletResponse response) {
        User user = (User) request.getSession().getAttribute("userInfo");
        boolean isOk = resourceService.hasProjectPriv(project, user.getId());
        // Only the status is set here; each caller returns null as its body.
        if (!isOk) {
            response.setStatus(403);
        }
        return isOk;
    }

    /**
     * The project that holds a visual analysis (theme), or null when there is no such analysis.
     */
    private String projectOfTheme(String themeId) {
        TempoResource theme = resourceService.getResourceById(themeId);
        // A theme's parent id is taken as its project id.
        return theme == null ? null : theme.getParentId();
    }


    @ResponseBody
    @RequestMapping(value = "/generateQrcode", method = RequestMethod.POST)
    public void generateQrcode(@RequestParam(value = "content") String content, HttpServletResponse response) {
        // The QR image for the given text is written straight to the response at 200 by 200, and
        // nothing else is returned.
        QrcodeUtils.generate(content,200,200, response);
    }
}
