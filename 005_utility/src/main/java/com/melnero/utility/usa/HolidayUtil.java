package com.melnero.utility.usa;

import com.melnero.utility.file.ResourceLoader;
import com.melnero.utility.string.StringUtil;

import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Holiday data is loaded once, when the class initializes. The list is then only read, and lookups
 * rely on it being sorted by date string.
 */
public class HolidayUtil {
  private static final Log log = LogFactory.getLog(HolidayUtil.class);
  private static final String dataFileName = "holidays.txt";
  

  private static final List<Holiday> holidays = new ArrayList<Holiday>();

  /*
   * Initialize the holiday info from a data file named dataFileName.
   */
  static {
    try {
      StringBuilder sb = ResourceLoader.loadTextResource(dataFileName);
      log.info("Loaded holiday data from " + dataFileName + " of length " + sb.length());
      // "\r\n" is tried before the single-character breaks, so a CRLF ending counts as one break.
      // It splits into one line rather than a line plus an empty one.
      String[] lines = sb.toString().split("\\r\\n|[\\n\\v\\f\\r\\x85\\u2028\\u2029]");
      log.info("Number of lines in " + dataFileName + " is " + lines.length);
      int count = 0;
      // For each line, create a holiday entry.
      for (int index = 0; index < lines.length; index++) {
        String line = lines[index];
        // Skip over null lines or comments.
        if (StringUtil.isNullOrEmpty(line) || line.startsWith("#")) {
          continue;
        }
        // Only the first two fields are used. Extra fields are ignored, and a holiday name
        // containing a comma is cut at that comma.
        String[] elems = line.split(","); // Assume comma-delimited.
        if (elems.length < 2) { // Skip over lines without a date and a name.
          continue;
        }
        String dateStr = elems[0].trim();
        String nameOfHoliday = elems[1].trim();
        Holiday holiday = new Holiday(dateStr, nameOfHoliday);
        holidays.add(holiday);
        ++count;
      } // for index
      // The dates are zero-padded "yyyy/MM/dd", so string order matches calendar order. For
      // example, "2020/01/05" sorts before "2020/11/05".
      Collections.sort(holidays); // Sort by the dateStr.
      log.info(String.format("Loaded %,d holidays", count));
      log.debug(new Dummy().toString());
    } catch (IOException e) {
      log.error("Problem loading a list of holidays", e);
      e.printStackTrace();
    }
  } // static

  /**
   * Get the next upcoming holiday from the current date, including today.
   * 
   * @return the Holiday object for the next upcoming holiday
   */
  public static Holiday getNextHoliday() {
    DateFormat df = new SimpleDateFormat("yyyy/MM/dd");
    Date now = new Date();
    String today = df.format(now);

    List<Holiday> futureHolidays = new ArrayList<Holiday>();
    for (Holiday h : holidays) {
      // A holiday dated today parses to midnight, which is not after the current time, so it is
      // matched by string instead. The break is valid only because the list is sorted: every
      // earlier entry was in the past and added nothing.
      if (today.equals(h.getDateStr())) {
        futureHolidays.add(h);
        break;
      }
      Date aHoliday;
      try {
        aHoliday = df.parse(h.getDateStr());
        // A date that does not parse is logged and skipped rather than stopping the search.
        if (aHoliday.after(now)) {
          futureHolidays.add(h);
        }
      } catch (ParseException e) {
        log.error(String.format("failed to parse the date (%s) of a holiday", h.getDateStr()), e);
      }
    }
    if (futureHolidays.size() > 1) {
      Collections.sort(futureHolidays); // Sort by the dateStr.
    }
    // Returns null when no holiday falls on or after today.
    return futureHolidays.isEmpty() ? null : futureHolidays.get(0);
  }
  
  /**
   * Get the next upcoming holiday from the given date, including the given date.
   * 
   * @param today the date (YYYY/MM/DD) from which to consider potential holidays
   * @return the Holiday object for the next upcoming holiday, or null if there is none or today is not such a date
   */
  public static Holiday getNextHoliday(String today) {
    DateFormat df = new SimpleDateFormat("yyyy/MM/dd");
    Date now = null;
    try {
      // The given date must match "yyyy/MM/dd" exactly for the string equality check below to
      // work. A date like "2020/1/5" parses but will never equal a stored date string.
      now = df.parse(today);
    } catch (ParseException e) {
      log.error(String.format("failed to parse the date (%s)", today), e);
      return null;
    }

    List<Holiday> futureHolidays = new ArrayList<Holiday>();
    for (Holiday h : holidays) {
      if (today.equals(h.getDateStr())) {
        futureHolidays.add(h);
        break;
      }
      Date aHoliday;
      try {
        aHoliday = df.parse(h.getDateStr());
        // Here "now" is midnight of the given date, so after() excludes that same day. The
        // equality check above covers it.
        if (aHoliday.after(now)) {
          futureHolidays.add(h);
        }
      } catch (ParseException e) {
        log.error(String.format("failed to parse the date (%s) of a holiday", h.getDateStr()), e);
      }
    }
    if (futureHolidays.size() > 1) {
      Collections.sort(futureHolidays); // Sort by the dateStr.
    }
    return futureHolidays.isEmpty() ? null : futureHolidays.get(0);
  }

  /**
   * An instance of Holiday contains information about a holiday according to a
   * common US calendar.
   */
  public static class Holiday implements Comparable<Holiday> {

    private final String dateStr; //!< the date (YYYY/MM/DD) of the holiday
    private final String utterance;

    /**
     * Constructs a new Holiday object.
     *
     * @param aUtterance the name of the holiday
     * @param aDateStr the date (YYYY/MM/DD) of the holiday
     */
    public Holiday(String aDateStr, String aUtterance) {
      dateStr = aDateStr;
      utterance = aUtterance;
    }

    public String getUtterance() {
      return utterance;
    }

    
    public String getDateStr() {
      return dateStr;
    }

    @Override
    public int compareTo(final Holiday other) {
      if (this == other)
        return 0;
      if (other == null)
        return -1;
      if (getClass() != other.getClass())
        return -1;
      // A null date sorts before a non-null date.
      if (this.getDateStr() == null && other.getDateStr() != null)
        return -1;
      return this.getDateStr().compareTo(other.getDateStr());
    } // compareTo

  } // class Holiday

  private static class Dummy {
    @Override
    public String toString() {
      return "Dummy " + 
        "[]";
    }
  }
  
} // class HolidayUtil
