/*
 * Exposes HTTP endpoints under /gismapManager for map configurations and SVG icons. Most handlers
 * decode request parameters or a JSON config string, delegate to IGismapManagerService and answer
 * with JSON through @ResponseBody. Write handlers return a map with a boolean success flag and, on
 * rejection, an info message. Icon writes pass through validateIcon and then reinitialise
 * SvgIconScanner's uploaded icons, and svgImage renders a stored icon's content as a FreeMarker
 * template with a caller-chosen fill colour.
 */
package com.valdarex.tempo.gismap.base.controller;

import com.valdarex.tempo.gismap.base.model.GismapIcon;
import com.valdarex.tempo.gismap.base.service.IGismapManagerService;
import com.valdarex.tempo.gismap.base.utils.SvgIconScanner;
import com.valdarex.tempo.jpa.web.GridView;
import com.valdarex.tempo.jpa.web.PageAble;
import com.valdarex.tempo.utils.FreeMarkerUtils;
import com.valdarex.tempo.utils.I18nUtils;
import com.valdarex.tempo.utils.IDGenerator;
import com.valdarex.tempo.utils.JSONUtils;

import freemarker.template.TemplateException;

import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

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
@RequestMapping("/gismapManager")
public class GismapManagerController {

    /**
     * Handlers that touch stored data delegate to this service; index, svgImage and svgIconList do
     * not use it.
     */
    @Autowired
    private IGismapManagerService gismapManagerService;


    @RequestMapping(value = "/view/{pageName}")
    public ModelAndView index(HttpServletRequest request,
                              @PathVariable String pageName) {
        // The path variable picks the template directly, e.g. /gismapManager/view/list resolves to
        // the view name gismap/view/list.
        ModelAndView v = new ModelAndView("gismap/view/" + pageName);
        // Loads the i18n entries of the gismap group for this request and embeds them as one JSON
        // string, so the page can read its labels from the model attribute i18ndict.
        v.addObject("i18ndict", JSONObject.fromObject(I18nUtils.listI18n(request, new String[]{"gismap"})).toString());
        return v;
    }

    @ResponseBody
    @RequestMapping(value = "/listGismapByPage", method = RequestMethod.POST)
    public GridView listGismapByPage(@RequestParam Map params) {
        String searchWord = (String) params.get("searchWord");
        // The same request map carries both the optional searchWord and the paging fields that
        // PageAble.createPage reads.
        PageAble pageAble = PageAble.createPage(params);
        return gismapManagerService.listGismap(searchWord, pageAble);
    }

    @ResponseBody
    @RequestMapping(value = "/gismapList", method = RequestMethod.POST)
    public List<Object> listGismap() {

        return gismapManagerService.listGismap();
    }

    @ResponseBody
    @RequestMapping(value = "/getGismapByCode", method = RequestMethod.POST)
    public Object getGismapByCode(@RequestParam String code) {

        return gismapManagerService.getGismapByCode(code);
    }

    @ResponseBody
    @RequestMapping(value = "/getDefaultGismap", method = RequestMethod.POST)
    public Object getDefaultGismap() {

        return gismapManagerService.getDefaultGismap();
    }

    @SuppressWarnings("unchecked")
    @ResponseBody
    @RequestMapping(value = "/insertGismap", method = RequestMethod.POST)
    public Map<String, Object> insertGismap(HttpServletRequest request,
            String config) {
        // The whole configuration arrives as one JSON string in the config parameter and is
        // decoded into a plain map before it is handed on.
        Map<String, Object> cfg = (Map<String, Object>) JSONUtils.json2JavaBean(config,
                Map.class);

        Map<String, Object> result = new HashMap<String, Object>();

        // getSession creates a session if none exists; the userid attribute is copied into the
        // config under the key auchorId, and is null when the session has none.
        HttpSession session = request.getSession();
        String userId = (String) session.getAttribute("userid");
        cfg.put("auchorId", userId);
        gismapManagerService.insertGismap(cfg);
        result.put("success", true);
        return result;
    }

