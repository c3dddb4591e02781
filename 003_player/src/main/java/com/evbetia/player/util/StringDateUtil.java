/*
 * Converts between strings, second counts and Date or Calendar values, and answers scheduling
 * questions. These are whether now lies between two date strings, within a daily seconds-of-day
 * window, or on a day selected in a weekday bitmask, and which "HH:mm" schedule entry comes next.
 * Date strings are split by a regex and their time part goes through a shared FastDateFormat, with
 * failures logged and turned into null. Time windows are built on today's calendar in the default
 * time zone. It also builds "HH:mm" interval lists and relative "time ago" labels through
 * LocaleManager.
 */
package com.evbetia.player.util;

import com.evbetia.player.app.conf.AppContext;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.time.FastDateFormat;

public class StringDateUtil {
	
	/**
	 * Sentinel strings that isCurrentDateBeetwen treats as an open bound, just like null.
	 */
	protected static String START_DEFAULT_DATE = "0000-00-00 00:00:00";
	protected static String EXPIRE_DEFAULT_DATE = "9999-12-30 00:00:00";
	
	/**
	 * Groups are year, month, day and the remaining time text; the reluctant markers on the fixed
	 * counts change nothing.
	 */
	private static Pattern dateTimePattern = Pattern.compile("(\\d{4}?)-(\\d{2}?)-(\\d{2}?) (.*)");
	
	/**
	 * FastDateFormat is immutable and thread-safe, so one shared instance serves all callers.
	 */
	private static FastDateFormat timePattern = FastDateFormat.getInstance("HH:mm:ss", Locale.getDefault());
	
	/**
	 * Returns null after logging when the text does not match the format.
	 */
	private static Date parseValue(String value, FastDateFormat format){
		Date date = null;
		try {
			date = format.parse(value);
		} catch (Exception e) {
			AppContext.logger().error(StringDateUtil.class, "error parsing date/time " + value + " with format " + format + ", " + e);
		}
		return date;
	}
	
	public static Date stringToDate(String value){
		try {
			Matcher m = dateTimePattern.matcher(value);
			if (!m.matches()) {
				AppContext.logger().error(StringDateUtil.class, "error parsing date/time " + value);
				return null;
			}
			int year = Integer.parseInt(m.group(1));
			int month = Integer.parseInt(m.group(2));
			int day = Integer.parseInt(m.group(3));
			
			// Parsing only "HH:mm:ss" gives that time on the epoch day, and the date fields are
			// then overwritten. A time that fails to parse yields null, the setter then throws,
			// and the catch below returns null.
			Date date = parseTime(m.group(4));
			date.setYear(year - 1900);
			// Date months are zero-based
			date.setMonth(month - 1);
			date.setDate(day);
			return date;
		} catch(Throwable ex){
			AppContext.logger().error(StringDateUtil.class, "error parsing date/time " + value);
			return null;
		}	
	}
	
	public static Date parseTime(String value){
		return parseValue(value, timePattern);
	}
	
