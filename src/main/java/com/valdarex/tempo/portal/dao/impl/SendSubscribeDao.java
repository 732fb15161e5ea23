/*
 * Reads subscription data with native SQL and turns each result row into a portal model object.
 * Each row is a map keyed by the column aliases in the query constants. Resource queries join
 * subscriptions to runtime resources, limited to desktop or device-less resources. User queries
 * join organisation users to user info to get id, login code, name and email. Apart from the
 * injected DAOs no state is kept, and each method runs one query and builds a new list.
 */
package com.valdarex.tempo.portal.dao.impl;

import com.valdarex.tempo.designer.bicommon.runtime.model.RuntimeResource;
import com.valdarex.tempo.jpa.dao.IBaseDao;
import com.valdarex.tempo.portal.dao.ISendSubscribeDao;
import com.valdarex.tempo.portal.model.SubResourceModel;
import com.valdarex.tempo.portal.model.SubUserInfoModel;
import com.valdarex.tempo.portal.model.SubscribeModel;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

@Repository
public class SendSubscribeDao implements ISendSubscribeDao {

	/**
	 * Every query in this class runs through this DAO, user queries included, and its rows are
	 * read as maps rather than as SubscribeModel entities.
	 */
	@Autowired
	private IBaseDao<SubscribeModel, Long> baseDao;

	@Autowired
	private IBaseDao<RuntimeResource, Long> resourceBaseDao;
	/**
	 * The first half returns active subscriptions whose resource matches by code or id, where
	 * dsids contains the data-source id or the type is visual. The second half returns desktop
	 * resources whose parent is a subscribed code, with IS_SUB forced to 0. Both halves bind the
	 * same id, matched anywhere inside dsids through LIKE '%id%'.
	 */
	private static final String LIST_RESOURCE = "select  sub.id        as SUB_ID, "
			+ "sub.code      as SUB_CODE, " + "sub.userid    as USER_ID, "
			+ "res.id        as RES_ID, " + "res.code      as RES_CODE, "
			+ "res.name      as RES_NAME, " + "res.type      as RES_TYPE, "
			+ "res.parent_id as RES_PARENTID, "
			+ "sub.issubscribe as IS_SUB " + "from pf_tempo_subscribe sub "
			+ "inner join pf_tempo_runtime_resource res "
			+ "on (res.code = sub.code or res.id = sub.code) "
			+ "where (res.device is null or res.device = 'desktop') and sub.issubscribe = 1 and (res.dsids like concat('%',concat(?,'%')) "
			+ "  or res.type = 'visual' ) "
			+ "union all "
			+ "select sub.id        as SUB_ID, "
			+ "sub.code      as SUB_CODE, "
			+ "sub.userid    as USER_ID, "
			+ "res.id        as RES_ID, "
			+ "res.code      as RES_CODE, "
			+ "res.name      as RES_NAME, "
			+ "res.type      as RES_TYPE, "
			+ "res.parent_id as RES_PARENTID, "
			+ "0           as IS_SUB "
			+ "from pf_tempo_subscribe sub "
			+ "inner join pf_tempo_runtime_resource res  "
			+ "on 1 = 1 where res.device = 'desktop'  and res.code in "
			+ "(select code from pf_tempo_runtime_resource r   "
			+ "where r.parent_id = sub.code)"
			+ "\tand sub.issubscribe = 1 and res.dsids like concat('%',concat(?,'%'))";

	/**
	 * Using exists gives each qualifying resource one row, even when several active subscriptions
	 * point at it by code or id.
	 */
	private static final String LIST_DISTINCT_RESOURCE = "select  res.id        as RES_ID, "
			+ "res.code      as RES_CODE, "
			+ "res.name      as RES_NAME, "
			+ "res.type      as RES_TYPE, "
			+ "res.parent_id as RES_PARENTID "
			+ "from pf_tempo_runtime_resource res "
			+ "where  (res.device is null or res.device = 'desktop') "
			+ "and  exists (select * from pf_tempo_subscribe sub where sub.issubscribe = 1 and (res.code = sub.code or res.id = sub.code))";

	/**
	 * Ends with an open "in (", which listSubUserInfo completes with one placeholder per id and a
	 * closing bracket.
	 */
	private static final String LIST_USER_INFO_BY_USERID = "select ui.user_id as USER_ID, ui.user_name as USER_CODE, pu.name as USER_NAME, pu.email as EMAIL "
			+ " from pf_org_user pu inner join pf_user_info ui "
			+ "  on ui.user_id = pu.id where ui.user_id in (";

	/**
	 * Selects the users behind one subscription id, but only while that subscription is active.
	 */
	private static final String LIST_USER_INFO_BY_SUBID = " select  ui.user_id as USER_ID, "
			+ " ui.user_name as USER_CODE, "
			+ " pu.name as USER_NAME, "
			+ " pu.email as EMAIL "
			+ " from pf_org_user pu "
			+ " inner join pf_user_info ui "
			+ " on ui.user_id = pu.id "
			+ " where  ui.user_id in ( select user_id from pf_tempo_subscribe sub where sub.id = ? and sub.issubscribe = 1)";

