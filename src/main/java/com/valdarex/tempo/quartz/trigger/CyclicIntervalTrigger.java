package com.valdarex.tempo.quartz.trigger;

import java.util.TimeZone;

import org.quartz.DateBuilder;
import org.quartz.Trigger;
import org.quartz.TriggerBuilder;

/**
 * 周期性时间段,周期性日期,天循环
 */
public interface CyclicIntervalTrigger extends Trigger {

	/**
	 * 重启, 暂停期间间隔的运行也将执行
	 */
	int MISFIRE_INSTRUCTION_FIRE_ONCE_NOW = 1;
	/**
	 * 放弃暂停期间间隔的运行
	 */
	int MISFIRE_INSTRUCTION_DO_NOTHING = 2;

	/**
	 * 定义周或月的运行规则定义: 天循环
	 */
	String RUN_TYPE_DAY_OF_INNER_DAY = "inner-day";
	String RUN_TYPE_DAY_OF_OUTER_DAY = "outer-day";

	/**
	 * 定义周或月的运行规则定义: 周循环
	 */
	String RUN_TYPE_WEEK_OF_INNER_MONTH = "inner-month";
	/**
	 * Same value as RUN_TYPE_DAY_OF_INNER_MONTH, so the string alone does not tell a week cycle
	 * from a day-of-month cycle.
	 */
	String RUN_TYPE_WEEK_OF_OUTER_MONTH = "outer-month";

	/**
	 * 定义周或月的运行规则定义: 月循环
	 */
	String RUN_TYPE_DAY_OF_INNER_MONTH = "inner-month";
	/**
	 * Shares its values with the week-cycle constants above, so the cycle kind must be known from
	 * elsewhere.
	 */
	String RUN_TYPE_DAY_OF_OUTER_MONTH = "outer-month";

	/**
	 * 定义周或月的运行规则定义: 年循环
	 */
	String RUN_TYPE_MONTH_OF_INNER_YAER = "inner-year";
	String RUN_TYPE_MONTH_OF_OUTER_YAER = "outer-year";

	/**
	 * Unit in which getRepeatInterval is counted.
	 */
	public DateBuilder.IntervalUnit getRepeatIntervalUnit();

	/**
	 * <p>
	 * Get the time interval that will be added to the trigger's
	 * fire time (in the set repeat interval unit) in order to produce the
	 * next trigger fire time.
	 * </p>
	 */
	public int getRepeatInterval();

	/**
	 * <p>
	 * Get the number of times the trigger has already
	 * fired.
	 * </p>
	 */
	public int getTimesTriggered();


	/**
	 * <p>
	 * Get the time zone in which the trigger's start- and end-time will be
	 * evaluated.
	 * </p>
	 */
	public TimeZone getTimeZone();

	public boolean isPreserveHourOfDayAcrossDaylightSavings();

	public boolean isSkipDayIfHourDoesNotExist();

	public TriggerBuilder<CyclicIntervalTrigger> getTriggerBuilder();

}
