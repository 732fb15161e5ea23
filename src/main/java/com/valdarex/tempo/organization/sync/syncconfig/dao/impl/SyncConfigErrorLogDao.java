/*
 * Stores and reads sync error log entries through the base DAO. list returns all entries newest
 * first by createTime, paged from the request map, with a separate count on Informix. deleteAll
 * removes every row in one bulk HQL delete.
 */
package com.valdarex.tempo.organization.sync.syncconfig.dao.impl;

import com.valdarex.tempo.jpa.dao.IBaseDao;
import com.valdarex.tempo.jpa.web.GridView;
import com.valdarex.tempo.jpa.web.PageAble;
import com.valdarex.tempo.organization.sync.syncconfig.dao.ISyncConfigErrorLogDao;
import com.valdarex.tempo.organization.sync.syncconfig.model.SyncConfigInfoErrorLog;

import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

/**
 * 组织同步错误日志数据层实现类
 */
@Repository
public class SyncConfigErrorLogDao implements ISyncConfigErrorLogDao {

    @Autowired
    private IBaseDao<SyncConfigInfoErrorLog, Long> baseDao;

    @Override
    public boolean insert(SyncConfigInfoErrorLog syncConfigInfoErrorLog) {
        return baseDao.save(syncConfigInfoErrorLog) != null ? true : false;
    }


    @Override
    public GridView list(Map<String, Object> params) {
        PageAble pageAble = PageAble.createPage(params);
        // This uses the same Informix split as the configuration list: count first, then fetch the
        // page without counting and set the total by hand.
        if (baseDao.getDialectString().toLowerCase().indexOf("informix") > -1) {
            Long count = this.baseDao.count("from SyncConfigInfoErrorLog", null);
            GridView grid = this.baseDao.listNoCount("from SyncConfigInfoErrorLog order by createTime desc", null, pageAble);
            grid.setRecords(count.intValue());
            return grid;
        }
        return this.baseDao.list("from SyncConfigInfoErrorLog order by createTime desc", null, pageAble);
    }

    @Override
    public boolean deleteAll() {
        // Returns false when the table was already empty, since no rows were deleted.
        return baseDao.delete("delete from SyncConfigInfoErrorLog")>0?true:false;
    }
}
