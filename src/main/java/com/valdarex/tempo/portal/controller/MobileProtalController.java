/*
 * Serves the mobile portal: HTML views that list folders and the current user's resources, JSON
 * folder trees, an anonymous-access check, and the user's mobile favourites. Folders come from
 * IMobilePortalService for the session tenant. Resources come from listAllAchieveByUser with the
 * session user and the id of the root organisation. The two are joined by matching an item's
 * folderId to a folder's id, and "-1" stands for the top level. Folders with no resources beneath
 * them are dropped before output, and lists are ordered by sortPortals. The view handlers read the
 * servlet session, while the tree handlers read the Shiro subject's session.
 */
package com.valdarex.tempo.portal.controller;

import com.valdarex.tempo.datasource.model.achieveclassify.model.AchieveFolder;
import com.valdarex.tempo.datasource.model.achieveclassify.model.ClassifyInfo;
import com.valdarex.tempo.organization.model.Tenancy;
import com.valdarex.tempo.organization.service.IUserPermissionService;
import com.valdarex.tempo.organization.tenancy.util.TenancyUtil;
import com.valdarex.tempo.portal.model.PortalModel;
import com.valdarex.tempo.portal.service.IMobilePortalService;
import com.valdarex.tempo.portal.service.ISubscribeService;
import com.valdarex.tempo.user.model.User;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.shiro.SecurityUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.servlet.ModelAndView;

/**
 * 移动端portal入口控制器
 *
 */
@RequestMapping("/mobileportal")
@Controller
public class MobileProtalController {

    @Autowired
    private IMobilePortalService mobilePortalService;
    @Autowired
    private IUserPermissionService ps;
    @Autowired
    private ISubscribeService subscribeService;

    @RequestMapping("/index")
    public ModelAndView index(HttpServletRequest request) {
        // The home view is the top level with addOther true: top-level folders plus a synthetic 其他
        // folder for root-level resources.
        return showIndex(request);
    }

    private ModelAndView showIndex(HttpServletRequest request) {
        ModelAndView m = new ModelAndView("mobile-portal/view/index");
        m.addObject("request", request);
        return listItemsByPid(request, m, "-1", true);
    }

    /**
     * 移动端-资源列表信息
     * @param request
     * @param pid
     * @return
     */
    @RequestMapping("/listview")
    public ModelAndView listview(HttpServletRequest request, @RequestParam String pid) {
        ModelAndView m = new ModelAndView("mobile-portal/view/listview");
        // The pseudo id "other" maps to the top level. With addOther false, this lists only
        // root-level resources under the name 其他.
        return listItemsByPid(request, m, "other".equals(pid) ? "-1" : pid, false);
    }
    
    @RequestMapping("/listviewById")
    public ModelAndView listviewById(HttpServletRequest request, String id){
    	ModelAndView m = new ModelAndView("mobile-portal/view/listview");
		String pid = "-1"; //顶层目录下的其他/资源
		// The view shown is the parent of the given id. For "other", or when no parent is found,
		// pid stays "-1".
		if (!"other".equals(id)) {
            AchieveFolder parent = mobilePortalService.getParentFolderById(id);
            if (parent != null) {
                pid = parent.getId();
            }
        }
        // A top-level parent falls back to the home view instead of a list view.
        if ("-1".equals(pid)) {
            return showIndex(request);
        }
        return listItemsByPid(request, m, "other".equals(pid) ? "-1" : pid, false);
	}

