package com.melnero.utility.crypto;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melnero.utility.ChildJvm;

import java.io.OutputStream;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PasswordSocketSenderTest {

  @TempDir
  Path dir;

  @Test
  void typedPasswordOpensTheStoreWaitingOnThePort() throws Exception {
    // crypto.properties names melnero.server.jks in the working folder
    ServerKeyStore.createNewStore(dir.resolve("melnero.server.jks").toString(), "socket-pw");
    int port;
    // Port 0 lets the system pick a free port. The probe is closed so a child can bind that port.
    try (ServerSocket probe = new ServerSocket(0)) {
      port = probe.getLocalPort();
    }
    // Both children read the port from the password_socket variable.
    Map<String, String> env = Collections.singletonMap("password_socket", Integer.toString(port));

    // Both children run in dir, so each finds the store by its relative name.
    Process server = ChildJvm.builder(dir.toFile(), null, env, StoreOpener.class.getName()).start();
    Process sender = ChildJvm.builder(dir.toFile(), null, env, PasswordSocketSender.class.getName()).start();
    // Closing the stream after the password line ends the sender's input.
    try (OutputStream in = sender.getOutputStream()) {
      in.write("socket-pw\n".getBytes());
    }
    assertTrue(sender.waitFor(60, TimeUnit.SECONDS));
    assertTrue(server.waitFor(60, TimeUnit.SECONDS));
    String senderOut = new String(sender.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    String serverOut = new String(server.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    // The sender's output serves as the failure message.
    assertEquals(0, sender.exitValue(), senderOut);
    assertTrue(senderOut.contains("done"), senderOut);
    assertTrue(serverOut.contains("Thank you - got password"), serverOut);
    assertTrue(serverOut.contains("OPENED CN=Server"), serverOut);
  }
}
