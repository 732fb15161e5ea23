/*
 * Serves the outlook portal pages and the JSON behind its navigation tree, homepage setting and
 * email checks. The tree request reads the user's permission codes, which are MD5 hashes of
 * resource URLs, and keeps only the published resources whose hashed URL is among them. It then
 * fills report target ids, sorts folders and resources, and nests them through buildTree,
 * buildFolderTree and deleteEmptyFolder. Fixed branches are then pushed to the front of the tree:
 * collected and subscribed items, plus my-analyze and shared items when the save-as-my-analyze
 * property is on. The tree and homepage handlers read the user and root organization from the HTTP
 * session.
 */
package com.valdarex.tempo.portal.controller;

import com.valdarex.tempo.base.config.LoadProperties;
import com.valdarex.tempo.chart.dynamictext.comment.model.DynamictextComment;
import com.valdarex.tempo.chart.dynamictext.comment.service.IDynamictextCommentService;
import com.valdarex.tempo.datasource.model.achieveclassify.dao.IAchieveFolder;
import com.valdarex.tempo.datasource.model.achieveclassify.model.AchieveFolder;
import com.valdarex.tempo.datasource.model.achieveclassify.model.ClassifyInfo;
import com.valdarex.tempo.datasource.model.achieveclassify.service.IClassifyInfoService;
import com.valdarex.tempo.desiginer.bi.myanalyze.service.IMyAnalyzeService;
import com.valdarex.tempo.designer.bicommon.runtime.model.RuntimeResource;
import com.valdarex.tempo.mail.manager.service.IMailService;
import com.valdarex.tempo.organization.model.TempoAssign;
import com.valdarex.tempo.organization.model.Tenancy;
import com.valdarex.tempo.organization.orguser.service.IOrgUserService;
import com.valdarex.tempo.organization.service.IUserPermissionService;
import com.valdarex.tempo.organization.service.impl.ResourcePermissionContainer;
import com.valdarex.tempo.organization.tenancy.util.TenancyUtil;
import com.valdarex.tempo.portal.model.ClassifyInfoResource;
import com.valdarex.tempo.portal.model.PortalHomepage;
import com.valdarex.tempo.portal.model.SubscribeModel;
import com.valdarex.tempo.portal.service.IOutLookTreeService;
import com.valdarex.tempo.portal.service.IPortalHomepageService;
import com.valdarex.tempo.portal.service.ISubscribeService;
import com.valdarex.tempo.resource.model.TempoResource;
import com.valdarex.tempo.runtime.publish.model.AchievementBrowseHistory;
import com.valdarex.tempo.runtime.publish.service.IAchievementBrowseHistoryService;
import com.valdarex.tempo.runtime.publish.service.IPublishService;
import com.valdarex.tempo.user.model.User;
import com.valdarex.tempo.utils.I18nUtils;
import com.valdarex.tempo.utils.IDGenerator;
import com.valdarex.tempo.utils.MD5;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import net.sf.json.JSONObject;

import org.apache.commons.lang.StringUtils;
import org.apache.shiro.SecurityUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.servlet.ModelAndView;

/**
 * @ClassName: OutlookController
 * @Description: 为outlook提供服务
 */
@Controller
@RequestMapping("outLook")
public class OutlookController {
    /**
     * Permission codes are MD5 hashes of URLs built from this prefix: scene, report and freedom
     * resources use prefix + parentid + "/" + code, and visual ones use prefix + code. Changing it
     * changes every code looked up in the user's permission set.
     */
    private static final String URL_PREFIX = "/publish/show/";
    private static final String VISUAL = "visual";
    private static final String SCENE = "scene";
    private static final String REPORT = "report";
    private static final String FREEDOM = "freedom";
    private static final String URL_SLASH = "/";


    @Autowired
    private IOutLookTreeService outLookTreeService;
    @Autowired
    private IClassifyInfoService classifyInfoService;
    @Autowired
    private IAchieveFolder achievefolder;
    @Autowired
    private ISubscribeService subscribeService;

    @Autowired
    private IOrgUserService orgUserService;
    @Autowired
    private IMailService mailService;
    @Autowired
    private IPortalHomepageService portalHomepageService;
    @Autowired
    private IAchievementBrowseHistoryService abhService;
    @Autowired
    private IMyAnalyzeService myAnalyzeService;

    /**
     * Supplies the set of permission codes (hashed URLs) granted to the current Shiro session; the
     * tree request and getMyShare both filter items by membership in it.
     */
    @Autowired
    private ResourcePermissionContainer rpc;

    @Autowired
    private IUserPermissionService userPermissionService;

    @Autowired
    private IPublishService publishService;

    // 动态文本相关注解对象
    @Autowired
    private IDynamictextCommentService dnamictextCommentService;

    /**
     * 首页
     *
     * @param request 请求
     * @return 响应
     */
    @RequestMapping("index")
    public ModelAndView index(HttpServletRequest request) {
        // The three page handlers build the same model: the portal i18n bundle serialized to a
        // JSON string under i18ndict, plus the request object itself for the view. Only the view
        // name differs.
        ModelAndView m = new ModelAndView();
        Map<String, Object> pluginI18n = loadi18nPlugins(request);
        m.addObject("i18ndict", JSONObject.fromObject(pluginI18n).toString());
        m.addObject("request", request);
        m.setViewName("/outlook/index");
        return m;
    }


    /**
     * 内容页
     *
     * @param request 请求
     * @return 响应
     */
    @RequestMapping("content")
    public ModelAndView content(HttpServletRequest request) {
        ModelAndView m = new ModelAndView();
        Map<String, Object> pluginI18n = loadi18nPlugins(request);
        m.addObject("i18ndict", JSONObject.fromObject(pluginI18n).toString());
        m.addObject("request", request);
        m.setViewName("/portal/content/index");
        return m;
    }

