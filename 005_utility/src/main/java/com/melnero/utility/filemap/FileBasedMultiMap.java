/*
 * Loads a text file into a two-level lookup: each line that fully matches the regex is keyed by
 * the capture group chosen at construction, and every capture group of that line is kept by its
 * index. Reload, the optional ReloadableListener thread and the whole-map swap under the object
 * lock work the same way as in FileBasedMap.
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

The key group selects the key.

Every group is stored as a value under its group index.
*/
public class FileBasedMultiMap implements ReloadableFile {

  protected static final Log log = LogFactory.getLog(FileBasedMultiMap.class);

  private Map<String, Map<Integer, String>> map;
  private final String pattern;
  private final Integer keyGroup;
  private final File file;

  /**
   * Pattern captures the key in group aKeyGroup; all groups are kept as
   * values by group index.
   */
  public FileBasedMultiMap(String aFilename, String aPattern, int aKeyGroup, boolean aListen) {
    pattern = aPattern;
    // keyGroup must be assigned before load runs below, because load reads it.
    keyGroup = aKeyGroup;
    file = new File(aFilename);
    if (!file.exists()) {
      throw new IllegalArgumentException("file not found: " + file.getAbsolutePath());
    }
    map = load(file, aPattern);
    if (null == this.map) {
      throw new RuntimeException("unable to load map");
    }
    if (aListen) {
      Thread listener = new ReloadableListener(this);
      listener.start();
    }
  }

  @Override public File getFile() {
    return file;
  }

  /**
   * Null comes back both for an unknown key and for a group index with no entry, such as 0 or one
   * past groupCount.
   */
  public synchronized String getValue(String aKey, Integer groupId) {
    Map<Integer, String> valueMap =  map.get(aKey);
    if(valueMap == null) {
      return null;
    }

    return valueMap.get(groupId);
  }

  public synchronized int getSize() {
    return map.size();
  }

  @Override public boolean reload() {
    log.warn("reloading " + file.getAbsolutePath());
    Map<String, Map<Integer, String>> loaded = load(file, pattern);
    // Only a non-null, non-empty result replaces the current map, so a failed read keeps the old
    // data.
    if (loaded != null && !loaded.isEmpty()) {
      setMap(loaded);
      return true;
    }
    return false;
  }

  private synchronized void setMap(Map<String, Map<Integer, String>> aMap) {
    map = aMap;
  }

  private Map<String, Map<Integer, String>> load(File aFile, String aPattern) {
    long start = Timing.startTime();
    log.info("loading " + aFile.getAbsolutePath() + ", parsing with " + aPattern);
    Map<String, Map<Integer, String>> multiMap = new HashMap<>();

    Pattern ptrn = Pattern.compile(aPattern);
    try {
      InputStream is = new FileInputStream(aFile);
      BufferedReader rdr = new BufferedReader(new InputStreamReader(is));
      try {
        String line = null;
        while ((line = rdr.readLine()) != null) {
          Matcher m = ptrn.matcher(line);
          if (m.matches()) {

            String key = m.group(keyGroup);

            // Each matching line gets a new inner map, so a repeated key replaces the earlier
            // line's groups as a whole instead of merging with them.
            Map<Integer, String> valueMap = new HashMap<>();
            multiMap.put(key, valueMap);

            // Indexes run from 1 to groupCount, so group 0, the whole match, is not stored, while
            // the key group is stored again as a value. With the pattern in main, a line starting
            // "835615","a","b" yields key 835615 and {1=835615, 2=a, 3=b}. An optional group that
            // took no part in the match is stored as null.
            for(int groupIndex=1; groupIndex <= m.groupCount(); groupIndex++) {
              String val = m.group(groupIndex);
              valueMap.put(groupIndex, val);
            }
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
    log.info("loaded " + multiMap.size() + " lines in " + Timing.ellapsedTime(start) + "ms");
    return multiMap;
  }

  public static void main(String[] args) {
    FileBasedMultiMap m = new FileBasedMultiMap("/opt/sample_time_zones.csv", "\"(.*?)\",\"(.*?)\",\"(.*?)\".*", 1, false);
    System.out.println("size = " + m.getSize());
    System.out.println("get 835615,1 = " + m.getValue("835615", 1));
    System.out.println("get 835615,2 = " + m.getValue("835615", 2));
    System.out.println("get 835615,3 = " + m.getValue("835615", 3));
  }

}
