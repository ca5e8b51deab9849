/*
 * Converts between Joda-Time values, java.util.Date and text, and builds spoken English and
 * Spanish phrases for a date-time. Parsing and printing are paired: the toString overloads produce
 * the forms that toDateTime, toPeriod and toInterval read back. Named zones are written in
 * brackets after the local time, and fixed offsets are written ISO style. Conversions between
 * periods and durations use fixed unit lengths, so months and years are approximate. The utterance
 * methods render hour, minute, zone and a relative or calendar day against a supplied or current
 * reference time.
 */
package com.melnero.utility.time;

import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.joda.time.DateMidnight;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.Duration;
import org.joda.time.Interval;
import org.joda.time.MutableDateTime;
import org.joda.time.Period;
import org.joda.time.PeriodType;
import org.joda.time.base.AbstractDateTime;
import org.joda.time.base.AbstractDuration;
import org.joda.time.base.AbstractInterval;
import org.joda.time.base.AbstractPeriod;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.DateTimeFormatterBuilder;
import org.joda.time.format.ISODateTimeFormat;
import org.joda.time.format.ISOPeriodFormat;
import org.joda.time.format.PeriodFormatter;

/**
 * Utilities for working with Joda time.
 */
@SuppressWarnings("deprecation")
public class JodaTimeUtil {

	/**
	 * Parsing with withOffsetParsed keeps the offset found in the text as a fixed zone on the
	 * result, instead of shifting to the default zone.
	 */
	public static final DateTimeFormatter DATE_TIME_FORMATTER = ISODateTimeFormat.dateTimeNoMillis().withOffsetParsed();
	public static final DateTimeFormatter DATE_TIME_FORMATTER_MSEC = ISODateTimeFormat.dateTime().withOffsetParsed();
	/**
	 * Reads the local part of the bracketed form; toDateTime(String) attaches the bracketed zone
	 * through withZone before parsing.
	 */
	public static final DateTimeFormatter DATE_TIME_FORMATTER_NO_ZONE = //
	    new DateTimeFormatterBuilder()//
	        .appendYear(4, 4)//
	        .appendLiteral('-').appendMonthOfYear(2).appendLiteral('-').appendDayOfMonth(2)//
	        .appendLiteral('T').appendHourOfDay(2).appendLiteral(':').appendMinuteOfHour(2).appendLiteral(':').appendSecondOfMinute(2)//
	        .toFormatter();
	/**
	 * Prints a named-zone date-time as local fields plus the zone ID in brackets, for example
	 * 10:00:00[America/Chicago] after the date; toDateTime(String) splits that form back apart.
	 */
	public static final DateTimeFormatter DATE_TIME_FORMATTER_ZONE_ID = //
	    new DateTimeFormatterBuilder()//
	        .appendYear(4, 4)//
	        .appendLiteral('-').appendMonthOfYear(2).appendLiteral('-').appendDayOfMonth(2)//
	        .appendLiteral('T').appendHourOfDay(2).appendLiteral(':').appendMinuteOfHour(2).appendLiteral(':').appendSecondOfMinute(2)//
	        .appendLiteral('[').appendTimeZoneId().appendLiteral(']')//
	        .toFormatter();
	/**
	 * A month, day or hour of at least one digit is accepted, so 3 or 03 both parse, and the time
	 * ends in a half-day marker such as 9:30PM.
	 */
	public static final DateTimeFormatter DATE_TIME_FORMATTER_AMPM_NO_SEC_NO_ZONE = //
	    new DateTimeFormatterBuilder()//
	        .appendYear(4, 4)//
	        .appendLiteral('-').appendMonthOfYear(1).appendLiteral('-').appendDayOfMonth(1)//
	        .appendLiteral('T').appendClockhourOfHalfday(1).appendLiteral(':').appendMinuteOfHour(2)//
	        .appendHalfdayOfDayText()//
	        .toFormatter();
	public static final PeriodFormatter PERIOD_FORMATTER = ISOPeriodFormat.standard();

