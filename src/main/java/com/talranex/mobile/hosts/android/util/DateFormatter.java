/*
 * Static date helpers. The formatting methods build a new SimpleDateFormat on each call, and most
 * of them set it to AppUtils' UTC calendar. compareDays compares Calendars by year and day of
 * year. formatRelativeTime turns a number of elapsed minutes into a localized string, optionally
 * prefixed by the booking status.
 */
package com.talranex.mobile.hosts.android.util;

import android.content.Context;
import android.text.format.DateUtils;

import com.talranex.mobile.hosts.android.R;
import com.talranex.mobile.hosts.android.representations.Conversation;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Class used to format dates.
 */
public final class DateFormatter {

	// not thread-safe
	public static String formatDayMonth(Locale locale, Date date) {
		// Day and abbreviated month in the given locale; in English, the fifth of March gives "05
		// Mar".
		SimpleDateFormat monthFormat = new SimpleDateFormat("dd MMM", locale);
		monthFormat.setCalendar(AppUtils.getUtcCalendar());
		return monthFormat.format(date);
	}

	// not thread-safe
	public static String formatShortYear(Date date) {
		// The doubled quote prints a literal apostrophe, so a year ending in 07 becomes "'07".
		SimpleDateFormat yearFormat = new SimpleDateFormat("''yy", Locale.US);
		yearFormat.setCalendar(AppUtils.getUtcCalendar());
		return yearFormat.format(date);
	}

	// not thread-safe
	public static String formatDayMonthYear(Locale locale, Date date) {
		SimpleDateFormat monthFormat = new SimpleDateFormat("dd MMM yyyy", locale);
		monthFormat.setCalendar(AppUtils.getUtcCalendar());
		return monthFormat.format(date);
	}

	// not thread-safe
	public static String formatMonth(Calendar cal, Locale locale, boolean shortYear) {
		SimpleDateFormat monthFormat;
		Calendar currentCal = AppUtils.createUtcCalendar();
		// The month name appears alone only when shortYear is set and cal falls in the current UTC
		// year. Otherwise the year is appended.
		if (shortYear && cal.get(Calendar.YEAR) == currentCal.get(Calendar.YEAR)) {
			monthFormat = new SimpleDateFormat("MMMM", locale);
		} else {
			monthFormat = new SimpleDateFormat("MMMM yyyy", locale);
		}
		
		// currentCal only supplies the formatter's calendar. The printed instant comes from
		// cal.getTime().
		monthFormat.setCalendar(currentCal);
		return monthFormat.format(cal.getTime());
	}

	// not thread-safe
	public static String formatTime(Date date) {
		SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm", Locale.US);
		timeFormat.setCalendar(AppUtils.getUtcCalendar());
		return timeFormat.format(date);
	}

	public static String formatSlashDate(Date date) {
		SimpleDateFormat slashDateFormat = new SimpleDateFormat("dd/MM/yyyy", Locale.US);
		slashDateFormat.setCalendar(AppUtils.getUtcCalendar());
		return slashDateFormat.format(date);
	}

	public static boolean isSameYear(Date a, Date b) {
		// Both dates are read in UTC, so a year boundary falls at UTC midnight, not at local
		// midnight.
		Calendar aCal = AppUtils.getUtcCalendar();
		aCal.setTime(a);
		Calendar bCal = AppUtils.getUtcCalendar();
		bCal.setTime(b);
		return aCal.get(Calendar.YEAR) == bCal.get(Calendar.YEAR);
	}

	public static int daysBetween(Date d1, Date d2){
		long diff = d2.getTime() - d1.getTime();
		// ceil rounds partial days up for positive gaps: 25 hours gives 2. For negative gaps it
		// rounds toward zero: minus 25 hours gives -1. Equal dates give 0.
		long days = (long)Math.ceil((double)diff / DateUtils.DAY_IN_MILLIS);
		return (int)days;
	}

	/**
	 * like Date.compareTo() but for Calendar
	 */
	public static int compareDays(final Calendar thisCal, final Calendar thatCal) {
		// Time of day is ignored. Each calendar's own time zone decides its YEAR and DAY_OF_YEAR
		// fields.
		final int thisYear = thisCal.get(Calendar.YEAR);
		final int thatYear = thatCal.get(Calendar.YEAR);

		if (thisYear > thatYear) {
			return 1;
		} else if (thisYear == thatYear) {
			final int thisDay = thisCal.get(Calendar.DAY_OF_YEAR);
			final int thatDay = thatCal.get(Calendar.DAY_OF_YEAR);
			if (thisDay > thatDay) {
				return 1;
			} else if (thisDay < thatDay) {
				return -1;
			} else {
				return 0;
			}
		} else {
			return -1;
		}
	}

