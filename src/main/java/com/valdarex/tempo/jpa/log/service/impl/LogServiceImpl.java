/*
 * Saves logs asynchronously by posting each one to a Guava AsyncEventBus, whose handlers run on a
 * fixed thread pool. The two count methods pass straight through to ILogDao.
 */
package com.valdarex.tempo.jpa.log.service.impl;

import com.google.common.eventbus.AsyncEventBus;
import com.valdarex.tempo.jpa.log.dao.ILogDao;
import com.valdarex.tempo.jpa.log.service.ILogService;
import com.valdarex.tempo.jpa.model.Log;
import com.valdarex.tempo.jpa.web.GridView;
import com.valdarex.tempo.jpa.web.PageAble;
import com.valdarex.tempo.utils.MupBeanUtils;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service("logService")
public class LogServiceImpl implements ILogService, DisposableBean{
	/**
	 * One bus per service instance, its pool shut down with the context. Handlers run on up to 10
	 * pool threads, so post returns without waiting for the write.
	 */
	private final ExecutorService logExecutor = Executors.newFixedThreadPool(10);
	private final AsyncEventBus eventBus = new AsyncEventBus(logExecutor);

	@Override
	public void destroy() {
		// shutdown stops the pool from accepting new tasks, while writes already queued still run.
		logExecutor.shutdown();
	}
	
	@Autowired
	private ILogDao logDao;

	@Override
	public void saveLog(Log log) {
		 // The handler is looked up as the bean named logEvent on each call and registered before
		 // the post, so the bus has a subscriber. Guava then delivers the Log to the subscriber
		 // methods of LogEvent.
		 LogEvent logEvent = (LogEvent) MupBeanUtils.getBean("logEvent");
		 eventBus.register(logEvent);
		 eventBus.post(log);
	}

	@Override
	public List<Log> queryAllLogs() {
		return null;
	}

	@Override
	public GridView findLogsByPage(Map<String, Object> params, PageAble pa) {
		return null;
	}

	@Override
	public List<Log> listLogs(Map<String, Object> params) {
		return null;
	}

	@Override
	public long countLog(String funcModule, String comment) {
		return logDao.countLog(funcModule, comment);
	}

	@Override
	public long countLog(String string) {
		return logDao.countLog(string);
	}

}
