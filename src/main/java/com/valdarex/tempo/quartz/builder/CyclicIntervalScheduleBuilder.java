package com.valdarex.tempo.quartz.builder;

import com.valdarex.tempo.quartz.trigger.CyclicIntervalTrigger;
import com.valdarex.tempo.quartz.trigger.CyclicIntervalTriggerImpl;
import com.valdarex.tempo.quartz.trigger.RangeCalendar;

import org.quartz.DateBuilder.IntervalUnit;
import org.quartz.ScheduleBuilder;
import org.quartz.Trigger;
import org.quartz.spi.MutableTrigger;

/**
 * 周期调度设置：按秒/分/时间隔(可限定每天的时间段)，或按天/周/月间隔(周、月可指定执行日)循环，见CyclicIntervalTrigger
 */
public class CyclicIntervalScheduleBuilder extends ScheduleBuilder<CyclicIntervalTrigger> {

	private int interval = 1;
	private IntervalUnit intervalUnit = IntervalUnit.DAY;
	private String runType;
	private String runDate;
	private RangeCalendar range;
	private int misfireInstruction = Trigger.MISFIRE_INSTRUCTION_SMART_POLICY;

	protected CyclicIntervalScheduleBuilder() {
	}

	public static CyclicIntervalScheduleBuilder calendarIntervalSchedule() {
		return new CyclicIntervalScheduleBuilder();
	}

	@Override
	protected MutableTrigger build() {
		CyclicIntervalTriggerImpl trigger = new CyclicIntervalTriggerImpl();
		trigger.setRepeatInterval(interval);
		trigger.setRepeatIntervalUnit(intervalUnit);
		trigger.setRunType(runType);
		trigger.setRunDate(runDate);
		trigger.setRange(range);
		trigger.setMisfireInstruction(misfireInstruction);
		return trigger;
	}

	/**
	 * @param timeInterval 间隔数，大于0
	 * @param unit         秒、分、时、天、周或月
	 */
	public CyclicIntervalScheduleBuilder withInterval(int timeInterval, IntervalUnit unit) {
		if (unit == null || unit == IntervalUnit.YEAR) {
			throw new IllegalArgumentException("Unsupported interval unit: " + unit);
		}
		if (timeInterval <= 0) {
			throw new IllegalArgumentException("Interval must be a positive value.");
		}
		this.interval = timeInterval;
		this.intervalUnit = unit;
		return this;
	}

	/**
	 * 循环方式，见CyclicIntervalTrigger.RUN_TYPE_*
	 */
	public CyclicIntervalScheduleBuilder withRunType(String runType) {
		this.runType = runType;
		return this;
	}

	/**
	 * 执行日，逗号分隔：周间隔为星期几(1星期日 ... 7星期六)，月间隔为几号；为空时取开始时间的那一天
	 */
	public CyclicIntervalScheduleBuilder withRunDate(String runDate) {
		this.runDate = runDate;
		return this;
	}

	/**
	 * 秒/分/时间隔每天执行的时间段；为空时不限时间段
	 */
	public CyclicIntervalScheduleBuilder withRange(RangeCalendar range) {
		this.range = range;
		return this;
	}

	/**
	 * 错过的执行(如暂停期间)不补，从当前时间之后的下一次开始
	 */
	public CyclicIntervalScheduleBuilder withMisfireHandlingInstructionDoNothing() {
		this.misfireInstruction = CyclicIntervalTrigger.MISFIRE_INSTRUCTION_DO_NOTHING;
		return this;
	}
}
