/*
 * Reads and writes a user's subscribe and collect flags for resource codes in PF_TEMPO_SUBSCRIBE,
 * keyed by code and user id. save and saveSubscribeBycode load the stored row and pass it, with
 * the requested flags, to saveSubscribe. saveSubscribe logs the change through saveLog and then
 * inserts, updates or deletes the row. The two native-SQL list methods join
 * PF_TEMPO_RUNTIME_RESOURCE, so they return only entries whose code matches a resource.
 */
package com.valdarex.tempo.portal.dao.impl;

import com.valdarex.tempo.base.util.BusinessAudit;
import com.valdarex.tempo.designer.bicommon.runtime.model.RuntimeResource;
import com.valdarex.tempo.jpa.dao.IBaseDao;
import com.valdarex.tempo.jpa.log.util.LogMessage;
import com.valdarex.tempo.jpa.log.util.LogServiceFacade;
import com.valdarex.tempo.portal.dao.ISubscribeDao;
import com.valdarex.tempo.portal.model.SubscribeModel;
import com.valdarex.tempo.utils.I18nUtils;
import com.valdarex.tempo.utils.IDGenerator;
import com.valdarex.tempo.utils.Utils;

import java.util.Date;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

@Repository
public class SubscribeDao implements ISubscribeDao {

	@Autowired
	private IBaseDao<SubscribeModel, Long> baseDao;
	@Autowired
	private IBaseDao<RuntimeResource, Long> runtimeDao;

	/**
	 * Keeps only rows whose code matches a desktop resource with PUBLISHSTATE null or '1'; the IS
	 * NOT NULL test on PTRR.CODE drops unmatched left-join rows. The aliases match SubscribeModel
	 * properties for bean mapping, and the string ends inside the WHERE clause so listByUserId can
	 * append a condition.
	 */
	private static final String LIST_SUB_BY_USER_ID = "SELECT " + "PTS.ID AS id," + "PTS.CODE AS code, "
			+ "PTS.SUBSCRIBETIME AS subscribeTime, " + "PTS.COLLECTTIME AS collectTime, "
			+ "PTS.ISSUBSCRIBE AS isSubscribe, " + "PTS.SUBSCRIBETYPE AS subscribeType, "
			+ "PTS.ISCOLLECT AS isCollect, " + "PTS.USERID AS userId, " + "PTS.RESTYPE AS resType "
			+ "FROM PF_TEMPO_SUBSCRIBE PTS " + "LEFT JOIN PF_TEMPO_RUNTIME_RESOURCE PTRR ON PTS.CODE = PTRR.CODE "
			+ "WHERE (PTRR.PUBLISHSTATE IS NULL OR PTRR.PUBLISHSTATE = '1') AND PTRR.CODE IS NOT NULL AND USERID=? "
			+ "and PTRR.DEVICE = 'desktop'";

	/**
	 * 根据code和userId查询订阅/收藏记录,应该永远只有一条数据
	 */
	private static final String GET_SUB_BY_CODE = "from SubscribeModel where code = ? and userId = ?";

	/**
	 * HQL for all rows of one user with isCollect = 1, whatever their code.
	 */
	private static final String GET_COL_BY_CODE = "from SubscribeModel where isCollect = 1 and userId = ?";
	/**
	 * 获取报表一条数据
	 */
	private static final String GET_ONE_RESOURCE = "from RuntimeResource where code = ?";

	/**
	 * 根据userId查询所有的收藏信息 包括文件夹和报表等的
	 *
	 */
	private static final String GET_COLLECTEDRESOURCES_BYUSERID = "select r.id as id ,r.name as name , r.type as type ,r.appid as appId,"
			+ "r.code as code, r.PARENT_ID as parentId, s.ISSUBSCRIBE as isSubscribe,"
			+ "s.ISCOLLECT as isCollect from PF_TEMPO_RUNTIME_RESOURCE r,PF_TEMPO_SUBSCRIBE s "
			+ "where r.code = s.code and s.ISCOLLECT = 1 and s.USERID=? and r.device=?";

