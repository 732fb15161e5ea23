/*
 * Spring service for projects that passes storage to the project DAO and keeps privileges and
 * child resources in step with it. Saving a project stores it first and then grants its author a
 * type "1" privilege. Updating rebuilds privileges over the ids of the project's child resources,
 * and deleting removes those resources before the project row. Callers get the organization id
 * from the session map "rootorgnization" and the current user from the "userInfo" session
 * attribute.
 */
package com.valdarex.tempo.project.service.impl;

import com.valdarex.tempo.jpa.log.util.LogMessage;
import com.valdarex.tempo.jpa.log.util.LogServiceFacade;
import com.valdarex.tempo.organization.model.Privilege;
import com.valdarex.tempo.organization.service.IPriviService;
import com.valdarex.tempo.project.dao.IProjectDao;
import com.valdarex.tempo.project.model.Project;
import com.valdarex.tempo.project.service.IProjectService;
import com.valdarex.tempo.resource.model.TempoResource;
import com.valdarex.tempo.resource.service.IResourceService;
import com.valdarex.tempo.user.dao.IUserDao;
import com.valdarex.tempo.user.model.User;
import com.valdarex.tempo.utils.I18nUtils;
import com.valdarex.tempo.utils.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.sql.Blob;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional
public class ProjectServiceImpl implements IProjectService {
    @Autowired
    private IProjectDao pdao;
    @Autowired
    private IUserDao userDao;
    @Autowired
    private IResourceService resourceService;
    @Autowired
    private IPriviService priviService;

    /**
     * Used only by saveUserProjectPrivilegeToUser to note skipped projects and users with no
     * projects.
     */
    private Logger logger = Logger.getLogger(ProjectServiceImpl.class);

    @Override
    public Project saveProject(Project p, List<Privilege> privileges ) {
        // The project is stored before any privilege so that p2 carries the id the privileges
        // point at through objId.
        Project p2 = pdao.saveProject(p);
        // A null list is replaced so the author entry can be appended; a list passed in is changed
        // in place and keeps the added entry.
        if(privileges == null){
            privileges = new ArrayList<Privilege>() ;
        }
        //新建工程的用户默认获得这个工程所有权限
        Privilege privilege = new Privilege() ;
        // The user code comes from the author on the input p, while the object id comes from the
        // saved copy p2.
        privilege.setUserCode(p.getAuthor());
        privilege.setObjId(p2.getId());
        privilege.setType("1");
        privileges.add(privilege) ;
        priviService.save(privileges, p2.getId());
        return p2;
    }

    @Override
    public String getOrgId(HttpServletRequest req) {
        // The unchecked cast throws ClassCastException if the attribute is not a Map; a missing
        // map, key or value gives "", which listAllProjects reads as no organization.
        @SuppressWarnings("unchecked")
        Map<String, Object> rootOrg =  (Map<String, Object>) req.getSession().getAttribute("rootorgnization");
        if(null != rootOrg && rootOrg.containsKey("id")){
            Object orgId =  rootOrg.get("id");
            if(null != orgId){
                return orgId.toString();
            }
        }
        return "";
    }

    @Override
    public Map<String, Object> getProjectInfo(String id, String userCode) {
        return pdao.getProjectInfo(id, userCode);
    }

    @Override
    public int saveUserProjectPrivilegeToUser(User fromUser, User toUser, String orgId) {
        // Copying to oneself is a no-op and returns 0 before any lookup.
        if(fromUser.getId().equals(toUser.getId())){
            return 0;
        }
        // Users whose name contains "admin" in any case, e.g. "SysAdmin", are not copied from and
        // return 0; fromUser needs a non-null id and name.
        if(fromUser.getUserName().toLowerCase().contains("admin")){
            return 0;
        }
        // An empty search word is passed so that all of fromUser's projects in the organization
        // are listed.
        List<Map<String, Object>> projects = listProjectsByUserOrg(fromUser.getId(), orgId, "");
        int updateCount = 0;
        if(projects != null && projects.size() > 0){
            for (int i = 0; i < projects.size(); i++) {
                Map<String, Object> project = projects.get(i);
                // The DAO rows use upper-case column keys, and the id is cast straight to String.
                String projectId = (String)project.get("ID");
                String projectName = (String) project.get("NAME");
                Privilege thisPrivilege = null;
                // The first privilege on the project whose user code equals toUser's id is taken,
                // and any later matches are ignored.
                List<Privilege> list = priviService.findPriviByObjId(projectId);
                for (Privilege privilege : list) {
                    if(privilege.getUserCode().equals(toUser.getId())){
                        thisPrivilege = privilege; break;
                    }
                }
                // A type "1" privilege is left alone and not counted; a privilege of another type
                // is raised to "1" below.
                if(thisPrivilege != null && "1".equals(thisPrivilege.getType())){
                    logger.info(String.format("用户[%s]已经将工程[%s]的管理权限授予了用户[%s]，跳过", fromUser.getUserName(), projectName, toUser.getUserName()));
                }else{
                    //查询工程下的所有文件夹
                    List<TempoResource> resources = resourceService.queryResourceByParentId(projectId, "");
                    List<String> resourceIds = new ArrayList<String>();
                    if(resources!= null && resources.size() > 0){
                        for (TempoResource tr : resources) {
                            resourceIds.add(tr.getId());
                        }
                    }
                    if(thisPrivilege == null){
                        thisPrivilege = new Privilege();
                        thisPrivilege.setType("1");
                        thisPrivilege.setUserCode(toUser.getId());
                        priviService.saveProjectPrivilege(thisPrivilege, projectId, resourceIds);
                        LogServiceFacade.noteDataAnalyseLog(new LogMessage(Utils.replaceArray(I18nUtils.getSystemMessage("logmanagement.project_tip_5"), new Object[]{toUser.getId(), projectId}), "0", "1",

                                "logmanagement.funcmodule_project", 0));
                    }else{
                        thisPrivilege.setType("1");
                        priviService.updateProjectPrivilege(thisPrivilege, projectId, resourceIds);
                        LogServiceFacade.noteDataAnalyseLog(new LogMessage(Utils.replaceArray(I18nUtils.getSystemMessage("logmanagement.project_tip_5"), new Object[]{toUser.getId(), projectId}), "0", "1",
                                "logmanagement.funcmodule_project", 0));
                    }
                    // Only projects granted or raised are counted, e.g. 3 projects with one
                    // already type "1" returns 2.
                    updateCount ++;
                }
            }
        }else{
            logger.info(String.format("用户[%s]在当前机构下没有创建任何工程", fromUser.getUserName()));
        }
        return updateCount;
    }

