package com.melnero.utility.usa;

import com.melnero.utility.file.ResourceLoader;
import com.melnero.utility.string.StringUtil;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * An instance of ZipCodeToTimeZoneMap provides a map of US zip codes to time
 * zones.
 * 
 * The map is initialized from a comma-delimited data file named dataFileName,
 * whose first line is a header. The fields used are: 1. the zip code, for
 * example, "90401"; 2. the time zone, for example, "PDT"; 3. whether daylight
 * savings time is observed, "1" meaning yes.
 *
 */
public class ZipCodeToTimeZoneMap {
  private static final Log log = LogFactory.getLog(ZipCodeToTimeZoneMap.class);
  private static final String dataFileName = "zipcodes-and-time-zones.txt";
  

  private static final Map<String, TimeZoneInfo> zip2TimeZone = new HashMap<String, TimeZoneInfo>();

  /*
   * Initialize the zip code to TimeZoneInfo map from a data file named dataFileName.
   */
  static {
    try {
      StringBuilder sb = ResourceLoader.loadTextResource(dataFileName);
      String[] lines = sb.toString().split(StringUtil.LINE_SEPARATOR);
      int count = 0;
      // For each line, create the map entry.
      for (int index = 0; index < lines.length; index++) {
        // The first line is always treated as a header and skipped, even if it holds data.
        if (index == 0) {
          continue; // Skip the header line.
        }
        String line = lines[index];
        if (StringUtil.isNullOrEmpty(line)) {
          continue;
        }
        // Every non-empty data line needs at least three fields. A shorter line throws from this
        // block, and the class then fails to initialize.
        String[] elems = line.split(","); // Assume comma-delimited.
        String zipcode = elems[0].trim();
        String timezone = elems[1].trim();
        String dstObservedStr = elems[2].trim();
        // DST is marked as observed only for the exact field "1", after trimming. Values such as
        // "true" or "yes" give false.
        boolean dstObserved = (dstObservedStr != null && "1".equals(dstObservedStr)) ?
          true : false;
        TimeZoneInfo tzi = new TimeZoneInfo(zipcode, timezone, dstObserved);
        // A repeated zip code replaces the earlier entry but is still counted, so the logged count
        // can exceed the map size.
        zip2TimeZone.put(zipcode, tzi);
        ++count;
      } // for index
      log.info(String.format("loaded %d entries of zip-and-timezone", count));
    } catch (IOException e) {
      log.error("Problem loading a map of zipcodes and time zones", e);
      e.printStackTrace();
    }
  } // static

  /**
   * Given a five-digit zip code, return the associated timezone info.
   * 
   * @param zipcode
   *          a 5-digit US zip code
   * @return an object containing the time zone info for the given zipcode
   */
  public static TimeZoneInfo getTimeZoneInfo(String zipcode) {
    // Lookup is an exact string match against trimmed keys. A code with spaces or a ZIP+4 suffix
    // returns null.
    return zip2TimeZone.get(zipcode);
  }

  /**
   * Given a five-digit zip code, return the associated timezone.
   * 
   * @param zipcode
   *          a 5-digit US zip code
   * @return a human-readable string of the time zone for the given zipcode
   */
  public static String getTimeZone(String zipcode) {
    TimeZoneInfo tzi = getTimeZoneInfo(zipcode);
    return (tzi == null) ? null : tzi.getTimezone();
  }

  /**
   * Given a five-digit zip code, return whether daylight savings time is
   * observed in that timezone.
   * 
   * @param zipcode
   *          a 5-digit US zip code
   * @return true iff the region of the given zipcode has daylight savings time,
   *         or <b>null</b> if the zipcode is unknown
   */
  public static Boolean isDstObserved(String zipcode) {
    TimeZoneInfo tzi = getTimeZoneInfo(zipcode);
    // Returns null for an unknown zip code. Assigning the result straight to a primitive boolean
    // then throws a NullPointerException.
    return (tzi == null) ? null : tzi.isDstObserved();
  }

  /**
   * An instance of TimeZoneInfo contains information about the time zone
   * associated with a zip code.
   *
   */
  public static class TimeZoneInfo {

    private final String zipcode; //!< the 5-digit US zip code
    private final String timezone; //!< the timezone (EST, CDT, PST, etc.)
    private final boolean dstObserved; //!< flag indicating daylight savings time is observed

    /**
     * Constructs a new TimeZoneInfo object.
     *
     * @param aZipcode the 5-digit US zip code
     * @param aTimezone the timezone
     * @param aDstObserved flag indicating daylight savings time is observed
     */
    public TimeZoneInfo(String aZipcode, String aTimezone, boolean aDstObserved) {
      zipcode = aZipcode;
      timezone = aTimezone;
      dstObserved = aDstObserved;
    }

    public String getTimezone() {
      return timezone;
    }

    public boolean isDstObserved() {
      return dstObserved;
    }

    public String getZipcode() {
      return zipcode;
    }

  } // class TimeZoneInfo

} // class ZipCodeToTimeZoneMap
