package com.melnero.utility.crypto;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ServerKeyStoreWizardTest {

  @TempDir
  Path dir;

  /**
   * Feeds the wizard its answers through System.in, one line per prompt, and restores the original
   * stream even if main throws.
   */
  private static void answer(String aAnswers) throws Exception {
    InputStream in = System.in;
    System.setIn(new ByteArrayInputStream(aAnswers.getBytes()));
    try {
      ServerKeyStore.main(new String[0]);
    } finally {
      System.setIn(in);
    }
  }

  @Test
  void createsStoreThenAddsKeyPairAndChangesPassword() throws Exception {
    String path = dir.resolve("melnero.server.jks").toString();
    // The new password is typed twice.
    answer("y\nn\n" + path + "\ny\nfirst-pw\nfirst-pw\n");
    assertTrue(dir.resolve("melnero.server.csr").toFile().isFile());

    // This second run against the existing store opens it with first-pw, adds a key pair with a
    // new CSR, and sets second-pw.
    answer("y\nn\n" + path + "\ny\nfirst-pw\ny\nsecond-pw\nsecond-pw\n");
    // The new CSR must not overwrite the first one: both files start with melnero.server.csr.
    assertEquals(2, dir.toFile().list((d, n) -> n.startsWith("melnero.server.csr")).length);
    assertThrows(RuntimeException.class, () -> new ServerKeyStore(path, "first-pw"));
    ServerKeyStore store = new ServerKeyStore(path, "second-pw");
    // The added key pair's alias is "primary" plus a four-digit counter.
    assertEquals("primary0001", store.getHighestPrimaryAlias());
    // each key pair keeps its own certificate, and both still decrypt
    assertNotEquals(store.getCertificate("primary").getSerialNumber(),
        store.getCertificate("primary0001").getSerialNumber());
    for (String alias : new String[] {"primary", "primary0001"}) {
      // One decryptor must handle data encrypted for either alias.
      byte[] enc = new MelneroEncryptor(store.getCertificate(alias), false).rsaEncryptBytes("hi".getBytes(), alias);
      assertArrayEquals("hi".getBytes(), store.getDecryptor().rsaDecryptBytes(enc));
    }
  }

  @Test
  void keytoolCommandLinesHoldNoPassword() {
    List<String> create = Arrays.asList(BaseKeyStore.getCreateKeyPairCommand("primary", "Server", "s.jks",
        "key-pw", "store-pw", 365));
    List<String> csr = Arrays.asList(BaseKeyStore.getGenerateCSRCommand("primary", "s.jks", "store-pw", "s.csr"));
    // Passwords must never appear as command-line elements, where process listings would show
    // them.
    assertFalse(create.contains("key-pw") || create.contains("store-pw") || csr.contains("store-pw"));
  }
}
