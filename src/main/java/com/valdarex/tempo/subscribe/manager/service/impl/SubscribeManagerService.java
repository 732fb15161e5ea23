/*
 * Implements the subscription lookups by handing each call's arguments unchanged to the injected
 * DAO and returning its GridView as is, with no checks in between.
 */
package com.valdarex.tempo.subscribe.manager.service.impl;

import com.valdarex.tempo.jpa.web.GridView;
import com.valdarex.tempo.jpa.web.PageAble;
import com.valdarex.tempo.subscribe.manager.dao.impl.SubscribeManagerDao;
import com.valdarex.tempo.subscribe.manager.service.ISubscribeManagerService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 功能信息：维护用户订阅的具体逻辑处理类
 */
@Service
public class SubscribeManagerService implements ISubscribeManagerService {

    /**
     * Field-injected by Spring; every method calls it, so the service works only after the
     * container has wired it.
     */
    @Autowired
    private SubscribeManagerDao subscribeManagerDao;

    /**
     * 重写查询被订阅资源的方法
     */
    @Override
    public GridView listSubscribeResources(String searchWord, PageAble page) {
        // The search word is passed unchecked, so null or empty reaches the DAO.
        return subscribeManagerDao.listSubscribeResources(searchWord, page);
    }

    /**
     * 重写查询订阅此资源的人员列表的方法
     */
    @Override
    public GridView listSubscribeUsers(String resourceCode, PageAble page) {
        // The resource code selects whose subscribers are listed.
        return subscribeManagerDao.listSubscribeUsers(resourceCode, page);
    }

    /**
     * 重写查看则体资源消息发送记录的方法
     */
    @Override
    public GridView listMsgRecords(String resourceCode, PageAble page) {
        // The same resource code key is used for message records.
        return subscribeManagerDao.listMsgRecords(resourceCode, page);
    }
}
