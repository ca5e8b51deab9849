package com.melnero.utility;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/** Starts a class of the test classpath in a JVM of its own, the way the README's start commands do. */
public final class ChildJvm {

  private ChildJvm() {
  }

  public static ProcessBuilder builder(File aWorkDir, String aExtraCp, Map<String, String> aEnv,
      String aMainClass, String... aArgs) throws IOException {
    // Prefers the classpath Surefire publishes for the tests. java.class.path is the fallback when
    // the tests run outside Surefire.
    String cp = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
    if (aExtraCp != null) {
      // Extra entries go first, so their resources win over same-named ones further along the test
      // classpath.
      cp = aExtraCp + File.pathSeparator + cp;
    }
    List<String> cmd = new ArrayList<>(Arrays.asList(
        new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp", cp, aMainClass));
    cmd.addAll(Arrays.asList(aArgs));
    // Merges stderr into stdout, so callers reading getInputStream see both streams and the child
    // cannot stall on an unread stderr pipe.
    ProcessBuilder pb = new ProcessBuilder(cmd).directory(aWorkDir).redirectErrorStream(true);
    // Adds to the inherited environment rather than replacing it. aEnv must not be null.
    pb.environment().putAll(aEnv);
    return pb;
  }
}
