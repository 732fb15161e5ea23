/*
 * Spring service implementing IUserOrgService by handing each call to the injected IUserOrgDao,
 * which queries and persists user–organization links (OrgUserDept). The three list methods first
 * build a PageAble from the request map and pass both to the DAO, while the removals and the
 * max-sort lookup forward their arguments unchanged. The two save methods loop over the supplied
 * links and save each one, and only saveByUserId clears the user's existing links first.
 */
package com.valdarex.tempo.organization.userorg.service.impl;

import com.valdarex.tempo.jpa.web.GridView;
import com.valdarex.tempo.jpa.web.PageAble;
import com.valdarex.tempo.organization.model.OrgUserDept;
import com.valdarex.tempo.organization.userorg.dao.IUserOrgDao;
import com.valdarex.tempo.organization.userorg.service.IUserOrgService;

import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class UserOrgService implements IUserOrgService {

    @Autowired
    private IUserOrgDao userOrgDao;

    @Override
    public GridView listPartOrgByOrgUser(Map params) {
        // PageAble.createPage reads its paging settings from the same map that is then passed
        // whole to the DAO, so one map carries both.
        PageAble pa = PageAble.createPage(params);
        return userOrgDao.listPartOrgByOrgUser(params, pa);
    }

    @Override
    public GridView listPartUserByOrg(Map params) {
        PageAble pa = PageAble.createPage(params);
        return userOrgDao.listPartUserByOrg(params, pa);
    }

    @Override
    public GridView listOrgUnselectedUserByOrg(Map<String, Object> param) {
        PageAble pa = PageAble.createPage(param);
        return userOrgDao.listOrgUnselectedUserByOrg(param, pa);
    }

    @Override
    public List<OrgUserDept> listAllPartOrgByOrgUser(String orgUserId) {
        return userOrgDao.listAllPartOrgByOrgUser(orgUserId);
    }

    @Override
    public boolean removeByIds(String[] idArray) {
        return userOrgDao.removeByIds(idArray);
    }

    @Override
    public boolean removeByUserIds(String[] userIds) {
        return userOrgDao.removeByUserIds(userIds);
    }

    @Override
    public boolean removeByUserIdAndOrgId(String userId, String orgId) {
        return userOrgDao.removeByUserIdAndOrgId(userId, orgId);
    }

    @Override
    public boolean removeByOrgIds(String[] orgIds) {
        return userOrgDao.removeByOrgIds(orgIds);
    }

    @Override
    public boolean saveByUserId(List<OrgUserDept> userDeptList, String userId) {
        //先删除，再插入
        userOrgDao.removeByUserIds(new String[]{userId});
        // Entries are saved as given, because userId is used only for the removal above and is not
        // written into them. The result is true whenever no exception escapes.
        for (OrgUserDept userDept : userDeptList) {
            userOrgDao.save(userDept);
        }


        return true;
    }

    @Override
    public boolean saveByOrgId(List<OrgUserDept> userDeptList, String orgId) {
        // No earlier links are removed here, so the list is added alongside whatever links the org
        // already has; orgId is not read.
        for (OrgUserDept userDept : userDeptList) {
            userOrgDao.save(userDept);
        }
        return true;
    }

    @Override
    public int getMaxSortByUser(String userId) {
        return userOrgDao.getMaxSortByUser(userId);
    }
}
