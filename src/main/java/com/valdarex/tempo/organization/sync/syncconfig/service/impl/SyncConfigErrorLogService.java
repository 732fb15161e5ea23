/*
 * Records and manages sync error log entries by building SyncConfigInfoErrorLog rows and passing
 * them, along with list and clear-all requests, straight to the injected ISyncConfigErrorLogDao.
 * Only the DAO reference is held, so each call stands on its own.
 */
package com.valdarex.tempo.organization.sync.syncconfig.service.impl;

import com.valdarex.tempo.jpa.web.GridView;
import com.valdarex.tempo.organization.sync.syncconfig.dao.ISyncConfigErrorLogDao;
import com.valdarex.tempo.organization.sync.syncconfig.model.SyncConfigInfoErrorLog;
import com.valdarex.tempo.organization.sync.syncconfig.service.ISyncConfigErrorLogService;
import com.valdarex.tempo.utils.IDGenerator;

import java.util.Date;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class SyncConfigErrorLogService implements ISyncConfigErrorLogService {

    @Autowired
    private ISyncConfigErrorLogDao syncConfigErrorLogDao;

    @Override
    public void createErrorLog(String content, String type) {
        // Each entry gets a fresh UUID from IDGenerator and the current time, while content and
        // type are stored exactly as passed in, with no check for null or blank values.
        SyncConfigInfoErrorLog syncConfigInfoErrorLog = new SyncConfigInfoErrorLog();
        syncConfigInfoErrorLog.setId(IDGenerator.getUUID());
        syncConfigInfoErrorLog.setCreateTime(new Date());
        syncConfigInfoErrorLog.setContent(content);
        syncConfigInfoErrorLog.setType(type);
        syncConfigInfoErrorLog.setCreateTime(new Date());
        syncConfigErrorLogDao.insert(syncConfigInfoErrorLog);
    }

    @Override
    public GridView list(Map<String, Object> params) {
        return syncConfigErrorLogDao.list(params);
    }

    @Override
    public boolean clearAll() {
        // The boolean returned is whatever the DAO's deleteAll reports, and no filter is applied.
        return syncConfigErrorLogDao.deleteAll();
    }
}
