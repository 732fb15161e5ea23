/*
 * Marks a trigger finished when its next run time has passed by more than ten seconds, and clears
 * that time; a blank or later time leaves the role unchanged.
 */
package com.valdarex.tempo.designer.mine.utils;

import com.valdarex.tempo.schedule.model.TriggerRole;
import com.valdarex.tempo.utils.DateUtils;

import java.util.Date;

import org.apache.commons.lang3.StringUtils;

/**
 * 线程调度辅助类
 *
 */
public class JobTriggerUtil {

	public static void check(TriggerRole role) {
		String nextTime = role.getNexttime();
		if (StringUtils.isNotBlank(nextTime)) {
			long nextDate = DateUtils.parseDateTime(nextTime).getTime();
			long now = new Date().getTime();
			// 允许执行时间差为十秒
			if (now - nextDate > 10000) {
				// For example, 15 seconds late gives 15000 > 10000, which closes the role, while
				// exactly 10000 keeps it.
				role.setStatus("COMPLETE");
				role.setNexttime("");
			}
		}
	}
}
