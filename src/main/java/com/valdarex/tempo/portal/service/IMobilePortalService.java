package com.valdarex.tempo.portal.service;

import com.valdarex.tempo.datasource.model.achieveclassify.model.AchieveFolder;
import com.valdarex.tempo.portal.model.PortalModel;
import com.valdarex.tempo.user.model.User;

import java.util.List;

/**
 * 移动端门户：成果目录及用户有权限的移动端分析成果
 */
public interface IMobilePortalService {

	/**
	 * 租户（为空时不分租户）的全部成果目录，type为folder，folderId为上级目录
	 */
	List<PortalModel> listAllFolders(String tenantId);

	/**
	 * 目录pid的下级目录
	 */
	List<PortalModel> listFolderByPid(String pid, String tenantId);

	/**
	 * 目录名称，目录不存在时为null
	 */
	String getFolderName(String id);

	/**
	 * 目录的上级目录，顶层目录或目录不存在时为null
	 */
	AchieveFolder getParentFolderById(String id);

	/**
	 * 用户在根机构下有权限的移动端分析成果
	 */
	List<PortalModel> listAllAchieveByUser(User user, String orgId);
}
