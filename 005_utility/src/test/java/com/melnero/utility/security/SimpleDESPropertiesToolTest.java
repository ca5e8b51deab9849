package com.melnero.utility.security;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melnero.utility.ChildJvm;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SimpleDESPropertiesToolTest {

  @TempDir
  Path dir;

  private static Properties load(File aFile) throws Exception {
    Properties props = new Properties();
    try (FileInputStream in = new FileInputStream(aFile)) {
      props.load(in);
    }
    return props;
  }

  @Test
  void encWritesEncryptedCopyAndDecRestoresIt() throws Exception {
    File plain = dir.resolve("app.properties").toFile();
    Properties props = new Properties();
    props.setProperty("db.user", "alice");
    props.setProperty("db.password", "s3cret");
    try (FileOutputStream out = new FileOutputStream(plain)) {
      props.store(out, null);
    }

    // "enc" writes a copy with "_enc" appended next to the input and leaves the input unchanged.
    SimpleDESPropertiesTool.main(new String[] {"enc", plain.getPath()});
    File enc = dir.resolve("app.properties_enc").toFile();
    Properties encrypted = load(enc);
    assertEquals(props, load(plain));
    assertEquals(2, encrypted.size());
    assertFalse(encrypted.containsKey("db.user"));
    // Names are encrypted as well as values. The lookup only works because encrypting the same
    // name twice gives the same text.
    assertEquals("alice", DESUtility.decrypt(encrypted.getProperty(DESUtility.encrypt("db.user"))));

    // "dec" appends "_dec" to the name it is given, so app.properties_enc becomes
    // app.properties_enc_dec.
    SimpleDESPropertiesTool.main(new String[] {"dec", enc.getPath()});
    File dec = dir.resolve("app.properties_enc_dec").toFile();
    assertTrue(dec.isFile());
    assertEquals(props, load(dec));
  }

  @Test
  void keyFromTheEnvironmentReplacesTheBuiltInOne() throws Exception {
    File plain = dir.resolve("app.properties").toFile();
    Files.writeString(plain.toPath(), "db.user=alice\n");
    // The key has to reach the tool through its environment, which a running JVM cannot change for
    // itself, so the tool runs in a child JVM.
    Process p = ChildJvm.builder(dir.toFile(), null, Map.of(DESUtility.KEY_ENV, "9db626bfb3c4ab8f"),
        SimpleDESPropertiesTool.class.getName(), "enc", plain.getPath()).start();
    // Draining the child's output keeps it from blocking on a full pipe before waitFor returns.
    p.getInputStream().readAllBytes();
    assertEquals(0, p.waitFor());
    Properties encrypted = load(dir.resolve("app.properties_enc").toFile());
    assertEquals(1, encrypted.size());
    // With the other key, the entry name no longer matches what DESUtility.encrypt gives in this
    // JVM.
    assertFalse(encrypted.containsKey(DESUtility.encrypt("db.user")));
  }
}
