/*
 * Holds a daily time window as start and end hour, minute and second, and projects it onto the day
 * of a given Calendar. The public constructor needs exactly three colon-separated parts in each
 * string and throws otherwise. build also accepts two parts, returns null instead of throwing on
 * blank input or a wrong part count, and fills a missing second with a random value. The Calendar
 * helpers copy the instant of base into a new Calendar and change the time of day or shift by one
 * day, leaving base unchanged.
 */
package com.valdarex.tempo.quartz.trigger;

import java.io.Serializable;
import java.util.Calendar;

import org.apache.commons.lang3.StringUtils;

/**
 * 周期调度的起始时间类, 格式为 时:分 HH:mm 或 时:分:秒 HH:mm:ss.
 */
public class RangeCalendar implements Serializable {

	private static final long serialVersionUID = 1530168142240486261L;

	private int startHour;
	private int startMinute;
	private int startSecond;

	private int endHour;
	private int endMinute;
	private int endSecond;

	/**
	 * Only build calls this constructor; it fills the fields through the setters.
	 */
	private RangeCalendar() {
	}

	/**
	 * @param s startTime, HH:mm:ss
	 * @param e endTime, HH:mm:ss
	 */
	public RangeCalendar(String s, String e) {
		if(StringUtils.isBlank(s) || StringUtils.isBlank(e)) {
			throw new IllegalArgumentException("Range time dose not allowed null.");
		}

		String [] sa = s.split(":");
		String [] ea = e.split(":");

		// "08:30" throws here even though build would accept it. The parts are not range-checked,
		// so "24:00:00" is stored as given.
		if((sa.length == 3) && (ea.length == 3)) {
			this.startHour = Integer.parseInt(sa[0]);
			this.startMinute = Integer.parseInt(sa[1]);
			this.startSecond = Integer.parseInt(sa[2]);

			this.endHour = Integer.parseInt(ea[0]);
			this.endMinute = Integer.parseInt(ea[1]);
			this.endSecond = Integer.parseInt(ea[2]);
			return;
		}

		throw new IllegalArgumentException("Time string format error.");
	}

	public static RangeCalendar build(String s, String e) {
		if(StringUtils.isBlank(s) || StringUtils.isBlank(e)) {
			return null;
		}

		String [] sa = s.split(":");
		String [] ea = e.split(":");

		// A count other than two or three gives null. A non-numeric part still throws
		// NumberFormatException from parseInt.
		if(sa.length != 2 && sa.length != 3)
			return null;
		if(ea.length != 2 && ea.length != 3)
			return null;

		RangeCalendar rc = new RangeCalendar();

		// 时间串转换, 未给出秒时取随机秒
		int sh = Integer.parseInt(sa[0]);
		int sm = Integer.parseInt(sa[1]);
		// Math.random() is below 1, so the result is 0 to 59. For example, "08:30" gives start
		// 08:30:ss with ss picked at random on each call, so two builds from the same strings can
		// differ.
		int ss = (int) (Math.random() * 60);
		if(sa.length == 3) {
			ss = Integer.parseInt(sa[2]);
		}

		rc.setStartHour(sh);
		rc.setStartMinute(sm);
		rc.setStartSecond(ss);

		int eh = Integer.parseInt(ea[0]);
		int em = Integer.parseInt(ea[1]);
		int es = (int)(Math.random() * 60);
		if(ea.length == 3) {
			es = Integer.parseInt(ea[2]);
		}

		rc.setEndHour(eh);
		rc.setEndMinute(em);
		rc.setEndSecond(es);

		return rc;
	}

	/**
	 * @param base 基准时间, 例：2012-12-12 00:00:00
	 * @return 基准时间所在天的起始时点(时、分)
	 */
	public Calendar getStartTime(Calendar base) {
		// The result uses the default time zone, not the zone of base.
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(base.getTimeInMillis());
		// The date of base is kept and only the time fields are replaced. With a window such as
		// 22:00 to 02:00, getEndTime returns an instant earlier on the same day than getStartTime.
		// A lenient Calendar rolls an hour of 24 into the next day.
		c.set(Calendar.HOUR_OF_DAY, this.startHour);
		c.set(Calendar.MINUTE, this.startMinute);
		c.set(Calendar.SECOND, this.startSecond);
		c.set(Calendar.MILLISECOND, 0);
		return c;
	}

	public Calendar getEndTime(Calendar base) {
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(base.getTimeInMillis());
		c.set(Calendar.HOUR_OF_DAY, this.endHour);
		c.set(Calendar.MINUTE, this.endMinute);
		c.set(Calendar.SECOND, this.endSecond);
		c.set(Calendar.MILLISECOND, 0);
		return c;
	}

	/**
	 * This is the start time on the day after base. For example, a base at 15:00 on day D with a
	 * start of 08:30:00 gives 08:30:00 on day D+1.
	 */
	public Calendar getTomorrow(Calendar base) {
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(base.getTimeInMillis());
		c.set(Calendar.HOUR_OF_DAY, this.startHour);
		c.set(Calendar.MINUTE, this.startMinute);
		c.set(Calendar.SECOND, this.startSecond);
		c.set(Calendar.MILLISECOND, 0);
		c.add(Calendar.DAY_OF_MONTH, 1);
		return c;
	}

	/**
	 * The time of day of base is kept and one calendar day is added, which can differ from 24
	 * hours across a daylight-saving change.
	 */
	public Calendar getNowTomorrow(Calendar base) {
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(base.getTimeInMillis());
		c.add(Calendar.DAY_OF_MONTH, 1);
		return c;
	}

	/**
	 * This mirrors getNowTomorrow and moves one calendar day back with the time of day kept.
	 */
	public Calendar getNowYesterday(Calendar base) {
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(base.getTimeInMillis());
		c.add(Calendar.DAY_OF_MONTH, -1);
		return c;
	}

	public int getStartHour() {
		return startHour;
	}

	public void setStartHour(int startHour) {
		this.startHour = startHour;
	}

	public int getStartMinute() {
		return startMinute;
	}

	public void setStartMinute(int startMinute) {
		this.startMinute = startMinute;
	}

	public int getStartSecond() {
		return startSecond;
	}

	public void setStartSecond(int startSecond) {
		this.startSecond = startSecond;
	}

	public int getEndHour() {
		return endHour;
	}

	public void setEndHour(int endHour) {
		this.endHour = endHour;
	}

	public int getEndMinute() {
		return endMinute;
	}

	public void setEndMinute(int endMinute) {
		this.endMinute = endMinute;
	}

	public int getEndSecond() {
		return endSecond;
	}

	public void setEndSecond(int endSecond) {
		this.endSecond = endSecond;
	}
	
	
}
