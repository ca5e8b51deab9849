package com.melnero.utility.crypto;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melnero.utility.ChildJvm;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MelneroCryptoTest {

  /** The stand-in CA of stubs/ca, whose certificate and CRL are on the test classpath. */
  static final String CA_STORE = "../stubs/ca/Melnero-CA.p12";

  @TempDir
  Path dir;

  /**
   * Signs the CSR with the CA store through keytool, giving a certificate valid for 30 days.
   * Returns aCert so calls can be chained.
   */
  static File signWithStandInCa(File aCsr, File aCert) throws Exception {
    int rc = BaseKeyStore.executeCommand(new String[] {"keytool", "-gencert", "-keystore", CA_STORE,
        "-storepass", "changeit", "-alias", "melnero-ca", "-infile", aCsr.getPath(),
        "-outfile", aCert.getPath(), "-validity", "30"});
    // A nonzero keytool exit would otherwise show up only as obscure failures later.
    assertEquals(0, rc);
    return aCert;
  }

  @Test
  void payloadForCaSignedCertificateIsDecryptedByTheStore() throws Exception {
    String store = dir.resolve("melnero.server.jks").toString();
    File csr = ServerKeyStore.createNewStore(store, "store-pass");
    File cert = signWithStandInCa(csr, dir.resolve("melnero.server.crt").toFile());

    byte[] secret = "card 4111 1111".getBytes();
    // Encrypts with nothing but the CA-signed certificate file. Only the store's private key can
    // decrypt the result.
    byte[] encrypted = new MelneroEncryptor(cert.getPath()).rsaEncryptBytes(secret, "note");
    ServerKeyStore keyStore = new ServerKeyStore(store, "store-pass");
    RsaPayload payload = keyStore.getDecryptor().rsaDecryptPayload(encrypted);
    assertArrayEquals(secret, payload.getData());
    assertEquals("note", payload.getDesc());

    // the store's own certificate is self-signed, not signed by the CA: refused
    assertFalse(MelneroCertificateValidator.INSTANCE.isValid(keyStore.getCertificate()));
    assertTrue(MelneroCertificateValidator.INSTANCE.isValid(MelneroEncryptor.loadCertificate(cert.getPath())));
    assertThrows(RuntimeException.class, keyStore::getServerEncryptor);
  }

  @Test
  void changingThePasswordKeepsTheCertificateChain() throws Exception {
    String store = dir.resolve("melnero.server.jks").toString();
    File cert = signWithStandInCa(ServerKeyStore.createNewStore(store, "store-pass"), dir.resolve("s.crt").toFile());
    // the CA's reply: the certificate and the CA's
    Path reply = dir.resolve("reply.pem");
    // Writes the signed certificate first, then appends the CA's, so the reply runs from leaf to
    // CA.
    Files.write(reply, Files.readAllBytes(cert.toPath()));
    Files.write(reply, Files.readAllBytes(Path.of("../stubs/ca/Melnero-CA.crt")), StandardOpenOption.APPEND);
    // -storepass:env takes the password from the named environment variable instead of the command
    // line.
    assertEquals(0, BaseKeyStore.executeCommand(new String[] {"keytool", "-importcert", "-noprompt", "-keystore", store,
        "-storepass:env", BaseKeyStore.STORE_PASS_ENV, "-alias", "primary", "-file", reply.toString()},
        BaseKeyStore.STORE_PASS_ENV, "store-pass"));
    // The chain is the server certificate plus the CA certificate.
    assertEquals(2, new ServerKeyStore(store, "store-pass").store.getCertificateChain("primary").length);

    assertTrue(new ServerKeyStore(store, "store-pass").changePassword("store-pass", "new-pass"));
    // The password change must rewrite the store without losing the imported chain.
    assertEquals(2, new ServerKeyStore(store, "new-pass").store.getCertificateChain("primary").length);
  }

  @Test
  void payloadWithoutDescriptionIsSerialized() {
    RsaPayload payload = new RsaPayload();
    payload.setData("hi".getBytes());
    // A missing description comes back as an empty string, not null.
    assertEquals("", RsaPayload.parsePayload(payload.toBytes()).getDesc());
  }

  private static int openSslCa(Path aCaDir, String... aArgs) throws Exception {
    List<String> cmd = new ArrayList<>(Arrays.asList("openssl", "ca", "-config", "ca.cnf"));
    cmd.addAll(Arrays.asList(aArgs));
    // Runs in the copied CA folder, so the relative paths in ca.cnf resolve there. inheritIO sends
    // openssl's output to the test log.
    return new ProcessBuilder(cmd).directory(aCaDir.toFile()).inheritIO().start().waitFor();
  }

  @Test
  void certificateRevokedByTheCaIsRefused() throws Exception {
    File csr = ServerKeyStore.createNewStore(dir.resolve("melnero.server.jks").toString(), "store-pass");
    File cert = signWithStandInCa(csr, dir.resolve("melnero.server.crt").toFile());
    // accepted while the CRL (the shipped, empty one) does not name it
    assertTrue(MelneroCertificateValidator.INSTANCE.isValid(MelneroEncryptor.loadCertificate(cert.getPath())));

    Path ca = Files.createDirectory(dir.resolve("ca"));
    // Works on a copy, so revoking and regenerating the CRL leave the shipped CA files untouched
    // for other tests.
    for (File f : new File(CA_STORE).getParentFile().listFiles()) {
      Files.copy(f.toPath(), ca.resolve(f.getName()));
    }
    // -revoke records the certificate in the copied CA database, and -gencrl then writes a CRL
    // naming it.
    assertEquals(0, openSslCa(ca, "-revoke", cert.getPath()));
    assertEquals(0, openSslCa(ca, "-gencrl", "-out", "Melnero-CRL.pem"));

    // a new JVM loads the new CRL, ahead of the shipped one on the classpath
    Process p = ChildJvm.builder(dir.toFile(), ca.toString(), Collections.emptyMap(),
        CertificateCheck.class.getName(), cert.getPath()).start();
    // Drains the output before waitFor, so a full pipe cannot block the child.
    String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    assertTrue(p.waitFor(60, TimeUnit.SECONDS));
    assertTrue(out.contains("isValid=false"), out);
  }

  @Test
  void passwordAesForBytesAndFiles() throws Exception {
    byte[] data = "recording 17".getBytes();
    byte[] encrypted = MelneroCrypto.passwordEncryptBytes(data, "pw-1");
    assertArrayEquals(data, MelneroCrypto.passwordDecryptBytes(encrypted, "pw-1"));
    // A wrong password yields null rather than an exception or garbage.
    assertNull(MelneroCrypto.passwordDecryptBytes(encrypted, "pw-2"));

    File src = dir.resolve("a.bin").toFile();
    File enc = dir.resolve("a.enc").toFile();
    File out = dir.resolve("a.out").toFile();
    Files.write(src.toPath(), data);
    MelneroCrypto.passwordEncryptFile(src, enc, "pw-1");
    assertFalse(MelneroCrypto.passwordDecryptFile(enc, out, "pw-2"));
    // A failed decrypt must leave no partial output file behind.
    assertFalse(out.exists());
    assertTrue(MelneroCrypto.passwordDecryptFile(enc, out, "pw-1"));
    assertArrayEquals(data, Files.readAllBytes(out.toPath()));
  }
}
