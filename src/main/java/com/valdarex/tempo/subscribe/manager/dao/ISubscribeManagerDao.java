/*
 * Declares paged lookups over subscriptions: subscribed resources matching a search word,
 * subscribers of one resource, and its message records.
 */
package com.valdarex.tempo.subscribe.manager.dao;

import com.valdarex.tempo.jpa.web.GridView;
import com.valdarex.tempo.jpa.web.PageAble;

public interface ISubscribeManagerDao {
	public GridView  listSubscribeResources(String searchWord, PageAble page);
	public GridView listSubscribeUsers(String resourceCode, PageAble page);
	public GridView listMsgRecords(String resourceCode, PageAble page);
}