	/**
	 * Loads the stored row for the same code and user, then lets saveSubscribe choose between
	 * insert, update, delete or no write.
	 */
	@Override
	public boolean save(SubscribeModel subscribe) {
		SubscribeModel s = baseDao.get(GET_SUB_BY_CODE,
				new Object[] { subscribe.getCode(), subscribe.getUserId() });
		return saveSubscribe(subscribe, s);
	}

	/**
	 * s is the stored row or null. Clearing both flags with no stored row returns true without
	 * logging or writing; otherwise the result is true after a delete, or whether saveOrUpdate
	 * returned a positive count.
	 */
	private boolean saveSubscribe(SubscribeModel subscribe, SubscribeModel s) {
		// With no stored row and both flags 0 there is nothing to store or log.
		if (s == null && subscribe.getIsCollect() == 0 && subscribe.getIsSubscribe() == 0) {
			return true;
		}
		// Logging comes before the write, so the entry is recorded even if the write then fails.
		saveLog(subscribe, s);
		if (s != null) {
			// 既不收藏也不订阅时删除记录
			if (subscribe.getIsCollect() == 0 && subscribe.getIsSubscribe() == 0) {
				baseDao.delete(s);
				// 返回操作结果
				return true;
			} else {
				// A repeated subscribe keeps the stored time, so it marks the first subscription,
				// while a cleared flag clears its time; the collect time below follows the same
				// rule.
				if (subscribe.getIsSubscribe() == 1 && s.getSubscribeTime() == null) {
					s.setSubscribeTime(new java.util.Date());
				} else if (subscribe.getIsSubscribe() == 0) {
					s.setSubscribeTime(null);
				}
				if (subscribe.getIsCollect() == 1 && s.getCollectTime() == null) {
					s.setCollectTime(new java.util.Date());
				} else if (subscribe.getIsCollect() == 0) {
					s.setCollectTime(null);
				}
				s.setIsCollect(subscribe.getIsCollect());
				s.setIsSubscribe(subscribe.getIsSubscribe());
				return baseDao.saveOrUpdate(s) > 0;
			}
		}
		// With no stored row, at least one flag is 1 here, so a new row is inserted.
		if (subscribe.getIsSubscribe() == 1) {
			subscribe.setSubscribeTime(new java.util.Date());
		}
		if (subscribe.getIsCollect() == 1) {
			subscribe.setCollectTime(new java.util.Date());
		}
		// The id is always generated here, replacing any id the caller set.
		subscribe.setId(IDGenerator.getUUID());
		return baseDao.saveOrUpdate(subscribe) > 0;
	}

	/**
	 * Fills the chosen message template with the resource name, or "" when no resource has this
	 * code. Later checks overwrite earlier ones: a stored collect=0, subscribe=1 with a requested
	 * collect=1, subscribe=0 logs the cancel-subscribe message tip_4. If no flag changes, msg
	 * stays empty and an entry is still sent.
	 */
	private void saveLog(SubscribeModel subscribe, SubscribeModel s) {
		String msg = "";
		List<RuntimeResource> rs = runtimeDao.list(GET_ONE_RESOURCE, new Object[] { subscribe.getCode() });
		RuntimeResource resource = (rs != null && rs.size() > 0) ? rs.get(0) : null;
		String resName = "";
		if (null != resource) {
			resName = resource.getName();
		}
		if (s != null) {
			if (subscribe.getIsCollect() == 1 && s.getIsCollect() == 0) {
				// 收藏
				msg = I18nUtils.getSystemMessage("logmanagement.portal_tip_1");
			}

			if (subscribe.getIsSubscribe() == 1 && s.getIsSubscribe() == 0) {
				// 订阅
				msg = I18nUtils.getSystemMessage("logmanagement.portal_tip_2");
			}

			if (subscribe.getIsCollect() == 0 && s.getIsCollect() == 1) {
				// 取消收藏
				msg = I18nUtils.getSystemMessage("logmanagement.portal_tip_3");
			}
			if (subscribe.getIsSubscribe() == 0 && s.getIsSubscribe() == 1) {
				// 取消订阅
				msg = I18nUtils.getSystemMessage("logmanagement.portal_tip_4");
			}
		} else {
			if (subscribe.getIsSubscribe() == 1) {
				// 订阅
				msg = I18nUtils.getSystemMessage("logmanagement.portal_tip_2");
			}
			if (subscribe.getIsCollect() == 1) {
				// 收藏
				msg = I18nUtils.getSystemMessage("logmanagement.portal_tip_1");
			}
		}
		LogMessage logM = new LogMessage(Utils.replaceArray(msg, new Object[] { resName }), "2", "1",
				"logmanagement.funcmodule_achieve_s_c", "0", 1);
		LogServiceFacade.noteDataPortalLog(logM);
	}

