/*
 * Answers permission queries by delegating to IUserPermissionDao, and is registered as the bean
 * "userPermission". ResourcePermissionContainer uses queryTempoAssign to build its cache, and when
 * caching is off it uses the "CODE" rows from queryPermissionByUserId together with
 * queryPermissionAnon.
 */
package com.valdarex.tempo.organization.service.impl;

import com.valdarex.tempo.jpa.dao.IBaseDao;
import com.valdarex.tempo.organization.dao.IUserPermissionDao;
import com.valdarex.tempo.organization.model.TempoAssign;
import com.valdarex.tempo.organization.service.IUserPermissionService;

import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * @Description: 用户权限获取
 */
@Service(value = "userPermission")
public class UserPermissionService implements IUserPermissionService {
    @Autowired
    private IUserPermissionDao userPermissionDao;

    @Autowired
    private IBaseDao baseDao ;

    @Override
    public List<TempoAssign> queryTempoAssign() {
        return this.userPermissionDao.queryTempoAssign();
    }

    /**
     * Each returned map is expected to carry the resource code under the key "CODE", which is the
     * key ResourcePermissionContainer reads.
     */
    @Override
    public List<Map<String, String>> queryPermissionByUserId(String userId) {
        List<Map<String,String>> list = this.userPermissionDao.queryPermissionByUserId(userId);
        return list;
    }

    /**
     * These accessors let the DAO be read or replaced outside Spring's field injection.
     */
    public IUserPermissionDao getUserPermissionDao() {
        return userPermissionDao;
    }

    public void setUserPermissionDao(IUserPermissionDao userPermissionDao) {
        this.userPermissionDao = userPermissionDao;
    }

    @Override
    public boolean hasGlobalPermission(String url) {
        return this.userPermissionDao.hasGlobalPermission(url);
    }

    @Override
    public List<TempoAssign> queryPermissionAnon() {
        List<TempoAssign> list = this.userPermissionDao.queryPermissionAnon();
        return list;
    }

    @Override
    public void initSysPermission() {
    }

    @Override
    public boolean queryPermissionIsAnon(String url) {
        // Returns the DAO's answer as to whether the url needs no permission.
        return this.userPermissionDao.queryPermissionIsAnon(url);
    }

}
