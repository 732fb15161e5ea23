package com.valdarex.tempo.designer.bicommon.common.dao;

import com.valdarex.tempo.designer.bicommon.common.bean.OffLineFileBean;
import com.valdarex.tempo.designer.bicommon.common.bean.OffLineFilePermissionBean;

import java.util.List;
import java.util.Map;

/**
 * 离线文件与其下载申请的存取.
 */
public interface IOffLineFileDao {

	/** 最大的审批号, 没有申请时为 0 */
	int getMaxApproveNum();

	/** 用户(PF_USER_INFO id)的部门名称 DEPTNAME, 场景(资源 id)的名称 THEMENAME 与其工程的名称 PROJECTNAME */
	Map<String, Object> getCurrentInfo(String userId, String themeId);

	void saveFileInfo(OffLineFileBean fileInfo);

	void saveFilePermission(OffLineFilePermissionBean permission);

	/** 用户可下载的文件(approvedOnly 时只含已批准的), 新的在前 */
	List<Map<String, Object>> listUserFiles(String userId, boolean approvedOnly);

	/** 待审批的申请, 从第 start 条到第 end 条(从 1 开始), 先申请的在前 */
	List<Map<String, Object>> listWaitingApprovals(int start, int end);

	int countWaitingApprovals();

	/** 把申请(id)的审批状态改为 hasApproved */
	void updateApproved(List<String> ids, String hasApproved);
}
