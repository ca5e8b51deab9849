package com.melnero.utility.usa;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.commons.logging.LogFactory;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class UsDataTest {

  @TempDir
  Path dir;

  @Test
  void areaCodeStatesZipTimeZonesAndNextHoliday() throws Exception {
    assertEquals(USState.NY, PhoneAreaCodes.getStateForAreaCode(585));
    assertEquals("Texas", PhoneAreaCodes.getStateNameForAreaCode(214));
    assertEquals("PR", PhoneAreaCodes.getStateCodeForAreaCode(787));
    assertEquals("(NY) Rochester", PhoneAreaCodes.getLocationDescrForAreaCode(585));
    // An unknown area code gives null for the state and a fixed text for the description.
    assertNull(PhoneAreaCodes.getStateForAreaCode(555));
    assertEquals("unknown location", PhoneAreaCodes.getLocationDescrForAreaCode(555));

    assertEquals("PST", ZipCodeToTimeZoneMap.getTimeZone("90401"));
    assertTrue(ZipCodeToTimeZoneMap.isDstObserved("10001"));
    // 85004 is in Arizona, which observes no daylight saving time.
    assertFalse(ZipCodeToTimeZoneMap.isDstObserved("85004"));
    assertNull(ZipCodeToTimeZoneMap.getTimeZone("00000"));

    assertEquals("Independence Day", HolidayUtil.getNextHoliday("2030/06/20").getUtterance());
    // A date that is itself a holiday returns that holiday.
    assertEquals("2030/07/04", HolidayUtil.getNextHoliday("2030/07/04").getDateStr());
    // Only the yyyy/MM/dd form is accepted; dashes give null.
    assertNull(HolidayUtil.getNextHoliday("2030-06-20"));
    HolidayUtil.Holiday next = HolidayUtil.getNextHoliday();
    assertNotNull(next);
    // yyyy/MM/dd strings sort in date order, so comparing the strings compares the dates.
    assertTrue(next.getDateStr().compareTo(new SimpleDateFormat("yyyy/MM/dd").format(new Date())) >= 0);

    // a holiday file of its own, with a line that has no name
    Files.write(dir.resolve("holidays.txt"), "2030/05/01\n2030/07/04,Independence Day\n".getBytes());
    // The temp directory comes first, so its holidays.txt wins. The platform parent does not see
    // the application classpath, so HolidayUtil's and commons-logging's locations must be listed.
    URL[] cp = {dir.toUri().toURL(), HolidayUtil.class.getProtectionDomain().getCodeSource().getLocation(),
        LogFactory.class.getProtectionDomain().getCodeSource().getLocation()};
    ClassLoader prior = Thread.currentThread().getContextClassLoader();
    try (URLClassLoader loader = new URLClassLoader(cp, ClassLoader.getPlatformClassLoader())) {
      // The loader is set as context loader too, and always restored, so the file is found through
      // either loader.
      Thread.currentThread().setContextClassLoader(loader);
      // Loaded and initialised afresh in the new loader, so its data is read from this path and
      // not reused from the class already loaded here.
      Object found = Class.forName(HolidayUtil.class.getName(), true, loader)
          .getMethod("getNextHoliday", String.class).invoke(null, "2030/04/20");
      // Reflection is used because the class from the other loader differs from HolidayUtil here,
      // and a cast would fail. The nameless May line must not be returned.
      assertEquals("Independence Day", found.getClass().getMethod("getUtterance").invoke(found));
    } finally {
      Thread.currentThread().setContextClassLoader(prior);
    }
  }
}
