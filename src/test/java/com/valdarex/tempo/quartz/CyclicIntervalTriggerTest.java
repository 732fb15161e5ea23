package com.valdarex.tempo.quartz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.valdarex.tempo.schedule.model.TriggerRole;
import com.valdarex.tempo.schedule.utils.ScheduleUtils;
import com.valdarex.tempo.utils.DateUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.Test;
import org.quartz.TriggerBuilder;
import org.quartz.spi.OperableTrigger;

/**
 * Fire times of the schedules the schedule page builds (ScheduleUtils.buildSchedule on a CyclicIntervalTrigger).
 */
public class CyclicIntervalTriggerTest {

	private static TriggerRole role(String type, String interval, String runType, String rundate, String starttime,
			String stime, String etime) {
		TriggerRole r = new TriggerRole();
		r.setTriggertype(type);
		r.setInterval(interval);
		r.setRunType(runType);
		r.setRundate(rundate);
		r.setStarttime(starttime);
		r.setStime(stime);
		r.setEtime(etime);
		return r;
	}

	/** the first n fire times, as the scheduler computes them */
	private static List<String> fires(TriggerRole r, int n) {
		OperableTrigger t = (OperableTrigger) TriggerBuilder.newTrigger().withIdentity("t")
				.startAt(ScheduleUtils.convertTime(r.getStarttime(), r.getStime()))
				.withSchedule(ScheduleUtils.buildSchedule(r)).build();
		List<String> out = new ArrayList<>();
		Date d = t.computeFirstFireTime(null);
		while (d != null && out.size() < n) {
			out.add(DateUtils.format(d, "yyyy-MM-dd HH:mm:ss"));
			t.setNextFireTime(d);
			t.triggered(null);
			d = t.getNextFireTime();
		}
		return out;
	}

	@Test
	public void intervalsWithinDayWindows() {
		// every 2 minutes inside 08:00:00-08:05:00 of each day, restarting at the window start
		assertEquals(Arrays.asList("2024-01-01 08:00:00", "2024-01-01 08:02:00", "2024-01-01 08:04:00",
				"2024-01-02 08:00:00"), fires(role("-2", "2", "inner-day", null, "2024-01-01", "08:00:00", "08:05:00"), 4));
		// a window across midnight
		assertEquals(Arrays.asList("2024-01-01 23:59:00", "2024-01-02 00:00:00", "2024-01-02 00:01:00",
				"2024-01-02 23:59:00"), fires(role("-2", "1", "outer-day", null, "2024-01-01", "23:59:00", "00:01:00"), 4));
		// no window: every 3 hours from the start, across days
		assertEquals(Arrays.asList("2024-01-01 22:30:10", "2024-01-02 01:30:10"),
				fires(role("-1", "3", null, null, "2024-01-01", "22:30:10", null), 2));
	}

	@Test
	public void aMinuteCronWithoutATimeWindowTakesTheInterval() {
		assertEquals("5 7/10 * ? * *", ScheduleUtils.getCronString(role("-2", "10", null, null, "2024-01-01 08:07:05", null, null)));
	}

	@Test
	public void dayWeekAndMonthCycles() {
		// every 10 days, restarting on the 1st of each month (inner-month) or running on across months
		assertEquals(Arrays.asList("2024-01-25 06:00:00", "2024-02-01 06:00:00", "2024-02-11 06:00:00",
				"2024-02-21 06:00:00", "2024-03-01 06:00:00"),
				fires(role("0", "10", "inner-month", null, "2024-01-25", "06:00:00", null), 5));
		assertEquals(Arrays.asList("2024-01-25 06:00:00", "2024-02-04 06:00:00"),
				fires(role("0", "10", "outer-month", null, "2024-01-25", "06:00:00", null), 2));
		// Monday and Wednesday (2,4; Sunday is 1) of every second week from the start week
		assertEquals(Arrays.asList("2024-01-01 09:00:00", "2024-01-03 09:00:00", "2024-01-15 09:00:00",
				"2024-01-17 09:00:00"), fires(role("1", "2", "outer-month", "2,4", "2024-01-01", "09:00:00", null), 4));
		// the 15th of every third month counted from January (inner-year) or from the start month
		assertEquals(Arrays.asList("2024-04-15 10:00:00", "2024-07-15 10:00:00", "2024-10-15 10:00:00",
				"2025-01-15 10:00:00"), fires(role("2", "3", "inner-year", "15", "2024-02-01", "10:00:00", null), 4));
		assertEquals(Arrays.asList("2024-02-15 10:00:00", "2024-05-15 10:00:00"),
				fires(role("2", "3", "outer-year", "15", "2024-02-01", "10:00:00", null), 2));
	}

	@Test
	public void missedRunsAreDroppedAndTheEndDateStopsTheSchedule() {
		TriggerRole r = role("-2", "1", null, null, "2024-01-01", "00:00:00", null);
		OperableTrigger t = (OperableTrigger) TriggerBuilder.newTrigger().withIdentity("t")
				.startAt(ScheduleUtils.convertTime(r.getStarttime(), r.getStime()))
				.withSchedule(ScheduleUtils.buildSchedule(r)).build();
		t.computeFirstFireTime(null);
		Date before = new Date();
		t.updateAfterMisfire(null);
		assertTrue(t.getNextFireTime().after(before));
		assertTrue(t.getNextFireTime().getTime() - before.getTime() <= 60000);

		r.setEndtime("2024-01-02");
		OperableTrigger ending = (OperableTrigger) TriggerBuilder.newTrigger().withIdentity("t")
				.startAt(ScheduleUtils.convertTime(r.getStarttime(), r.getStime()))
				.endAt(ScheduleUtils.convertEndTime(r.getEndtime())).withSchedule(ScheduleUtils.buildSchedule(r)).build();
		assertEquals("2024-01-02 23:59:00", DateUtils.format(ending.getFinalFireTime(), "yyyy-MM-dd HH:mm:ss"));
		assertEquals(null, ending.getFireTimeAfter(DateUtils.parse("2024-01-02 23:59:00", "yyyy-MM-dd HH:mm:ss")));
	}
}
