/*
 * Turns TriggerRole settings into Quartz schedules. buildSchedule reads the numeric trigger type.
 * For the minute, hour, day, week and month types it configures a CyclicIntervalScheduleBuilder
 * with an interval, a run type, a run date or a daily time range. For the quarter, half-year and
 * year types it calls getCronString and wraps the resulting cron expression in a
 * CronScheduleBuilder. getCronString builds cron fields from the trigger's start date, parsed by
 * convertTime, along with its optional HH:mm window and run date; formatWeek renders day-of-week
 * lists for log lines.
 */
package com.valdarex.tempo.schedule.utils;

import com.valdarex.tempo.quartz.builder.CyclicIntervalScheduleBuilder;
import com.valdarex.tempo.quartz.trigger.RangeCalendar;
import com.valdarex.tempo.schedule.model.TriggerRole;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.quartz.CronScheduleBuilder;
import org.quartz.DateBuilder;
import org.quartz.ScheduleBuilder;
import org.quartz.Trigger;

public class ScheduleUtils {
	private static Logger logger = Logger.getLogger(ScheduleUtils.class);

	/**
	 * Sunday comes first, so formatWeek maps value 1 to index 0, matching Calendar.DAY_OF_WEEK
	 * numbering.
	 */
	private static String[] weekNames = new String[] { "星期日", "星期一", "星期二", "星期三", "星期四", "星期五", "星期六" };

	
	/**
	 * Returns a seconds-first cron expression. Fields not fixed by stime or rundate are copied
	 * from the start date, so the start moment also sets the firing phase.
	 */
	public static String getCronString(TriggerRole trig) {
		String cronstr = null;

		Calendar startcan = Calendar.getInstance();
		Calendar endcan = Calendar.getInstance();
		// A missing or unparseable start time falls back to now, so the seconds and minutes used
		// below then come from the moment of the call.
		if (convertTime(trig.getStarttime()) != null) {
			startcan.setTime(convertTime(trig.getStarttime()));
		} else {
			startcan.setTime(new Date());
		}
		if (convertTime(trig.getEndtime()) != null) {
			endcan.setTime(convertTime(trig.getEndtime()));
		}

		String stime = trig.getStime(); // 开始时间
		String etime = trig.getEtime();// 结束时间
		String runtime = trig.getRundate();// 执行日期
		// A blank interval means every one unit.
		String interval = StringUtils.isNotBlank(trig.getInterval()) ? trig.getInterval() : "1";

		// A non-numeric triggertype throws NumberFormatException.
		switch (Integer.parseInt(trig.getTriggertype())) {
			case -2 :// 分
				// With neither bound set, this fires every interval minutes, starting from the start
				// time's minute and at its second.
				if (!StringUtils.isNotBlank(stime) && !StringUtils.isNotBlank(etime)) {
					// 如果无执行时间限制
					cronstr = startcan.get(Calendar.SECOND) + " " + startcan.get(Calendar.MINUTE) + "/" + interval + " * ? * *";
				} else {
					// Only the hour part of stime and etime is used, and a missing bound means 0
					// or 24. The end hour is exclusive: stime 08:30, etime 18:00 and interval 15
					// give 0 0/15 8-17 * * ?.
					String sh = "0";
					String eh = "24";
					if (StringUtils.isNotBlank(stime))
						sh = stime.split(":")[0];
					if (StringUtils.isNotBlank(etime))
						eh = etime.split(":")[0];
					// When the start hour is not before the end hour (e.g. 20 and 6), the range is
					// dropped and only the start hour is kept, so the window cannot wrap past
					// midnight.
					if (Integer.parseInt(sh) >= Integer.parseInt(eh))
						eh = null;
					// 优先采用时间范围表达式
					cronstr = "0 0/" + interval + " " + (eh != null ? (sh + "-" + (Integer.parseInt(eh) - 1)) : sh) + " * * ?";
				}
				break;
			case -1 :// 时
				// Without a window it fires once an hour at the start time's minute and second,
				// and the interval does not enter the expression.
				if (!StringUtils.isNotBlank(stime) && !StringUtils.isNotBlank(etime)) {
					// 如果无执行时间限制
					cronstr = startcan.get(Calendar.SECOND) + " " + startcan.get(Calendar.MINUTE) + " * ? * *";
				} else {
					String sh = "0";
					String eh = "24";
					if (StringUtils.isNotBlank(stime))
						sh = stime.split(":")[0];
					if (StringUtils.isNotBlank(etime))
						eh = etime.split(":")[0];
					if (Integer.parseInt(sh) >= Integer.parseInt(eh))
						eh = null;
					String hcon = "";
					// 优先采用时间范围表达式
					if (eh != null) {
						// An interval of 1 uses a plain hour range, while larger intervals list
						// the hours one by one.
						if ("1".equals(interval)) {
							hcon = sh + "-" + (Integer.parseInt(eh) - 1);
						} else {
							// 小时间隔
							int s = Integer.parseInt(sh);
							int i = 0;
							// Hours 8 to 18 with interval 3 give 8,11,14,17, and the end hour
							// itself is excluded.
							while (s < Integer.parseInt(eh)) {
								hcon += (s + ",");
								s += Integer.parseInt(interval);
								i++;
							}
							// Drops the trailing comma. The loop adds at least one hour because sh
							// is below eh on this path.
							hcon = hcon.substring(0, hcon.length() - 1);
						}
					}
					// Fires on the hour, with minute and second 0, at each selected hour.
					cronstr = "0 0 " + (eh != null ? hcon : sh) + " * * ?";
				}
				break;

			case 0 :// 天
				// 如果设置选择具体时分，仅支持间隔为1天
				if (StringUtils.isNotBlank(stime)) {
					String sh = "0";
					String sm = "0";
					if (StringUtils.isNotBlank(stime)) {
						sh = stime.split(":")[0];
						// Parsing and then re-stringifying strips a leading zero, so 09:05 gives
						// minute 5, while the hour keeps its text as written.
						sm = Integer.parseInt(stime.split(":")[1]) + "";
					}
					if ("1".equals(interval)) {
						cronstr = "0 " + sm + " " + sh + " * * ?";
					} else {
						throw new RuntimeException("不支持多天间隔");
					}
				} else {
					// Without stime it fires daily at the start time's hour, minute and second,
					// whatever the interval.
					cronstr = startcan.get(Calendar.SECOND) + " " + startcan.get(Calendar.MINUTE) + " " + startcan.get(Calendar.HOUR_OF_DAY) + " ? * *";
				}
				break;
			case 1 :// 周
				// 如果设置选择具体时分，仅支持间隔为1周
				if (StringUtils.isNotBlank(stime)) {
					String sh = "0";
					String sm = "0";
					if (StringUtils.isNotBlank(stime)) {
						sh = stime.split(":")[0];
						sm = Integer.parseInt(stime.split(":")[1]) + "";
					}
					if ("1".equals(interval)) {
						// rundate goes into the day-of-week field as given (e.g. 2,4), and a blank
						// rundate means every day.
						cronstr = "0 " + sm + " " + sh + " ? * " + (StringUtils.isNotBlank(runtime) ? runtime : "*");
					} else {
						throw new RuntimeException("不支持多周间隔");
					}
				} else {
					// Without stime it fires weekly on the start date's weekday.
					// Calendar.DAY_OF_WEEK runs from 1 (Sunday) to 7, the same numbering Quartz
					// cron uses.
					cronstr = startcan.get(Calendar.SECOND) + " " + startcan.get(Calendar.MINUTE) + " " + startcan.get(Calendar.HOUR_OF_DAY) + " ? * " + startcan.get(Calendar.DAY_OF_WEEK);
				}
				break;
			case 2 :// 月
				// 如果设置选择具体时分，则可按多月处理
				if (StringUtils.isNotBlank(stime)) {
					String sh = "0";
					String sm = "0";
					if (StringUtils.isNotBlank(stime)) {
						sh = stime.split(":")[0];
						sm = Integer.parseInt(stime.split(":")[1]) + "";
					}
					// rundate becomes the day-of-month field, and months step from the start
					// month. A March start with interval 2 gives 3/2, which means March, May, July
					// and so on.
					cronstr = "0 " + sm + " " + sh + " " + runtime + " " + (startcan.get(Calendar.MONTH) + 1) + "/" + interval + " ?";
				} else {
					// Without stime it fires monthly on the start date's day and time, whatever
					// the interval.
					cronstr = startcan.get(Calendar.SECOND) + " " + startcan.get(Calendar.MINUTE) + " " + startcan.get(Calendar.HOUR_OF_DAY) + " " + startcan.get(Calendar.DAY_OF_MONTH) + " * ?";
				}
				break;
			case 3 :// 季度
				int modmon;
				String qmon = "";
				// Picks four months spaced three apart from the start month, wrapping with % 12,
				// and adds 1 because Calendar.MONTH is 0-based. A November start (10) gives
				// 11,2,5,8.
				for (int i = 0; i <= 3; i++) {
					modmon = (startcan.get(Calendar.MONTH) + (i * 3)) % 12 + 1;
					qmon += (modmon + ",");
				}
				qmon = qmon.substring(0, qmon.length() - 1);
				cronstr = startcan.get(Calendar.SECOND) + " " + startcan.get(Calendar.MINUTE) + " " + startcan.get(Calendar.HOUR_OF_DAY) + " " + startcan.get(Calendar.DAY_OF_MONTH) + " " + qmon + " ?";
				break;
			case 4 :// 半年
				String hmon = "";
				// Picks two months spaced six apart, so a June start (5) gives 6,12.
				for (int i = 0; i <= 1; i++) {
					modmon = (startcan.get(Calendar.MONTH) + (i * 6)) % 12 + 1;
					hmon += (modmon + ",");
				}
				hmon = hmon.substring(0, hmon.length() - 1);
				cronstr = startcan.get(Calendar.SECOND) + " " + startcan.get(Calendar.MINUTE) + " " + startcan.get(Calendar.HOUR_OF_DAY) + " " + startcan.get(Calendar.DAY_OF_MONTH) + " " + hmon + " ?";
				break;
			case 5 :// 年
				// Fires yearly on the start date's month, day and time. The year field YYYY/1
				// makes firing begin in the start year.
				cronstr = startcan.get(Calendar.SECOND) + " " + startcan.get(Calendar.MINUTE) + " " + startcan.get(Calendar.HOUR_OF_DAY) + " " + startcan.get(Calendar.DAY_OF_MONTH) + " " + (startcan.get(Calendar.MONTH) + 1) + " ? " + startcan.get(Calendar.YEAR) + "/1";
				break;
			default :
				cronstr += (" ? * *");
		}
		logger.info("调度表达式： " + cronstr);
		return cronstr;
	}