    /**
     * Home页
     *
     * @param request 请求
     * @return 响应
     */
    @RequestMapping("homePage")
    public ModelAndView homePage(HttpServletRequest request) {
        ModelAndView m = new ModelAndView();
        Map<String, Object> pluginI18n = loadi18nPlugins(request);
        m.addObject("i18ndict", JSONObject.fromObject(pluginI18n).toString());
        m.addObject("request", request);
        m.setViewName("/outlook/homePage");
        return m;
    }

    /**
     * Asks I18nUtils for the messages of the portal bundle for this request; callers serialize the
     * returned map to JSON.
     */
    private Map<String, Object> loadi18nPlugins(HttpServletRequest request) {
        Map<String, Object> i18ns = I18nUtils.listI18n(request, new String[]{"portal"});
        return i18ns;
    }

    /**
     * @return java.util.Map<java.lang.String, java.lang.Object>
     * @Description 获取我的收藏和我的订阅中的具体项
     */
    @RequestMapping(value = "queryFolderByUserid", method = RequestMethod.POST)
    @ResponseBody
    public Map<String, Object> getFolderandClassifyInfo(HttpServletRequest request) {
        Map<String, Object> result = new HashMap<>();
        // The flag is an exact string match, so any other value, a missing property included,
        // turns off the my-analyze and shared branches and leaves enableSaveAsMyAnalyseCodes
        // empty.
        boolean enableSaveAsMyAnalyze = "true".equals(LoadProperties.getPro("tempo_enable_saveas_my_analyze"));
        Map<String, TempoAssign> assigns = null;
        List<String> enableSaveAsMyAnalyseCodes = new ArrayList<>();
        if (enableSaveAsMyAnalyze) { // 另存为我的分析，
            // assigns stays null when the flag is off; every later use checks
            // enableSaveAsMyAnalyze first, so the short-circuit order in those conditions matters.
            assigns = listAssign();
        }
        // Requires a logged-in session holding userInfo; the user id and user name drive every
        // lookup below.
        User user = (User) request.getSession().getAttribute("userInfo");
        String userId = user.getUserId();
        Set<String> privcodeset = rpc.getByCurrentUser(SecurityUtils.getSubject().getSession());
        // Browse history decides each leaf's browse flag in the tree: 0 when its URL was visited,
        // 1 when not.
        List<String> browseUrls = getBrowseUrl(userId);
        List<ClassifyInfoResource> classifyInfoList = new ArrayList<>();
        List<ClassifyInfoResource> allClassInfoList = null;
        Map<String, Object> rootOrg = (Map<String, Object>) request.getSession().getAttribute("rootorgnization");
        String orgId = null;
        // The organization id comes only from the rootorgnization session map. When it is absent,
        // resources, subscriptions and the homepage are queried without an organization id.
        if (null != rootOrg && rootOrg.containsKey("id")) {
            Object orgIdo = rootOrg.get("id");
            if (null != orgIdo) {
                orgId = orgIdo.toString();
            }
        }
        if (orgId == null) {
            allClassInfoList = outLookTreeService.listClassifyInfoResource();
        } else {
            allClassInfoList = outLookTreeService.listClassifyInfoResource(orgId);
        }

        Map<String, ClassifyInfoResource> reportMapping = new HashMap<>();
        //权限过滤
        for (ClassifyInfoResource resource : allClassInfoList) {
            String rUrl = "";
            if (SCENE.equals(resource.getType()) || REPORT.equals(resource.getType()) || FREEDOM.equals(resource.getType())) {
                rUrl = URL_PREFIX + resource.getParentid() + URL_SLASH + resource.getCode();
            } else if (VISUAL.equals(resource.getType())) {
                rUrl = URL_PREFIX + resource.getCode();
            }
            String code = MD5.get(rUrl.trim());
            if (privcodeset.contains(code)) {
                classifyInfoList.add(resource);
                // Only permitted reports are collected, keyed by code, so reportTargetsHandle
                // later updates the same objects that go into the tree.
                if (null != resource && REPORT.equals(resource.getType())) { // 如果是报告，需要计算资源target
                    reportMapping.put(resource.getCode(), resource);
                }

                // Assignments are keyed by the same hashed URL. A code is added when an assignment
                // exists and its flag is anything other than "0", a null flag included.
                if (enableSaveAsMyAnalyze &&
                        assigns.get(code) != null &&
                        !"0".equals(assigns.get(code).getEnableSaveAsMyAnalyze())) {
                    enableSaveAsMyAnalyseCodes.add(resource.getCode());
                }
            }
        }

        // Must run before buildTree, because buildTreeItem copies getTargetIds from these
        // resources into the tree items.
        reportTargetsHandle(reportMapping); // 处理报告资源

        Tenancy te = TenancyUtil.getSessionTenancy(request);
        String tenantId = null;
        if (te != null) {
            tenantId = te.getId();
        }
        // Folders are listed per tenant; with no tenancy in the session, a null tenant id is
        // passed through.
        List<AchieveFolder> achieveFolderList = achievefolder.queryAllFolder(tenantId);
        // Orders resources by sort value, treating a missing sort as
        // ClassifyInfo.DEFAULT_SORT_VALUE, then by name with null names first; buildTree keeps
        // this order inside each folder.
        Collections.sort(classifyInfoList, new Comparator<ClassifyInfoResource>() {
            @Override
            public int compare(ClassifyInfoResource o1, ClassifyInfoResource o2) {
                BigDecimal o1_sort = o1.getSort() == null ? ClassifyInfo.DEFAULT_SORT_VALUE : o1.getSort();
                BigDecimal o2_sort = o2.getSort() == null ? ClassifyInfo.DEFAULT_SORT_VALUE : o2.getSort();
                int compare = o1_sort.compareTo(o2_sort);
                if (compare == 0) {
                    //相同序号下，按照名称排序
                    if (o1.getName() == null || o2.getName() == null) {
                        // Reached only when at least one name is null: two nulls are equal, a null
                        // o1 sorts first, and otherwise o2 is the null one, so o1 sorts after it.
                        return o1.getName() == null ? (o2.getName() == null ? 0 : -1) : 1;
                    }
                    return o1.getName().compareTo(o2.getName());
                }
                return compare;
            }
        });

        // Same ordering for folders; buildTree keeps them in a LinkedHashMap, so this order
        // becomes sibling order in the folder tree.
        Collections.sort(achieveFolderList, new Comparator<AchieveFolder>() {

            @Override
            public int compare(AchieveFolder o1, AchieveFolder o2) {
                BigDecimal o1_sort = o1.getSort() == null ? ClassifyInfo.DEFAULT_SORT_VALUE : o1.getSort();
                BigDecimal o2_sort = o2.getSort() == null ? ClassifyInfo.DEFAULT_SORT_VALUE : o2.getSort();
                int compare = o1_sort.compareTo(o2_sort);
                if (compare == 0) {
                    //相同序号下，按照名称排序
                    if (o1.getName() == null || o2.getName() == null) {
                        return o1.getName() == null ? (o2.getName() == null ? 0 : -1) : 1;
                    }
                    return o1.getName().compareTo(o2.getName());
                }
                return compare;
            }
        });
        // With no saved homepage, url stays empty and no config entry is added to the homepage
        // map.
        PortalHomepage portalHomepage = portalHomepageService.getPortalHomepage(userId, orgId);
        Map<String, Object> homepage = new HashMap<>();
        String url = "";
        if (portalHomepage != null) {
            url = portalHomepage.getUrl();
            homepage.put("config", portalHomepage);
        }
        // buildTree returns the root folder. Its children are the nested folders, and the first
        // resource item whose name equals the homepage URL is stored under home.
        Map<String, Object> tree = buildTree(achieveFolderList, classifyInfoList, browseUrls, url);

        // This list is changed below by inserting the fixed branches at index 0.
        List<Map<String, Object>> list = (List<Map<String, Object>>) tree.get("children");
        Map<String, Object> page = (Map<String, Object>) tree.get("home");
        Map<String, Object> subcols = getSubscribeCollect(userId, privcodeset, browseUrls, orgId);

        Map<String, Object> myShare = new HashMap<>(); // for enableSaveAsMyAnalyze is true
        if (enableSaveAsMyAnalyze) {
            myShare = getMyShare(user, orgId, request);
            if (null != myShare && myShare.containsKey("children")) {
                // Shared items carry their URL as name, so the assignment is looked up by the MD5
                // of that name. The code added to the list is the last URL segment that
                // buildTreeItem stored as code.
                List<Map<String, Object>> children = (List<Map<String, Object>>) myShare.get("children");
                for (Map<String, Object> c : children) {
                    String code = (String) c.get("code");
                    TempoAssign assign = assigns.get(MD5.get((String) c.get("name")));
                    if (enableSaveAsMyAnalyze && assign != null &&
                            !"0".equals(assign.getEnableSaveAsMyAnalyze())) {
                        enableSaveAsMyAnalyseCodes.add(code);
                    }
                }
            }

            // add my share
            list.add(0, myShare);
            // add my analyze
            list.add(0, getMyAnalyze(user, orgId, request));
        }

        // add subscribe
        list.add(0, (Map<String, Object>) subcols.get("subscribe"));

        // add collect
        list.add(0, (Map<String, Object>) subcols.get("collect"));


        // Each fixed branch was inserted at index 0, so the final order is collect, then
        // subscribe, then (with the flag on) my analyze and shared with me, then the folders.
        result.put("treeData", list);
        result.put("mySubs", subcols.get("mySubs"));
        result.put("myCollects", subcols.get("myCollects"));

        // hasEmail relies on getOrgUser returning a user for this name; hasEmailServer is true
        // whenever listMailInfo returns any non-null value.
        result.put("hasEmail", outLookTreeService.getOrgUser(user.getUserName()).getEmail() != null);
        result.put("hasEmailServer", mailService.listMailInfo() != null);
        if (orgId == null) {
            orgId = (String) request.getSession().getAttribute("orgid");
        }

        // 主页不在成果树中时，到共享给我的资源中查找
        if (page == null && url != null && enableSaveAsMyAnalyze) {
            // Reached only with the flag on, so myShare is the branch built by getMyShare; the
            // first shared item whose name equals the homepage URL becomes page.
            List<Map<String, Object>> children = (List<Map<String, Object>>) myShare.get("children");
            for (Map<String, Object> m : children) {
                if (url.equals(m.get("name"))) {
                    page = m;
                    break;
                }
            }
        }

        // page stays null when the homepage URL matched no item; the client receives both the
        // stored config and the matched tree item.
        homepage.put("page", page);
        result.put("homepage", homepage);
        result.put("enableSaveAsMyAnalyze", enableSaveAsMyAnalyze);
        result.put("enableSaveAsMyAnalyseCodes", enableSaveAsMyAnalyseCodes);
        return result;
    }

