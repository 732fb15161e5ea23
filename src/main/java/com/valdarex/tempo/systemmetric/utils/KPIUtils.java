package com.valdarex.tempo.systemmetric.utils;

import com.valdarex.tempo.utils.MupBeanUtils;

import java.text.SimpleDateFormat;
import java.util.Date;

import javax.sql.DataSource;

/**
 * Helpers of the system KPIs: the platform database and today's date as the KPI queries compare it.
 */
public class KPIUtils {

	/** The platform database (the context's data source). */
	public static DataSource getDataSource() {
		return MupBeanUtils.getBean(DataSource.class);
	}

	/** Today as yyyy-MM-dd. */
	public static String getToDayString() {
		return new SimpleDateFormat("yyyy-MM-dd").format(new Date());
	}
}
