/*
 * Caches one GeocodedMap per filename string, so a file is loaded and watched only once per
 * process.
 */
package com.melnero.utility.filemap;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class GeocodedMapRegistry{
	
	private static final Map<String,GeocodedMap> registry = Collections.synchronizedMap(new HashMap<String,GeocodedMap>());
	
	/**
	 * The class lock makes check-then-create atomic. aListen only counts on the first call for a
	 * name, and two different strings for the same file give two maps.
	 */
	synchronized public static GeocodedMap getMap(String aFilename, boolean aListen){
		if(registry.containsKey(aFilename)){
			return registry.get(aFilename);
		}
		GeocodedMap map=new GeocodedMap(aFilename, aListen);
		registry.put(aFilename, map);
		return map;
	}
}