    /**
     * 根据名称查询目标
     */
    @RequestMapping(value = "queryTargetsByName", method = RequestMethod.POST)
    @ResponseBody
    public Map<String, DynamictextComment> queryTargetsByName(String name) {
        // A blank or null name returns an empty map without querying. Otherwise comments are keyed
        // by id, and a repeated id keeps the last one returned.
        Map<String, DynamictextComment> targetsMap = new HashMap<String, DynamictextComment>();
        if (StringUtils.isBlank(name)) {
            return targetsMap;
        }
        List<DynamictextComment> targets = dnamictextCommentService.findByName(name);
        for (DynamictextComment t : targets) {
            targetsMap.put(t.getId(), t);
        }
        return targetsMap;
    }


    /**
     * 处理出现在outlook树上的报告资源，将报告中引入的目标计算出来，放到报告资源中
     * @param reportMapping
     */
    private void reportTargetsHandle(Map<String, ClassifyInfoResource> reportMapping) {
        // Works in two batched lookups rather than one per report. The first loads the desktop
        // versions of all listed reports, whose JSON content names the embedded scenes under
        // "scenes"; the second loads all those scenes at once.
        List<RuntimeResource> reports = publishService.listScenesByCodesDevice(new ArrayList<>(reportMapping.keySet()), "desktop");
        Map<String, List<String>> codeMapping = new HashMap<>();
        Set<String> sceneCodes = new HashSet<>();
        for (RuntimeResource report : reports) {
            String content = report.getContent();
            if (StringUtils.isNotBlank(content)) {//获取content,做相应的处理
                // Content is parsed with fastjson into a plain map and only the scenes entry is
                // read. Reports with no scenes get no codeMapping entry and keep their targetIds
                // unchanged.
                Map<String, Object> reportContent = com.alibaba.fastjson.JSONObject.parseObject(content, Map.class);
                List<String> codes = (List<String>) reportContent.get("scenes");//得到每个content中的scenes
                if (null != codes && codes.size() > 0) {
                    codeMapping.put(report.getCode(), codes);
                    sceneCodes.addAll(codes);
                }
            }
        }
        List<RuntimeResource> scenes = publishService.listScenesByCodesDevice(new ArrayList<>(sceneCodes), "desktop");
        Map<String, RuntimeResource> sceneMapping = new HashMap<>();
        for (RuntimeResource scene : scenes) {
            sceneMapping.put(scene.getCode(), scene);
        }
        // For each report, the target ids of its scenes are unioned, so a target used by two
        // scenes appears once. Scenes with "t1,t2" and "t2,t3" give t1, t2 and t3, joined by
        // commas in HashSet order. Scene codes missing from the second lookup are skipped.
        for (String code : codeMapping.keySet()) {//遍历每个report的codeMapping
            List<String> list = codeMapping.get(code);
            Set<String> reportTargetIds = new HashSet<>();
            for (String item : list) {
                RuntimeResource scene = sceneMapping.get(item);
                if (scene == null) {
                    continue;
                }
                String targetIds = scene.getTargetIds();
                if (StringUtils.isNotBlank(targetIds)) {
                    String[] ids = targetIds.split(",");//由sceneMapping中找到每个Content对应的Target Ids
                    reportTargetIds.addAll(Arrays.asList(ids));
                }
            }

            ClassifyInfoResource classifyInfoResource = reportMapping.get(code);
            if (null != classifyInfoResource) {
                // Writes onto the same ClassifyInfoResource objects held in classifyInfoList,
                // which is how the tree items receive the targets.
                classifyInfoResource.setTargetIds(StringUtils.join(reportTargetIds, ","));
            }
        }
    }

