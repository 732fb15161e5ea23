package com.valdarex.tempo.chart.dynamictext.comment.service;

import com.valdarex.tempo.chart.dynamictext.comment.model.DynamictextComment;

import java.util.List;

/**
 * 动态文本-评论-业务层
 *
 */
public interface IDynamictextCommentService {
	/**
	 * 拿到所有评论
	 * @return
	 */
	List<DynamictextComment> findAll();
	/**
	 * 根据名称匹配
	 * @return
	 */
	List<DynamictextComment> findByName(String name);
	
	/**
	 * 查出所有可用的评论
	 * @return
	 */
	List<DynamictextComment> findAllEnable();
}
