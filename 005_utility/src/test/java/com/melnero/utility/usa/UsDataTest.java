package com.melnero.utility.usa;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.jupiter.api.Test;

class UsDataTest {

  @Test
  void areaCodeStatesZipTimeZonesAndNextHoliday() {
    assertEquals(USState.NY, PhoneAreaCodes.getStateForAreaCode(585));
    assertEquals("Texas", PhoneAreaCodes.getStateNameForAreaCode(214));
    assertEquals("PR", PhoneAreaCodes.getStateCodeForAreaCode(787));
    assertEquals("(NY) Rochester", PhoneAreaCodes.getLocationDescrForAreaCode(585));
    assertNull(PhoneAreaCodes.getStateForAreaCode(555));
    assertEquals("unknown location", PhoneAreaCodes.getLocationDescrForAreaCode(555));

    assertEquals("PST", ZipCodeToTimeZoneMap.getTimeZone("90401"));
    assertTrue(ZipCodeToTimeZoneMap.isDstObserved("10001"));
    assertFalse(ZipCodeToTimeZoneMap.isDstObserved("85004"));
    assertNull(ZipCodeToTimeZoneMap.getTimeZone("00000"));

    assertEquals("Independence Day", HolidayUtil.getNextHoliday("2030/06/20").getUtterance());
    assertEquals("2030/07/04", HolidayUtil.getNextHoliday("2030/07/04").getDateStr());
    HolidayUtil.Holiday next = HolidayUtil.getNextHoliday();
    assertNotNull(next);
    assertTrue(next.getDateStr().compareTo(new SimpleDateFormat("yyyy/MM/dd").format(new Date())) >= 0);
  }
}
