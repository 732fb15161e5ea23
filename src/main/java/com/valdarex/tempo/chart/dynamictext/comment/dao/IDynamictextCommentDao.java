/*
 * Declares read-only lookups of comments: every record, only enabled ones, and those matching part
 * of a target name.
 */
package com.valdarex.tempo.chart.dynamictext.comment.dao;

import com.valdarex.tempo.chart.dynamictext.comment.model.DynamictextComment;

import java.util.List;

public interface IDynamictextCommentDao {
	List<DynamictextComment> findAll();
	List<DynamictextComment> findAllEnable();
	List<DynamictextComment> findByName(String name);
}
