package com.melnero.utility.file;

import com.melnero.utility.settings.ReadableSettings;
import com.melnero.utility.string.EscapeString;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.function.Function;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
Settings read from a property file, looked up on the classpath, then on disk.
A key is "domain.name"; list values are split at the delimiter, honouring the escape.
*/
public class ReadableProperties implements ReadableSettings {

  private final Log log = LogFactory.getLog(getClass());
  private final Properties props = new Properties();
  private final String filename;
  private final Character delimiter;

  public ReadableProperties(String aFilename, Character aDelimiter) {
    filename = aFilename;
    delimiter = aDelimiter;
    // Any override of getInputStream is called from here, before a subclass's own field
    // initializers have run.
    reload();
  }

  @Override public void reload() {
    // Loads into a fresh set and swaps it in under the lock, so readers never see a half-filled
    // set. A missing file empties the settings and does not keep the old ones.
    Properties loaded = new Properties();
    InputStream is = getInputStream();
    if (is == null) {
      log.warn(filename + " not found, no properties loaded");
    } else {
      try {
        loaded.load(is);
      } catch (IOException ex) {
        log.warn("unable to read " + filename + ": " + ex);
      } finally {
        try {
          is.close();
        } catch (IOException ex) {
          log.warn("unable to close " + filename + ": " + ex);
        }
      }
    }
    synchronized (props) {
      props.clear();
      props.putAll(loaded);
    }
  }

  /** The file from the classpath, else from disk; null when there is none. */
  protected InputStream getInputStream() {
    // The classpath is searched first, so a resource of the same name shadows a file on disk.
    InputStream is = Thread.currentThread().getContextClassLoader().getResourceAsStream(filename);
    if (is == null) {
      File file = new File(filename);
      // Directories and missing paths are skipped, and null is returned.
      if (file.isFile()) {
        try {
          is = new FileInputStream(file);
        } catch (IOException ex) {
          log.warn("unable to open " + file + ": " + ex);
        }
      }
    }
    return is;
  }

  /**
   * This is the live set, not a copy. Callers must lock on it as this class does.
   */
  protected Properties getInternalProps() {
    return props;
  }

  public Log getLog() {
    return log;
  }

  public String getFilename() {
    return filename;
  }

  public char getDelimiter() {
    // A null delimiter given to the constructor makes this unboxing throw NullPointerException.
    return delimiter;
  }

  public char getEscape() {
    return EscapeString.DEFAULT_ESCAPE;
  }

  /** "domain.name"; the name alone when the domain is null or empty, the domain alone when the name is null. */
  protected static String key(String aDomain, String aName) {
    if (aDomain == null || aDomain.isEmpty()) {
      return aName;
    }
    if (aName == null) {
      return aDomain;
    }
    return aDomain + "." + aName;
  }

  private String value(String aDomain, String aName) {
    // Locks on the same object that reload swaps under.
    synchronized (props) {
      return props.getProperty(key(aDomain, aName));
    }
  }

  @Override public boolean hasValue(String aDomain, String aName) {
    return value(aDomain, aName) != null;
  }

  @Override public String getString(String aDomain, String aName, String aDefault) {
    String val = value(aDomain, aName);
    return val == null ? aDefault : val;
  }

  @Override public boolean getBoolean(String aDomain, String aName, boolean aDefault) {
    String val = value(aDomain, aName);
    // Only "true", in any case, gives true: " TRUE " is true, while "yes" is false and not the
    // default.
    return val == null ? aDefault : Boolean.parseBoolean(val.trim());
  }

  @Override public int getInt(String aDomain, String aName, int aDefault) {
    return getNumber(aDomain, aName, aDefault, Integer::valueOf);
  }

  @Override public long getLong(String aDomain, String aName, long aDefault) {
    return getNumber(aDomain, aName, aDefault, Long::valueOf);
  }

  @Override public float getFloat(String aDomain, String aName, float aDefault) {
    return getNumber(aDomain, aName, aDefault, Float::valueOf);
  }

  @Override public double getDouble(String aDomain, String aName, double aDefault) {
    return getNumber(aDomain, aName, aDefault, Double::valueOf);
  }

  /**
   * Values are trimmed before parsing. "3000000000" overflows an int, so getInt logs a warning and
   * returns the default.
   */
  private <T> T getNumber(String aDomain, String aName, T aDefault, Function<String, T> aParser) {
    String val = value(aDomain, aName);
    if (val != null) {
      try {
        return aParser.apply(val.trim());
      } catch (NumberFormatException ex) {
        log.warn(key(aDomain, aName) + " is not a number: " + val);
      }
    }
    return aDefault;
  }

  /** Never null: empty when the key is absent. */
  @Override public List<String> getStringList(String aDomain, String aName) {
    return EscapeString.fromEscapedDelimitedString(value(aDomain, aName), getDelimiter(), getEscape());
  }

  /** Never null: empty when the key is absent; items that are not longs are left out. */
  @Override public List<Long> getLongList(String aDomain, String aName) {
    List<Long> list = new ArrayList<>();
    for (String s : getStringList(aDomain, aName)) {
      try {
        // Items are trimmed: " 7" gives 7.
        list.add(Long.parseLong(s.trim()));
      } catch (NumberFormatException ex) {
        log.warn(key(aDomain, aName) + " has an item that is not a long: " + s);
      }
    }
    return list;
  }

  /** A copy of all the properties. */
  @Override public Properties getProperties() {
    // The copy means callers can neither change the internal set nor hold its lock beyond the
    // copy.
    Properties copy = new Properties();
    synchronized (props) {
      copy.putAll(props);
    }
    return copy;
  }

}