    /**
     * 获取报告中引入的场景的目标id
     *
     * @param cr
     * @return
     */
    private Set<String> getReportTargets(ClassifyInfoResource cr) {
        // Single-report form of reportTargetsHandle: it loads one report and its scenes and
        // returns the union of their target ids. It returns an empty set for null input, a
        // non-report type, a missing report or blank content.
        Set<String> targetIdList = new HashSet<>();
        if (null != cr && REPORT.equals(cr.getType())) {
            String code = cr.getCode();
            RuntimeResource report = publishService.loadSceneByCodeDevice("desktop", code);
            if (null != report) {
                String content = report.getContent();
                if (StringUtils.isNotBlank(content)) {
                    Map<String, Object> reportContent = com.alibaba.fastjson.JSONObject.parseObject(content, Map.class);
                    List<String> sceneCodes = (List<String>) reportContent.get("scenes");
                    List<RuntimeResource> scenes = publishService.listScenesByCodesDevice(sceneCodes, "desktop");
                    for (RuntimeResource rr : scenes) {
                        String targetIds = rr.getTargetIds();
                        if (StringUtils.isNotBlank(targetIds)) {
                            String[] ids = targetIds.split(",");
                            for (String s : ids) {
                                targetIdList.add(s);
                            }
                        }
                    }
                }
            }
        }
        return targetIdList;
    }

    /**
     * Indexes all assignments by code, which the caller treats as a hashed URL; when two share a
     * code, the later one in the list wins.
     */
    private Map<String, TempoAssign> listAssign() {
        List<TempoAssign> operations = userPermissionService.queryTempoAssign();
        Map<String, TempoAssign> assigns = new HashMap<>();
        for (TempoAssign a : operations) {
            assigns.put(a.getCode(), a);
        }
        return assigns;
    }

    /**
     * 通过tree数据结构标记访问次数
     *
     * @param tree 我的收藏和我的订阅树数据
     * @return
     */
    private int markBrowse(List<Map<String, Object>> tree, Map<String, Object> parent) {
        // Counts leaves whose browse is above 0, recursing into folders and storing each folder's
        // subtree total under its browse key; the top-level call passes a null parent and only
        // gets the total back. A folder with two unvisited leaves and a subfolder holding one gets
        // 3, and the subfolder gets 1. Each leaf must carry browse, since it is unboxed to int.
        if (tree == null || tree.size() == 0) {
            return 0;
        }
        int count = 0;
        int fcount = 0;
        for (Map<String, Object> map : tree) {
            String type = (String) map.get("type");
            if ("folder".equals(type)) {
                fcount += markBrowse((List<Map<String, Object>>) map.get("children"), map);
                continue;
            }
            int browse = (int) map.get("browse");
            if (browse > 0) {
                count++;
            }
        }
        if (parent != null) {
            parent.put("browse", count + fcount);
        }
        return count + fcount;
    }

    /**
     * 通过树数据结构查询主页对应的item
     *
     * @param tree 我的收藏和我的订阅树数据
     * @return
     */
    private Map<String, Object> traversalTree(List<Map<String, Object>> tree, String url) {
        // Depth-first search for the first leaf whose name equals url, checking a folder's whole
        // subtree before the next sibling; returns null when nothing matches. Leaf names are
        // expected to be non-null.
        if (tree == null || tree.size() == 0) {
            return null;
        }
        for (Map<String, Object> map : tree) {
            String type = (String) map.get("type");
            if ("folder".equals(type)) {
                Map<String, Object> temp = traversalTree((List<Map<String, Object>>) map.get("children"), url);
                if (temp != null) {
                    return temp;
                }
                continue;
            }
            String name = (String) map.get("name");
            if (name.equals(url)) {
                return map;
            }
        }
        return null;
    }

