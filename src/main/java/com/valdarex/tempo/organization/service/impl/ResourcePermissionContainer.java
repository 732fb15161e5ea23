/*
 * Keeps a permission cache in SysCacheServiceFacade that maps an id (user, department, role,
 * workgroup or the shared key "tempo_res_anno_per") to the set of resource codes assigned to it.
 * init reads the "tempo_resource_permission_cache" property, true by default, and when it is
 * enabled builds the cache from every TempoAssign row. A type "3" assignment with hasProgeny "1"
 * is spread to each organization returned by orgService.queryAllChildren. The add and remove
 * methods keep the cache in step with later assignment changes, and getByCurrentUser unions the
 * sets for the ids held in the Shiro session, falling back to database queries when caching is
 * off.
 */
package com.valdarex.tempo.organization.service.impl;

import com.valdarex.tempo.base.config.LoadProperties;
import com.valdarex.tempo.organization.model.Organization;
import com.valdarex.tempo.organization.model.TempoAssign;
import com.valdarex.tempo.organization.org.service.IOrgService;
import com.valdarex.tempo.organization.service.IUserPermissionService;
import com.valdarex.tempo.syscache.service.SysCacheServiceFacade;

import edu.emory.mathcs.backport.java.util.Arrays;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.apache.shiro.session.Session;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ResourcePermissionContainer {

    private static Logger logger = Logger.getLogger(ResourcePermissionContainer.class);

    @Autowired
    private IUserPermissionService userPermissionService;

    @Autowired
    private IOrgService orgService;


    /**
     * Loaded once when the bean is created; a null map leaves useCache at its default.
     */
    private Map<String, String> properties = LoadProperties.getProp();

    /**
     * Changed only by init, so the property takes effect only after init has run.
     */
    private boolean useCache = true;//是否启用缓存

    /**
     * Any value other than "false" for the property keeps caching on. When it is off nothing is
     * loaded, get returns null, and the assignment-based add and remove methods return early.
     */
    public void init(){
        if (properties != null) {
            useCache = MapUtils.getBooleanValue(properties, "tempo_resource_permission_cache", true);
        }
        if (useCache) {
            loadPrivilege();
        }
    }

    private void loadPrivilege(){
        logger.info("###############资源缓存初始化加载开始##############");
        buildPrivis();
        logger.info("###############资源缓存初始化加载结束##############");
    }

    /**
     * Rows with a blank code are skipped. Type "100" goes to the shared key. Any other type needs
     * a non-blank objId and goes under objId, unless it is type "3" with hasProgeny "1", which is
     * spread to the org's children.
     */
    private void buildPrivis() {
        List<TempoAssign> operations = userPermissionService.queryTempoAssign();
        // Memo for this build only, so each org's children are queried once even when several
        // assignments target it. A null result is not stored and is queried again next time.
        Map<String, List> orgCache = new HashMap<String, List>();
        for (TempoAssign ta : operations) {
            String code = ta.getCode();
            String objId = ta.getObjId();
            String type = ta.getType();
            String hasProgeny = ta.getHasProgeny();
            if (StringUtils.isNotBlank(code)) {
                if ("100".equals(type)) {
                    //所有登录用户都有的权限
                    addCache("tempo_res_anno_per", code);
                } else {
                    if (StringUtils.isNotBlank(objId)) {
                        //组织机构，查询出该组织机构下的所有人员组织机构id，讲组织机构id存入key里，资源code存入id里
                        if (StringUtils.isNotBlank(hasProgeny)
                                && "1".equals(hasProgeny)
                                && "3".equals(type)) {
                            //指定组织机构
                            Organization byId = orgService.getOrgById(objId);
                            //先判断cache中是否有这个组织机构，没有再加进去
                            List<Organization> os = orgCache.get(objId);
                            // Example: codes A and B both assigned to org X with type "3" and
                            // hasProgeny "1", where queryAllChildren(X) returns P and Q. The query
                            // runs once, and P and Q each end up holding {A, B}.
                            if(os == null){
                                os = orgService.queryAllChildren(objId);
                                if(os != null){
                                    orgCache.put(objId,os);
                                }
                            }
                            if (os != null) {
                                for (Organization organization : os) {
                                    String id = organization.getId();
                                    addCache(id, code);
                                }
                            }
                        } else {
                            addCache(objId, code);
                        }
                    }
                }
            }

        }
    }

    /**
     * Read, add, write back. synchronized keeps concurrent updates through this instance from
     * losing a code. Blank keys or codes are ignored, and a missing set is started empty.
     */
    private synchronized void addCache(String key, String code) {
        if (StringUtils.isNotBlank(key) && StringUtils.isNotBlank(code)) {
            Set<String> value = get(key);
            if (value == null) {
                value = new HashSet<String>();
            }
            value.add(code);
            SysCacheServiceFacade.put(key, value);
        }
    }

    /**
     * Same routing as buildPrivis, but flag replaces the hasProgeny check and "3" is tested before
     * "100". Children are always queried fresh, with no memo.
     */
    public void addCache(String code, String objId, String type, boolean flag) {
        if(!useCache){
            return;
        }
        if (flag && "3".equals(type)) {
            //指定组织机构
            List<Organization> os = orgService.queryAllChildren(objId);
            if (os != null) {
                for (Organization organization : os) {
                    String id = organization.getId();
                    addCache(id, code);
                }
            }
        } else if("100".equals(type)){
            //所有登录用户都有的权限
            addCache("tempo_res_anno_per", code);
        }else {
            addCache(objId, code);
        }
    }

    /**
     * Mirror of the assignment-based addCache: the same routing, removing the code from each
     * target set instead of adding it.
     */
    public void removeCache(String code, String objId, String type, boolean flag) {
        if(!useCache){
            return;
        }
        if (flag && "3".equals(type)) {
            //指定组织机构
            List<Organization> os = orgService.queryAllChildren(objId);
            if (os != null) {
                for (Organization organization : os) {
                    String id = organization.getId();
                    removeCache(id, code);
                }
            }
        }else if("100".equals(type)){
            //所有登录用户都有的权限
            removeCache("tempo_res_anno_per", code);
        } else {
            removeCache(objId, code);
        }


    }

    /**
     * Returns null when caching is off, the key is blank, or nothing is stored. The cast assumes
     * each stored value is a Set of String, as the add methods write.
     */
    public Set<String> get(String key) {
        if(!useCache){
            return null;
        }
        if (StringUtils.isBlank(key)) {
            return null;
        } else {
            Object v = SysCacheServiceFacade.get(key);
            if (v != null) {
                return (Set<String>) v;
            } else {
                return null;
            }
        }
    }

    /**
     * Removes the code from the stored set if there is one, then writes the result back under the
     * same id.
     */
    private synchronized void removeCache(String id, String code){
        Set<String> value = get(id);
        if(value != null){
            value.remove(code);
        }
        SysCacheServiceFacade.put(id, value);
    }

    /**
     * Builds the set from the session attribute "userid" and, when caching is on, from the
     * session's department, role and workgroup ids.
     */
    public Set<String> getByCurrentUser(Session session){
        Set<String> result = new HashSet<String>();
        String userid = (String)session.getAttribute("userid");
        // With caching off, a "privcodeset" already in the session is returned as is. Otherwise
        // the set is built from the user's "CODE" values plus the anonymous assignment codes, in
        // insertion order, and is not stored anywhere.
        if(!useCache){
            Set<String> ps = (Set<String>) session.getAttribute("privcodeset");
            if(ps != null){
                return ps;
            }

            List<Map<String, String>> permissions = userPermissionService.queryPermissionByUserId(userid);
            Set<String> privcodeset = new LinkedHashSet<String>();

            for (Map<String, String> permission : permissions) {
                String code = permission.get("CODE");
                if (code != null) {
                    privcodeset.add(code);
                }
            }

            //anno
            List<TempoAssign> permAnons = userPermissionService.queryPermissionAnon();
            for (TempoAssign ta : permAnons) {
                String cd = ta.getCode();
                if (cd != null) {
                    privcodeset.add(cd);
                }
            }
            return privcodeset;
        }
        // With caching on, codes stored under the user's own id come first; the sections below add
        // the department, role, workgroup and shared sets in turn.
        Set s = get(userid);
        if(s != null){
            result.addAll(s);
        }
        //分4个部分获取用户的权限
        // 1 用户所在的部门、上级部门等部门
        //2 用户
        //3 用户拥有的角色
        //4 全员（包括匿名权限）
        Map<String, List<Map<String, Object>>> deptids = (Map<String, List<Map<String, Object>>>) session.getAttribute("userdepartments");
        // "userdepartments" maps a key to a list of maps, and each map's "deptid" value is looked
        // up. A missing deptid gives null, which get treats as no entry.
        if(deptids != null){
            Set<String> rootDeptKeys = deptids.keySet();
            for(String key : rootDeptKeys){
                List<Map<String, Object>> depts = deptids.get(key);
                if(depts != null && depts.size() > 0){
                    for(Map<String, Object> map : depts){
                        String deptid = MapUtils.getString(map, "deptid", null);
                        Set s2 = get(deptid);
                        if(s2 != null){
                            result.addAll(s2);
                        }
                    }
                }
            }
        }
        String roleIds = (String)session.getAttribute("rolesIds");
        List<String> roles = null;
        if(StringUtils.isNotBlank(roleIds)){
            // The ids are split on "," without trimming. For example, "r1,r2" looks up r1 and r2,
            // while "r1, r2" looks up " r2" with its leading space.
            roles = Arrays.asList(roleIds.split(","));
            for(String string : roles){
                Set s3 = get(string);
                if(s3 != null)
                result.addAll(s3);
            }
        }
        //获取用户的用户组信息
        List<String> workgroups = (List<String>)session.getAttribute("allWorkgroupIds");
        if(workgroups != null){
            for(String string : workgroups){
                Set s3 = get(string);
                if(s3 != null)
                    result.addAll(s3);
            }
        }

        // Codes under the shared key are added for every user, matching what type "100"
        // assignments write.
        Set anno = get("tempo_res_anno_per");
        if(anno != null){
            result.addAll(anno);
        }
        return result;
    }


    /**
     * Null or empty lists do nothing; hasProgeny "1" becomes the flag that spreads the removal to
     * children.
     */
    public void removeCache(List<TempoAssign> tas) {
        if(tas != null && tas.size() > 0){
            for(TempoAssign tempoAssign : tas){
                this.removeCache(tempoAssign.getCode(), tempoAssign.getObjId(), tempoAssign.getType(), "1".equals(tempoAssign.getHasProgeny()));
            }
        }
    }

    public void addCache(TempoAssign tempoAssign){
        this.addCache(tempoAssign.getCode(), tempoAssign.getObjId(), tempoAssign.getType(), "1".equals(tempoAssign.getHasProgeny()));
    }

    /**
     * There is no useCache check here. With caching off, get returns null, so the stored set holds
     * only the given codes.
     */
    public void addCache(Set<String> privcodeset, String userId){
        Set<String> value = get(userId);
        if (value == null) {
            value = new HashSet<String>();
        }
        value.addAll(privcodeset);
        SysCacheServiceFacade.put(userId, value);
    }
    /**
     * Assignments whose objId is in noDeleteOrgIds are skipped, so those ids keep their codes; a
     * null set skips nothing.
     */
    public void removeCache(List<TempoAssign> tas, Set<String> noDeleteOrgIds) {
        if(tas != null && tas.size() > 0){
            for(TempoAssign tempoAssign : tas){
                if(noDeleteOrgIds != null && noDeleteOrgIds.contains(tempoAssign.getObjId())){
                    continue;
                }
                this.removeCache(tempoAssign.getCode(), tempoAssign.getObjId(), tempoAssign.getType(), "1".equals(tempoAssign.getHasProgeny()));
            }
        }
    }
}
