/*
 * Serves the pages and JSON endpoints for user-built algorithms, which are packaged as jars:
 * listing, uploading, previewing icons, saving, removing, publishing and approving. An upload
 * saves the jar to a temp file, parses it, and records the jar path and its extracted resource
 * folder in a per-session set. The image preview and saveOrUpdate read files from disk only when
 * the path they are given is one of those recorded bases, or lies inside one. A jar must therefore
 * be uploaded in the same session before its icon can be previewed from disk or the algorithm
 * saved. Publishing toggles a record between "off" and "on", and approval is a separate step.
 */
package com.valdarex.tempo.designer.mine.controller;

import com.valdarex.tempo.base.util.BusinessAudit;
import com.valdarex.tempo.base.util.PlatformUtil;
import com.valdarex.tempo.designer.mine.model.UserDefinedModel;
import com.valdarex.tempo.designer.mine.service.IMineUserDefinedService;
import com.valdarex.tempo.designer.mine.utils.JarParser;
import com.valdarex.tempo.designer.mine.utils.JarPubliser;
import com.valdarex.tempo.jpa.log.util.LogMessage;
import com.valdarex.tempo.jpa.log.util.LogServiceFacade;
import com.valdarex.tempo.jpa.web.GridView;
import com.valdarex.tempo.mine.base.utils.ZipFileUtil;
import com.valdarex.tempo.plugin.PluginInit;
import com.valdarex.tempo.resource.service.IResourceService;
import com.valdarex.tempo.user.model.User;
import com.valdarex.tempo.utils.I18nUtils;
import com.valdarex.tempo.utils.JSONUtils;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import net.sf.json.JSONObject;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.dom4j.DocumentException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;
import org.springframework.web.multipart.MultipartFile;
import org.springframework.web.servlet.ModelAndView;

/**
 * 个人算法构建
 */
@Controller
@RequestMapping("personal")
public class PersonalController {

    private static final Logger LOGGER = Logger.getLogger(PersonalController.class);
    
    @Autowired
    private IResourceService resourceService;
    
    @Autowired
    private IMineUserDefinedService userDefinedService;

    /**
     * The role code that marks a user as an administrator on these pages.
     */
    private final static String ADMIN_ROLE_CODE = "XTGLY";

    /**
     * The session attribute holding the set of temp paths this session uploaded.
     */
    private final static String UPLOAD_PATHS_KEY = "personalUploadPaths";
    
    @RequestMapping(value="index", method = RequestMethod.GET)
    public ModelAndView index(HttpServletRequest request, @RequestParam String forward) {
        ModelAndView view = new ModelAndView();
        // Each page gets the same session-derived values, and the requested forward target is
        // added for the index page.
        handleModelView(request, view);
        view.addObject("forward", forward);
        view.setViewName("/mine/personal/index");
        return view;
    }
    
    @RequestMapping(value="/mgmt/index", method= RequestMethod.POST)
    public ModelAndView mgmt(HttpServletRequest request ) {
        ModelAndView view = new ModelAndView();
        handleModelView(request, view);
        view.setViewName("/mine/personal/mgmt");
        return view;
    }
    
    @RequestMapping(value="/approve/index", method = RequestMethod.POST)
    public ModelAndView approve(HttpServletRequest request) {
        ModelAndView view = new ModelAndView();
        handleModelView(request, view);
        view.setViewName("/mine/personal/approve");
        return view;
    }

