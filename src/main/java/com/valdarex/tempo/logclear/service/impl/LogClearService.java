package com.valdarex.tempo.logclear.service.impl;

import com.valdarex.tempo.base.config.LoadProperties;
import com.valdarex.tempo.logclear.dao.ILogClearDao;
import com.valdarex.tempo.logclear.service.ILogClearService;
import com.valdarex.tempo.utils.DateUtils;

import java.util.Date;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 系统日志清理：删除创建时间早于保留天数(tempo_log_clear_keep_days，默认90天)的日志
 */
@Service("systemLogClearService")
public class LogClearService implements ILogClearService {

	private static final int DEFAULT_KEEP_DAYS = 90;

	@Autowired
	private ILogClearDao logClearDao;

	@Override
	public void clearLog() {
		String keepDays = LoadProperties.getPro("tempo_log_clear_keep_days");
		int days = StringUtils.isBlank(keepDays) ? DEFAULT_KEEP_DAYS : Integer.parseInt(keepDays.trim());
		Date cutoff = DateUtils.addDay(new Date(), -days);
		logClearDao.clearLog(DateUtils.format(cutoff, DateUtils.DATETIME_PATTERN));
	}
}
