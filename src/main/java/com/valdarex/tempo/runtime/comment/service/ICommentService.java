package com.valdarex.tempo.runtime.comment.service;

import java.util.List;

/**
 * 发布成果(场景)上的评论.
 */
public interface ICommentService {

	/** 删除这些成果(场景编码)上的评论; 没有编码时不删除 */
	boolean deleteByResIds(List<String> resIds);
}
