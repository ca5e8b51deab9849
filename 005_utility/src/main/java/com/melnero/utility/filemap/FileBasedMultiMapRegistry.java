/*
 * Caches one FileBasedMultiMap per file name and creates it on first request. Later calls return
 * the cached instance whatever pattern, key group or listen flag they pass, and a constructor
 * failure caches nothing.
 */
package com.melnero.utility.filemap;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
One map per file.
 */
public class FileBasedMultiMapRegistry {

  private static final Map<String, FileBasedMultiMap> registry = Collections.synchronizedMap(new HashMap<>());

  public static synchronized FileBasedMultiMap getMap(String aFilename, String aPattern, int aKeyGroup, boolean aListen) {
    if(registry.containsKey(aFilename)) {
      return registry.get(aFilename);
    }

    FileBasedMultiMap map = new FileBasedMultiMap(aFilename, aPattern, aKeyGroup, aListen);
    registry.put(aFilename, map);
    return map;
  }
}