    @SuppressWarnings("unchecked")
    @ResponseBody
    @RequestMapping(value = "/updateGismap", method = RequestMethod.POST)
    public Map<String, Object> updateGismap(HttpServletRequest request,
            String config) {
        Map<String, Object> cfg = (Map<String, Object>) JSONUtils.json2JavaBean(config,
                Map.class);

        Map<String, Object> result = new HashMap<String, Object>();
        gismapManagerService.updateGismap(cfg);
        result.put("success", true);
        return result;
    }

    @ResponseBody
    @RequestMapping(value = "/removeGismap", method = RequestMethod.POST)
    public Map<String, Object> removeGismap(String code) {

        Map<String, Object> result = new HashMap<String, Object>();
        // The service result is not inspected; success is true whenever the call returns.
        gismapManagerService.removeGismap(code);
        result.put("success", true);
        return result;
    }

    /**
     * Serves an icon as an SVG image: the stored content is treated as a FreeMarker template whose
     * fill variable comes from the request's fill parameter.
     */
    @RequestMapping(value = "/svgImg/{code}")
    public void svgImage(HttpServletRequest request,
            HttpServletResponse response, @PathVariable String code) {
        String fill = request.getParameter("fill");
        // Without a fill parameter the icon is rendered in black.
        if (fill == null) {
            fill = "#000";
        }
        // Escaping turns quotes, ampersands and angle brackets in the parameter into entities
        // rather than markup in the rendered SVG, e.g. a"b becomes a&quot;b.
        fill = escapeXml(fill);
        try {
            response.setContentType("image/svg+xml");
            response.setHeader("Content-Security-Policy", "script-src 'none'");
            GismapIcon icon = SvgIconScanner.getIcon(code);
            // An unknown code leaves the body empty, still with the default status.
            String result = "";
            if (icon != null) {
                Map<String, Object> args = new HashMap<String, Object>();
                args.put("fill", fill);
                result = FreeMarkerUtils.parseByStringTemplate(args,
                        icon.getContent());
            }
            response.getOutputStream().write(result.getBytes());
        } catch (IOException e) {
            e.printStackTrace();
        } catch (TemplateException e) {
            e.printStackTrace();
            // Template errors mark the response as 500, while I/O errors above are only logged and
            // leave the status unchanged.
            response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        } finally {
            try {
                response.getOutputStream().close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The ampersand must be replaced first; done later, the & inside each earlier entity would be
     * escaped again, turning &lt; into &amp;lt;.
     */
    private static String escapeXml(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;")
                .replace(">", "&gt;").replace("\"", "&quot;")
                .replace("'", "&apos;");
    }

    @ResponseBody
    @RequestMapping(value = "/svgIconList")
    public List<GismapIcon> svgIconList(HttpServletRequest request,
            HttpServletResponse response) {
        List<GismapIcon> icons = SvgIconScanner.listIconForOption();

        return icons;
    }

    @ResponseBody
    @RequestMapping(value = "/listIconsByPage", method = RequestMethod.POST)
    public GridView listGismapIconsByPage(@RequestParam Map params) {
        String searchWord = (String) params.get("searchWord");
        PageAble pageAble = PageAble.createPage(params);
        // Same paging pattern as listGismapByPage, but over icons; in the DAO the search word
        // matches names by substring and codes exactly.
        return gismapManagerService.listGismapIcons(searchWord, pageAble);
    }

    @ResponseBody
    @RequestMapping(value = "/getIconById", method = RequestMethod.POST)
    public Object getIconById(@RequestParam String id) {

        return gismapManagerService.getIconById(id);
    }

    @SuppressWarnings("unchecked")
    @ResponseBody
    @RequestMapping(value = "/insertIcon", method = RequestMethod.POST)
    public Map<String, Object> insertGismapIcon(HttpServletRequest request,
            String config) {
        Map<String, Object> result = new HashMap<String, Object>();
        Map<String, Object> cfg = (Map<String, Object>) JSONUtils.json2JavaBean(config,
                Map.class);
        String name = (String) cfg.get("name");
        String code = (String) cfg.get("code");
        String content = (String) cfg.get("content");
        String type = (String) cfg.get("type");
        String category = (String) cfg.get("category");
        HttpSession session = request.getSession();
        String userId = (String) session.getAttribute("userid");
        // Validation runs on the submitted code before a missing one is generated; on failure,
        // result already holds success false and the info message.
        if (validateIcon("", name, code, result)) {
            if(code==null||code.isEmpty()){
                // A null or empty code is replaced by a generated UUID string, and that generated
                // value is not passed through validateIcon.
                code = IDGenerator.getUUID();
            }
            GismapIcon icon = new GismapIcon();
            icon.setId(IDGenerator.getUUID());
            icon.setAuchorId(userId);
            icon.setCode(code);
            icon.setContent(content);
            icon.setName(name);
            icon.setType(type);
            icon.setComeFrom("upload");
            icon.setCreateTime(new Date());
            icon.setCategory(category);
            gismapManagerService.insertGismapIcon(icon);
            result.put("success", true);
            // Reinitialised only after the insert returns, so a rejected or failed insert leaves
            // the scanner untouched.
            SvgIconScanner.getInstance().initUploadIcons();
        }

        return result;
    }

    /**
     * Checks the name first, then the code, against icons other than id, and skips the check for a
     * null or empty value. The first clash writes its message into result and returns false; on
     * success result is left untouched.
     */
    private boolean validateIcon(String id, String name, String code,
            Map<String, Object> result) {
        if (name != null && !name.isEmpty()) {
            boolean isNameDuplicate = gismapManagerService.isNameDuplicate(id,
                    name);
            if (isNameDuplicate) {
                result.put("info", "图标名称已经存在");
                result.put("success", false);
                return false;
            }
        }

        if (code != null && !code.isEmpty()) {
            boolean isCodeDuplicate = gismapManagerService.isCodeDuplicate(id,
                    code);
            if (isCodeDuplicate) {
                result.put("info", "图标编码已经存在");
                result.put("success", false);
                return false;
            }
        }

        return true;
    }

    @SuppressWarnings("unchecked")
    @ResponseBody
    @RequestMapping(value = "/updateIcon", method = RequestMethod.POST)
    public Map<String, Object> updateGismapIcon(HttpServletRequest request,
            String config) {
        Map<String, Object> cfg = (Map<String, Object>) JSONUtils.json2JavaBean(config,
                Map.class);
        String id = (String) cfg.get("id");
        String name = (String) cfg.get("name");
        String code = (String) cfg.get("code");
        String content = (String) cfg.get("content");

        Map<String, Object> result = new HashMap<String, Object>();
        // Passing null as the code skips the code check, since an update here never changes the
        // code; only the name and content are applied below.
        if (validateIcon(id, name, null, result)) {
            // The stored icon is loaded and patched rather than rebuilt from the request, so
            // fields not set here, such as code, type and category, keep their saved values.
            GismapIcon icon = gismapManagerService.getIconById(id);
            icon.setName(name);
            icon.setContent(content);
            icon.setLastUpdateTime(new Date());
            gismapManagerService.updateGismapIcon(icon);
            result.put("success", true);
            SvgIconScanner.getInstance().initUploadIcons();

        }

        return result;
    }

    @ResponseBody
    @RequestMapping(value = "/removeIcon", method = RequestMethod.POST)
    public Map<String, Object> removeGismapIcon(String id) {

        Map<String, Object> result = new HashMap<String, Object>();
        // The returned row count decides the outcome: 0 yields an info message saying the icon was
        // not found and success false, and any positive count is success.
        int count = gismapManagerService.removeGismapIcon(id);

        if (count == 0) {
            result.put("info", "图标信息删除失败，未找到对应的数据");
        }
        result.put("success", count > 0);
        return result;
    }
}
