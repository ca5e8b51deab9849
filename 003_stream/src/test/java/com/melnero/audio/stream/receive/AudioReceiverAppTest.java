package com.melnero.audio.stream.receive;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AudioReceiverAppTest {

  @TempDir
  Path tmp;

  /**
   * Runs the receiver in its own JVM and returns its exit code. Output goes to receiver.log so
   * that a full pipe cannot stall the child.
   */
  private int exitCode(String... args) throws Exception {
    // Under Maven Surefire the test class path is in surefire.test.class.path. java.class.path is
    // the fallback when the tests run elsewhere.
    List<String> cmd = new ArrayList<>(Arrays.asList(System.getProperty("java.home") + "/bin/java", "-cp",
        System.getProperty("surefire.test.class.path", System.getProperty("java.class.path")),
        AudioReceiverApp.class.getName()));
    cmd.addAll(Arrays.asList(args));
    Process p = new ProcessBuilder(cmd).redirectErrorStream(true)
        .redirectOutput(tmp.resolve("receiver.log").toFile()).start();
    // Bounds the wait, so a receiver that starts serving instead of refusing fails the test
    // instead of hanging it.
    if (!p.waitFor(60, TimeUnit.SECONDS)) {
      p.destroyForcibly();
      throw new AssertionError("receiver did not exit: " + cmd);
    }
    return p.exitValue();
  }

  @Test
  void badInputIsRefusedWithItsExitCode() throws Exception {
    File file = Files.createFile(tmp.resolve("file")).toFile();
    String dir = tmp.toString();
    assertEquals(21, exitCode("-d", tmp.resolve("missing").toString()));
    assertEquals(22, exitCode("-d", file.getPath()));
    assertEquals(102, exitCode("-d", dir, "-p", "port"));
    assertEquals(103, exitCode("-d", dir, "-p", "80"));
  }
}