    private void handleModelView(HttpServletRequest request, ModelAndView view) {
        // roleCodes is a comma-separated string, and admin needs an exact entry: "A,XTGLY"
        // qualifies, but "A, XTGLY" does not because of the leading space.
        String roleCode =  (String) request.getSession().getAttribute("roleCodes");
        boolean isAdmin = false;
        if (roleCode != null && roleCode.length() > 0) {
            String[] roleCodes = roleCode.split(",");
            List<String> codes = Arrays.asList(roleCodes);
            if(codes.contains(ADMIN_ROLE_CODE)) {
                isAdmin = true;
            }
        }
        Map<String,String> orgMap = (Map<String,String>)request.getSession().getAttribute("rootorgnization");
        // Uses a localized default name when the session has no root organization.
        String orgName = orgMap == null ? I18nUtils.getMineI18nValue("mine_institutional_framework") : orgMap.get("name");
        view.addObject("orgName", orgName);
        String userName =  (String)request.getSession().getAttribute("username");
        LOGGER.debug("visit personal algorithm page: " + userName);
        view.addObject("isAdmin", isAdmin);
        view.addObject("userName", userName);
        view.addObject("request", request);
        // loadi18nPlugins fills only "i18ndict", so the "graph" lookup below always reads a key
        // that is not in the map.
        Map<String, Object> pluginI18n = loadi18nPlugins(request);
        view.addObject("graph", JSONObject.fromObject(pluginI18n.get("graph"))
                .toString());
        view.addObject("i18ndict", JSONObject
                .fromObject(pluginI18n.get("i18ndict")).toString());
        view.addObject("platformProp",
                JSONUtils.object2String(PlatformUtil.loadPropMap()));
        view.addObject("roleCode", roleCode);
    }

    /**
     * Gathers the "sysheader" and "mine" i18n dictionaries for the page under a single key.
     */
    private Map<String, Object> loadi18nPlugins(HttpServletRequest request) {
        Map<String, Object> result = new HashMap<String, Object>();
        Map<String, Object> i18ns = I18nUtils.listI18n(request,
                new String[] { "sysheader" ,"mine"});
        result.put("i18ndict", i18ns);
        return result;
    }

    @SuppressWarnings("unchecked")
    private void rememberUploadPath(HttpSession session, String path) {
        if (path == null) {
            return;
        }
        // The set is created once per session and stored before it is filled; later adds change
        // the same stored set, and duplicates collapse.
        Set<String> paths = (Set<String>) session.getAttribute(UPLOAD_PATHS_KEY);
        if (paths == null) {
            paths = new HashSet<String>();
            session.setAttribute(UPLOAD_PATHS_KEY, paths);
        }
        paths.add(path);
    }

    /**
     * Grants access only if base equals a recorded upload path and base/file resolves to base
     * itself or somewhere under it; a null file checks base alone.
     */
    private boolean isUploadedPath(HttpSession session, String base, String file) {
        Object paths = session.getAttribute(UPLOAD_PATHS_KEY);
        if (base == null || !(paths instanceof Set) || !((Set<?>) paths).contains(base)) {
            return false;
        }
        try {
            String root = new File(base).getCanonicalPath();
            String target = (file == null ? new File(base) : new File(base, file)).getCanonicalPath();
            // The appended separator stops a sibling such as "/tmp/ab" matching root "/tmp/a", and
            // canonical paths make "/tmp/a/../b" resolve to "/tmp/b", which is rejected.
            return target.equals(root) || target.startsWith(root + File.separator);
        } catch (IOException e) {
            // A path that cannot be resolved is treated as not uploaded.
            return false;
        }
    }
    
    @RequestMapping(value="/listOwnAlgorithm", method= RequestMethod.POST)
    public @ResponseBody  GridView listOwnAlgorithm(HttpServletRequest request, @RequestParam Map<String,Object> param) {
        // Requires "userInfo" in the session; the user id is added as a filter so only that user's
        // algorithms come back.
        User user = (User)request.getSession().getAttribute("userInfo");
        param.put("user", user.getId());
        return userDefinedService.select(param);
    }

    @RequestMapping(value="/listAllAlgorithm", method= RequestMethod.POST)
    public @ResponseBody
    GridView listAllAlgorithm(@RequestParam Map<String,Object> param) {
        return userDefinedService.select(param);
    }

    @RequestMapping(value="/listApproveAlgorithm", method= RequestMethod.POST)
    public @ResponseBody  GridView listApproveAlgorithm(@RequestParam Map<String,Object> param) {
        return userDefinedService.selectApprove(param);
    }

