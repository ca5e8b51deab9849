package com.melnero.utility.time;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melnero.utility.date.DateUtils;

import java.util.Date;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.Duration;
import org.joda.time.Interval;
import org.junit.jupiter.api.Test;

class TimeUtilitiesTest {

  @Test
  void durationsDatesAndUtterances() {
    // 5999 ms shows as 5s. The remaining 999 ms are dropped, not rounded up.
    assertEquals("2d 3h 4m 5s", TimeUtility.getTimeString(((2 * 24 + 3) * 60 + 4) * 60000L + 5999, true));
    assertEquals("4 minutes 5 seconds", TimeUtility.getTimeString(245000, false));
    // The argument is in seconds: 86400 s becomes 86400000 ms.
    assertEquals(new Date(86400000L), TimeUtility.convertEpochToDate(86400));
    // Noon UTC on 1 Jan 1970, a Thursday. Noon keeps the same date in every zone from UTC-11 to
    // UTC+11.
    assertEquals("thu", DateUtils.getDow(new Date(12 * 3600000L), true).substring(0, 3));

    DateTime dt = JodaTimeUtil.toDateTime("2030-07-04T13:05:00[America/Chicago]");
    assertEquals(DateTimeZone.forID("America/Chicago"), dt.getZone());
    assertEquals("2030-07-04T13:05:00[America/Chicago]", JodaTimeUtil.toString(dt));
    assertEquals("2030-07-04T13:05:00-05:00", JodaTimeUtil.toString(JodaTimeUtil.toDateTime("2030-07-04T13:05:00-05:00")));
    DateTime now = JodaTimeUtil.toDateTime("2030-07-01T09:00:00[America/Chicago]");
    // 13:05 is spoken as "1 5 PM". From Monday 1 July the 4th is "this Thursday", but a later
    // "now" gets the date instead.
    assertEquals("1 5 PM Central this Thursday", JodaTimeUtil.getUtterance(dt, now));
    assertEquals("1 5 PM Central on July 4th", JodaTimeUtil.getUtterance(dt, dt.plusDays(1)));
    assertEquals("11th", JodaTimeUtil.getOrdinalDayOfMonth(11));
    assertEquals("22nd", JodaTimeUtil.getOrdinalDayOfMonth(22));

    Duration d = JodaTimeUtil.toDuration("PT1H30M");
    // 1 h 30 min is 5400 s.
    assertEquals(5400, JodaTimeUtil.toSeconds(d));
    assertEquals("PT1H30M", JodaTimeUtil.toString(d));
    Interval i = JodaTimeUtil.toInterval("2030-07-04T13:05:00-05:00/2030-07-04T14:05:00-05:00");
    assertEquals(3600, JodaTimeUtil.toSeconds(i));
    assertTrue(JodaTimeUtil.toResQString(d).startsWith(":duration{"));
    assertEquals(86400, JodaTimeUtil.toSeconds(JodaTimeUtil.toInterval("TODAY")));
  }
}
