package com.valdarex.tempo.runtime.publish.service;

import com.valdarex.tempo.runtime.publish.model.AchievementBrowseHistory;

import java.util.List;

/**
 * 成果的浏览历史.
 */
public interface IAchievementBrowseHistoryService {

	/** 用户(userId)的浏览历史, 最近浏览的在前 */
	List<AchievementBrowseHistory> listAchievementBrowseHistory(String userId);
}