    /**
     * Builds a list view for folder pid, or the home view when pid is "-1" and addOther is true.
     * Tenant id is null when the session has no tenancy.
     */
    private ModelAndView listItemsByPid(HttpServletRequest request, ModelAndView m, String pid, boolean addOther) {
        Tenancy te = TenancyUtil.getSessionTenancy(request);
        String tenantId = null;
        if(te != null){
        	tenantId = te.getId();
        }
        List<PortalModel> folders = new ArrayList<PortalModel>();
        boolean isRoot = "-1".equals(pid);
        if (isRoot) {// 如果是第一层目录则拉取最高目录,否则拉取下级目录
            // At the top level without addOther, folders stays empty, so only the resources filed
            // directly under "-1" are listed.
            if (addOther) {
                folders = mobilePortalService.listAllFolders(tenantId);
            }
        }else {
            folders = mobilePortalService.listFolderByPid(pid,tenantId);
        }
        sortPortals(folders);
        User user = (User)request.getSession().getAttribute("userInfo");
        Map<String, Object> rootOrg = (Map)request.getSession().getAttribute("rootorgnization");
        // orgId stays null unless the session holds a root organisation map with a non-null id.
        String orgId=null;
        if(null!=rootOrg&&rootOrg.containsKey("id")){
            Object orgIdo = rootOrg.get("id");
            if(null!=orgIdo){
                orgId = orgIdo.toString();
            }
        }
        List<PortalModel> resources = mobilePortalService.listAllAchieveByUser(user,orgId);
        sortPortals(resources);
        // others holds the resources whose folderId is exactly pid.
        List<PortalModel> others = pickResources(pid, resources);
        sortPortals(others);
        if (isRoot && addOther) { //顶层目录下的其他/资源
            List<PortalModel> result = new ArrayList<PortalModel>();
            PortalModel mo = null;
            // Walking backwards keeps removal from folders from skipping entries. Top-level
            // folders move into result in reverse sorted order, and folders keeps only the
            // subfolders for the emptiness check.
            for (int i = folders.size()-1; i >-1 ; i--) {
                mo = folders.get(i);
                if (mo.getFolderId().equals(pid)) {
                    result.add(mo);
                    folders.remove(mo);
                }
            }
            // Backwards again so removal by index does not shift unvisited entries. A top-level
            // folder survives if it or any nested subfolder holds a resource.
            for (int i = result.size() - 1; i >-1 ; i--) { //去掉空文件夹
                mo = result.get(i);
                if (!containNotEmptyFolder(mo,folders,resources)) {
                    result.remove(i);
                }
            }
            // The 其他 entry is added last, and only when some resource sits directly at the top
            // level.
            if (others.size()>0) {
                PortalModel other = new PortalModel();
                other.setFolderId("-1");
                other.setId("other");
                other.setName("其他");
                other.setType("folder");
                result.add(other);
            }
            m.addObject("folders",result);
            m.addObject("userName",request.getSession().getAttribute("username"));
        }else{ //非顶层目录下的资源或非第一层目录下的其他
            // Only direct resources count here: a subfolder whose resources lie only in deeper
            // folders is removed.
            for (int i = folders.size()-1; i >-1 ; i--) {
                if (!containResource(folders.get(i),resources)) {
                    folders.remove(i);
                }
            }
            // Resources filed directly in pid follow the folders in the same list.
            folders.addAll(others);
            m.addObject("listview",folders);
            if ("-1".equals(pid)) {
            	m.addObject("folderName", "其他");
            } else {
            	m.addObject("folderName",mobilePortalService.getFolderName(pid));
            }
            m.addObject("parentId", pid);
        }
        // Favourites are attached to both top-level views.
        if (isRoot) {
            m.addObject("collects",getCollections(request));
        }
        return m;
    }

    /**
     * Sorts ascending by sort value, with a null sort treated as ClassifyInfo.DEFAULT_SORT_VALUE.
     * Ties are ordered by name, with entries that have no name placed first.
     */
    private void sortPortals(List<PortalModel> pms) {
        Collections.sort(pms, new Comparator<PortalModel>() {
            @Override
            public int compare(PortalModel o1, PortalModel o2) {
                BigDecimal o1_sort = o1.getSort() == null ? ClassifyInfo.DEFAULT_SORT_VALUE : o1.getSort();
                BigDecimal o2_sort = o2.getSort() == null ? ClassifyInfo.DEFAULT_SORT_VALUE : o2.getSort();
                int compare = o1_sort.compareTo(o2_sort);
                if (compare == 0) {
                    if (o1.getName() == null || o2.getName() == null) {
                        // Both names null gives 0, only o1 null gives -1, and only o2 null gives
                        // 1.
                        return o1.getName() == null ? (o2.getName() == null ? 0 : -1) : 1;
                    }
                    return o1.getName().compareTo(o2.getName());
                } else {
                    return compare;
                }
            }
        });
    }

