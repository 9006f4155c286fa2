/*
 * Static helpers that convert, compare and describe dates and times using the device clock and the
 * default time zone. Text is parsed through stringToDate, which tries four patterns from the
 * longest to the shortest. The relative-time helpers subtract epoch milliseconds and divide by the
 * MILLISECOND_OF_* constants. getNowDateToStr supplies the current time as text to compareDate and
 * getDateDetail, which reparse it at minute precision. chooseDate opens a picker that writes the
 * chosen day into a TextView, and several helpers format minutes of the day as HH:mm.
 */
package com.garderex.PenPen.utils;

import android.annotation.SuppressLint;
import android.app.DatePickerDialog;
import android.content.Context;
import android.text.TextUtils;
import android.widget.DatePicker;
import android.widget.TextView;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class DateUtils {
	/**
	 * stringToDate tries this pattern first; the trailing Z is matched as a literal letter, not
	 * read as a zone offset.
	 */
	public static String TIME_FORMAT_0 = "yyyy-MM-dd'T'HH:mm:ss'Z'";

	public static String TIME_FORMAT_1 = "yyyy-MM-dd'T'HH:mm:ss";

	public static String TIME_FORMAT_2 = "yyyy-MM-dd HH:mm:ss";

	/**
	 * stringToDate tries this date-only pattern last, because DateFormat.parse accepts a matching
	 * prefix and would otherwise drop the time part of a longer string.
	 */
	public static String TIME_FORMAT_3 = "yyyy-MM-dd";

	/**
	 * getAgetFromBirthday returns this when the birthday is null or cannot be parsed.
	 */
	public static String DEFAULT_AGE = "35";

	/**
	 * Unit lengths in milliseconds, each built from the one before it: a day is 86,400,000 and a
	 * week is 604,800,000.
	 */
	public static long MILLISECOND_OF_MIN = 60L * 1000L;

	public static long MILLISECOND_OF_HOU = 60L * MILLISECOND_OF_MIN;

	public static long MILLISECOND_OF_DAY = 24L * MILLISECOND_OF_HOU;

	public static long MILLISECOND_OF_WEEK = 7L * MILLISECOND_OF_DAY;

	/**
	 * Shows a spinner-style date picker and writes the chosen day into view as yyyy-MM-dd; the
	 * text only changes when the user confirms a date.
	 */
	public static void chooseDate(final TextView view, Context context) {
		Calendar mCalendar = Calendar.getInstance();

		//生日
		DatePickerDialog.OnDateSetListener dateListener = new DatePickerDialog.OnDateSetListener() {// 创建一个监听器
			@Override
			public void onDateSet(DatePicker datePicker, int year, int month, int dayOfMonth) {
				// The picker reports months from zero, so one is added before formatting.
				String monthStr = String.valueOf(month + 1);
				String dayStr = String.valueOf(dayOfMonth);
				if (month + 1 < 10) {
					monthStr = "0" + (month + 1);
				}
				if (dayOfMonth < 10) {
					dayStr = "0" + dayStr;
				}
				// For example, month index 2 and day 5 become "-03-05" after the year.
				String mBirthday = year + "-" + monthStr + "-" + dayStr;
				view.setText(mBirthday);

			}
		};
		// The initial month argument is zero-based, the same as the month the listener receives.
		DatePickerDialog picker = new DatePickerDialog(context, dateListener, 1978, 10, 1);// 创建了dataPickerDialog的对象
		// Caps the picker at the current moment so a future day cannot be chosen.
		picker.getDatePicker().setMaxDate(Calendar.getInstance().getTimeInMillis());
		picker.getDatePicker().setSpinnersShown(true);
		picker.show();
	}

	/**
	 * 距当前时间多长时间
	 * 
	 * @param oldDate
	 * @return PassTime
	 */
	public static PassTime getPassTime(Date oldDate) {
		Date nowDate = Calendar.getInstance().getTime();
		return getPassTime(oldDate, nowDate);
	}

	/**
	 * 距开始时间多长时间
	 * 
	 * @param startDate
	 * @param endDate
	 * @return PassTime
	 */
	public static PassTime getPassTime(Date startDate, Date endDate) {
		// Fills only the largest whole unit that fits: 90 minutes (5,400,000 ms) gives hour 1 with
		// day and min left at 0. Null inputs, negative spans and spans under a minute leave all
		// three fields at 0.
		PassTime p = new PassTime();
		if (startDate != null && endDate != null) {
			long timeLong = endDate.getTime() - startDate.getTime();
			if (timeLong >= MILLISECOND_OF_MIN) {
				if (timeLong >= MILLISECOND_OF_DAY) {
					p.day = (int) (timeLong / 1000 / 60 / 60 / 24);
				} else if (timeLong >= MILLISECOND_OF_HOU) {
					p.hour = (int) (timeLong / 1000 / 60 / 60);
				} else if (timeLong >= MILLISECOND_OF_MIN) {
					p.min = (int) (timeLong / 1000 / 60);
				}
			}
		}
		return p;
	}

	/**
	 * 距离当前多少天
	 * 
	 * @param oldDate
	 * @return
	 */
	public static int getPassDay(Date oldDate) {
		Date nowDate = Calendar.getInstance().getTime();
		return getPassDay(oldDate, nowDate);
	}

	public static int getPassDay(String strDate) throws ParseException {
		Date nowDate = Calendar.getInstance().getTime();
		Date oldDate = stringToDate(strDate);
		return getPassDay(oldDate, nowDate);
	}

	/**
	 * Gives the whole days between the two dates, truncated, so 36 hours gives 1; null inputs,
	 * negative spans and spans under a day give 0.
	 */
	public static int getPassDay(Date startDate, Date endDate) {
		int day = 0;

		if (startDate != null && endDate != null) {
			long timeLong = endDate.getTime() - startDate.getTime();
			if (timeLong >= MILLISECOND_OF_DAY) {
				day = (int) (timeLong / 1000 / 60 / 60 / 24);
			}
		}
		return day;
	}

	/**
	 * Builds a relative label from the number of the largest unit that fits followed by its
	 * suffix, for example 3 hours gives "3小时前". It returns null for null inputs.
	 */
	public static String getDateDistance(Date startDate, Date endDate) {
		String str = null;
		if (startDate != null && endDate != null) {
			long timeLong = endDate.getTime() - startDate.getTime();
			if (timeLong < MILLISECOND_OF_MIN) { // 1分钟以内
				str = timeLong / 1000 + "秒前";
			} else if (timeLong < MILLISECOND_OF_HOU) { // 1小时内
				timeLong = timeLong / 1000 / 60;
				str = timeLong + "分钟前";
			} else if (timeLong < MILLISECOND_OF_DAY) { // 24小时内
				timeLong = timeLong / 60 / 60 / 1000;
				str = timeLong + "小时前";
			} else if (timeLong < MILLISECOND_OF_WEEK) { // 7天内
				timeLong = timeLong / 1000 / 60 / 60 / 24;
				str = timeLong + "天前";
			} else if (timeLong < 4 * MILLISECOND_OF_WEEK) { // 4周内
				timeLong = timeLong / 1000 / 60 / 60 / 24 / 7;
				str = timeLong + "周前";
			}			
		}

		return str;
	}

	/**
	 * Falls through the four patterns in order, catching each failure; an empty or null string
	 * gives the current time instead of a parse.
	 */
	@SuppressLint("SimpleDateFormat")
	public static Date stringToDate(String dateStr) throws ParseException {
		Date date = null;
		if (TextUtils.isEmpty(dateStr)) {
			date = new Date(System.currentTimeMillis());
		} else {
			try {
				date = new SimpleDateFormat(TIME_FORMAT_0).parse(dateStr);
			} catch (Exception e) {
				try {
					date = new SimpleDateFormat(TIME_FORMAT_1).parse(dateStr);
				} catch (Exception e1) {
					try {
						date = new SimpleDateFormat(TIME_FORMAT_2).parse(dateStr);
					} catch (Exception e2) {
						// If this last pattern also fails, its ParseException reaches the caller.
						date = new SimpleDateFormat(TIME_FORMAT_3).parse(dateStr);
					}
				}
			}
		}
		return date;
	}
	
	
	/**
	 * Keeps only the day part, as yyyy-MM-dd in the default time zone.
	 */
	@SuppressLint("SimpleDateFormat")
	public static String dateToString(Date date){
		return new SimpleDateFormat(TIME_FORMAT_3).format(date);
		
	}

	/**
	 * 获取当前时间-分钟
	 * 
	 * @return
	 */
	public static int getMinOfDay() {
		Calendar cal = Calendar.getInstance();
		// For example, 14:30 gives 14 * 60 + 30 = 870.
		return cal.get(Calendar.HOUR_OF_DAY) * 60 + cal.get(Calendar.MINUTE);
	}

	public static int getTodayWeekDay() {
		Calendar c = Calendar.getInstance();
		// Uses the Calendar numbering, where Sunday is 1 and Saturday is 7.
		return c.get(Calendar.DAY_OF_WEEK);
	}

	public static int getYear() {
		Calendar c = Calendar.getInstance();
		return c.get(Calendar.YEAR);
	}

	public static int getMonth() {
		Calendar c = Calendar.getInstance();
		// Calendar months start at zero, so this returns 1 to 12.
		return c.get(Calendar.MONTH) + 1;
	}

	public static String getTodayWeekDayString() {
		String resultString;
		Calendar c = Calendar.getInstance();
		int dayOfWeek = c.get(Calendar.DAY_OF_WEEK);
		// Renumbers the week so that Monday is "1" and Sunday is "7", unlike the Calendar order
		// used by getTodayWeekDay.
		switch (dayOfWeek) {
			case Calendar.SUNDAY:
				resultString = "7";
				break;
			case Calendar.MONDAY:
				resultString = "1";
				break;
			case Calendar.TUESDAY:
				resultString = "2";
				break;
			case Calendar.WEDNESDAY:
				resultString = "3";
				break;
			case Calendar.THURSDAY:
				resultString = "4";
				break;
			case Calendar.FRIDAY:
				resultString = "5";
				break;
			case Calendar.SATURDAY:
				resultString = "6";
				break;
			default:
				resultString = "Error Date";

		}
		return resultString;
	}

	public static int getDay(Date date) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		// Returns the Calendar day of the week (Sunday = 1), not the day of the month.
		return cal.get(Calendar.DAY_OF_WEEK);
	}

	public static String formatDate(String date) {
		// Expects at least 19 characters shaped like yyyy-MM-ddTHH:mm:ss; it skips the separator
		// at index 10 and joins the day and time with two spaces. A shorter string throws
		// StringIndexOutOfBoundsException.
		String tempDate = date.substring(0, 10);
		String tempTime = date.substring(11, 19);
		date = tempDate + "  " + tempTime;
		return date;
	}

	/**
	 * 比较时间与当前时间大小
	 * 
	 * @param date
	 * @return
	 */
	@SuppressLint("SimpleDateFormat")
	public static boolean compareDate(String date) {
		boolean flag = false;
		int result = 0;
		Calendar target = Calendar.getInstance();
		Calendar now = Calendar.getInstance();
		// Both sides are read at minute precision, so seconds never affect the result.
		DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		try {
			target.setTime(df.parse(date));
			// The current time is formatted with seconds and then reparsed here; because parse
			// accepts a prefix, the seconds are dropped.
			now.setTime(df.parse(getNowDateToStr()));
		} catch (ParseException e) {
			// On a parse failure the calendars keep the times they got from getInstance, and the
			// comparison still runs.
			System.err.println("格式不正确");
		}
		result = target.compareTo(now);
		// True only when the target minute is strictly later than the current minute; the same
		// minute gives false.
		if (result > 0) {
			flag = true;
		}

		return flag;
	}

	/**
	 * 判断是今天 明天 后天
	 * 
	 * @param date
	 * @return
	 */
	@SuppressLint("SimpleDateFormat")
	public static String getDateDetail(String date) {
		String result_day = "";
		Calendar today = Calendar.getInstance();
		Calendar target = Calendar.getInstance();
		DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		try {
			today.setTime(df.parse(getNowDateToStr()));
			// 时和分置零
			today.set(Calendar.HOUR_OF_DAY, 0);
			today.set(Calendar.MINUTE, 0);
			today.set(Calendar.SECOND, 0);
			target.setTime(df.parse(date));
			// 时和分置零
			target.set(Calendar.HOUR_OF_DAY, 0);
			target.set(Calendar.MINUTE, 0);
			target.set(Calendar.SECOND, 0);
		} catch (ParseException e) {
			e.printStackTrace();
			return null;
		}
		long quot = target.getTimeInMillis() - today.getTimeInMillis();
		// Integer division of the day difference: 0 for the same day, 1 for the next day.
		int xcts = (int) (quot / MILLISECOND_OF_DAY);

		switch (xcts) {
			case 0:
				result_day = "今天";
				break;
			case 1:
				result_day = "明天";
				break;
			// Every other difference, including past days and days two or more ahead, gets the
			// third label.
			default:
				result_day = "后天";
				break;
		}

		return result_day;
	}

	/**
	 * 显示会话列表中的时间戳
	 * 
	 * @param date
	 * @return
	 */
	@SuppressLint("SimpleDateFormat")
	public static String getTimestampString(Date date) {
		String result_day = "";
		Calendar today = Calendar.getInstance();
		Calendar target = Calendar.getInstance();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");

		try {
			// Formatting and then reparsing with a date-only pattern sets both calendars to
			// midnight of their day.
			today.setTime(sdf.parse(sdf.format(new Date())));
			target.setTime(sdf.parse(sdf.format(date)));
		} catch (ParseException e) {
			e.printStackTrace();
		}

		// Ten seconds are added before dividing, so a difference just short of a whole day still
		// counts as that day.
		final long errorRang = 10 * 1000; // 10s误差
		long intervalMilli = today.getTimeInMillis() - target.getTimeInMillis() + errorRang;

		// A target day later than today gives -1 and falls to the full timestamp; today gives (0 +
		// 10,000) / 86,400,000 = 0, and yesterday gives 1.
		int xcts = intervalMilli < 0 ? -1 : Integer.parseInt(String.valueOf(intervalMilli / MILLISECOND_OF_DAY));
		switch (xcts) {
			case 0:
				result_day = getCloseDayString("今天", date);
				break;
			case 1:
				result_day = getCloseDayString("昨天", date);
				break;
			default:
				// Days before yesterday and future days show the full yyyy-MM-dd HH:mm:ss text.
				SimpleDateFormat simpledateFormat = new SimpleDateFormat(TIME_FORMAT_2);
				result_day = simpledateFormat.format(date);
				break;
		}

		return result_day;
	}

	private static String getCloseDayString(String day, Date date) {
		StringBuilder sb = new StringBuilder();
		sb.append(day);
		// The label is followed directly by the zero-padded hour and minute, so hour 9 and minute
		// 5 give label + "09:05"; the Date getters read the default time zone.
		int hour = date.getHours();
		if (hour < 10) {
			sb.append("0" + hour);
		} else {
			sb.append(hour);
		}
		sb.append(":");
		int min = date.getMinutes();
		if (min < 10) {
			sb.append("0" + min);
		} else {
			sb.append(min);
		}
		return sb.toString();
	}

	public static boolean isCloseEnough(long current, long before) {
		long cle = 2 * MILLISECOND_OF_MIN;
		long time = current - before;
		// Returns true when before is at most two minutes (120,000 ms) before current, including
		// whenever before is later than current.
		if (cle >= time) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * 获取当前日期
	 */
	@SuppressLint("SimpleDateFormat")
	public static String getNowDateToStr() {
		Calendar cale = Calendar.getInstance();
		Date currentTime = cale.getTime();
		// compareDate and getDateDetail reparse this text with a minute-only pattern.
		return new SimpleDateFormat(TIME_FORMAT_2).format(currentTime);
	}

	/**
	 * 由出生日期获得年龄
	 */
	public static String getAgetFromBirthday(String birth) {
		// The current year, month and day are read before cal is reused for the birthday below.
		Calendar cal = Calendar.getInstance();
		int currentYear = cal.get(Calendar.YEAR);
		int currentMonth = cal.get(Calendar.MONTH);
		int currentDay = cal.get(Calendar.DATE);
		if (birth == null) {
			return DEFAULT_AGE;
		}
		Date date = null;
		try {
			// An empty string makes stringToDate return the current time, so the age comes out as
			// 0.
			date = DateUtils.stringToDate(birth);
		} catch (Exception e) {
			return DEFAULT_AGE;
		}

		cal.setTime(date);
		int year = cal.get(Calendar.YEAR);
		int month = cal.get(Calendar.MONTH);
		int day = cal.get(Calendar.DATE);

		int age = currentYear - year;

		// One year is subtracted when this year's birthday has not come yet: a birthday on day 20
		// of the current month, checked on day 10, lowers the year difference by 1.
		if (currentMonth < month) {
			age--;
		} else if (currentMonth == month) {
			if (currentDay < day) {
				age--;
			}
		}
		return String.valueOf(age);

	}

	public static String formatMinToString(int minutes) {
		// Any negative input gives "00:00".
		if (0 > minutes) {
			return "00:00";
		}
		// For example, 605 gives hour 10 and min 5, so "10:05"; hours do not wrap, so 1500 gives
		// "25:00".
		int hour = minutes / 60;
		int min = minutes % 60;
		StringBuffer buffer = new StringBuffer();
		if (hour < 10) {
			buffer.append("0");
			buffer.append(String.valueOf(hour));
		} else {
			buffer.append(String.valueOf(hour));
		}
		buffer.append(":");
		if (min < 10) {
			buffer.append("0");
			buffer.append(String.valueOf(min));
		} else {
			buffer.append(String.valueOf(min));
		}
		return buffer.toString();
	}

	/**
	 * Formats both minute counts with formatMinToString and joins them with a spaced dash.
	 */
	public static String formatTimeSection(int begine, int end) {
		StringBuffer buffer = new StringBuffer();
		buffer.append(formatMinToString(begine));
		buffer.append(" — ");
		buffer.append(formatMinToString(end));
		return buffer.toString();
	}

	public static int formatMinToInt(int hour, int min) {
		// The inverse of formatMinToString for values inside one day: 10 and 5 give 605.
		return hour * 60 + min;

	}

	/**
	 * 时间格式Calendar 转 Date
	 * 
	 * @param calendar
	 * @return
	 */
	public static java.util.Date CalendarToDate(Calendar calendar) {
		return calendar.getTime();
	}

	/**
	 * 时间格式Date 转 Calendar
	 * 
	 * @param date
	 * @return
	 */
	public static Calendar DateToCalendar(Date date) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		return calendar;
	}

	

	/**
	 * Result of getPassTime, in which at most one of the three fields is non-zero.
	 */
	public static class PassTime {
		public int day;

		public int hour;

		public int min;
	}
	
}
