package com.valdarex.tempo.runtime.comment.service.impl;

import com.valdarex.tempo.jpa.dao.IBaseDao;
import com.valdarex.tempo.runtime.comment.service.ICommentService;

import java.io.Serializable;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 评论存于 PF_TEMPO_COMMENT, RESID 为被评论的成果(场景编码).
 */
@Service
public class CommentService implements ICommentService {

	private static final String DELETE_BY_RESIDS = "DELETE FROM PF_TEMPO_COMMENT WHERE RESID IN (#replace#)";

	@Autowired
	private IBaseDao<Object, Serializable> baseDao;

	@Override
	public boolean deleteByResIds(List<String> resIds) {
		if (resIds == null || resIds.isEmpty()) {
			return true;
		}
		String marks = StringUtils.join(Collections.nCopies(resIds.size(), "?"), ",");
		return baseDao.executeNativeSql(DELETE_BY_RESIDS.replace("#replace#", marks), resIds.toArray()) > 0;
	}
}
