package com.valdarex.tempo.jpa.log.service.impl;

import com.google.common.eventbus.Subscribe;
import com.valdarex.tempo.jpa.log.dao.ILogDao;
import com.valdarex.tempo.jpa.model.Log;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

/**
 * LogServiceImpl的事件总线上的订阅者：在总线线程上把日志写入数据库
 */
@Component("logEvent")
public class LogEvent {
	@Autowired
	private ILogDao logDao;

	@Subscribe
	@Transactional
	public void saveLog(Log log) {
		logDao.saveLog(log);
	}
}