	/**
	 * The four Joda abstract bases checked here are the same four that toResQString and the
	 * toString overloads handle.
	 */
	public static boolean isTimeRelated(Object anObject) {
		boolean result = false;
		if (anObject instanceof AbstractDateTime //
				|| anObject instanceof AbstractDuration //
				|| anObject instanceof AbstractPeriod //
				|| anObject instanceof AbstractInterval) {
			result = true;
		}
		return result;
	}

	public static long toSeconds(AbstractDateTime aDt) {
		// Integer division truncates toward zero, so 1999 ms gives 1 second, and -1999 ms gives
		// -1.
		return aDt.getMillis() / 1000;
	}

	public static int toSeconds(AbstractDuration aDuration) {
		return (int) (aDuration.getMillis() / 1000);
	}

	public static int toSeconds(AbstractPeriod aPeriod) {
		// Goes through toDuration, so each month counts as 2628000000 ms and each year as 365
		// days.
		return toSeconds(toDuration(aPeriod));
	}

	public static int toSeconds(AbstractInterval aInterval) {
		// The difference is taken in milliseconds and then truncated to whole seconds, matching
		// the other overloads.
		long duration = aInterval.getEndMillis() - aInterval.getStartMillis();
		return (int) (duration / 1000);
	}

	public static String toString(AbstractDateTime aDt) {
	  // Zone IDs that start with a sign are fixed offsets; named IDs, including UTC, take the
	  // bracketed form.
	  DateTimeZone dtz = aDt.getZone();
	  String tzId = dtz.getID();
	  if (tzId.startsWith("+") || tzId.startsWith("-")) {
	  	// Fixed-offset zones are printed as an ISO offset
	  	return aDt.toString(DATE_TIME_FORMATTER);
	  }
	  
		return aDt.toString(DATE_TIME_FORMATTER_ZONE_ID);
	}

	public static String toString(AbstractDuration aDuration) {
		// The duration is first split by toPeriod, so 90061001 ms prints as P1DT1H1M1.001S.
		return toString(toPeriod(aDuration));
	}

	public static String toString(AbstractPeriod aPeriod) {
		return aPeriod.toString();
	}

	public static String toString(AbstractInterval aInterval) {
		// Each end is printed by toString(AbstractDateTime) and joined by a slash, which
		// toInterval splits again.
		DateTime start = aInterval.getStart();
		DateTime end = aInterval.getEnd();
		return toString(start) + "/" + toString(end);
	}

	/**
	 * Wraps the text of each time family in a tagged form such as :duration{PT5S}. Any other
	 * object reaches the assert, so callers are expected to check isTimeRelated first.
	 */
	public static String toResQString(Object anObject) {
		if (anObject instanceof AbstractDateTime) {
			return ":time{" + toString((AbstractDateTime)anObject) + "}";
		}
		else if (anObject instanceof AbstractDuration) {
			return ":duration{" + toString((AbstractDuration)anObject) + "}";
		}
		else if (anObject instanceof AbstractPeriod) {
			return ":period{" + toString((AbstractPeriod)anObject) + "}";
		}
		else if (anObject instanceof AbstractInterval) {
			return ":interval{" + toString((AbstractInterval)anObject) + "}";
		}
		assert false;
		return null;
	}

	public static DateTime toDateTime(Date aJavaUtilDate) {
		return new DateTime(aJavaUtilDate.getTime());
	}

	public static String formatDateTime(DateTime aDt, String aStr) {
		// The pattern is compiled on each call, and the printer uses the zone held by aDt.
		DateTimeFormatter fmt = DateTimeFormat.forPattern(aStr);
		return fmt.print(aDt);
	}

	public static String formatDateTime(DateTime aDt, String aFmt, String aLang) {
		// aLang is taken as a language code only, with no country, for month and day names.
		Locale locale = new Locale(aLang);
		DateTimeFormatter fmt = DateTimeFormat.forPattern(aFmt).withLocale(locale);
  	return fmt.print(aDt);
	}

