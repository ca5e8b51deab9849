package com.melnero.utility.concurrent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.io.PrintStream;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class ConsoleInputTest {

  /**
   * Captured when the test instance is built, so restore can put back whatever a test replaced.
   */
  private final InputStream stdin = System.in;
  private final PrintStream stdout = System.out;

  @AfterEach
  void restore() {
    System.setIn(stdin);
    System.setOut(stdout);
  }

  @Test
  void givesTheTypedLineAfterThePrompt() {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    System.setOut(new PrintStream(out, true));
    // The CRLF must be stripped. The second ConsoleInput still gets "next", so the first may not
    // consume past its own line.
    System.setIn(new ByteArrayInputStream("s3cret pass\r\nnext\n".getBytes()));
    assertEquals("s3cret pass", new ConsoleInput(1, 20, TimeUnit.SECONDS).readLine("Password:"));
    assertEquals("next", new ConsoleInput(1, 20, TimeUnit.SECONDS).readLine("Again:"));
    // Each prompt is printed once, with no line break.
    assertEquals("Password:Again:", out.toString());
  }

  @Test
  void givesNullWhenNothingIsTypedInTime() throws Exception {
    System.setOut(new PrintStream(new ByteArrayOutputStream(), true));
    try (PipedOutputStream typing = new PipedOutputStream()) {
      System.setIn(new PipedInputStream(typing));
      // The text has no newline, so it never completes a line.
      typing.write("partial".getBytes());
      long start = System.nanoTime();
      // 2 tries of 300 ms give null only after about 600 ms. The check uses 550 to allow timing
      // slack.
      assertNull(new ConsoleInput(2, 300, TimeUnit.MILLISECONDS).readLine("Password:"));
      assertTrue(TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - start) >= 550);
    }
  }

}
