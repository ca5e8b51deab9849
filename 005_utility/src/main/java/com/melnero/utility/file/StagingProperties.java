package com.melnero.utility.file;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 Configuration file for deploying to staging environment.
 */
public class StagingProperties extends WriteableProperties {

  private static final String FILE_NAME = "staging.properties";
  private static final Character LIST_ITEM_SEPERATOR = '|';

  private StagingProperties() {
    super(FILE_NAME, LIST_ITEM_SEPERATOR);
  }

  private static boolean exists() {
    // Looks on the classpath first, then relative to the working directory.
    InputStream is =
        Thread.currentThread().getContextClassLoader().getResourceAsStream(FILE_NAME);
    if (is == null) {
      try {
        is = new FileInputStream(FILE_NAME);
      } catch (FileNotFoundException ex) {
        return false;
      }
    }
    try {
      is.close();
    } catch (IOException ex) {
      // only its existence was asked
    }
    return true;
  }

  private static StagingProperties singleton = null;

  /**
   * Returns null if the file does not exist and was never loaded.
   */
  public static StagingProperties getInstance() {
    // Existence is checked on every call, and each later call reloads from disk. If the file
    // disappears, the instance loaded earlier is still returned.
    if(exists()) {
      if (singleton == null) {
        singleton = new StagingProperties();
      } else {
        singleton.reload();
      }
    }
    return singleton;
  }

}
