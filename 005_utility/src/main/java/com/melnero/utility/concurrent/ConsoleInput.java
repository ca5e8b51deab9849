package com.melnero.utility.concurrent;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.TimeUnit;

/**
Reads a line typed on standard input, giving up after a timeout.
*/
public class ConsoleInput {

  private static final long POLL_MS = 50;

  private final int tries;
  private final int timeout;
  private final TimeUnit unit;

  public ConsoleInput(int aTries, int aTimeout, TimeUnit aUnit) {
    tries = aTries;
    timeout = aTimeout;
    unit = aUnit;
  }

  /**
  Prints the prompt and waits for a line, up to the given number of tries.

  @return the line without its line end, or null when none came in time
  */
  public String readLine(String aPrompt) {
    for (int i = 0; i < tries; ++i) {
      System.out.print(aPrompt);
      System.out.flush();
      String line = readLineWithin(unit.toMillis(timeout));
      if (line != null) {
        return line;
      }
    }
    return null;
  }

  // polls so that the wait ends at the timeout even when nothing is typed
  private static String readLineWithin(long aMillis) {
    ByteArrayOutputStream line = new ByteArrayOutputStream();
    long end = System.currentTimeMillis() + aMillis;
    try {
      InputStream in = System.in;
      while (System.currentTimeMillis() < end) {
        if (in.available() > 0) {
          int c = in.read();
          if (c == '\n') {
            String str = line.toString();
            return str.endsWith("\r") ? str.substring(0, str.length() - 1) : str;
          }
          line.write(c);
        } else {
          Thread.sleep(POLL_MS);
        }
      }
    } catch (IOException ex) {
      return null;
    } catch (InterruptedException ex) {
      Thread.currentThread().interrupt();
    }
    return null;
  }

}