    /**
     * 进入门户设置个人桌面
     *
     * @param request
     * @return
     */
    @RequestMapping(value = "setHomepage", method = RequestMethod.POST)
    @ResponseBody
    public Map<String, Object> setPortalHomepage(HttpServletRequest request, @RequestParam Map<String, Object> param) {
        String url = (String) param.get("url");
        User user = (User) request.getSession().getAttribute("userInfo");
        String userId = user.getUserId();
        // The root organization id comes from the rootorgnization map when present, else from the
        // session orgid attribute; deleteHomepage resolves it the same way, so both address the
        // same user and organization pair.
        Map<String, Object> rootOrg = (Map<String, Object>) request.getSession().getAttribute("rootorgnization");
        String rootOrgId = null;
        if (rootOrg != null) {
            rootOrgId = (String) rootOrg.get("id");
        } else {
            rootOrgId = (String) request.getSession().getAttribute("orgid");
        }

        PortalHomepage homepage = new PortalHomepage();
        homepage.setId(IDGenerator.getUUID());
        homepage.setRootOrgId(rootOrgId);
        homepage.setUserId(userId);
        homepage.setUrl(url);
        // Any existing setting for this user and root organization is deleted before the new one
        // is saved, and the new record always gets a fresh UUID. A null return from save is
        // reported as fail.
        portalHomepageService.deletePortalHomepage(userId, rootOrgId);
        PortalHomepage portalHomepage = portalHomepageService.savePortalHomepage(homepage);
        Map<String, Object> result = new HashMap<>();
        if (portalHomepage != null) {
            result.put("msg", "succeed");
            result.put("data", portalHomepage);
        } else {
            result.put("msg", "fail");
        }
        return result;
    }

    /**
     * 删除portal主页设置
     *
     * @param request
     * @param param
     * @return
     */
    @RequestMapping(value = "deleteHomepage", method = RequestMethod.POST)
    @ResponseBody
    public Map<String, Object> deletePortalHomepage(HttpServletRequest request, @RequestParam Map<String, Object> param) {
        User user = (User) request.getSession().getAttribute("userInfo");
        String userId = user.getUserId();
        Map<String, Object> rootOrg = (Map<String, Object>) request.getSession().getAttribute("rootorgnization");
        String rootOrgId = null;
        if (rootOrg != null) {
            rootOrgId = (String) rootOrg.get("id");
        } else {
            rootOrgId = (String) request.getSession().getAttribute("orgid");
        }

        // msg reflects only the boolean returned by the service.
        boolean flag = portalHomepageService.deletePortalHomepage(userId, rootOrgId);
        Map<String, Object> result = new HashMap<>();
        if (flag) {
            result.put("msg", "succeed");
        } else {
            result.put("msg", "fail");
        }
        return result;
    }

    private Map<String, Object> buildTreeItem(String name, String title, String icon,
                                              String type, String cover, String authorname, String parentname, Date createtime,
                                              int browse, List<Map<String, Object>> children, String authorcode, String targetIds) {
        // Builds the map the client tree reads. Missing values get defaults: cover becomes
        // "default", author, author code, parent name and targetIds become empty strings, and a
        // null createtime becomes the current time in milliseconds. id is a random UUID on each
        // call, which callers overwrite for fixed branches such as subscribe.
        Map<String, Object> map = new HashMap<>();
        map.put("name", name);
        map.put("title", title);
        map.put("icon", icon);
        map.put("type", type);
        map.put("id", IDGenerator.getUUID());
        map.put("browse", browse);
        map.put("cover", cover == null ? "default" : cover);
        map.put("authorname", authorname == null ? "" : authorname);
        map.put("authorcode", authorcode == null ? "" : authorcode);
        map.put("parentname", parentname == null ? "" : parentname);
        map.put("createtime", createtime == null ? System.currentTimeMillis() : createtime.getTime());
        map.put("targetIds", targetIds == null ? "" : targetIds);
        // code is the last path segment of name after dropping any query string:
        // /publish/show/p1/r7?x=1 gives r7, and a plain name like subscribe gives itself. name
        // must be non-null.
        String[] p = name.split("\\?")[0].split("/");
        map.put("code", p[p.length - 1]);
        if (children != null) {
            map.put("children", children);
        }
        return map;
    }

