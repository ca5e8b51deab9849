package com.melnero.utility.time;

import java.util.Date;

public class TimeUtility {
	
    private static final String SHORT_SECOND_FORMATTER = "%ds";
    private static final String SHORT_MINUTE_FORMATTER = "%dm %ds";
    private static final String SHORT_HOUR_FORMATTER = "%dh %dm %ds";
    private static final String SHORT_DAY_FORMATTER = "%dd %dh %dm %ds";

    private static final String LONG_SECOND_FORMATTER = "%d seconds";
    private static final String LONG_MINUTE_FORMATTER = "%d minutes %d seconds";
    private static final String LONG_HOUR_FORMATTER = "%d hours %d minutes %d seconds";
    private static final String LONG_DAY_FORMATTER = "%d days %d hours %d minutes %d seconds";

	
	/**
	 * 
	 * @param time in milliseconds
	 * @param shortForm {@code true} for a format like <i>2d 2h 21m 10s</i>,  
	 *                   or {@code false} for a longer format like <i>2 hours 21 minutes 10 seconds</i>
	 * @return the formatted string
	 */
	public static String getTimeString(long time, boolean shortForm) {
		// Milliseconds are truncated. 8470000 ms gives 8470 s, then 141 min 10 s, then "2h 21m
		// 10s". A larger unit appears only once it is nonzero.
		String result = null;
		  time = time / 1000;  // get rid of millisecs
	      long minutes = time / 60;
		  long seconds = time % 60;
		  // Negative input keeps its sign in every field, so -70000 ms gives "-1m -10s".
		  if (minutes == 0) {
		    // show 10s
			String sFormat = shortForm ? SHORT_SECOND_FORMATTER : LONG_SECOND_FORMATTER;
			result = String.format(sFormat, seconds); 
		  } 
		  else if (minutes < 60) {
		    // show 21m 10s
			String mFormat = shortForm ? SHORT_MINUTE_FORMATTER : LONG_MINUTE_FORMATTER;
		    result = String.format(mFormat, minutes, seconds); 
		  }
		  else {
		    // show 2h 21m 10s
		    long hours = minutes / 60;
			minutes = minutes % 60;
			if (hours < 24) {
				String hFormat = shortForm ? SHORT_HOUR_FORMATTER : LONG_HOUR_FORMATTER;
			    result = String.format(hFormat, hours, minutes, seconds); 
			}
			else {
			    // show 2d 2h 21m 10s
				String dFormat = shortForm ? SHORT_DAY_FORMATTER : LONG_DAY_FORMATTER;
			    long days = hours / 24;
				hours = hours % 24;
			    result = String.format(dFormat, days, hours, minutes, seconds); 
			}
		  }

	    return result;
	}
	
	/**
	 * 
	 * @param epoch a date in seconds since the epoch
	 * @return the corresponding {@code Date}
	 */
	public static Date convertEpochToDate(long epoch) {
		// The product is long, so 1 becomes 1000 ms.
		return new Date(1000*epoch);
	}

}
