/*
 * Lists subscribed resources for the management grid by running one native SQL query through
 * IBaseDao, then removes bulky columns from each returned row map.
 */
package com.valdarex.tempo.subscribe.manager.dao.impl;

import com.valdarex.tempo.jpa.dao.IBaseDao;
import com.valdarex.tempo.jpa.web.GridView;
import com.valdarex.tempo.jpa.web.PageAble;
import com.valdarex.tempo.subscribe.manager.dao.ISubscribeManagerDao;

import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

@Repository
public class SubscribeManagerDao implements ISubscribeManagerDao {
	/**
	 * Generic DAO used here only for native SQL queries that return a GridView of row maps.
	 */
	@Autowired
	private IBaseDao<Object, Long> baseDao;//基础库
	
	//查询订阅资源列表
	private static final String LIST_ALL_SUB_RESOURCE = " select res.id        as RES_ID, res.code      as RES_CODE, res.name      as RES_NAME, res.type      as RES_TYPE, res.tables    as RES_TABLES, res.content   as CONTENT, res.visual_name   as VISUAL_NAME, res.project_name   as PROJECT_NAME, res.approvestatus   as APPROVESTATUS, groupSub.sendtime   as SENDTIME, groupSub.userCount   as USER_COUNT, res.has_resourceTree as HASRESOURCETREE " + 
			" from (select rr.id, rr.code, rr.name, rr.type, rr.tables, rr.content, rr.has_resourceTree, rrp.name as visual_name, tp.name as project_name,rr.approvestatus" + 
			" from pf_tempo_runtime_resource rr, pf_tempo_runtime_resource rrp, pf_tempo_project tp" + 
			" where rr.parent_id = rrp.id" + 
			" and rrp.parent_id = tp.id" +
			" and rr.type in ('scene', 'report')" + 
			" and (rr.device is null or rr.device <> 'mobile')" + 
			" and exists (select sub.code" +
			" from pf_tempo_subscribe sub" + 
			" where sub.issubscribe = 1" +
			" and sub.code = rr.code)" +
			") res" +
			" left join (select max(ss.sendtime) sendtime, count(s.userid) userCount, s.code" +
			" from pf_tempo_subscribe s" +
			" left join pf_tempo_subscribesend ss" +
			" on ss.subscribeid = s.id where s.issubscribe = 1" +
			" group by s.code" +
			") groupSub" +
			" on res.code = groupSub.code " +
			" inner join pf_tempo_achieve_resource ar on res.code = ar.code" +
			" where res.name like ?" +
			" or res.visual_name like ?" +
			" or res.project_name like ?" +
			" or res.type = ? "+
			" order by"+
			" groupSub.userCount desc, groupSub.sendtime desc,"+
			" res.project_name, res.visual_name, res.name";
			
	
	public static void main(String[] args) {
		System.out.println(LIST_ALL_SUB_RESOURCE);
	}
	
	@Override
	public GridView listSubscribeResources(String searchWord, PageAble page) {
		// A null word becomes "", giving the pattern "%%", which matches every non-null name,
		// visual name and project name.
		if (searchWord == null){
			searchWord = "";
		} 
		String newSearchWord = "%" + searchWord + "%";
		// The four parameters fill the query's placeholders in order. The first three are LIKE
		// patterns for the resource name, parent (visual) name and project name; the last is an
		// exact match on type. For example, searchWord "report" yields "%report%" three times and
		// "report", so every report resource matches through its type. The query keeps non-mobile
		// scene or report resources that have an active subscription and an achieve_resource row.
		// It adds the latest send time and subscriber count per code, sorting by count and then by
		// send time, both descending.
		GridView subscribes = baseDao.findByNativeSQLToGridMap(LIST_ALL_SUB_RESOURCE, new Object[] {newSearchWord, newSearchWord, newSearchWord, searchWord}, page);
		List<?> rows = subscribes.getRows();
		// Each row is a map keyed by the query's column aliases.
		for (Object item : rows) {
			@SuppressWarnings("unchecked")
			Map<String, Object> row = (Map<String, Object>) item;  
			// CONTENT and RES_TABLES are removed from the row maps in place, so the GridView
			// returned to callers omits them.
			row.remove("CONTENT");
			row.remove("RES_TABLES");
		}
		return subscribes;
	}


	@Override
	public GridView listSubscribeUsers(String resourceCode, PageAble page) {
		return null;
	}


	@Override
	public GridView listMsgRecords(String resourceCode, PageAble page) {
		return null;
	}
}