	public static Date toDate(AbstractDateTime aDt) {
		// Only the instant survives, and the zone of aDt is dropped.
		return new Date(aDt.getMillis());
	}	
	
	public static AbstractDateTime toDateTime(String aStr, String aTimeZoneId) {
		TimeZone tz = TimeZone.getTimeZone(aTimeZoneId);
		// Parses in the default zone first, then setZoneRetainFields keeps the wall-clock fields
		// and swaps the zone. For example, 9:30PM with America/Denver stays 21:30 Denver time
		// rather than being shifted.
		MutableDateTime dt = new MutableDateTime(DATE_TIME_FORMATTER_AMPM_NO_SEC_NO_ZONE.parseDateTime(aStr));
		dt.setZoneRetainFields(DateTimeZone.forTimeZone(tz));
		return dt;
	}

	public static boolean isNowDateTime(String str) {
		return "CURRENT".equalsIgnoreCase(str) || "NOW".equalsIgnoreCase(str);
	}

	public static DateTime toDateTime(String aStr) {
		DateTime dt = null;
		if (isNowDateTime(aStr)) {
			DateTime now = new DateTime();
			// Dropping the milliseconds makes the result print without loss through
			// DATE_TIME_FORMATTER, which has no millisecond field.
			dt = new DateTime(now.getMillis() / 1000 * 1000); // Round off to seconds
		}
		else {
			// Splits text of the form local-time[zone-id] into the two parts; text without
			// brackets is handled as ISO with an offset.
			Pattern pat = Pattern.compile("([^\\[]*)\\[([^\\]]*)\\]");
			Matcher m = pat.matcher(aStr);
			String dateStr = null;
			String zoneStr = null;
			if (m.matches()) {
				dateStr = m.group(1);
				zoneStr = m.group(2);
			}
			else {
				dateStr = aStr;
				zoneStr = null;
			}
			if (zoneStr != null) {
				// java.util.TimeZone maps an unknown ID to GMT rather than failing, so a
				// misspelled zone parses as GMT.
				TimeZone tz = TimeZone.getTimeZone(zoneStr);
				DateTimeZone dtz = DateTimeZone.forTimeZone(tz);
				DateTimeFormatter dtf = DATE_TIME_FORMATTER_NO_ZONE.withZone(dtz);
				dt = dtf.parseDateTime(dateStr);
			}
			else {
				try {
					// Tries the form without milliseconds first and falls back to the form with
					// milliseconds, wrapping a second failure in a RuntimeException.
					dt = DATE_TIME_FORMATTER.parseDateTime(dateStr);
				}
				catch (IllegalArgumentException iae) {
					try {
						dt = DATE_TIME_FORMATTER_MSEC.parseDateTime(dateStr);
					}
					catch (IllegalArgumentException iae2) {
						throw new RuntimeException("Problem parsing date/time " + dateStr, iae2);
					}
				}
			}
		}
		return dt;
	}

	public static Period toPeriod(String aStr) {
		return PERIOD_FORMATTER.parsePeriod(aStr);
	}

	public static Duration toDuration(String aStr) {
		return toDuration(toPeriod(aStr));
	}

	public static Boolean isTodayInterval(String aStr) {
		return "TODAY".equalsIgnoreCase(aStr);
	}

	public static Boolean isTomorrowInterval(String aStr) {
		return "TOMORROW".equalsIgnoreCase(aStr);
	}

	public static Interval toInterval(String aStr) {
		if (aStr == null) {
			return null;
		}
		if (isTodayInterval(aStr)) {
			// The interval runs from midnight of the current day in the default zone to the next
			// midnight, end exclusive.
			DateMidnight start = new DateMidnight(toDateTime("NOW"));
			DateMidnight end = start.plusDays(1);
			return new Interval(start, end);
		}
		if (isTomorrowInterval(aStr)) {
			DateMidnight start = new DateMidnight(toDateTime("NOW"));
			start = start.plusDays(1);
			DateMidnight end = start.plusDays(1);
			return new Interval(start, end);
		}
		// Each side is any run without a slash, plus an optional bracketed zone. The bracket group
		// may hold a slash, so a side such as …[America/Chicago] still matches as one side.
		Pattern pat = Pattern.compile("([^/]*(?:\\[[^\\]]*\\])?)/([^/]*(?:\\[[^\\]]*\\])?)");
		Matcher m = pat.matcher(aStr);
		if (m.matches()) {
			DateTime start = toDateTime(m.group(1));
			DateTime end = toDateTime(m.group(2));
			return new Interval(start, end);
		}
		throw new RuntimeException("Not recognized interval: " + aStr);
	}

