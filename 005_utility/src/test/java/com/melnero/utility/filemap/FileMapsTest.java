package com.melnero.utility.filemap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FileMapsTest {

  @TempDir
  Path dir;

  private File write(String aName, String aText) throws Exception {
    File file = dir.resolve(aName).toFile();
    Files.write(file.toPath(), aText.getBytes());
    return file;
  }

  /**
   * The file has three lines, but the last one does not match the pattern and is skipped, so the
   * map holds two entries.
   */
  @Test
  void mapReloadsAfterItsFileChanges() throws Exception {
    File file = write("codes.txt", "91786|14\n10001|5\nbad line\n");
    FileBasedMap map = FileBasedMapRegistry.getMap(file.getPath(), "([0-9]+)\\|([0-9]+)\\s*", false);
    // For a path already loaded, the registry returns the same instance and ignores the second
    // pattern.
    assertSame(map, FileBasedMapRegistry.getMap(file.getPath(), "unused", false));
    assertEquals(2, map.getSize());
    assertEquals("14", map.getValue("91786"));

    ReloadableListener listener = new ReloadableListener(map);
    listener.setSleepSeconds(1);
    listener.start();
    write("codes.txt", "91786|15\n");
    // The timestamp is pushed 5 s ahead so the rewrite counts as a change even if it lands in the
    // same timestamp tick as the first write.
    file.setLastModified(file.lastModified() + 5000);
    // With a 1 s sleep, the listener gets many chances within the 30 s limit before the assertions
    // run.
    long end = System.currentTimeMillis() + 30000;
    while (!"15".equals(map.getValue("91786")) && System.currentTimeMillis() < end) {
      Thread.sleep(100);
    }
    listener.interrupt();
    assertEquals("15", map.getValue("91786"));
    // A reload rebuilds the map from the new file rather than merging into it, so keys missing
    // from the file disappear.
    assertNull(map.getValue("10001"));
    // A file that does not exist makes the constructor throw instead of giving an empty map.
    assertThrows(IllegalArgumentException.class, () -> new FileBasedMap(dir.resolve("none").toString(), "(.)(.)", false));
  }

  @Test
  void multiMapKeepsEveryGroupAndGeocodedMapSearchesByDistance() throws Exception {
    File csv = write("zones.csv", "\"835615\",\"EST\",\"1\"\n\"90401\",\"PST\",\"1\"\n");
    FileBasedMultiMap multi = FileBasedMultiMapRegistry.getMap(csv.getPath(), "\"(.*?)\",\"(.*?)\",\"(.*?)\".*", 1, false);
    assertEquals(2, multi.getSize());
    assertEquals("PST", multi.getValue("90401", 2));
    assertEquals("1", multi.getValue("835615", 3));

    String dallas = GeocodedMap.makeGeocodedLine(32.78f, -96.80f, Collections.singletonMap("key", "Dallas, TX"));
    String plano = GeocodedMap.makeGeocodedLine(33.02f, -96.70f, Collections.singletonMap("key", "Plano TX"));
    String austin = GeocodedMap.makeGeocodedLine(30.27f, -97.74f, Collections.singletonMap("key", "Austin"));
    File geo = write("zips.geo", dallas + "\n" + austin + "\n" + plano + "\nnot geo\n");
    GeocodedMap map = GeocodedMapRegistry.getMap(geo.getPath(), false);
    assertEquals(3, map.getSize());
    GeoData center = map.lookup("DALLAS,  tx");
    assertEquals("Dallas, TX", center.getVal("key"));
    List<GeoData> near = map.search(center, 50, 5);
    assertEquals(2, near.size());
    assertEquals("Plano TX", near.get(1).getVal("key"));
    assertTrue(center.getDistance(30.27f, -97.74f) > 150);
    File twins = write("twins.geo", plano + "\n" + plano.replace("Plano", "Allen") + "\n");
    assertEquals(2, GeocodedMapRegistry.getMap(twins.getPath(), false).search(center, 50, 5).size());
  }
}