    /**
     * True when any resource is filed directly in the folder. Each resource's folderId must be
     * non-null, because equals is called on it.
     */
    private boolean containResource(PortalModel model,List<PortalModel> resources){
        String id = model.getId();
        for (PortalModel m : resources) {
            if (m.getFolderId().equals(id)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Searches depth-first through folders whose folderId is this folder's id. There is no visited
     * set, so parent links must not form a cycle.
     */
    private boolean containNotEmptyFolder(PortalModel model,List<PortalModel> folders,List<PortalModel> resources){
        String id = model.getId();
        if (containResource(model,resources)) {
            return true;
        }
        for (PortalModel f : folders) {
            if (f.getFolderId().equals(id)) {
                if (containResource(f, resources)) { //包含资源
                    return true;
                }
                if (containNotEmptyFolder(f,folders,resources)) { //下级目录包含资源
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Keeps input order, so callers sort afterwards where needed.
     */
    private List<PortalModel> pickResources(String pid,List<PortalModel> resources){
        List<PortalModel> result = new ArrayList<PortalModel>();
        for (PortalModel m : resources) {
            if (m.getFolderId().equals(pid)) {
                result.add(m);
            }
        }
        return result;
    }

    /**
     * 获得所有目录和资源树
     * @param request
     * @return
     */
    @RequestMapping("/portalTree")
    @ResponseBody
    public List<PortalModel> portalTree(HttpServletRequest request) {
        Tenancy te = TenancyUtil.getSessionTenancy(request);
		String tenantId = null;
        if(te != null){
        	tenantId = te.getId() ;
        }
        // Returns the whole pruned tree at once, with unfiled resources after the top-level
        // folders.
        return getPortalTree(tenantId);
    }

    /**
     * 判断是否匿名
     * @param url
     * @return
     */
    @RequestMapping("/isAnno")
    @ResponseBody
    public boolean isAnno(@RequestParam String url) {
        // Delegates the check for url to the permission service.
        return ps.queryPermissionIsAnon(url);
    }

    /**
     * 条件获得目录和资源树
     * @param pid
     * @return
     */
    @RequestMapping("/portalTreeByPid")
    @ResponseBody
    public List<PortalModel> portalTreeByPid(@RequestParam String pid, HttpServletRequest request) {
        Tenancy te = TenancyUtil.getSessionTenancy(request);
        String tenantId = null;
        if(te != null){
        	tenantId = te.getId() ;
        }
        return getPortalByPid(pid, tenantId);
    }

    private List<PortalModel> getPortalTree(String tenantId) {
        List<PortalModel> folders = new ArrayList<PortalModel>();
        // The empty list created just before is replaced by the service result.
        folders = mobilePortalService.listAllFolders(tenantId);
        User user=	(User)SecurityUtils.getSubject().getSession().getAttribute("userInfo");
        Map<String, Object> rootOrg = (Map)SecurityUtils.getSubject().getSession().getAttribute("rootorgnization");
        String orgId=null;
        if(null!=rootOrg&&rootOrg.containsKey("id")){
            Object orgIdo = rootOrg.get("id");
            if(null!=orgIdo){
                orgId = orgIdo.toString();
            }
        }
        List<PortalModel> resources = mobilePortalService.listAllAchieveByUser(user,orgId);
        // Moves each resource into the children of its folder and removes it from resources,
        // leaving only resources whose folder is not listed, such as top-level ones.
        fillFolderResource(folders,resources);
        sortPortals(folders);
        sortPortals(resources);
        // temp acts as the synthetic root with id "-1", so buildTree gathers the top-level folders
        // as its children.
        PortalModel temp = new PortalModel();
        temp.setId("-1");
        // A second pruning pass catches a parent that was checked before its only subfolder was
        // removed. Example: P with only empty subfolder C survives the first pass because C still
        // names P; after C goes, P is removed here.
        for (Iterator<PortalModel> itf = folders.iterator(); itf.hasNext();){
            PortalModel mo = itf.next();
            if (isEmpty(mo,folders)) {
                itf.remove();
            }
        }
        buildTree(folders,temp,new HashSet<String>());
        List<PortalModel> result = temp.getChildren();
        // Resources left unmatched by fillFolderResource follow the folder tree at the top level.
        result.addAll(resources);
        return result;
    }

    /**
     * Loads only the direct subfolders of pid. fillFolderResource therefore attaches only their
     * own resources, and a subfolder with resources only in deeper folders is pruned. Resources
     * directly in pid are appended after them.
     */
    private List<PortalModel> getPortalByPid(String pid, String tenantId) {
        List<PortalModel> folders = new ArrayList<PortalModel>();
        folders = mobilePortalService.listFolderByPid(pid,tenantId);
        	User user=	(User)SecurityUtils.getSubject().getSession().getAttribute("userInfo");
            Map<String, Object> rootOrg = (Map)SecurityUtils.getSubject().getSession().getAttribute("rootorgnization");
            String orgId=null;
            if(null!=rootOrg&&rootOrg.containsKey("id")){
                Object orgIdo = rootOrg.get("id");
                if(null!=orgIdo){
                    orgId = orgIdo.toString();
                }
            }
            List<PortalModel> resources = mobilePortalService.listAllAchieveByUser(user,orgId);
        fillFolderResource(folders,resources);
        sortPortals(folders);
        List<PortalModel> others = pickResources(pid, resources);
        sortPortals(others);
        folders.addAll(others);
        return folders;
    }

    /**
     * Attaches to model every folder-type entry whose folderId is model's id, then recurses into
     * it. removed stops a folder from being placed twice.
     */
    private void buildTree(List<PortalModel> folders,PortalModel model,Set<String> removed){
        if (folders==null || folders.size()==0) {
            return;
        }
        PortalModel m = null;
        for (int i=folders.size()-1;i>=0;i--){
            m = folders.get(i);
            if ("folder".equals(m.getType())
                    && m.getFolderId().equals(model.getId())
                    && !removed.contains(m.getId())) {
                model.addChild(m);
                removed.add(m.getId());
                buildTree(folders, m, removed);
                // After each recursion the scan restarts from the end. removed skips folders
                // already placed, so each level's children are added from the end of the list
                // backwards.
                i = folders.size()-1;
            }
        }
    }

    private void fillFolderResource(List<PortalModel> folders,List<PortalModel> resources){
        if (resources==null || resources.size()==0) {
            return;
        }
        // Returns before pruning when either list is empty, so empty folders are not removed in
        // that case.
        if (folders==null || folders.size()==0) {
            return;
        }
        Iterator<PortalModel> it = resources.iterator();
        PortalModel m = null;
        PortalModel mo = null;
        while (it.hasNext()){
            m = it.next();
            for (PortalModel portalModel : folders) {
                // A resource is attached to the folder whose id equals its folderId; this relies
                // on folder ids being unique in the list.
                if (m.getFolderId().equals(portalModel.getId())) {
                    portalModel.addChild(m);
                    it.remove();
                }
            }
        }
        // Removes folders with no children that no remaining folder names as parent. Because the
        // list shrinks during the pass, the outcome depends on list order.
        for (Iterator<PortalModel> itf = folders.iterator();itf.hasNext();){
            mo = itf.next();
            if (isEmpty(mo,folders)) {
                itf.remove();
            }
        }
    }

    /**
     * With no folder list only children count. Otherwise a folder is non-empty if it has children
     * or is the parent of any listed folder.
     */
    private boolean isEmpty(PortalModel mo,List<PortalModel> folders){
        if (folders == null || folders.size() == 0) {
            return mo.getChildren() == null || mo.getChildren().size() == 0;
        }
        boolean hasChildren = mo.getChildren() != null && mo.getChildren().size() > 0;
        if (hasChildren) {
            return false;
        }
        for (PortalModel portalModel : folders) {
            if (mo.getId().equals(portalModel.getFolderId())) {
                return false;
            }
        }
        return true;
    }

    /**
     * 列出所有收藏
     * @return
     */
    @RequestMapping(value="/listCollect",method= RequestMethod.POST)
    @ResponseBody
    public List<Map<String, Object>> getCollections(HttpServletRequest request) {
        HttpSession session = request.getSession();
        User user = (User)session.getAttribute("userInfo");
        // Returns null when the session has no user; listItemsByPid also calls this directly for
        // the top-level views.
        if (user == null) {
            return null;
        }
        return subscribeService.listCollectResourceByUserId(user.getUserId(),"mobile");
    }
}