	public static Date secToDayTime(Integer value) {
		if (value == null || value == -1) {
			return null;
		}
		// Calendar is lenient, so a seconds value above 59 rolls into minutes and hours, e.g.
		// 34200 gives 09:30:00 today, and 86400 or more moves into the following day.
		Calendar cal = Calendar.getInstance();
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, value);
		cal.set(Calendar.MILLISECOND, 0);
		return cal.getTime();
	}
	
	public static boolean isCurrentDateBeetwen(String startDate, String expireDate) {
		Date currentDate = new Date();
		boolean isStartDate = false;
		boolean isExpireDate = false;
		
		// A null or sentinel start leaves the lower bound open; otherwise the start is inclusive,
		// and an unparseable start makes the result false.
		if (START_DEFAULT_DATE.equals(startDate) || startDate == null) {
			isStartDate = true;
		} else {
			Date sDate = stringToDate(startDate);
			if (sDate != null && currentDate.compareTo(sDate) >= 0) isStartDate = true;
		}
		
		// The expiry is exclusive: the current instant must lie strictly before it.
		if (EXPIRE_DEFAULT_DATE.equals(expireDate) || expireDate == null) {
			isExpireDate = true;
		} else {
			Date exDate = stringToDate(expireDate);
			if (exDate != null && currentDate.compareTo(exDate) < 0) isExpireDate = true;
		}
		
		return isExpireDate && isStartDate;
	}
	
	
	public static boolean isCurrentTimeWithinRecurrenceTime(Integer startRecurrenceTime, Integer endReccurenceTime){
		return isTimeWithinRecurrenceTime(startRecurrenceTime, endReccurenceTime, new Date());
	}
	
	
	public static boolean isTimeWithinRecurrenceTime(Integer startRecurrenceTime, Integer endReccurenceTime, Date currentDate){
		
		// -1, like null, means not set: no time window
		boolean isCurrentTimeWithinRecurrence = true;
		
		if (startRecurrenceTime == null || endReccurenceTime == null) {
			isCurrentTimeWithinRecurrence = true;
			return isCurrentTimeWithinRecurrence;
		}
		
		Date stTime = secToDayTime(startRecurrenceTime);
		Date endTime = secToDayTime(endReccurenceTime);
		
		if (stTime != null && endTime != null) {
			// A start later than the end means the window spans midnight, e.g. with start 79200
			// and end 21600, 23:00 and 05:00 are inside and 12:00 is outside.
			if(stTime.getTime() > endTime.getTime()) {
				// overnight recurrence time
				isCurrentTimeWithinRecurrence = stTime.getTime() <= currentDate.getTime() || currentDate.getTime() < endTime.getTime();
			} else {
				// Start is inclusive and end exclusive, so equal start and end match nothing.
				isCurrentTimeWithinRecurrence = currentDate.getTime() >= stTime.getTime() && currentDate.getTime() < endTime.getTime();
			}
		}
		return isCurrentTimeWithinRecurrence;
	}
	
	public static boolean isCurrentDayWithinSelectedDays(Integer selectedRecurrenceDays){
		
		Boolean isDayOfWeek = false;
		
		
		if (selectedRecurrenceDays != null) {
			Date currentDate = new Date();
			// Date.getDay returns 0 for Sunday through 6 for Saturday, so bit 0 is Sunday; e.g.
			// mask 62 (bits 1 to 5) selects Monday to Friday.
			isDayOfWeek = (selectedRecurrenceDays & (1 << currentDate.getDay())) != 0;
		} else {
			isDayOfWeek = true;
		}
		
		return isDayOfWeek;
	}
	
	
	public static String getHourString(int hour, int minute){
		
		StringBuilder curTime = new StringBuilder();

		// Pads single digits, e.g. (9, 5) gives "09:05", which keeps the strings sortable in time
		// order.
		if (hour <= 9) {
			curTime.append('0');
		}
		curTime.append(Integer.toString(hour));
		curTime.append(':');
		if (minute <= 9) {
			curTime.append('0');
		}
		curTime.append(Integer.toString(minute));

		return curTime.toString();
	}
	
	
	 public static String[] createHourlyIntervals(boolean halfHourStep){
			int interval = halfHourStep ? 30 : 60;
			// Gives 48 slots for half hours or 24 for hours, running from "00:00" up to "23:30" or
			// "23:00".
			String[] intervals = new String[(24 * 60) / interval];
			
			int time = 0;
			for (int i = 0; i < intervals.length; i++){
				intervals[i] = getHourString(time / 60,time % 60);
				time+=interval;
			}
			
			return intervals;
	 }
	 
	 
	 public static Calendar getNextScheduleHourTime(Set<String> scheduledHours, Calendar fromTime){
		 if (scheduledHours.isEmpty()) {
		 		return null;
		 }

		 String entry = getNextScheduleHourEntry(scheduledHours, fromTime);
		 // Reached only when the set itself holds an empty string, since an empty set returned
		 // above.
		 if (entry.isEmpty()) {
			 AppContext.logger().error(StringDateUtil.class, "getNextScheduleHourTime(): empty schedule value");
			 return null;
		 }

		 // Entries must be "HH:mm"; anything else throws from the split indexing or
		 // Integer.valueOf.
		 String[] timeVal = entry.split(":");
		 int hour = Integer.valueOf(timeVal[0]);
		 int minute = Integer.valueOf(timeVal[1]);

		 int fromHour = fromTime.get(Calendar.HOUR_OF_DAY);
		 int fromMinute = fromTime.get(Calendar.MINUTE);
		 // An entry at or before the current minute belongs to tomorrow, e.g. from 19:00 with
		 // "08:00" the result is the next day at 08:00. Seconds and milliseconds of fromTime are
		 // left unchanged, and the passed Calendar itself is modified and returned.
		 if (hour < fromHour || (hour == fromHour && minute <= fromMinute)) {
			 // go one day forward and set the scheduled hour value
			 fromTime.add(Calendar.DATE, 1);
			 fromTime.set(Calendar.HOUR_OF_DAY, hour);
			 fromTime.set(Calendar.MINUTE, minute);
		 } else {
			 fromTime.set(Calendar.HOUR_OF_DAY, hour);
			 fromTime.set(Calendar.MINUTE, minute);
		 }

		 return fromTime;
	 }
	 
	 public static String getNextScheduleHourEntry(Set<String> scheduledHours, Calendar fromTime) {
		 if (scheduledHours.isEmpty()) {
			 return "";
		 }

		 String hourString = getHourString(fromTime.get(Calendar.HOUR_OF_DAY), fromTime.get(Calendar.MINUTE));
		 String[] scheduled = scheduledHours.toArray(new String[scheduledHours.size()]);
		 // Zero-padded "HH:mm" strings sort lexically in time order, which the binary search
		 // relies on.
		 Arrays.sort(scheduled);
		 int idx = Arrays.binarySearch(scheduled, hourString);

		 // An exact match means that minute is now, so the following entry is taken; a miss gives
		 // the insertion point, which is the first later entry.
		 if (idx >= 0) {
			 idx++;
		 } else {
			 idx =  -idx - 1;
		 }

		 // Past the last entry the schedule wraps to the earliest one, e.g. with
		 // {"08:00","12:00","18:30"}, 19:00 gives "08:00" and 12:00 gives "18:30".
		 if (idx >= scheduled.length) {
			 idx = 0;
		 }

		 return scheduled[idx];
	 }


	 public static String getTimeAgoLabel(long date1, long date2, String timeAgoLocaleId) {
	 		// Integer division truncates to whole seconds before the absolute value is taken, so
	 		// argument order does not matter and floor changes nothing.
	 		long diff = (long)Math.floor(Math.abs((date2 - date1) / 1000));

	 		// Bounds are in seconds: under 1 gives the moments label, then seconds, minutes,
	 		// hours, days below 7 days, weeks below 30 days, 30-day months below 360 days, and
	 		// 360-day years; e.g. 7200 gives 2 hours and 3456000 gives 1 month.
	 		if (diff < 1) {
	 			return LocaleManager.getInstance().getTimeMomentsLabel(timeAgoLocaleId);
			} else 	if (diff < 60) {
	 			return LocaleManager.getInstance().
						getTimeAgoLabel(LocaleManager.getInstance().getTimeSecondLabel(diff, timeAgoLocaleId), timeAgoLocaleId);
			} else 	if (diff < 3600) {
				return LocaleManager.getInstance().
						getTimeAgoLabel(LocaleManager.getInstance().getTimeMinuteLabel(diff / 60, timeAgoLocaleId), timeAgoLocaleId);
			} else 	if (diff < 86400) {
				return LocaleManager.getInstance().
						getTimeAgoLabel(LocaleManager.getInstance().getTimeHourLabel(diff / 3600, timeAgoLocaleId), timeAgoLocaleId);
			} else 	if (diff < 604800) {
				return LocaleManager.getInstance().
						getTimeAgoLabel(LocaleManager.getInstance().getTimeDayLabel(diff / 86400, timeAgoLocaleId), timeAgoLocaleId);
			} else 	if (diff < 2592000) {
				return LocaleManager.getInstance().
						getTimeAgoLabel(LocaleManager.getInstance().getTimeWeekLabel(diff / 604800, timeAgoLocaleId), timeAgoLocaleId);
			} else 	if (diff < 31104000) {
				return LocaleManager.getInstance().
						getTimeAgoLabel(LocaleManager.getInstance().getTimeMonthLabel(diff / 2592000, timeAgoLocaleId), timeAgoLocaleId);
			} else 	{
				return LocaleManager.getInstance().
						getTimeAgoLabel(LocaleManager.getInstance().getTimeYearLabel(diff / 31104000, timeAgoLocaleId), timeAgoLocaleId);
			}
	 }
}