	@Override
	public List<SubscribeModel> listByUserId(String userId) {
		String sql = LIST_SUB_BY_USER_ID;
		// With approval enabled per BusinessAudit.isEnableApprove(1), only resources whose
		// APPROVESTATUS is '2' are listed.
		if (BusinessAudit.isEnableApprove(1)) {
			sql = sql + " AND PTRR.APPROVESTATUS = \'2\' ";
		}
		return baseDao.findByNativeSQLToBeanAuto(sql, new Object[] { userId }, SubscribeModel.class);
	}

	@Override
	public SubscribeModel searchBycode(String code, String userId) {
		return baseDao.get(GET_SUB_BY_CODE, new Object[] { code, userId });
	}

	/**
	 * 根据code收藏或订阅
	 */
	@Override
	public Boolean saveSubscribeBycode(String code, String isSubOrCollect, String value, String userId, String type) {
		// Starts from the stored flags, or 0/0 with no row, and changes only the flag named by
		// isSubOrCollect ("subscribe" or "collect"): value "1" sets it and any other value clears
		// it; isSubOrCollect must not be null. Example: a stored collect=1, subscribe=0 plus
		// ("subscribe", "1") gives 1/1, so saveSubscribe updates the row and stamps only
		// subscribeTime.
		SubscribeModel s = baseDao.get(GET_SUB_BY_CODE, new Object[] { code, userId });
		SubscribeModel subscribe = new SubscribeModel();
		subscribe.setCode(code);
		subscribe.setUserId(userId);
		subscribe.setResType(type);
		subscribe.setIsCollect(0);
		subscribe.setIsSubscribe(0);
		subscribe.setSubscribeType("mail");
		if (s != null) {
			subscribe.setIsCollect(s.getIsCollect());
			subscribe.setIsSubscribe(s.getIsSubscribe());
		}
		if (isSubOrCollect.equals("subscribe")) {
			if (value.equals("1")) {
				subscribe.setSubscribeTime(new java.util.Date());
				subscribe.setIsSubscribe(1);
			} else {
				subscribe.setSubscribeTime(null);
				subscribe.setIsSubscribe(0);
			}
		} else if (isSubOrCollect.equals("collect")) {
			if (value.equals("1")) {
				subscribe.setCollectTime(new java.util.Date());
				subscribe.setIsCollect(1);
			} else {
				subscribe.setCollectTime(null);
				subscribe.setIsCollect(0);
			}
		}
		subscribe.setId(IDGenerator.getUUID());
		return saveSubscribe(subscribe, s);
	}

	@Override
	public List<SubscribeModel> listCollectByUserId(String userId) {
		return baseDao.list(GET_COL_BY_CODE, new Object[] { userId });
	}

	@Override
	public List<Map<String, Object>> listCollectResourceByUserId(String userId, String device) {
		// One map per collected resource of the given device, holding the aliased columns of
		// GET_COLLECTEDRESOURCES_BYUSERID.
		List<Map<String, Object>> result = baseDao.findByNativeSQLToListMap(GET_COLLECTEDRESOURCES_BYUSERID,
				new Object[] { userId, device });
		return result;
	}

}