	/**
	 * Tries yyyy-MM-dd HH:mm:ss first, then yyyy-MM-dd at midnight. Because parse(String) ignores
	 * trailing text, a value with hour and minute but no seconds is read as the date alone.
	 * Returns null for null, empty or unparseable text.
	 */
	public static Date convertTime(String str) {
		if (str == null || "".equals(str))
			return null;

		DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Date da = null;
		try {
			da = dateFormat.parse(str);
		} catch (ParseException e) {
			dateFormat = new SimpleDateFormat("yyyy-MM-dd");
			try {
				da = dateFormat.parse(str);
			} catch (ParseException e1) {
				e1.printStackTrace();
			}
		}
		return da;
	}

	/**
	 * Sets the hour, minute and optional second of the parsed date from an H:mm or H:mm:ss time,
	 * replacing any time already in the date string. Returns the date unchanged when time is
	 * blank, and null when the date fails to parse. A time with no colon throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public static Date convertTime(String date, String time) {
		Date d = convertTime(date);
		if (d != null && StringUtils.isNotBlank(time)) {
			String[] times = time.split(":");
			Calendar c = Calendar.getInstance();
			c.setTime(d);

			c.set(Calendar.HOUR_OF_DAY, Integer.parseInt(times[0]));
			c.set(Calendar.MINUTE, Integer.parseInt(times[1]));
			// Gives a second from 0 to 58, which is kept only when the time has no seconds part.
			int second = (int) (Math.random() * 59);
			if (times.length == 3) {
				second = Integer.parseInt(times[2]);
			}
			c.set(Calendar.SECOND, second);
			d = c.getTime();
		}
		return d;
	}

	/**
	 * Passes a null time so only the date is read, then moves it to 23:59:59 that day so an end
	 * date covers the whole day. Returns null when the date cannot be parsed.
	 */
	public static Date convertEndTime(String date) {
		Date d = convertTime(date, null);
		if (d != null) {
			Calendar c = Calendar.getInstance();
			c.setTime(d);
			c.set(Calendar.HOUR_OF_DAY, 23);
			c.set(Calendar.MINUTE, 59);
			c.set(Calendar.SECOND, 59);
			return c.getTime();
		}
		return null;
	}

