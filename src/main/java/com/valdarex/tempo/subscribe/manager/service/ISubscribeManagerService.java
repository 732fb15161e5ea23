/*
 * Declares paged queries for subscribed resources matched by a search word, and for one resource
 * code's subscribers and message records.
 */
package com.valdarex.tempo.subscribe.manager.service;

import com.valdarex.tempo.jpa.web.GridView;
import com.valdarex.tempo.jpa.web.PageAble;

public interface ISubscribeManagerService {

    public GridView listSubscribeResources(String searchWord, PageAble page);

    public GridView listSubscribeUsers(String resourceCode, PageAble page);

    public GridView listMsgRecords(String resourceCode, PageAble page);
}