	public static Period toPeriod(AbstractDuration d) {
		// Cascades the milliseconds into units with fixed carries: 1000 ms, 60 s, 60 min, 24 h and
		// 365 days. For example, 90061001 ms gives 1 day, 1 h, 1 min, 1 s and 1 ms, and weeks and
		// months stay zero.
		Period p = new Period(0L, PeriodType.standard());
		long msec = d.getMillis();
		p = p.plusMillis((int) (msec % 1000));
		msec = msec / 1000;
		p = p.plusSeconds((int) (msec % 60));
		msec = msec / 60;
		p = p.plusMinutes((int) (msec % 60));
		msec = msec / 60;
		p = p.plusHours((int) (msec % 24));
		msec = msec / 24;
		p = p.plusDays((int) (msec % 365));
		msec = msec / 365;
		p = p.plusYears((int) msec);
		return p;
	}

	public static Duration toDuration(AbstractPeriod ap) {
		// Adds each field at a fixed length: a week is 7 days, a month is 2628000000 ms (about
		// 30.42 days, one twelfth of 365), and a year is 365 days. So P1M becomes 730 hours.
		Period p = ap.toPeriod();
		long msec = 0;
		msec += p.getMillis();
		msec += 1000L * p.getSeconds();
		msec += 60000L * p.getMinutes();
		msec += 3600000L * p.getHours();
		msec += 86400000L * p.getDays();
		msec += 604800000L * p.getWeeks();
		msec += 2628000000L * p.getMonths();
		msec += 31536000000L * p.getYears();
		return new Duration(msec);
	}

  public static String getUtterance(String aDateTimeStr) {
  	DateTime now = new DateTime();
  	// The reference time is the current instant in the default zone; it decides between this
  	// weekday and the month-and-day form.
  	return getUtterance(toDateTime(aDateTimeStr), now);
  }

  public static String getUtterance(String aDateTimeStr, String nowStr) {
  	return getUtterance(toDateTime(aDateTimeStr), toDateTime(nowStr));
  }

  public static String getUtterance(DateTime dt) {
  	DateTime now = new DateTime();
  	return getUtterance(dt, now);
  }

  public static String getUtterance(DateTime dt, DateTime now) {
  	
  	// Builds hour, an optional minute, AM/PM, an optional zone word, then a day phrase. For
  	// example, 13:05 Wednesday in America/Chicago, seen from Monday, gives 1 5 PM Central this
  	// Wednesday.
  	StringBuffer sb = new StringBuffer();
  	String ampm = "AM";
  	int hour = dt.getHourOfDay();
  	// Hour 0 becomes 12 AM, 12 stays 12 PM, and 13 to 23 become 1 to 11 PM.
  	if (hour == 0) {
  		hour = 12;
  	}
  	else if (hour >= 12) {
  		hour = hour - 12;
  		if (hour == 0) {
  			hour = 12;
  		}
  		ampm = "PM";
  	}
  	sb.append(hour);
  	int minute = dt.getMinuteOfHour();
  	// A zero minute is left out, and other minutes are not zero-padded, so 9:05 reads 9 5.
  	if (minute > 0) {
  		sb.append(" ");
  		sb.append(minute);
  	}
  	sb.append(" " + ampm);
  	String zone = getTimeZoneUtterance(dt);
  	if (zone != null) {
  		sb.append(" " + zone);
  	}
  	int currentDayOfWeek = now.getDayOfWeek();
  	int dayOfWeek = dt.getDayOfWeek();
  	// Requires dt to be later than now and less than 7 days ahead, with an ISO weekday (Monday 1
  	// to Sunday 7) no earlier than now's. A later day that falls past Sunday therefore uses the
  	// month-and-day form.
  	if (dt.isAfter(now) && dt.minusDays(7).isBefore(now) && dayOfWeek >= currentDayOfWeek) {
  		sb.append(" this " + getDayName(dayOfWeek));
  	}
  	else {
    	sb.append(" on ");
    	String month = getMonthName(dt.getMonthOfYear());
    	if (month != null) {
    		sb.append(month);
        sb.append(" ");
    	}
  		sb.append(getOrdinalDayOfMonth(dt.getDayOfMonth()));
  	}
  	return sb.toString();
  }

