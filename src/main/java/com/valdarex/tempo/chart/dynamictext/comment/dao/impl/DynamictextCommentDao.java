/*
 * Builds fixed query strings and passes them, with any bound value, to the injected generic base
 * DAO, returning its list as is. Only findAll ignores the state column.
 */
package com.valdarex.tempo.chart.dynamictext.comment.dao.impl;

import com.valdarex.tempo.chart.dynamictext.comment.dao.IDynamictextCommentDao;
import com.valdarex.tempo.chart.dynamictext.comment.model.DynamictextComment;
import com.valdarex.tempo.jpa.dao.IBaseDao;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

@Repository
public class DynamictextCommentDao implements IDynamictextCommentDao{
	@Autowired
	IBaseDao<DynamictextComment,Long> baseDao;
	
	private static final String QUERY_COMMENT_ALL = "From DynamictextComment";
	/**
	 * Rows with a null state are kept, so records that were never given a state still count as
	 * enabled.
	 */
	private static final String QUERY_COMMENT_ALL_ENABLE = "From DynamictextComment t where t.state = 1 or t.state is null";
	private static final String QUERY_COMMENT_BY_NAME = "From DynamictextComment t where t.targetName like ? and (t.state = 1 or t.state is null) ";
	
	@Override
	public List<DynamictextComment> findAll() {
		StringBuffer sql = new StringBuffer(QUERY_COMMENT_ALL);
		return baseDao.list(sql.toString());
	}
	
	@Override
	public List<DynamictextComment> findAllEnable() {
		StringBuffer sql = new StringBuffer(QUERY_COMMENT_ALL_ENABLE);
		return baseDao.list(sql.toString());
	}
	
	@Override
	public List<DynamictextComment> findByName(String name) {
		StringBuffer sql = new StringBuffer(QUERY_COMMENT_BY_NAME);
		// The name is wrapped in percent signs so it matches anywhere in targetName; "sales"
		// becomes "%sales%", and a null name becomes "%null%" through string concatenation.
		return baseDao.list(sql.toString(),new Object[]{"%"+name+"%"});
	}
	
}
