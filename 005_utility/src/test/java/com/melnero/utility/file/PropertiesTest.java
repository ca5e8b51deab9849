package com.melnero.utility.file;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melnero.utility.security.DESUtility;
import com.sun.management.UnixOperatingSystemMXBean;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PropertiesTest {

  @TempDir
  Path dir;

  private String write(String aName, String aText) throws Exception {
    File file = dir.resolve(aName).toFile();
    // ISO-8859-1 is the encoding Properties.load reads.
    Files.write(file.toPath(), aText.getBytes(StandardCharsets.ISO_8859_1));
    return file.getAbsolutePath();
  }

  @Test
  void readsValuesDefaultsListsAndReloads() throws Exception {
    String path = write("app.properties",
        "store=/tmp/keys\nnet.port=8080\nnet.on=true\nnet.ratio=0.5\nnet.hosts=a|b\\\\|c|d\nnet.ids=3|4\n");
    ReadableProperties props = new ReadableProperties(path, '|');

    // With either the section or the name null, the other alone is the key. Otherwise they join as
    // "net.port".
    assertEquals("/tmp/keys", props.getString("store", null, "x"));
    assertEquals("/tmp/keys", props.getString(null, "store", "x"));
    assertEquals(8080, props.getInt("net", "port", 1));
    assertEquals(8080L, props.getLong("net", "port", 1));
    assertTrue(props.getBoolean("net", "on", false));
    assertEquals(0.5, props.getDouble("net", "ratio", 1), 1e-9);
    assertEquals(Arrays.asList("a", "b|c", "d"), props.getStringList("net", "hosts"));
    assertEquals(Arrays.asList(3L, 4L), props.getLongList("net", "ids"));

    assertEquals("dflt", props.getString("net", "none", "dflt"));
    assertEquals(7, props.getInt("net", "none", 7));
    // A value that cannot be parsed falls back to the default.
    assertEquals(7, props.getInt("net", "hosts", 7));
    assertEquals(2.5f, props.getFloat("net", "none", 2.5f));
    assertFalse(props.hasValue("net", "none"));
    assertEquals(Collections.emptyList(), props.getStringList("net", "none"));

    write("app.properties", "net.port=9090\n");
    props.reload();
    assertEquals(9090, props.getInt("net", "port", 1));
    // reload replaces all contents, so keys no longer in the file vanish.
    assertFalse(props.hasValue("store", null));
    assertEquals(1, new ReadablePropertyWrapper(props).getProperties().size());
  }

  @Test
  void missingFileGivesDefaults() {
    ReadableProperties props = new ReadableProperties(dir.resolve("none.properties").toString(), ',');
    assertTrue(props.getProperties().isEmpty());
    assertEquals("d", props.getString("a", "b", "d"));
  }

  @Test
  void writeablePropertiesSaveAndReadBack() throws Exception {
    String path = dir.resolve("w.properties").toString();
    WriteableProperties props = new WriteableProperties(path, '|');
    props.setString("user", "name", "Ann");
    // Values holding the separator or a backslash must survive the round trip.
    props.setStringList("user", "tags", Arrays.asList("x|y", "z\\"));
    props.addLongToList("user", "ids", 5);
    props.addLongToList("user", "ids", 6);
    props.setInt("user", "gone", 1);
    props.remove("user", "gone");

    ReadableProperties back = new ReadableProperties(path, '|');
    assertEquals("Ann", back.getString("user", "name", null));
    assertEquals(Arrays.asList("x|y", "z\\"), back.getStringList("user", "tags"));
    assertEquals(Arrays.asList(5L, 6L), back.getLongList("user", "ids"));
    assertFalse(back.hasValue("user", "gone"));

    // During a batch, setters write nothing to the file until saveBatch.
    props.startBatch();
    props.setBoolean("user", "admin", true);
    back.reload();
    assertFalse(back.hasValue("user", "admin"));
    props.saveBatch();
    back.reload();
    assertTrue(back.getBoolean("user", "admin", false));
    assertTrue(new WriteableProperties(path, '|').getBoolean("user", "admin", false));
  }

  @Test
  void secureReadablePropertiesDecryptWhenEncryptionIsOn() throws Exception {
    // Both key and value are stored encrypted and read back in clear only while the encryption
    // property is set.
    String path = write("s.properties", DESUtility.encrypt("db.password") + "=" + DESUtility.encrypt("s3cret") + "\n");
    System.setProperty(DESUtility.USE_ENCRYPTION_PROP, "true");
    try {
      assertEquals("s3cret", new SecureReadableProperties(path, '|').getString("db", "password", null));
    } finally {
      // Cleared in finally so later tests do not run with encryption on.
      System.clearProperty(DESUtility.USE_ENCRYPTION_PROP);
    }
    // Without the property, the encrypted key is not found under its plain name.
    assertFalse(new SecureReadableProperties(path, '|').hasValue("db", "password"));
    assertTrue(MelneroProperties.getXmlLangSpec().startsWith(MelneroProperties.getXmlLang()));
    assertEquals(AutotestProperties.AUTOTEST_MODE.TTS, AutotestProperties.autotestMode());
    assertEquals(Collections.emptyList(), AutotestProperties.getPrerecordedPersons());
  }

  @Test
  void stagingPropertiesLeaveNoFileOpen() throws Exception {
    write("staging.properties", "stage.host=s1\n");
    // Needs a Unix-like JVM, the only kind that offers this bean.
    UnixOperatingSystemMXBean os = (UnixOperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean();
    ClassLoader loader = Thread.currentThread().getContextClassLoader();
    // The null parent makes dir the only source, so staging.properties is found there.
    try (URLClassLoader dirLoader = new URLClassLoader(new URL[] {dir.toUri().toURL()}, null)) {
      Thread.currentThread().setContextClassLoader(dirLoader);
      assertEquals("s1", StagingProperties.getInstance().getString("stage", "host", null));
      // Baseline taken after the first load. 50 more getInstance calls must not each leave a
      // descriptor open; 10 is slack for other activity.
      long open = os.getOpenFileDescriptorCount();
      for (int i = 0; i < 50; i++) {
        StagingProperties.getInstance();
      }
      assertTrue(os.getOpenFileDescriptorCount() < open + 10);
    } finally {
      Thread.currentThread().setContextClassLoader(loader);
    }
  }

}
