package com.valdarex.tempo.quartz.trigger;

import com.valdarex.tempo.quartz.builder.CyclicIntervalScheduleBuilder;

import java.time.DayOfWeek;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.YearMonth;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;

import org.apache.commons.lang3.StringUtils;
import org.quartz.Calendar;
import org.quartz.DateBuilder.IntervalUnit;
import org.quartz.ScheduleBuilder;
import org.quartz.impl.triggers.AbstractTrigger;

/**
 * CyclicIntervalTrigger的实现。
 * <ul>
 * <li>秒/分/时间隔：无时间段时从开始时间起每隔间隔执行；有时间段(RangeCalendar)时每天从时间段起点起每隔间隔执行到终点，
 * inner-day的时间段在当天内，outer-day的时间段从当天起点到次日终点(跨天)。</li>
 * <li>天间隔：outer-month从开始日起连续每隔n天；inner-month在每月内从1号起每隔n天(开始月从开始日起)。</li>
 * <li>周间隔：在执行日(星期几)执行；outer-month从开始周起连续每隔n周，inner-month在每月内从第一周起每隔n周。</li>
 * <li>月间隔：在执行日(几号)执行；outer-year从开始月起连续每隔n月，inner-year在每年内从1月起每隔n月。</li>
 * </ul>
 * 天、周、月间隔在开始时间的时分秒执行。由JDBC JobStore序列化保存。
 */
public class CyclicIntervalTriggerImpl extends AbstractTrigger<CyclicIntervalTrigger> implements CyclicIntervalTrigger {

	private static final long serialVersionUID = 5120587314519062147L;

	/** 查找触发时间时最多查找的天数 */
	private static final int MAX_SEARCH_DAYS = 3660;

	private Date startTime;
	private Date endTime;
	private Date nextFireTime;
	private Date previousFireTime;
	private int repeatInterval = 1;
	private IntervalUnit repeatIntervalUnit = IntervalUnit.DAY;
	private String runType;
	private String runDate;
	private RangeCalendar range;
	private TimeZone timeZone;
	private int timesTriggered;

	public CyclicIntervalTriggerImpl() {
	}

	// ---------------------------------------------------------------- 触发时间的计算

	@Override
	public Date getFireTimeAfter(Date afterTime) {
		if (afterTime == null) {
			afterTime = new Date();
		}
		Instant after = afterTime.toInstant();
		Instant start = startTime.toInstant();
		ZoneId zone = getTimeZone().toZoneId();
		LocalDate day = (after.isBefore(start) ? start : after).atZone(zone).toLocalDate();
		for (int i = 0; i < MAX_SEARCH_DAYS; i++, day = day.plusDays(1)) {
			if (endTime != null && day.atStartOfDay(zone).toInstant().isAfter(endTime.toInstant())) {
				return null;
			}
			for (ZonedDateTime t : fireTimesOn(day, zone)) {
				Instant time = t.toInstant();
				if (time.isAfter(after) && !time.isBefore(start)) {
					return endTime != null && time.isAfter(endTime.toInstant()) ? null : Date.from(time);
				}
			}
		}
		return null;
	}

	@Override
	public Date getFinalFireTime() {
		if (endTime == null) {
			return null;
		}
		ZoneId zone = getTimeZone().toZoneId();
		Instant start = startTime.toInstant();
		Instant end = endTime.toInstant();
		LocalDate first = startTime.toInstant().atZone(zone).toLocalDate();
		LocalDate day = endTime.toInstant().atZone(zone).toLocalDate();
		for (int i = 0; i < MAX_SEARCH_DAYS && !day.isBefore(first); i++, day = day.minusDays(1)) {
			List<ZonedDateTime> times = fireTimesOn(day, zone);
			for (int j = times.size() - 1; j >= 0; j--) {
				Instant time = times.get(j).toInstant();
				if (!time.isAfter(end) && !time.isBefore(start)) {
					return Date.from(time);
				}
			}
		}
		return null;
	}

	/**
	 * 某一天内的触发时间(升序)，尚未按开始、结束时间过滤
	 */
	private List<ZonedDateTime> fireTimesOn(LocalDate day, ZoneId zone) {
		List<ZonedDateTime> times = new ArrayList<ZonedDateTime>();
		ZonedDateTime start = startTime.toInstant().atZone(zone);
		switch (repeatIntervalUnit) {
		case SECOND:
		case MINUTE:
		case HOUR:
			long step = repeatInterval * unitMillis();
			long dayStart = day.atStartOfDay(zone).toInstant().toEpochMilli();
			long dayEnd = day.plusDays(1).atStartOfDay(zone).toInstant().toEpochMilli();
			if (range == null) {
				addSteps(times, start.toInstant().toEpochMilli(), Long.MAX_VALUE, step, dayStart, dayEnd, zone);
			} else {
				// 前一天开始的跨天时间段也可能落在这一天
				for (LocalDate w = day.minusDays(1); !w.isAfter(day); w = w.plusDays(1)) {
					ZonedDateTime ws = ZonedDateTime.of(w, LocalTime.of(range.getStartHour(), range.getStartMinute(),
							range.getStartSecond()), zone);
					LocalTime endOfRange = LocalTime.of(range.getEndHour(), range.getEndMinute(), range.getEndSecond());
					LocalTime startOfRange = ws.toLocalTime();
					boolean sameDay = !RUN_TYPE_DAY_OF_OUTER_DAY.equals(runType) && !endOfRange.isBefore(startOfRange);
					ZonedDateTime we = ZonedDateTime.of(sameDay ? w : w.plusDays(1), endOfRange, zone);
					addSteps(times, ws.toInstant().toEpochMilli(), we.toInstant().toEpochMilli(), step, dayStart, dayEnd,
							zone);
				}
				times.sort(null);
			}
			break;
		case DAY:
		case WEEK:
		case MONTH:
			if (firesOn(day, start.toLocalDate())) {
				times.add(ZonedDateTime.of(day, start.toLocalTime(), zone));
			}
			break;
		default:
			throw new IllegalStateException("Unsupported interval unit: " + repeatIntervalUnit);
		}
		return times;
	}

