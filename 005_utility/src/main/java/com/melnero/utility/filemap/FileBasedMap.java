/*
 * Builds a String-to-String lookup from a text file by matching each whole line against a regex,
 * taking capture group 1 as the key and group 2 as the value. The map is read once at construction
 * and can be rebuilt by reload, optionally driven by a ReloadableListener thread started on this
 * object. The map is swapped in whole under the object lock, so getValue and getSize see either
 * the old contents or the new ones.
 */
package com.melnero.utility.filemap;

import com.melnero.utility.log.Timing;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
Simple Map loaded from file.

The pattern groups should be key, value.
The first two groups are used (the whole match is group zero).

They can be delimited by any old thing, especially a "|"
*/
public class FileBasedMap implements ReloadableFile {

  protected static final Log log = LogFactory.getLog(FileBasedMap.class);

  private Map<String, String> map;
  private final String pattern;
  private final File file;

  /**
   * Pattern should capture two groups, the first being the key, the second
   * the value.
   */
  public FileBasedMap(String aFilename, String aPattern, boolean aListen) {
    pattern = aPattern;
    file = new File(aFilename);
    if(!file.exists()) {
      throw new IllegalArgumentException("file not found: " + file.getAbsolutePath());
    }
    map = load(file, aPattern);
    // A null map means reading failed, so construction fails instead of leaving an empty lookup.
    if(null == this.map ) {
      throw new RuntimeException("unable to load map");
    }
    if(aListen) {
      Thread listener = new ReloadableListener(this);
      listener.start();
    }
  }

  @Override public File getFile() {
    return file;
  }

  public synchronized String getValue(String aKey) {
    return map.get(aKey);
  }

  public synchronized int getSize() {
    return map.size();
  }

  @Override public boolean reload() {
    log.warn("reloading " + file.getAbsolutePath());
    Map<String, String> loaded = load(file, pattern);
    // Only a non-null, non-empty result replaces the current map, so a read error or a file with
    // no matching lines does not wipe the lookup.
    if(loaded != null && !loaded.isEmpty()) {
      setMap(loaded);
      return true;
    }
    return false;
  }

  private synchronized void setMap(Map<String, String> aMap) {
    map = aMap;
  }

  private static Map<String, String> load(File aFile, String aPattern) {
    long start = Timing.startTime();
    log.info("loading " + aFile.getAbsolutePath() + ", parsing with " + aPattern);
    Map<String, String> map = new HashMap<>();

    Pattern ptrn = Pattern.compile(aPattern);
    try {
      InputStream is = new FileInputStream(aFile);
      BufferedReader rdr = new BufferedReader(new InputStreamReader(is));
      try {
        String line = null;
        while ((line = rdr.readLine()) != null) {
          Matcher m = ptrn.matcher(line);
          // matches() requires the whole line to fit the pattern, and a later line with the same
          // key replaces the earlier value. With the pattern in main, "91786|42" gives key 91786
          // and value 42.
          if (m.matches()) {
            String key = m.group(1);
            String val = m.group(2);
            map.put(key, val);
          } else {
            log.warn("cannot match \"" + line + "\"");
          }
        }
      } finally {
        rdr.close();
      }
    } catch (Exception ex) {
      log.error(ex.getMessage(), ex);
      return null;
    }
    log.info("loaded " + map.size() + " lines in " + Timing.ellapsedTime(start) + "ms");
    return map;
  }

  public static void main(String[] args) {
    FileBasedMap m = new FileBasedMap("/temp/blah.txt", "([0-9]+)\\|([0-9]+)\\s*", false);
    System.out.println("size = " + m.getSize());
    System.out.println("get 91786 = " + m.getValue("91786"));
  }

}