    @Override
    public List<Map<String, Object>> listAllProjects(HttpServletRequest reuqest) {
        String orgid = getOrgId(reuqest);
        // A missing "userInfo" attribute makes user null and throws on the next line.
        User user = (User) reuqest.getSession().getAttribute("userInfo");
        String userName = user.getId();
        List<Map<String, Object>> projs = null;
        // With no organization in the session, the DAO lists the user's projects without an
        // organization filter.
        if(orgid.length() > 0){
            projs = pdao.listAllProjectsByOrgId(userName, orgid);
        }else{
            projs = pdao.listAllProjects(userName);
        }
        return projs;
    }

    @Override
    public List<Map<String, Object>> listProjectsByUserOrg(String userCode, String orgId, String searchWord) {
        return pdao.listAllProjectsByOrgId(userCode, orgId, searchWord);
    }

    @Override
    public int deleteProject(String id) {
        // Child resources are removed one by one before the project row, and this call passes null
        // as the filter where other callers pass "".
        List<TempoResource> list = this.resourceService.queryResourceByParentId(id, null);
        for (TempoResource resource:list) {
            resourceService.deleteResource(resource.getId());
        }
        return pdao.deleteProject(id);
    }

    @Override
    public int updateProject(Project p, List<Privilege> privileges) {
        // The resource ids are gathered before the privileges are rewritten so that saveOrUpdate
        // can apply them to each child resource.
        List<TempoResource> resources = resourceService.queryResourceByParentId(p.getId(), "");
        List<String> resourceIds = new ArrayList<String>();
        if(resources!= null && resources.size() > 0){
            for (TempoResource tr : resources) {
                resourceIds.add(tr.getId());
            }
        }
        priviService.saveOrUpdate(privileges, p.getId(), resourceIds);
        // The returned count comes from the project row update alone, not from the privilege
        // writes.
        return pdao.updateProject(p);
    }

    @Override
    public void saveThumb(byte[] b, String id) {
        pdao.saveThumb(b, id);
    }

    @Override
    public byte[] getThumb(String id) {
        return pdao.getThumb(id);
    }

    /**
     * The array is sized from blob.length() cast to int; on any exception the trace is printed and
     * b is returned as it was, which is null if the array was never made.
     */
    private byte[] blobToBytes(Blob blob) {
        InputStream is = null;
        byte[] b = null;
        try {
            is = blob.getBinaryStream();
            b = new byte[(int) blob.length()];
            is.read(b);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (is != null) {
                    is.close();
                }
                is = null;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return b;
    }

    @Override
    public Map updateName(String name, String id) {
        Map<String, String> map = new HashMap<String, String>();
        try {

            //重名校验，避免传进来的是已存在的名字
            long count = pdao.countProjectByName(name, id);
            if (count > 0) {
                map.put("status", "false");
                map.put("msg", "project.tooltip_project_exists");
            } else {
                boolean flag = pdao.updateName(name, id);
                if (!flag) {
                    map.put("status", "false");
                    map.put("msg", "project.tooltip_project_rename_fail");
                } else {
                    map.put("status", "true");
                    map.put("msg", "project.tooltip_project_rename_success");
                }
            }
        } catch (Exception e) {
            map.put("status", "false");
            map.put("msg", "project.tooltip_project_rename_fail");
        }
        return map;
    }

    @Override
    public long countProjectByName(String name) {
        // A null id counts matching names across every project.
        return pdao.countProjectByName(name, null);
    }

    @Override
    public boolean isCanDeleteProject(String id) {
        long num = pdao.numberOfThemeByPid(id);
        if (num > 0) {
            //有工作表不能删除
            return false;
        } else {
            return true;
        }
    }

    @Override
    public List<Project> getAllProject() {
        return pdao.queryAllProjects();
    }

    @Override
    public Project getProject(String id) {
        return pdao.getProject(id);
    }
}