	/**
	 * 从first起每隔step(不超过last)的时间中落在[dayStart, dayEnd)内的
	 */
	private static void addSteps(List<ZonedDateTime> times, long first, long last, long step, long dayStart,
			long dayEnd, ZoneId zone) {
		long k = dayStart > first ? (dayStart - first + step - 1) / step : 0;
		for (long t = first + k * step; t < dayEnd && t <= last; t += step) {
			times.add(Instant.ofEpochMilli(t).atZone(zone));
		}
	}

	private long unitMillis() {
		switch (repeatIntervalUnit) {
		case SECOND:
			return 1000L;
		case MINUTE:
			return 60 * 1000L;
		default:
			return 60 * 60 * 1000L;
		}
	}

	/**
	 * 天、周、月间隔：这一天是否执行
	 */
	private boolean firesOn(LocalDate day, LocalDate startDay) {
		if (day.isBefore(startDay)) {
			return false;
		}
		int n = repeatInterval;
		switch (repeatIntervalUnit) {
		case DAY:
			if (RUN_TYPE_DAY_OF_INNER_MONTH.equals(runType)) {
				if (YearMonth.from(day).equals(YearMonth.from(startDay))) {
					return (day.getDayOfMonth() - startDay.getDayOfMonth()) % n == 0;
				}
				return (day.getDayOfMonth() - 1) % n == 0;
			}
			return ChronoUnit.DAYS.between(startDay, day) % n == 0;
		case WEEK:
			if (!runDays(sundayBased(startDay.getDayOfWeek())).contains(sundayBased(day.getDayOfWeek()))) {
				return false;
			}
			if (RUN_TYPE_WEEK_OF_INNER_MONTH.equals(runType)) {
				int offset = sundayBased(day.withDayOfMonth(1).getDayOfWeek()) - 1;
				return ((day.getDayOfMonth() - 1 + offset) / 7) % n == 0;
			}
			return ChronoUnit.WEEKS.between(weekStart(startDay), weekStart(day)) % n == 0;
		default:
			if (!runDays(startDay.getDayOfMonth()).contains(day.getDayOfMonth())) {
				return false;
			}
			if (RUN_TYPE_MONTH_OF_INNER_YAER.equals(runType)) {
				return (day.getMonthValue() - 1) % n == 0;
			}
			return ChronoUnit.MONTHS.between(YearMonth.from(startDay), YearMonth.from(day)) % n == 0;
		}
	}

	/**
	 * 执行日列表，为空时为给定的默认日
	 */
	private Set<Integer> runDays(int defaultDay) {
		Set<Integer> days = new HashSet<Integer>();
		if (StringUtils.isNotBlank(runDate)) {
			for (String d : runDate.split(",")) {
				if (StringUtils.isNumeric(d.trim())) {
					days.add(Integer.parseInt(d.trim()));
				}
			}
		}
		if (days.isEmpty()) {
			days.add(defaultDay);
		}
		return days;
	}

	/** 星期日为1 ... 星期六为7 */
	private static int sundayBased(DayOfWeek dow) {
		return dow.getValue() % 7 + 1;
	}

	/** 所在周(星期日开始)的第一天 */
	private static LocalDate weekStart(LocalDate day) {
		return day.minusDays(sundayBased(day.getDayOfWeek()) - 1);
	}

	// ---------------------------------------------------------------- 调度器回调

	@Override
	public Date computeFirstFireTime(Calendar calendar) {
		nextFireTime = getFireTimeAfter(new Date(startTime.getTime() - 1));
		while (nextFireTime != null && calendar != null && !calendar.isTimeIncluded(nextFireTime.getTime())) {
			nextFireTime = getFireTimeAfter(nextFireTime);
		}
		return nextFireTime;
	}

	@Override
	public void triggered(Calendar calendar) {
		timesTriggered++;
		previousFireTime = nextFireTime;
		nextFireTime = getFireTimeAfter(nextFireTime);
		while (nextFireTime != null && calendar != null && !calendar.isTimeIncluded(nextFireTime.getTime())) {
			nextFireTime = getFireTimeAfter(nextFireTime);
		}
	}