	/**
	 * Formats how long ago something happened, prefixed by the booking status if any.
	 * @param ctx
	 * @param timeAgoMinutes in minutes
	 */
	public static String formatRelativeTime(Context ctx, Conversation.BOOKING_STATUS bookingStatus, int timeAgoMinutes) {
		// Only these four statuses yield a prefix. Any other status, or null, leaves statusText
		// null, and the plain relative text is returned.
		String statusText = null;
		if (bookingStatus != null) {
			switch (bookingStatus) {
				case EXPIRED:
					statusText = ctx.getString(R.string.expired_on);
					break;
				case REJECTED:
					statusText = ctx.getString(R.string.rejected_on);
					break;
				case CANCELLED:
					statusText = ctx.getString(R.string.cancelled_on);
					break;
				case ENQ_DENIED:
					statusText = ctx.getString(R.string.declined_on);
					break;
				default:
					break;
			}
		}

		// Zero or negative minutes, such as a timestamp slightly in the future, read as "just
		// now".
		if (timeAgoMinutes <= 0) {
			return joinWithPrefix(statusText, ctx.getString(R.string.just_now));
		}

		if (timeAgoMinutes < 60) { // minutes
			if (timeAgoMinutes == 1) {
				return joinWithPrefix(statusText, ctx.getString(R.string.minute));
			} else {
				return joinWithPrefix(statusText, ctx.getString(R.string.minutes, timeAgoMinutes)); //$NON-NLS-1$
			}
		} else if (timeAgoMinutes < 24 * 60) { // hours
			// Integer division truncates, so 119 minutes is one hour and uses the singular string.
			int hours = timeAgoMinutes / 60;
			if (hours == 1) {
				return joinWithPrefix(statusText, ctx.getString(R.string.hour)); 
			} else {
				return joinWithPrefix(statusText, ctx.getString(R.string.hours, hours)); //$NON-NLS-1$
			}
		} else if (timeAgoMinutes < 7 * 24 * 60) { // days
			// 1440 to 2879 minutes gives days == 1, which shows the yesterday string instead of a
			// count.
			int days = timeAgoMinutes / (24 * 60);
			if (days == 1) {
				return joinWithPrefix(statusText, ctx.getString(R.string.yesterday));
			} else {
				return joinWithPrefix(statusText, ctx.getString(R.string.days, days)); //$NON-NLS-1$
			}
		} else if (timeAgoMinutes < 30 * 24 * 60) { // weeks
			// This bucket runs up to 30 days. For example, 29 days is 41760 minutes, and 41760 /
			// 10080 gives 4 weeks.
			int weeks = timeAgoMinutes / (7 * 24 * 60);
			if (weeks == 1) {
				return joinWithPrefix(statusText, ctx.getString(R.string.last_week)); //$NON-NLS-1$
			} else {
				return joinWithPrefix(statusText, ctx.getString(R.string.weeks, weeks)); 
			}
		} else if (timeAgoMinutes < 365 * 24 * 60) { // months
			// Months are taken as 30 days. For example, 364 days is 524160 minutes, and 524160 /
			// 43200 gives 12 months.
			int months = timeAgoMinutes / (30 * 24 * 60);
			if (months == 1) {
				return joinWithPrefix(statusText, ctx.getString(R.string.last_month)); 
			} else {
				return joinWithPrefix(statusText, ctx.getString(R.string.months, months));
			}
		} else { // years
			// Years are taken as 365 days, with no allowance for leap years.
			int years = timeAgoMinutes / (365 * 24 * 60);
			if (years == 1) {
				return joinWithPrefix(statusText, ctx.getString(R.string.last_year)); 
			} else {
				return joinWithPrefix(statusText, ctx.getString(R.string.years, years));
			}
		}
	}

	private static String joinWithPrefix(String statusPrefix, String numericText) {
		if (statusPrefix != null) {
			// With a prefix, the relative text is lower-cased using the default locale, so it
			// reads mid-sentence after the status.
			return statusPrefix + " " + numericText.toLowerCase(); //$NON-NLS-1$
		} else {
			return numericText;
		}
	}
}