	public static String getDayName(int aDay) {
  	// Numbering follows the ISO weekday values that Joda getDayOfWeek returns, and any other value
  	// gives null.
  	switch (aDay) {
    	case 1: return "Monday";
    	case 2: return "Tuesday";
  		case 3: return "Wednesday";
  		case 4: return "Thursday";
  		case 5: return "Friday";
  		case 6: return "Saturday";
  		case 7: return "Sunday";
    	default: return null;
  	}
	}

	public static String getOrdinalDayOfMonth(int dom) {
  	// 11, 12 and 13 are checked before the last digit, so 11 reads 11th, not 11st. 22 then reads
  	// 22nd and 23 reads 23rd.
  	if (dom == 11) {
  		return "11th";
  	}
  	if (dom == 12) {
  		return "12th";
  	}
  	if (dom == 13) {
  		return "13th";
  	}
  	int mod = dom % 10;
  	switch (mod) {
	  	case 1: return Integer.toString(dom) + "st";
	  	case 2: return Integer.toString(dom) + "nd";
			case 3: return Integer.toString(dom) + "rd";
	  	default: return Integer.toString(dom) + "th";
  	}
	}

	public static String getMonthName(int aMonth) {
  	switch (aMonth) {
  		case 1: return "January";
  		case 2: return "February";
  		case 3: return "March";
  		case 4: return "April";
  		case 5: return "May";
  		case 6: return "June";
  		case 7: return "July";
  		case 8: return "August";
  		case 9: return "September";
  		case 10: return "October";
  		case 11: return "November";
  		case 12: return "December";
  		default: return null;
  	}
	}

  public static String getTimeZoneUtterance(DateTime dt) {
  	// Only these four zone IDs map to a word, and any other zone returns null, so getUtterance
  	// leaves the zone out.
  	String tz = dt.getZone().getID();
  	if ("America/Chicago".equals(tz)) {
  		return "Central";
  	}
  	if ("America/Los_Angeles".equals(tz)) {
  		return "Pacific";
  	}
  	if ("America/New_York".equals(tz)) {
  		return "Eastern";
  	}
  	if ("America/Denver".equals(tz)) {
  		return "Mountain";
  	}
  	return null;  	
  }
  
	public static String getUtteranceForTime(DateTime dt) {
  	
  	// Uses the same 12-hour and minute rules as getUtterance, without the zone or day.
  	StringBuffer sb = new StringBuffer();
  	String ampm = "AM";
  	int hour = dt.getHourOfDay();
  	if (hour == 0) {
  		hour = 12;
  	}
  	else if (hour >= 12) {
  		hour = hour - 12;
  		if (hour == 0) {
  			hour = 12;
  		}
  		ampm = "PM";
  	}
  	sb.append(hour);
  	int minute = dt.getMinuteOfHour();
  	if (minute > 0) {
  		sb.append(" ");
  		sb.append(minute);
  	}
  	sb.append(" " + ampm);
  
  	//TODO: Distinguish between morning, afternoon, and evening?
  	return sb.toString();
  }


  public static String getUtteranceInSpainsh(String aDateTimeStr, String nowStr) {
  	return getUtteranceInSpanish(toDateTime(aDateTimeStr), toDateTime(nowStr));
  }