    private Map<String, Object> buildTree(List<AchieveFolder> achieveFolderList,
                                          List<ClassifyInfoResource> classifyInfoList, List<String> browseUrls, String homeUrl) {
        // Builds the tree in three passes. It makes one node per folder keyed by id, then attaches
        // resources to their folder while raising the browse and folder_sc counters, then nests
        // folders by parent id under a synthetic root whose folder_id is "-1".
        Map<String, Object> home = null;
        Map<String, Map<String, Object>> folderMapping = new LinkedHashMap<>();
        for (AchieveFolder aFolder : achieveFolderList) {
            Map<String, Object> folder = buildTreeItem(aFolder.getId(), aFolder.getName(), "tempo-outlookmenu-item-type-1",
                    "folder", aFolder.getCover(), "", "", aFolder.getCreatetime(), 0, new ArrayList<>(), null, null);
            folder.put("folder_id", aFolder.getId());
            folder.put("folder_pid", aFolder.getPid());
            folder.put("folder_sc", 0);
            folderMapping.put(aFolder.getId(), folder);
        }


        // Catch-all folder at root level (parent "-1") for resources whose folderid matches no
        // listed folder, a null folderid included.
        Map<String, Object> oFolder = buildTreeItem("other", "其他", "tempo-outlookmenu-item-type-1",
                "folder", null, "", "", new Date(), 0, new ArrayList<Map<String, Object>>(), null, null);

        oFolder.put("folder_id", "other");
        oFolder.put("folder_pid", "-1");
        oFolder.put("folder_sc", 0);
        folderMapping.put("other", oFolder);

        // 创建trunk
        for (ClassifyInfoResource cr : classifyInfoList) {
            String url = getUrl(cr);
            // browse 1 marks a resource the user has not opened yet. The folder's browse thus
            // counts its unopened direct resources, and folder_sc counts all its direct resources.
            int browse = browseUrls.contains(url) ? 0 : 1;
            Map<String, Object> resource = buildTreeItem(url, cr.getName(), "tempo-outlookmenu-item-type-3",
                    cr.getType(), cr.getCover(), cr.getAuthorname(), cr.getParentname(), cr.getCreatetime(), browse, null,
                    cr.getAuthorcode(), cr.getTargetIds());
            // Only the first resource whose URL equals the homepage URL becomes home, and
            // resources are visited in their sorted order.
            if (home == null) {
                if (resource.get("name").equals(homeUrl)) {
                    home = resource;
                }
            }
            Map<String, Object> folder = folderMapping.get(cr.getFolderid());
            if (folder == null) {
                folder = oFolder;
            }
            List<Map<String, Object>> children = (List<Map<String, Object>>) folder.get("children");
            children.add(resource);
            int fBrowse = (int) folder.get("browse");
            folder.put("browse", fBrowse + browse);
            int folder_sc = (int) folder.get("folder_sc");
            folder.put("folder_sc", folder_sc + 1);
        }

        // 创建folder tree
        Map<String, Object> root = new HashMap<>();
        // The root starts with zero counters; buildFolderTree attaches the top-level folders
        // (parent "-1") and rolls their counts up into it.
        root.put("folder_id", "-1");
        root.put("browse", 0);
        root.put("folder_sc", 0);
        root.put("type", "folder");
        root.put("children", new ArrayList<>());

        // A copy of the keys is passed because buildFolderTree removes keys as folders are placed.
        // Folders whose parent id is never reached from the root stay out of the tree.
        root = buildFolderTree(root, folderMapping, new LinkedHashSet<String>(folderMapping.keySet()));

        // home is kept on the root map so the caller can read it next to children.
        root.put("home", home);

        // 删除空文件夹
        deleteEmptyFolder(root);
        return root;
    }

    /**
     * 删除空文件夹
     *
     * @param pFolder
     */
    private void deleteEmptyFolder(Map<String, Object> pFolder) {
        // Removes child folders whose folder_sc is 0 and recurses into the rest. Because
        // buildFolderTree already rolled subtree counts up, a folder whose resources sit only in
        // deeper levels is kept. Removal goes through the iterator so the list can change during
        // traversal.
        List<Map<String, Object>> children = (List<Map<String, Object>>) pFolder.get("children");
        Iterator<Map<String, Object>> iterator = children.iterator();
        while (iterator.hasNext()) {
            Map<String, Object> next = iterator.next();
            if ("folder".equals(next.get("type"))) {
                int pFolder_sc = (int) next.get("folder_sc");
                if (pFolder_sc == 0) {
                    iterator.remove();
                } else {
                    deleteEmptyFolder(next);
                }
            }
        }
    }

    private Map<String, Object> buildFolderTree(Map<String, Object> pFolder,
                                                Map<String, Map<String, Object>> folderMapping, Set<String> keys) {
        // First collects every remaining folder whose parent id equals this folder's id, then
        // drops those keys from the shared set, so a placed folder is not scanned again by deeper
        // calls.
        Set<String> useKsy = new HashSet<>();
        String id = (String) pFolder.get("folder_id");
        List<Map<String, Object>> children = (List<Map<String, Object>>) pFolder.get("children");
        int pBrowse = (int) pFolder.get("browse");
        for (String key : keys) {
            Map<String, Object> folder = folderMapping.get(key);
            String pid = (String) folder.get("folder_pid");
            if (pid.equals(id)) {
                children.add(folder);
                useKsy.add((String) folder.get("folder_id"));
            }
        }
        // Keys are removed after the loop rather than inside it, so the set is not changed while
        // it is being iterated.
        keys.removeAll(useKsy);
        // Recurses into folder children only, skipping resources added by buildTree, then adds
        // each subfolder's browse and folder_sc into this folder's so the totals cover the whole
        // subtree. If A holds no resources and its subfolder B holds two, one unopened, A ends
        // with browse 1 and folder_sc 2.
        for (Map<String, Object> map : children) {
            if ("folder".equals(map.get("type"))) {
                map = buildFolderTree(map, folderMapping, keys);
                // Reread on each pass because the previous iteration already updated the stored
                // value.
                pBrowse = (int) pFolder.get("browse");
                int pFolder_sc = (int) pFolder.get("folder_sc");
                pFolder.put("browse", pBrowse + (int) map.get("browse"));
                pFolder.put("folder_sc", pFolder_sc + (int) map.get("folder_sc"));
            }
        }
        return pFolder;
    }

