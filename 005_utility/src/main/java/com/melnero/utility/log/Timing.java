/*
 * Measures elapsed time from a System.nanoTime start value and reports it in milliseconds, writing
 * to a log named "timing" so it can be configured apart from other logging. Callers take a start
 * from startTime, do the work, then pass that start to an elapsed-time or logging method. The
 * logging variants either write at info, or, given a threshold, write at warn when the time
 * reaches it and at debug otherwise.
 */
package com.melnero.utility.log;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Utility class to assist with timings for profiling purposes.
 */
public final class Timing {

  private static final Log log = LogFactory.getLog("timing");
  private static final long NANOS_TO_MILLIS = 1000000L;
  
  public static long startTime() {
    // The value only has meaning as a difference from a later reading in the same process.
    return System.nanoTime();
  }
  
  /**
   * Integer division truncates, so 1,999,999 elapsed nanoseconds give 1 ms.
   */
  public static long ellapsedTime(long aStart)
  {
    long now = System.nanoTime();
    long ellapsedNanos = now - aStart;
    return ellapsedNanos / NANOS_TO_MILLIS;
  }
  
  /**
   * Keeps the fraction, so 1,500,000 nanoseconds give 1.5 ms.
   */
  public static float ellapsedFractionalTime(long aStart)
  {
    long now = System.nanoTime();
    long ellapsedNanos = now - aStart;
    return (float)ellapsedNanos / (float)NANOS_TO_MILLIS;
  }
  
  public static void logEllapsedTime(String aName, long aStart) {
    // The clock is read and the message built only when info is enabled.
    if (log.isInfoEnabled()) {
      long time = ellapsedTime(aStart);
      log.info(aName + " " + time + "ms");
    }
  }

  
  public static void logEllapsedTime(String aPrefix, String aName, long aStart) {
    if (log.isInfoEnabled()) {
      long time = ellapsedTime(aStart);
      log.info(aPrefix + " " + aName + " " + time + "ms");
    }
  }
  
  /**
   * Nothing is logged, and the clock is not read, unless warn is enabled; a time exactly equal to
   * aMin is logged at warn.
   */
  public static void logEllapsedTime(String aName, long aStart, long aMin) {
    if (log.isWarnEnabled()) {
      long time = ellapsedTime(aStart);
      if (time >= aMin) {
        log.warn(aName + " " + time + "ms");
      } else if (log.isDebugEnabled()) {
        log.debug(aName + " " + time + "ms");
      }
    }
  }
  
  
  public static void logEllapsedTime(String aPrefix, String aName, long aStart, long aMin) {
    if (log.isWarnEnabled()) {
      long time = ellapsedTime(aStart);
      if (time >= aMin) {
        log.warn(aPrefix + " " + aName + " " + time + "ms");
      } else if (log.isDebugEnabled()) {
        log.debug(aPrefix + " " + aName + " " + time + "ms");
      }
    }
  }
}
