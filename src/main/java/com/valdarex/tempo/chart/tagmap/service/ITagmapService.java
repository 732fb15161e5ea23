package com.valdarex.tempo.chart.tagmap.service;

import com.valdarex.tempo.chart.component.bean.ChartLimitBean;

/**
 * Tag map data service that also formats the row-limit message.
 */
public interface ITagmapService {
	/**
	 * 格式化消息
	 * 
	 * @param msg
	 * @param limit
	 * @return
	 */
	public String fmtMsg(String msg,ChartLimitBean limit);
}