    /**
     * Recursive builder starting from parent id pid, where index is the depth and icon type 2 is
     * chosen when it equals 2. A folder without subfolders is kept only when some resource names
     * it as its folder. A folder with subfolders is kept when its result (subfolders first, then
     * its own resources) is non-empty.
     */
    private List<Map<String, Object>> createTree(String pid,
                                                 List<AchieveFolder> achieveFolderList, List<ClassifyInfoResource> classifyInfoList, List<String> browseUrls, int index) {
        List<Map<String, Object>> list = new ArrayList<>();
        for (int i = 0; i < achieveFolderList.size(); i++) {
            if (achieveFolderList.get(i).getPid().equals(pid)) {
                String id = achieveFolderList.get(i).getId();
                Map<String, Object> folder = buildTreeItem(id, achieveFolderList.get(i).getName(),
                        "tempo-outlookmenu-item-type-" + (index == 2 ? "2" : "1"), "folder",
                        achieveFolderList.get(i).getCover(), "", "", achieveFolderList.get(i).getCreatetime(), 0, null,
                        null, null);
                if (!hasChildRen(id, achieveFolderList)) {
                    List<Map<String, Object>> children = new ArrayList<>();
                    List<String> titleList = new ArrayList<>();
                    boolean flag = false;

                    for (ClassifyInfoResource classifyInfo : classifyInfoList) {
                        if (id.equals(classifyInfo.getFolderid())) {
                            flag = true;
                            break;
                        }
                    }
                    if (flag) {
                        for (ClassifyInfoResource classifyInfo : classifyInfoList) {
                            if (id.equals(classifyInfo.getFolderid())) {
                                titleList.add(classifyInfo.getName());
                                String url = getUrl(classifyInfo);
                                int browse = browseUrls.contains(url) ? 0 : 1;
                                children.add(buildTreeItem(url, classifyInfo.getName(),
                                        "tempo-outlookmenu-item-type-3", classifyInfo.getType(), classifyInfo.getCover(),
                                        classifyInfo.getAuthorname(), classifyInfo.getParentname(),
                                        classifyInfo.getCreatetime(), browse, null, classifyInfo.getAuthorcode(),
                                        classifyInfo.getTargetIds()));
                            }
                        }
                        // Placed resources are removed from the caller's list by title, taking the
                        // first entry with that name, so later folders no longer see them; this
                        // changes the list passed in.
                        for (String title : titleList) {
                            for (int j = 0; j < classifyInfoList.size(); j++) {
                                if (classifyInfoList.get(j).getName().equals(title)) {
                                    classifyInfoList.remove(j);
                                    break;
                                }
                            }
                        }
                        folder.put("children", children);
                        list.add(folder);
                    }
                    continue;
                }
                // Recurses before adding this folder's own resources, so those follow the nested
                // folders in childList.
                int a = index + 1;
                List<Map<String, Object>> childList = createTree(id, achieveFolderList, classifyInfoList, browseUrls, a);
                List<String> titleList = new ArrayList<>();
                for (ClassifyInfoResource classifyInfo : classifyInfoList) {
                    if (id.equals(classifyInfo.getFolderid())) {
                        titleList.add(classifyInfo.getName());
                        String url = getUrl(classifyInfo);
                        int browse = browseUrls.contains(url) ? 0 : 1;
                        childList.add(buildTreeItem(url, classifyInfo.getName(), "tempo-outlookmenu-item-type-3",
                                classifyInfo.getType(), classifyInfo.getCover(), classifyInfo.getAuthorname(),
                                classifyInfo.getParentname(), classifyInfo.getCreatetime(), browse, null,
                                classifyInfo.getAuthorcode(), classifyInfo.getTargetIds()));
                    }
                }
                for (String title : titleList) {
                    for (int j = 0; j < classifyInfoList.size(); j++) {
                        if (classifyInfoList.get(j).getName().equals(title)) {
                            classifyInfoList.remove(j);
                            break;
                        }
                    }
                }
                folder.put("children", childList);
                if (childList.size() != 0) {
                    list.add(folder);
                }
            }
        }
        return list;

    }

    private Map<String, Object> getSubscribeCollect(String userId, Set<String> privcodeset, List<String> browseUrls,
                                                    String orgId) {
        // Builds the collect and subscribe branches plus the code lists mySubs and myCollects. It
        // uses resources listed for this user, and for the organization when orgId is set.
        List<ClassifyInfoResource> res = null;
        if (orgId == null) {
            res = outLookTreeService.listSubCollect(userId);
        } else {
            res = outLookTreeService.listSubCollect(userId, orgId);
        }
        List<SubscribeModel> subs = subscribeService.listByUserId(userId);
        Map<String, Object> subMap = buildTreeItem("subscribe", "portal.mysubs", "tempo-outlookmenu-item-type-1",
                "folder", null, "", "", new Date(), 0, null, null, null);
        subMap.put("id", "subscribe");
        Map<String, Object> collectMap = buildTreeItem("collect", "portal.mycollect", "tempo-outlookmenu-item-type-1",
                "folder", null, "", "", new Date(), 0, null, null, null);
        collectMap.put("id", "collect");
        List<String> mySubs = new ArrayList<>();
        List<String> myCollects = new ArrayList<>();
        Map<String, ClassifyInfoResource> resMapping = new HashMap<>();
        // Subscription rows refer to scenes and reports by code and to other types by id, so the
        // lookup map is keyed the same way; the type must be non-null.
        for (ClassifyInfoResource r : res) {
            if (r.getType().equals("scene") || r.getType().equals("report")) {
                resMapping.put(r.getCode(), r);
            } else {
                resMapping.put(r.getId(), r);
            }
        }

        List<Map<String, Object>> subChildren = new ArrayList<>();
        List<Map<String, Object>> collectChildren = new ArrayList<>();
        // A row can be both subscribed and collected, which gives it an item in each branch. Rows
        // whose resource is missing, or whose URL hash is not in the permission set, are dropped
        // and their codes left out of the lists.
        for (SubscribeModel s : subs) {
            if (s.getIsSubscribe() == 1) {
                ClassifyInfoResource r = resMapping.get(s.getCode());
                if (r != null) {
                    String url = getUrl(r);
                    // The hash uses getUrl, so a visual resource with id v3 is checked as the MD5
                    // of /publish/show/v3.
                    if (privcodeset.contains(MD5.get(url))) {
                        mySubs.add(s.getCode());
                        int browse = browseUrls.contains(url) ? 0 : 1;
                        Map<String, Object> map = buildTreeItem(url, r.getName(), "tempo-outlookmenu-item-type-3",
                                r.getType(), r.getCover(), r.getAuthorname(), r.getParentname(), r.getCreatetime(), browse,
                                null, r.getAuthorcode(), r.getTargetIds());
                        map.put("mysub", true);
                        subChildren.add(map);
                    }
                }
            }
            if (s.getIsCollect() == 1) {
                ClassifyInfoResource r = resMapping.get(s.getCode());
                if (r != null) {
                    String url = getUrl(r);
                    if (privcodeset.contains(MD5.get(url))) {
                        myCollects.add(s.getCode());
                        int browse = browseUrls.contains(url) ? 0 : 1;
                        Map<String, Object> map = buildTreeItem(url, r.getName(), "tempo-outlookmenu-item-type-3",
                                r.getType(), r.getCover(), r.getAuthorname(), r.getParentname(), r.getCreatetime(), browse,
                                null, r.getAuthorcode(), r.getTargetIds());
                        map.put("mycollect", true);
                        collectChildren.add(map);
                    }
                }
            }
        }
        subMap.put("children", subChildren);
        collectMap.put("children", collectChildren);
        Map<String, Object> result = new HashMap<>();
        result.put("subscribe", subMap);
        result.put("collect", collectMap);
        result.put("mySubs", mySubs);
        result.put("myCollects", myCollects);
        return result;
    }

