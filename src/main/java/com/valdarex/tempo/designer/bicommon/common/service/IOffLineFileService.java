package com.valdarex.tempo.designer.bicommon.common.service;

import java.io.File;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/**
 * 离线文件的下载与审批.
 */
public interface IOffLineFileService {

	/** 文件(数据分成多个文件时为它们的 zip); 没有该文件时为 null */
	File getFileById(String id);

	/** 当前用户可下载的文件 */
	List<Map<String, Object>> getFileInfo4Download(HttpServletRequest request);

	/** 待审批的下载申请, 第 start 条到第 end 条 */
	List<Map<String, Object>> getNeededApprovedFileList(Map<String, Object> params, int start, int end);

	int getNeededApprovedFileListCount(Map<String, Object> params);

	/** disAllows、allowsId: 以逗号分隔的未批准与批准的申请 id */
	void saveApproveInfo(String disAllows, String allowsId);
}
