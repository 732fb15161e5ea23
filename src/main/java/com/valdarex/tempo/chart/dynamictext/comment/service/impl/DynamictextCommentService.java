/*
 * Forwards each comment lookup straight to the injected comment DAO, so the filtering rules live
 * there, such as enabled meaning state 1 or unset.
 */
package com.valdarex.tempo.chart.dynamictext.comment.service.impl;

import com.valdarex.tempo.chart.dynamictext.comment.dao.IDynamictextCommentDao;
import com.valdarex.tempo.chart.dynamictext.comment.model.DynamictextComment;
import com.valdarex.tempo.chart.dynamictext.comment.service.IDynamictextCommentService;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class DynamictextCommentService implements IDynamictextCommentService{
	@Autowired
	private IDynamictextCommentDao dynamictextCommentDao;
	
	@Override
	public List<DynamictextComment> findAll() {
		return dynamictextCommentDao.findAll();
	}
	
	@Override
	public List<DynamictextComment> findAllEnable() {
		return dynamictextCommentDao.findAllEnable();
	}
	/**
	 * The raw name is passed on and the DAO adds the wildcards, so callers pass plain text such as
	 * "sales".
	 */
	@Override
	public List<DynamictextComment> findByName(String name) {
		return dynamictextCommentDao.findByName(name);
	}

	
}