    @RequestMapping(value="/uploadJar", method= RequestMethod.POST)
    public @ResponseBody  Map<String,String> uploadJar(HttpServletRequest request, @RequestParam Map<String,Object> param, MultipartFile userFile) {
        Map<String,String> entity = new HashMap<String,String>();
        String username = (String)request.getSession().getAttribute("username");
        try {
            byte[] buffer = userFile.getBytes();
            String name = userFile.getOriginalFilename();
            LOGGER.info("File name: " + name);
            // The upload is written to a temp .jar, and JarParser reads its metadata and resource
            // folder from that file.
            String path = ZipFileUtil.saveTempFile(buffer, ".jar");
            LOGGER.info("Save file: " + path);
            entity = JarParser.parse(path);
            // The raw paths are recorded before they are encoded below, because image and
            // saveOrUpdate decode their parameters and compare the result with these stored
            // values.
            rememberUploadPath(request.getSession(), path);
            rememberUploadPath(request.getSession(), entity.get("baseResPath"));
            entity.put("jarPath", JarParser.encodeURI(path));
            entity.put("image", JarParser.encodeURI(entity.get("image")));
            entity.put("baseResPath", JarParser.encodeURI(entity.get("baseResPath")));
        } catch (IOException | DocumentException e) {
            e.printStackTrace();
            entity.put("error", I18nUtils.getMineI18nValue("personal_alg_format_wrong"));
        }
        // The user name is added on both success and failure.
        entity.put("userName", username);
        return entity;
    }
    