    /**
     * Lists the user's own analyses as leaves linking to /myanalyze/view/parentId/id, or
     * /freedom/index/parentId/id for the freedom type. Each has browse 0 and the session username
     * as author, and no permission filter is applied here.
     */
    private Map<String, Object> getMyAnalyze(User user, String orgId, HttpServletRequest request) {
        String userName = (String) request.getSession().getAttribute("username");
        Map<String, Object> myAnalyze = buildTreeItem("myanalyze", "portal.mydesign", "tempo-outlookmenu-item-type-1",
                "folder", null, "", "", new Date(), 0, null, null, null);
        myAnalyze.put("id", "myanalyze");
        List<TempoResource> resources = myAnalyzeService.listMyAnalyze(user.getId(), orgId);
        List<Map<String, Object>> children = new ArrayList<>();
        for (TempoResource r : resources) {
            String name = "/myanalyze/view/" + r.getParentId() + "/" + r.getId();
            if ("freedom".equals(r.getType())) {
                name="/freedom/index/" + r.getParentId() + "/" + r.getId();
            }
            Map<String, Object> map = buildTreeItem(name, r.getName(),
                    "tempo-outlookmenu-item-type-3", r.getType(), "default", userName,
                    "portal.mydesign", r.getCreateTime(), 0, null, null, r.getTargetIds());
            map.put("isMyAnalyze", true);
            map.put("parentId", r.getParentId());
            children.add(map);
        }
        myAnalyze.put("children", children);
        return myAnalyze;
    }

    private Map<String, Object> getMyShare(User user, String orgId, HttpServletRequest request) {
        // Reads the permission set again from the Shiro session and keeps only shared resources
        // whose /publish/show/parentId/code URL hash is in it. This branch keeps the random id
        // from buildTreeItem, unlike the other fixed branches.
        Set<String> privcodeset = rpc.getByCurrentUser(SecurityUtils.getSubject().getSession());
        String userName = (String) request.getSession().getAttribute("username");
        Map<String, Object> myShare = buildTreeItem("myshare", "portal.sharetome", "tempo-outlookmenu-item-type-1",
                "folder", null, "", "", new Date(), 0, null, null, null);
        List<TempoResource> listMyShare = myAnalyzeService.listMyShare(orgId);
        List<Map<String, Object>> children = new ArrayList<>();
        for (TempoResource r : listMyShare) {
            String url = "/publish/show/" + r.getParentId() + "/" + r.getCode();
            if (privcodeset.contains(MD5.get(url))) {
                Map<String, Object> map = buildTreeItem("/publish/show/" + r.getParentId() + "/" + r.getCode(),
                        r.getName(), "tempo-outlookmenu-item-type-3", r.getType(), "default", userName,
                        "portal.sharetome", r.getCreateTime(), 0, null, null, r.getTargetIds());
                map.put("isMyShare", true);
                map.put("parentId", r.getParentId());
                children.add(map);
            }
        }
        myShare.put("children", children);
        return myShare;
    }

    /**
     * Visual resources use /publish/show/ plus id, or just the prefix when id is empty. Other
     * types use /publish/show/parentid/code, skipping the parent segment when parentid is null or
     * empty; parentid p1 and code s4 give /publish/show/p1/s4.
     */
    private String getUrl(ClassifyInfoResource classifyInfo) {
        String url = "/publish/show/";
        if (classifyInfo.getType().equals("visual")) {
            String id = classifyInfo.getId();
            if (id != null && !"".equals(id)) {
                url = url + id;
            }
        } else {
            String pid = classifyInfo.getParentid();
            String objId = classifyInfo.getCode();
            if (classifyInfo.getParentid() != null && !"".equals(pid)) {
                url = url + pid + "/";
            }
            url = url + objId;
        }
        return url;
    }

    /**
     * Linear scan for any folder whose parent id equals id; each folder's pid must be non-null.
     */
    private boolean hasChildRen(String id, List<AchieveFolder> achieveFolderList) {
        for (int i = 0; i < achieveFolderList.size(); i++) {
            if (achieveFolderList.get(i).getPid().equals(id)) {
                return true;
            }
        }
        return false;
    }


    /**
     * 返回用户的访问历史记录
     *
     * @param userId 用户id
     * @return 浏览历史
     */
    private List<String> getBrowseUrl(String userId) {
        // Returns an empty list for a null or empty history, so callers can call contains without
        // a null check; duplicate URLs are kept.
        List<String> urls = new ArrayList<>();
        List<AchievementBrowseHistory> abhs = abhService.listAchievementBrowseHistory(userId);
        if (abhs == null || abhs.size() == 0) {
            return urls;
        }
        for (AchievementBrowseHistory abh : abhs) {
            urls.add(abh.getUrl());
        }
        return urls;
    }


    /**
     * 判断当前用户是否存在可用的电子邮箱和邮件服务器
     *
     * @param request
     * @return
     */
    @RequestMapping(value = "hasEmailAndEmailServer", method = RequestMethod.POST)
    @ResponseBody
    public Map<String, Object> hasEmailAndEmailServer(HttpServletRequest request) {
        // Without a session user the result is an empty map rather than false flags; otherwise the
        // two checks match those in the tree response.
        Map<String, Object> result = new HashMap<>();
        if (null != request && null != request.getSession() && null != request.getSession().getAttribute("userInfo")) {
            User user = (User) request.getSession().getAttribute("userInfo");
            result.put("hasEmail", outLookTreeService.getOrgUser(user.getUserName()).getEmail() != null);
            result.put("hasEmailServer", mailService.listMailInfo() != null);
        }
        return result;
    }
}
