package com.melnero.utility.snmp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melnero.utility.ChildJvm;

import com.sun.management.UnixOperatingSystemMXBean;

import java.lang.management.ManagementFactory;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SendSnmpTest {

  @TempDir
  Path dir;

  /** Settings ahead of the shipped melnero.properties: the trap target is a port of this test. */
  static String settingsFor(Path aDir, DatagramSocket aTarget, String aMore) throws Exception {
    // The port comes from a socket bound to port 0, so each run gets a free port. The directory is
    // returned to serve as the child's classpath.
    Files.write(aDir.resolve("melnero.properties"), ("defaults.targetAddress=udp:127.0.0.1/"
        + aTarget.getLocalPort() + "\nruntime.server.name=box-7\n" + aMore).getBytes());
    return aDir.toString();
  }

  static String receive(DatagramSocket aSocket) throws Exception {
    // A datagram longer than 4096 bytes would be cut to the buffer.
    DatagramPacket packet = new DatagramPacket(new byte[4096], 4096);
    aSocket.receive(packet);
    // ISO-8859-1 maps every byte to one char, so text inside the binary packet can be found with
    // contains.
    return new String(packet.getData(), 0, packet.getLength(), StandardCharsets.ISO_8859_1);
  }

  @Test
  void commandSendsTheTrapAndEnds() throws Exception {
    try (DatagramSocket target = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
      // A trap that never arrives fails the test after 60 s instead of hanging it.
      target.setSoTimeout(60000);
      String cp = settingsFor(dir, target, "");
      for (Class<?> tool : new Class<?>[] {SendSNMP.class, SendSNMPOld.class}) {
        // Output is discarded so a chatty child cannot fill the pipe and stall.
        Process p = ChildJvm.builder(dir.toFile(), cp, Collections.emptyMap(), tool.getName(), "disk nearly full")
            .redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        String trap = receive(target);
        assertTrue(trap.contains("public"), trap);
        assertTrue(trap.contains("disk nearly full"), trap);
        // "box-7" comes from runtime.server.name written by settingsFor.
        assertTrue(trap.contains("box-7"), trap);
        assertTrue(p.waitFor(60, TimeUnit.SECONDS), tool + " still runs");
        assertEquals(0, p.exitValue());
      }
    }

    // in this JVM, to the shipped target: each send lets go of its socket
    UnixOperatingSystemMXBean os = (UnixOperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean();
    // The first sends load classes and may open files that stay open, so they happen before the
    // count is taken.
    SendSNMP.send("warm up");
    SendSNMPOld.send("warm up");
    long before = os.getOpenFileDescriptorCount();
    for (int i = 0; i < 10; i++) {
      SendSNMP.send("disk nearly full");
      SendSNMPOld.send("disk nearly full");
    }
    // 20 sends. A leaked socket per send would add about 20 descriptors, while the margin of 5
    // absorbs unrelated ones.
    assertTrue(os.getOpenFileDescriptorCount() - before < 5, "open files grew");
  }
}
