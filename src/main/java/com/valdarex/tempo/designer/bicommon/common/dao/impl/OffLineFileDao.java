package com.valdarex.tempo.designer.bicommon.common.dao.impl;

import com.valdarex.tempo.designer.bicommon.common.bean.OffLineFileBean;
import com.valdarex.tempo.designer.bicommon.common.bean.OffLineFilePermissionBean;
import com.valdarex.tempo.designer.bicommon.common.dao.IOffLineFileDao;
import com.valdarex.tempo.jpa.dao.IBaseDao;
import com.valdarex.tempo.jpa.web.GridView;
import com.valdarex.tempo.jpa.web.PageAble;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

@Repository
public class OffLineFileDao implements IOffLineFileDao {

	private static final String MAX_APPROVE_NUM = "SELECT MAX(APPROVENUM) AS NUM FROM PF_TEMPO_OFFLINE_FILE_PERMISSION";

	private static final String DEPT_NAME = "SELECT D.NAME AS DEPTNAME FROM PF_USER_INFO UI JOIN PF_ORG_USER U ON UI.USER_ID = U.ID"
			+ " JOIN PF_ORG_DEPARTMENT D ON U.DEPT_ID = D.ID WHERE UI.ID = ?";

	private static final String THEME_AND_PROJECT = "SELECT R.NAME AS THEMENAME, P.NAME AS PROJECTNAME FROM PF_TEMPO_RESOURCE R"
			+ " LEFT JOIN PF_TEMPO_PROJECT P ON R.PARENT_ID = P.ID WHERE R.ID = ?";

	private static final String FILE_COLUMNS = "SELECT F.ID, F.FILENAME, F.TYPE, F.TABLENAME, F.THEMEID, F.CREATETIME,"
			+ " P.ID AS PERMISSIONID, P.USERID, P.APPLYTIME, P.APPROVENUM, P.DEPTNAME, P.PROJECTNAME, P.THEMENAME,"
			+ " P.HASAPPROVED, UI.USER_NAME AS USERNAME FROM PF_TEMPO_OFFLINE_FILE F"
			+ " JOIN PF_TEMPO_OFFLINE_FILE_PERMISSION P ON P.FILEID = F.ID LEFT JOIN PF_USER_INFO UI ON P.USERID = UI.ID";

	private static final String USER_FILES = FILE_COLUMNS + " WHERE P.USERID = ? AND P.PERMISSION = '1'";

	private static final String WAITING = FILE_COLUMNS + " WHERE P.HASAPPROVED = '0' ORDER BY P.APPROVENUM";

	private static final String COUNT_WAITING = "SELECT COUNT(1) FROM PF_TEMPO_OFFLINE_FILE_PERMISSION WHERE HASAPPROVED = '0'";

	private static final String UPDATE_APPROVED = "UPDATE PF_TEMPO_OFFLINE_FILE_PERMISSION SET HASAPPROVED = ? WHERE ID = ?";

	@Autowired
	private IBaseDao<OffLineFileBean, Serializable> baseDao;

	@Override
	public int getMaxApproveNum() {
		Map<String, Object> row = baseDao.findOneByNativeSQLToMap(MAX_APPROVE_NUM);
		Object num = row == null ? null : row.get("NUM");
		return num == null ? 0 : ((Number) num).intValue();
	}

	@Override
	public Map<String, Object> getCurrentInfo(String userId, String themeId) {
		Map<String, Object> info = new HashMap<String, Object>();
		Map<String, Object> dept = baseDao.findOneByNativeSQLToMap(DEPT_NAME, userId);
		if (dept != null) {
			info.put("DEPTNAME", dept.get("DEPTNAME"));
		}
		Map<String, Object> theme = baseDao.findOneByNativeSQLToMap(THEME_AND_PROJECT, themeId);
		if (theme != null) {
			info.put("THEMENAME", theme.get("THEMENAME"));
			info.put("PROJECTNAME", theme.get("PROJECTNAME"));
		}
		return info;
	}

	@Override
	public void saveFileInfo(OffLineFileBean fileInfo) {
		baseDao.save(fileInfo);
	}

	@Override
	public void saveFilePermission(OffLineFilePermissionBean permission) {
		baseDao.save(permission);
	}

	@Override
	public List<Map<String, Object>> listUserFiles(String userId, boolean approvedOnly) {
		String sql = USER_FILES + (approvedOnly ? " AND P.HASAPPROVED = '1'" : "") + " ORDER BY P.APPLYTIME DESC";
		return baseDao.findByNativeSQLToListMap(sql, userId);
	}

	@Override
	@SuppressWarnings("unchecked")
	public List<Map<String, Object>> listWaitingApprovals(int start, int end) {
		int size = Math.max(end - start + 1, 1);
		GridView view = baseDao.findByNativeSQL(WAITING, new Object[0], PageAble.createPage((start - 1) / size + 1, size));
		return view.getRows() == null ? new ArrayList<Map<String, Object>>() : view.getRows();
	}

	@Override
	public int countWaitingApprovals() {
		return (int) baseDao.countByNative(COUNT_WAITING);
	}

	@Override
	public void updateApproved(List<String> ids, String hasApproved) {
		for (String id : ids) {
			baseDao.executeNativeSql(UPDATE_APPROVED, new Object[] { hasApproved, id });
		}
	}
}