    @RequestMapping(value="/image", method= RequestMethod.GET)
    public void image(HttpServletResponse response, @RequestParam Map<String,Object> param) {
        String src = (String)param.get("src");
        String baseResPath = (String)param.get("baseResPath");
        String id = (String)param.get("id");
        byte[] imageByes  = null;
        // With an id, the icon comes from the stored record; without one, it comes from an
        // uploaded resource folder on disk.
        if(StringUtils.isNotBlank(id)) {
            UserDefinedModel model = this.userDefinedService.selectModelIcon(id);
            imageByes = model.getIcon();
        } else {
            src = JarParser.decodeURI(src);
            baseResPath = JarParser.decodeURI(baseResPath);
            System.out.println(src);
            System.out.println(baseResPath);
            // The session is taken from the current request context because this handler is not
            // given the request itself.
            HttpSession session = ((ServletRequestAttributes) RequestContextHolder.currentRequestAttributes()).getRequest().getSession();
            File image = new File(baseResPath, src);
            // The file is read only if it lies within a path this session uploaded and it exists;
            // otherwise no bytes are set.
            if(isUploadedPath(session, baseResPath, src) && image.exists()) {
                imageByes =JarParser.readFully(image);
            }
        }
        // If no image was found, nothing is written and the response stays empty.
        if(imageByes != null) {
            response.setContentType("image/png");
            OutputStream out = null;
            try {
                out = response.getOutputStream();
                out.write(imageByes, 0, imageByes.length);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @RequestMapping(value = "/saveOrUpdate", method = RequestMethod.POST)
    public
    @ResponseBody
    Map<String, String> saveOrUpdate(HttpServletRequest request,
                                                @RequestParam Map<String, Object> param) {
        UserDefinedModel model = new UserDefinedModel();
        Map<String, String> result = new HashMap<>();
        boolean ok = false;
        User user = (User) request.getSession().getAttribute("userInfo");
        model.setCreateUser(user.getId());
        model.setCreateDate(new Date());
        // nodeId, subType, name, remark and lang must all be present, since each is read with
        // toString.
        model.setNodeId(param.get("nodeId").toString());
        model.setSubType(param.get("subType").toString());
        model.setName(param.get("name").toString());
        model.setRemark(param.get("remark").toString());
        model.setLang(param.get("lang").toString());
        // New or updated records always start unpublished.
        model.setStatus("off");
        if (param.containsKey("baseResPath") && param.containsKey("image")
                && param.containsKey("jarPath")) {
            String baseResPath = param.get("baseResPath").toString();
            String image =  param.get("image").toString();
            String jarPath =  param.get("jarPath").toString();
            baseResPath = JarParser.decodeURI(baseResPath);
            image = JarParser.decodeURI(image);
            jarPath = JarParser.decodeURI(jarPath);
            File imageFile = new File(baseResPath, image);
            File jarFile = new File(jarPath);
            // The icon must lie inside the recorded resource folder, and the jar path must itself
            // be a recorded upload, before either file is read into the record.
            if (isUploadedPath(request.getSession(), baseResPath, image)
                    && isUploadedPath(request.getSession(), jarPath, null)
                    && imageFile.exists() && jarFile.exists()) {
                byte[] imageBytes = JarParser.readFully(imageFile);
                byte[] jarBytes = JarParser.readFully(jarFile);
                model.setIcon(imageBytes);
                model.setFile(jarBytes);
                ok = true;
            } else {
                result.put("error", I18nUtils.getMineI18nValue("personal_alg_doc_miss"));
            }
        } else {
            result.put("error", I18nUtils.getMineI18nValue("personal_alg_doc_miss"));
        }
        // The node id must be unused by both stored algorithms and loaded plugins; on a clash this
        // error replaces any missing-file error and status is "false".
        boolean exist = this.userDefinedService.isExist(model.getNodeId());
        if (exist
                || PluginInit.validRepeatId(model.getNodeId(), false)) {
            ok = false;
            result.put("status", "false");
            result.put("error", I18nUtils.getMineI18nValue("personal_alg_id_repetition"));
        }
        // The record is written only when the files were read and the id is free; if only the
        // files were missing, the result has an error but no status key.
        if (ok) {
            userDefinedService.insertOrUpdate(model);
            result.put("status", "true");
        }
        return result;
    }
    
    @RequestMapping(value="/remove", method= RequestMethod.POST)
    public @ResponseBody boolean remove(@RequestParam String id) {
        // A published ("on") algorithm cannot be removed, and false tells the caller nothing was
        // deleted.
        UserDefinedModel m = this.userDefinedService.select(id);
        boolean ok = true;
        if("on".equals(m.getStatus())) {
            ok = false;
        } else {
            this.userDefinedService.remove(id);
        }
        return ok;
    }

    @RequestMapping(value = "/selectOne", method = RequestMethod.POST)
    public
    @ResponseBody
    UserDefinedModel selectOne(@RequestParam String id) {
        return this.userDefinedService.select(id);
    }
    
    @RequestMapping(value="/publish", method= RequestMethod.POST)
    public @ResponseBody boolean publish(HttpServletRequest request, @RequestParam String id) {
        UserDefinedModel m = this.userDefinedService.selectOne(id);
        User user = (User)request.getSession().getAttribute("userInfo");
        try {            
            String status = "off";
            // An "off" record becomes "on", and any other status, null included, takes the cancel
            // branch and becomes "off".
            if("off".equals(m.getStatus())) {
                LogServiceFacade.noteAchieveManageLog(new LogMessage(I18nUtils.getMineI18nValue("log_publish_personal_alg") + "[" + m.getName() + "]", "0", "1",
                        "logmanagement.funcmodule_achieve", 0));
                // When BusinessAudit reports approval enabled, the publish notice is left to the
                // approve endpoint, but the status still becomes "on" here.
                if(!BusinessAudit.isEnableApprove(2)) {
                    JarPubliser.notifyPublish(m);
                }
                status = "on";
            } else {
                LogServiceFacade.noteAchieveManageLog(new LogMessage(I18nUtils.getMineI18nValue("log_publish_cancel_personal_alg") + "[" + m.getName() + "]", "1", "1",
                        "logmanagement.funcmodule_achieve", 0));
                JarPubliser.notifyResind(m);
            }
            // The status is saved only after the notice succeeds, so if a notice throws, the
            // stored status stays as it was and false is returned.
            this.userDefinedService.updateStatus(m.getId(), status, user.getId());
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }
    
    @RequestMapping(value="/approve", method= RequestMethod.POST)
    public @ResponseBody
    boolean approve(HttpServletRequest request, @RequestParam String id) {
        UserDefinedModel m = this.userDefinedService.selectOne(id);
        try {
            LogServiceFacade.noteAchieveManageLog(new LogMessage(I18nUtils.getMineI18nValue("log_publish_approve_personal_alg") + "[" + m.getName() + "]", "0", "1",
                    "logmanagement.funcmodule_achieve", 0));
            // Approval sends the publish notice that publish held back, then marks the record
            // approved; any failure returns false.
            JarPubliser.notifyPublish(m);
            this.userDefinedService.approve(m.getId());
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }
}
