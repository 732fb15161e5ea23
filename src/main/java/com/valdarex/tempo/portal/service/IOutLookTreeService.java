package com.valdarex.tempo.portal.service;

import com.valdarex.tempo.organization.model.OrgUser;
import com.valdarex.tempo.portal.model.ClassifyInfoResource;

import java.util.List;

/**
 * 门户目录树：分析成果及其目录、用户订阅/收藏的资源
 */
public interface IOutLookTreeService {

	/**
	 * 所有分析成果、目录
	 */
	List<ClassifyInfoResource> listClassifyInfoResource();

	/**
	 * 根机构下的分析成果、目录
	 */
	List<ClassifyInfoResource> listClassifyInfoResource(String orgId);

	/**
	 * 用户订阅/收藏的资源
	 */
	List<ClassifyInfoResource> listSubCollect(String userId);

	/**
	 * 用户在根机构下订阅/收藏的资源
	 */
	List<ClassifyInfoResource> listSubCollect(String userId, String rootOrgId);

	/**
	 * 登录账户对应的人员
	 */
	OrgUser getOrgUser(String userName);
}