	@Override
	public List<SubscribeModel> listSub() {
		return null;
	}

	@Override
	public List<SubResourceModel> listSubRes(String dsId) {
		// The two parameters are both dsId, one for each half of the union.
		List<Map<String, Object>> ls = baseDao.findByNativeSQLToListMap(
				LIST_RESOURCE, new Object[] { dsId, dsId });
		List<SubResourceModel> srs = new ArrayList<SubResourceModel>();
		for (Map<String, Object> m : ls) {
			SubResourceModel sr = new SubResourceModel();
			sr.setSubId(m.get("SUB_ID").toString());
			// A resource without a code falls back to its id, so resCode is always set.
			if (m.get("RES_CODE") != null) {
				sr.setResCode(m.get("RES_CODE").toString());
			} else {
				sr.setResCode(m.get("RES_ID").toString());
			}
			sr.setResId(m.get("RES_ID").toString());
			sr.setResName(m.get("RES_NAME").toString());
			sr.setResParentId(m.get("RES_PARENTID").toString());
			sr.setResType(m.get("RES_TYPE").toString());
			sr.setUserId(m.get("USER_ID").toString());
			// Rows from the first half carry the stored flag, which the filter makes 1, and rows
			// from the second half carry 0.
			sr.setIsSub(Integer.parseInt(m.get("IS_SUB").toString()));
			srs.add(sr);
		}
		return srs;
	}

	@Override
	public List<SubUserInfoModel> listSubUserInfo(List<String> userIds) {
		// Returns early on an empty list, because the query would otherwise end in "in ()", which
		// is not valid SQL.
		if (userIds.isEmpty()) {
			return new ArrayList<SubUserInfoModel>();
		}
		String sql = LIST_USER_INFO_BY_USERID;
		// Three ids, for example, give "in (?,?,?)" after the closing bracket is appended.
		for (int i = 0; i < userIds.size(); i++) {
			if (i != 0) {
				sql += ",";
			}
			sql += "?";
		}
		sql += ")";
		System.out.println(sql);
		System.out.println(sql);
		// The ids bind positionally in list order, one per placeholder.
		List<Map<String, Object>> lu = baseDao.findByNativeSQLToListMap(sql,
				userIds.toArray());

		List<SubUserInfoModel> us = new ArrayList<SubUserInfoModel>();
		for (Map<String, Object> m : lu) {
			SubUserInfoModel u = new SubUserInfoModel();
			u.setUserId(m.get("USER_ID").toString());
			// Email is optional, and the field is left unset when the column is null.
			if (m.get("EMAIL") != null) {
				u.setEmail(m.get("EMAIL").toString());
			}
			u.setUserCode(m.get("USER_CODE").toString());
			u.setUserName(m.get("USER_NAME").toString());
			us.add(u);
		}
		return us;
	}

	@Override
	public List<SubResourceModel> listDistinctSubscribeRes() {
		List<Map<String, Object>> ls = baseDao.findByNativeSQLToListMap(
				LIST_DISTINCT_RESOURCE, new Object[0]);
		List<SubResourceModel> srs = new ArrayList<SubResourceModel>();
		for (Map<String, Object> m : ls) {
			SubResourceModel sr = new SubResourceModel();
			String resId = (String) m.get("RES_ID");
			String resCode = (String) m.get("RES_CODE");
			// Same code-or-id fallback as in listSubRes.
			if (resCode != null) {
				sr.setResCode(resCode);
			} else {
				sr.setResCode(resId);
			}
			sr.setResId(resId);
			sr.setResName(m.get("RES_NAME").toString());
			sr.setResParentId(m.get("RES_PARENTID").toString());
			sr.setResType(m.get("RES_TYPE").toString());
			srs.add(sr);
		}
		return srs;
	}

	@Override
	public List<SubUserInfoModel> listUserInfoBySubscribeId(String subId) {

		// The subscription id binds the single placeholder.
		List<Map<String, Object>> lu = baseDao.findByNativeSQLToListMap(LIST_USER_INFO_BY_SUBID,new String[]{subId});
		List<SubUserInfoModel> us = new ArrayList<SubUserInfoModel>();
		for (Map<String, Object> m : lu) {
			SubUserInfoModel u = new SubUserInfoModel();
			u.setUserId(m.get("USER_ID").toString());
			// Same optional-email handling as in listSubUserInfo.
			if (m.get("EMAIL") != null) {
				u.setEmail(m.get("EMAIL").toString());
			}
			u.setUserCode(m.get("USER_CODE").toString());
			u.setUserName(m.get("USER_NAME").toString());
			us.add(u);
		}
		return us;
	}

}
