/*
 * Each IUserInfoService call passes its argument unchanged to the matching IUserInfoDao method and
 * returns that result. Organization lookup, a user's roles, the org-user record and user-by-name
 * lookup therefore all depend only on the DAO's queries.
 */
package com.valdarex.tempo.organization.service.impl;

import com.valdarex.tempo.organization.dao.IUserInfoDao;
import com.valdarex.tempo.organization.model.OrgUser;
import com.valdarex.tempo.organization.model.Organization;
import com.valdarex.tempo.organization.model.Role;
import com.valdarex.tempo.organization.service.IUserInfoService;
import com.valdarex.tempo.user.model.User;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * @Description: 用户信息 接口 实现类
 */
@Service
public class UserInfoService implements IUserInfoService {

    /**
     * Injected by Spring; the service's only dependency.
     */
    @Autowired
    private IUserInfoDao userInfoDao;


    @Override
    public Organization getOrgById(String orgId) {
        return userInfoDao.getOrgById(orgId);
    }

    @Override
    public List<Role> queryRoleByUserId(String userId) {
        return userInfoDao.queryRoleByUserId(userId);
    }

    @Override
    public OrgUser getOrgUserById(String userId) {
        return userInfoDao.getOrgUserById(userId);
    }

    @Override
    public User getUserByName(String userName) {
        return userInfoDao.getUserByName(userName);
    }
}
