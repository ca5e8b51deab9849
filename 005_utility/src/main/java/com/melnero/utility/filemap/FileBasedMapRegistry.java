/*
 * Caches one FileBasedMap per file name and builds it on first request. Later calls return the
 * cached map and ignore their pattern and listen arguments, and the synchronized method keeps two
 * first callers from building two maps.
 */
package com.melnero.utility.filemap;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
One map per file.
 */
public class FileBasedMapRegistry {

  private static final Map<String, FileBasedMap> registry = Collections.synchronizedMap(new HashMap<>());

  public static synchronized FileBasedMap getMap(String aFilename, String aPattern, boolean aListen) {
    if(registry.containsKey(aFilename)) {
      return registry.get(aFilename);
    }

    FileBasedMap map = new FileBasedMap(aFilename, aPattern, aListen);
    registry.put(aFilename, map);
    return map;
  }
}
