package com.melnero.utility.monitor;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melnero.utility.ChildJvm;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MemoryMonitorTest {

  @TempDir
  Path dir;

  @Test
  void heapUseOverTheThresholdSendsATrap() throws Exception {
    try (DatagramSocket target = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
      // The 60 s limit makes the test fail, not block, if no trap is ever sent.
      target.setSoTimeout(60000);
      // A threshold of 0.001 percent is exceeded by any heap use, and the 200 ms interval makes
      // the first check come quickly.
      Files.write(dir.resolve("melnero.properties"), ("defaults.targetAddress=udp:127.0.0.1/" + target.getLocalPort()
          + "\nutil-memory.heapMemoryThresholdInPercentage=0.001\nutil-memory.threadSleepIntervalInMs=200\n")
          .getBytes());
      Process p = ChildJvm.builder(dir.toFile(), dir.toString(), Collections.emptyMap(), Memory.class.getName())
          .redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
      try {
        DatagramPacket packet = new DatagramPacket(new byte[4096], 4096);
        target.receive(packet);
        // ISO-8859-1 maps every byte to one character, so binary parts of the trap cannot break
        // decoding.
        String trap = new String(packet.getData(), 0, packet.getLength(), StandardCharsets.ISO_8859_1);
        assertTrue(trap.contains("over limit (0.0%)"), trap);
      } finally {
        // destroy runs in finally so the child does not outlive a failed test.
        p.destroy();
      }
    }
  }

  @Test
  void threadDumpListsTheCurrentThread() {
    StringWriter out = new StringWriter();
    Threads.dumpThreadInfo(new PrintWriter(out));
    assertTrue(out.toString().contains("Thread: " + Thread.currentThread().getName()));
    assertTrue(Threads.getTotalThreadCount() > 0);
  }
}