	public static String getUtteranceInSpanish(DateTime dt, DateTime now) {
	  	
  	StringBuffer sb = new StringBuffer();
  	// The period phrase depends on the hour: 0 to 11 de la mañana, 12 to 19 de la tarde, and 20 to
  	// 23 de la noche. Exact midnight and exact noon get their own words.
  	String ampm = "de la mañana";
  	int hour = dt.getHourOfDay();
  	if (hour == 0) {
  		hour = 12;
  		if (dt.getMinuteOfHour() == 0) {
  		  ampm = "a la medianoche";
  		}
  	}
    else if (hour >= 12 && hour <= 19) {
    	hour = hour - 12;
      ampm = "de la tarde";
  		if (hour == 0) {
  			hour = 12;
  			if (dt.getMinuteOfHour() == 0) {
  			  ampm = "mediodía";
  			}
  		}
  	}
  	else if (hour > 19) {
      hour = hour - 12;
      ampm = "de la noche";
  	}
  	
  	// Hour 1 takes the singular article, exact noon takes al, and other times except exact
  	// midnight take a las. For example, 13:30 gives a la 1 30 de la tarde, and 21:00 gives a las 9
  	// de la noche.
  	if (hour == 1) {
      sb.append("a la ");
  	}
  	else if (dt.getHourOfDay() == 12 && dt.getMinuteOfHour() == 0) {
  	  sb.append("al");
  	}
  	else if (dt.getHourOfDay() != 0 || dt.getMinuteOfHour() != 0) {
    	sb.append("a las ");
  	}

    // The hour number is left out only at exact midnight and exact noon, so 12:00 reads al
    // mediodía.
    if (dt.getHourOfDay() % 12 != 0 || dt.getMinuteOfHour() != 0) {
    	sb.append(hour);
  	}
  	int minute = dt.getMinuteOfHour();
  	if (minute > 0) {
  		sb.append(" ");
  		sb.append(minute);
  	}
  	if (!sb.toString().endsWith(" ")) {
  		sb.append(" ");
  	}
  	sb.append(ampm);

  	String zone = getTimeZoneUtteranceInSpanish(dt);
  	if (zone != null) {
  		sb.append(" hora del " + zone);
  	}

  	int currentDayOfWeek = now.getDayOfWeek();
  	int dayOfWeek = dt.getDayOfWeek();
  	// Check if now and dt are on the same day
  	boolean canUseTodayReference = formatDateTime(now, "yyyy-MM-dd").equals(formatDateTime(dt, "yyyy-MM-dd"));
  	if (canUseTodayReference) {
  	  if (dt.getHourOfDay() < 12) {
  		  sb.insert(0, "esta mañana ");
  	  }
  	  if (dt.getHourOfDay() >= 12 && dt.getHourOfDay() <= 19) {
    		  sb.insert(0, "esta tarde ");    		  
  		}
  	  if (dt.getHourOfDay() > 19) {
  		  sb.insert(0, "esta noche ");
  		}
  	}
  	else if (dt.isAfter(now) && dt.minusDays(7).isBefore(now) && dayOfWeek >= currentDayOfWeek) {
  		sb.append(" este " + formatDateTime(dt, "EEEE", "es"));
  	}
  	else {
    	String month = formatDateTime(dt, "MMMM", "es");
      // Other days read as day number then Spanish month name, for example el 3 de marzo.
      sb.append(String.format(" el %d de %s", dt.getDayOfMonth(), month));
  	}
  	return sb.toString();
  }

  public static String getTimeZoneUtteranceInSpanish(DateTime dt) {
  	// Mirrors getTimeZoneUtterance with Spanish words; other zones return null and the hora del
  	// phrase is left out.
  	String tz = dt.getZone().getID();
  	if ("America/Chicago".equals(tz)) {
  		return "centro";
  	}
  	if ("America/Los_Angeles".equals(tz)) {
  		return "pacifico";
  	}
  	if ("America/New_York".equals(tz)) {
  		return "este";
  	}
  	if ("America/Denver".equals(tz)) {
  		return "la montaña";
  	}
  	return null;  	
  }

}
