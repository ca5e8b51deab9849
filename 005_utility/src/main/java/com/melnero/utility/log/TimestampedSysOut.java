/*
 * Prints the given text to standard output, prefixed by the current local time to the millisecond.
 */
package com.melnero.utility.log;

import java.text.SimpleDateFormat;
import java.util.Date;

public class TimestampedSysOut {
  public static void println(String s) {
    System.out.println( String.format("%s %s",
                                      new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date()),
                                      s));
  }

}
