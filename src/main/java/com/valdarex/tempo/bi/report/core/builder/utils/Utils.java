package com.valdarex.tempo.bi.report.core.builder.utils;

import com.valdarex.tempo.bi.report.core.builder.agg.EAGGTYPE;
import com.valdarex.tempo.bi.report.core.exception.ReportException;

/**
 * 报表生成的工具方法
 */
public class Utils {

	/** the aggregation of this upper-case name (GROUP, LIST, SELECT, SUM, AVG, COUNT, MAX, MIN, UNIQUECOUNT) */
	public static EAGGTYPE parseAggType(String aggType) throws ReportException {
		try {
			return EAGGTYPE.valueOf(aggType);
		} catch (IllegalArgumentException e) {
			throw new ReportException("Unknown aggregation type: " + aggType);
		}
	}
}
