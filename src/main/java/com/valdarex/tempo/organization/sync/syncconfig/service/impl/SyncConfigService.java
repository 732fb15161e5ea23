/*
 * Serves the sync configuration contract by passing every call unchanged to the injected
 * ISyncConfigDao: paged listing, lookup by sync type, counting, insert, update and role id lookup
 * by code. No validation, transformation or transaction handling is added here, so callers get the
 * DAO's behaviour on null or missing input directly.
 */
package com.valdarex.tempo.organization.sync.syncconfig.service.impl;

import com.valdarex.tempo.jpa.web.GridView;
import com.valdarex.tempo.organization.sync.syncconfig.dao.ISyncConfigDao;
import com.valdarex.tempo.organization.sync.syncconfig.model.SyncConfigInfo;
import com.valdarex.tempo.organization.sync.syncconfig.service.ISyncConfigService;

import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class SyncConfigService implements ISyncConfigService {

    @Autowired
    private ISyncConfigDao syncConfigDao;

    @Override
    public GridView list(Map<String, Object> params) {
        return syncConfigDao.list(params);
    }

    @Override
    public List<SyncConfigInfo> listByType(String type) {
        // Per the interface, the type is "1" for organisations and "2" for staff, the same values
        // as the SyncConstants config types.
        return syncConfigDao.listByType(type);
    }

    @Override
    public long count() {
        return syncConfigDao.count();
    }

    @Override
    public boolean save(SyncConfigInfo syncConfigInfo) {
        return syncConfigDao.insert(syncConfigInfo);
    }

    @Override
    public boolean update(SyncConfigInfo syncConfigInfo) {
        return syncConfigDao.update(syncConfigInfo);
    }

    @Override
    public String queryRoleIdByCode(String roleCode) {
        return syncConfigDao.queryRoleIdByCode(roleCode);
    }
}