	/**
	 * The interval must be numeric here, because unlike getCronString there is no default of 1 and
	 * a blank value throws NumberFormatException. Types outside -2 to 5 throw RuntimeException.
	 */
	public static ScheduleBuilder<? extends Trigger> buildSchedule(TriggerRole role) {
		int type = Integer.parseInt(role.getTriggertype());
		ScheduleBuilder<? extends Trigger> builder = null;
		String cron;
		String runType = null;
		String runDate;
		switch (type) {
		case -2 :// 分
			int minute = Integer.parseInt(role.getInterval());
			runType = role.getRunType();
			// Builds the daily time window from stime and etime, and it is applied together with
			// the minute interval.
			RangeCalendar rc = RangeCalendar.build(role.getStime(), role.getEtime());
			// Only the exact value outer-day selects that mode, and anything else, blank included,
			// becomes inner-day. The log line still shows the raw runType.
			if (StringUtils.isNotBlank(runType) && runType.equals("outer-day")) {
				builder = CyclicIntervalScheduleBuilder.calendarIntervalSchedule().withInterval(minute, DateBuilder.IntervalUnit.MINUTE).withRunType("outer-day").withMisfireHandlingInstructionDoNothing().withRange(rc);
			} else {
				builder = CyclicIntervalScheduleBuilder.calendarIntervalSchedule().withInterval(minute, DateBuilder.IntervalUnit.MINUTE).withRunType("inner-day").withMisfireHandlingInstructionDoNothing().withRange(rc);
			}
			logger.info(String.format("类型：分，循环周期：%d, 开始时间：%s, 结束时间：%s 循环类型：%s", minute, role.getStime(), role.getEtime(), runType));
			break;
		case -1 :// 时
			int hour = Integer.parseInt(role.getInterval());
			runType = role.getRunType();
			RangeCalendar range = RangeCalendar.build(role.getStime(), role.getEtime());
			if (StringUtils.isNotBlank(runType) && runType.equals("outer-day")) {
				builder = CyclicIntervalScheduleBuilder.calendarIntervalSchedule().withInterval(hour, DateBuilder.IntervalUnit.HOUR).withRunType("outer-day").withMisfireHandlingInstructionDoNothing().withRange(range);
			} else {
				builder = CyclicIntervalScheduleBuilder.calendarIntervalSchedule().withInterval(hour, DateBuilder.IntervalUnit.HOUR).withRunType("inner-day").withMisfireHandlingInstructionDoNothing().withRange(range);
			}
			logger.info(String.format("类型：小时，循环周期：%d, 开始时间：%s, 结束时间：%s 循环类型：%s", hour, role.getStime(), role.getEtime(), runType));
			break;
		case 0 :// 天
			int day = Integer.parseInt(role.getInterval());
			runType = role.getRunType();
			// Only inner-month selects that mode, and any other value becomes outer-month.
			if (StringUtils.isNotBlank(runType) && runType.equals("inner-month")) {
				builder = CyclicIntervalScheduleBuilder.calendarIntervalSchedule().withInterval(day, DateBuilder.IntervalUnit.DAY).withRunType("inner-month").withMisfireHandlingInstructionDoNothing();
			} else {
				builder = CyclicIntervalScheduleBuilder.calendarIntervalSchedule().withInterval(day, DateBuilder.IntervalUnit.DAY).withRunType("outer-month").withMisfireHandlingInstructionDoNothing();
			}
			logger.info(String.format("类型：天，循环周期：%d, 循环类型：%s", day, runType));
			break;
		case 1 :// 周
			runDate = role.getRundate();
			runType = role.getRunType();
			int week = Integer.parseInt(role.getInterval());
			// Chooses the mode the same way as the day type. rundate is passed through as given,
			// and formatWeek renders it only for the log.
			if (StringUtils.isNotBlank(runType) && runType.equals("inner-month")) {
				builder = CyclicIntervalScheduleBuilder.calendarIntervalSchedule().withInterval(week, DateBuilder.IntervalUnit.WEEK).withMisfireHandlingInstructionDoNothing().withRunDate(runDate).withRunType("inner-month");
			} else {
				builder = CyclicIntervalScheduleBuilder.calendarIntervalSchedule().withInterval(week, DateBuilder.IntervalUnit.WEEK).withMisfireHandlingInstructionDoNothing().withRunDate(runDate).withRunType("outer-month");
			}
			logger.info(String.format("类型：周，循环类型：%s，循环周期：%d，执行点：%s", runType, week, formatWeek(runDate)));
			break;
		case 2 :// 月
			runType = role.getRunType();
			runDate = role.getRundate();
			int month = Integer.parseInt(role.getInterval());
			// Only inner-year selects that mode, and any other value becomes outer-year.
			if (StringUtils.isNotBlank(runType) && runType.equals("inner-year")) {
				builder = CyclicIntervalScheduleBuilder.calendarIntervalSchedule().withInterval(month, DateBuilder.IntervalUnit.MONTH).withMisfireHandlingInstructionDoNothing().withRunDate(runDate).withRunType("inner-year");
			} else {
				builder = CyclicIntervalScheduleBuilder.calendarIntervalSchedule().withInterval(month, DateBuilder.IntervalUnit.MONTH).withMisfireHandlingInstructionDoNothing().withRunDate(runDate).withRunType("outer-year");
			}
			logger.info(String.format("类型：月，循环类型：%s，循环周期：%d，执行点：%s", runType, month, runDate));
			break;
		case 3 :// 季度
			// Quarter, half-year and year use cron expressions, so their timing comes from the
			// start date as in getCronString, and stime and interval play no part.
			cron = getCronString(role);
			builder = CronScheduleBuilder.cronSchedule(cron).withMisfireHandlingInstructionDoNothing();
			break;
		case 4 :// 半年
			cron = getCronString(role);
			builder = CronScheduleBuilder.cronSchedule(cron).withMisfireHandlingInstructionDoNothing();
			break;
		case 5 :// 年
			cron = getCronString(role);
			builder = CronScheduleBuilder.cronSchedule(cron).withMisfireHandlingInstructionDoNothing();
			break;
		default:
			throw new RuntimeException("Unsupportted trigger type: " + role.getTriggertype());
		}
		return builder;
	}

	/**
	 * Turns a comma list of day numbers 1 to 7 into names, each followed by ", ". An input of 1, 7
	 * gives the first and last names plus a trailing separator. Entries that don't parse or fall
	 * outside 1 to 7 are skipped through the empty catch, and blank input gives an empty string.
	 */
	public static String formatWeek(String rundata) {
        StringBuilder sb = new StringBuilder();
		if (StringUtils.isNotBlank(rundata)) {
			String[] runs = rundata.split(",");
			for (String run : runs) {
				try {
					int i = Integer.parseInt(StringUtils.trim(run));
					sb.append(weekNames[i-1]+", ");
				} catch (Exception ex) {

				}
			}
		}
		return sb.toString();
	}
}
