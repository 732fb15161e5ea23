package com.valdarex.tempo.portal.service;

import com.valdarex.tempo.portal.model.SubscribeModel;

import java.util.List;
import java.util.Map;

/**
 * 收藏、订阅服务
 */
public interface ISubscribeService {

	/**
	 * 保存用户对资源的收藏/订阅状态（两者都取消时删除记录）
	 */
	boolean save(SubscribeModel subscribe);

	/**
	 * 用户订阅的已发布资源
	 */
	List<SubscribeModel> listByUserId(String userId);

	/**
	 * 用户收藏的资源
	 */
	List<SubscribeModel> listCollectByUserId(String userId);

	/**
	 * 用户对某资源的收藏/订阅记录
	 */
	SubscribeModel searchBycode(String code, String userId);

	/**
	 * 按资源code收藏或订阅（isSubOrCollect：subscribe|collect，value："1"为是）
	 */
	Boolean saveSubscribeBycode(String code, String isSubOrCollect, String value, String userId, String type);

	/**
	 * 用户在某终端（desktop|mobile）上收藏的资源
	 */
	List<Map<String, Object>> listCollectResourceByUserId(String userId, String device);
}
