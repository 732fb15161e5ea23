package com.valdarex.tempo.runtime.publish.dao;

import java.util.List;

/**
 * 成果的浏览历史(PF_TEMPO_ACHIEVE_BROWSE_HISTORY: 用户 USERID 浏览过的成果地址 URL, 如 /publish/show/主题id/场景编码).
 */
public interface IAchievementBrowseHistoryDao {

	/** 删除这些成果地址的浏览历史(所有用户的) */
	void deleteAchievementBrowseHistory(List<String> urls);
}