	@Override
	public void updateAfterMisfire(Calendar calendar) {
		int instr = getMisfireInstruction();
		if (instr == MISFIRE_INSTRUCTION_IGNORE_MISFIRE_POLICY) {
			return;
		}
		if (instr == MISFIRE_INSTRUCTION_DO_NOTHING) {
			Date newFireTime = getFireTimeAfter(new Date());
			while (newFireTime != null && calendar != null && !calendar.isTimeIncluded(newFireTime.getTime())) {
				newFireTime = getFireTimeAfter(newFireTime);
			}
			setNextFireTime(newFireTime);
		} else {
			// 默认(MISFIRE_INSTRUCTION_SMART_POLICY)与MISFIRE_INSTRUCTION_FIRE_ONCE_NOW：立即执行一次
			setNextFireTime(new Date());
		}
	}

	@Override
	public void updateWithNewCalendar(Calendar calendar, long misfireThreshold) {
		nextFireTime = getFireTimeAfter(previousFireTime);
		Date now = new Date();
		while (nextFireTime != null && calendar != null && !calendar.isTimeIncluded(nextFireTime.getTime())) {
			nextFireTime = getFireTimeAfter(nextFireTime);
			if (nextFireTime != null && nextFireTime.before(now)
					&& now.getTime() - nextFireTime.getTime() >= misfireThreshold) {
				nextFireTime = getFireTimeAfter(nextFireTime);
			}
		}
	}

	@Override
	protected boolean validateMisfireInstruction(int misfireInstruction) {
		return misfireInstruction >= MISFIRE_INSTRUCTION_IGNORE_MISFIRE_POLICY
				&& misfireInstruction <= MISFIRE_INSTRUCTION_DO_NOTHING;
	}

	@Override
	public boolean mayFireAgain() {
		return getNextFireTime() != null;
	}

	@Override
	public ScheduleBuilder<CyclicIntervalTrigger> getScheduleBuilder() {
		CyclicIntervalScheduleBuilder builder = CyclicIntervalScheduleBuilder.calendarIntervalSchedule()
				.withInterval(repeatInterval, repeatIntervalUnit).withRunType(runType).withRunDate(runDate)
				.withRange(range);
		if (getMisfireInstruction() == MISFIRE_INSTRUCTION_DO_NOTHING) {
			builder.withMisfireHandlingInstructionDoNothing();
		}
		return builder;
	}

	// ---------------------------------------------------------------- 属性

	@Override
	public Date getStartTime() {
		return startTime;
	}

	@Override
	public void setStartTime(Date startTime) {
		if (startTime == null) {
			throw new IllegalArgumentException("Start time cannot be null");
		}
		if (endTime != null && endTime.before(startTime)) {
			throw new IllegalArgumentException("End time cannot be before start time");
		}
		this.startTime = startTime;
	}

	@Override
	public Date getEndTime() {
		return endTime;
	}

	@Override
	public void setEndTime(Date endTime) {
		if (endTime != null && startTime != null && endTime.before(startTime)) {
			throw new IllegalArgumentException("End time cannot be before start time");
		}
		this.endTime = endTime;
	}

	@Override
	public Date getNextFireTime() {
		return nextFireTime;
	}

	@Override
	public void setNextFireTime(Date nextFireTime) {
		this.nextFireTime = nextFireTime;
	}

	@Override
	public Date getPreviousFireTime() {
		return previousFireTime;
	}

	@Override
	public void setPreviousFireTime(Date previousFireTime) {
		this.previousFireTime = previousFireTime;
	}

	@Override
	public int getRepeatInterval() {
		return repeatInterval;
	}

	public void setRepeatInterval(int repeatInterval) {
		this.repeatInterval = repeatInterval;
	}

	@Override
	public IntervalUnit getRepeatIntervalUnit() {
		return repeatIntervalUnit;
	}

	public void setRepeatIntervalUnit(IntervalUnit repeatIntervalUnit) {
		this.repeatIntervalUnit = repeatIntervalUnit;
	}

	public String getRunType() {
		return runType;
	}

	public void setRunType(String runType) {
		this.runType = runType;
	}

	public String getRunDate() {
		return runDate;
	}

	public void setRunDate(String runDate) {
		this.runDate = runDate;
	}

	public RangeCalendar getRange() {
		return range;
	}

	public void setRange(RangeCalendar range) {
		this.range = range;
	}

	@Override
	public int getTimesTriggered() {
		return timesTriggered;
	}

	@Override
	public TimeZone getTimeZone() {
		if (timeZone == null) {
			timeZone = TimeZone.getDefault();
		}
		return timeZone;
	}

	/** 天、周、月间隔按本地时间的时分秒执行，跨夏令时也保持 */
	@Override
	public boolean isPreserveHourOfDayAcrossDaylightSavings() {
		return true;
	}

	/** 执行时刻在夏令时切换中不存在时顺延到切换之后，不跳过当天 */
	@Override
	public boolean isSkipDayIfHourDoesNotExist() {
		return false;
	}
}
