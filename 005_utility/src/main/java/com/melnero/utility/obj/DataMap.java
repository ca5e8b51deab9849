/*
 * A HashMap from String to Serializable that lower-cases keys through toKey in put, get,
 * containsKey and remove, so put("Name", v) followed by get("NAME") finds v. It also carries a
 * type tag fixed at construction. Most accessors are synchronized on the instance. toString and
 * toJson walk the keys in sorted order and skip any key that the overridable printKey rejects, and
 * toJson renders each value through the recursive objToJson.
 */
package com.melnero.utility.obj;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.joda.time.DateTime;

/**
 * A Map that stores Serializable data. It is also extensible so that it can tag
 * itself with aType information, as well as allow for an override of which keys
 * are rendered to a String. Keys are normalized to lower case when
 * put/getting/locating data.
 */
public class DataMap extends HashMap<String, Serializable> {
	
	private static final long serialVersionUID = 1L;
	
	
	private final String type;
	
	
	/**
	 * Creates a new instance with no type information.
	 */
	public DataMap() {
		this.type = "";
	}
	
	
	public DataMap(String aType) {
		this.type = aType;
	}
	
	
	public DataMap(String aType, Map<String, ? extends Serializable> aMap) {
		this.type = aType;
		// Goes through the overriding putAll, so incoming keys are lower-cased.
		this.putAll(aMap);
	}
	
	
	public DataMap(DataMap aMap) {
		this.type = aMap.type;
		// Calls HashMap's own putAll, not this class's override, so keys are copied as the source
		// holds them.
		super.putAll(aMap);
	}
	
	
	public final String getType() {
		return this.type;
	}
	
	
	public synchronized Serializable put(String aKey, Serializable aVal) {
		return super.put(toKey(aKey), aVal);
	}
	
	
	public void putAll(Map<? extends String, ? extends Serializable> aMap) {
		// Locks the source map while iterating it and routes each entry through put; for a DataMap
		// source this is the same monitor its synchronized methods use.
		synchronized(aMap) {
			for(String key : aMap.keySet())
				put(key, aMap.get(key));
		}
	}
	
	
	public synchronized Serializable get(Object aKey) {
		return super.get(toKey(aKey));
	}
	
	
	public String getStr(String aKey) {
		Serializable val = get(aKey);
		if(val != null) return val.toString();
		else return null;
	}
	
	
	public synchronized boolean containsKey(Object aKey) {
		return super.containsKey(toKey(aKey));
	}
	
	
	public synchronized boolean containsValue(Object aValue) {
		return super.containsValue(aValue);
	}
	
	
	public synchronized Serializable remove(Object aKey) {
		return super.remove(toKey(aKey));
	}
	
	
	public synchronized Set<java.util.Map.Entry<String, Serializable>> entrySet() {
		return super.entrySet();
	}
	
	
	public synchronized Set<String> keySet() {
		return super.keySet();
	}
	
	
	public synchronized Collection<Serializable> values() {
		return super.values();
	}
	
	
	public synchronized int size() {
		return super.size();
	}
	
	
	public synchronized boolean isEmpty() {
		return super.isEmpty();
	}
	
	
	/**
	 * Any object is keyed by its toString, so get(1) looks up "1"; null passes through as the null
	 * key.
	 */
	public static final String toKey(Object aKey) {
		if(aKey != null) return aKey.toString().toLowerCase();
		else return null;
	}
	
	
	/**
	 * Hook for subclasses to hide keys from toString and toJson; here every key is printed.
	 */
	protected boolean printKey(String aKey) {
		return true;
	}
	
	
	public synchronized String toString() {
		StringBuilder sb = new StringBuilder();
		Set<String> sortedKeys = new TreeSet<String>(keySet());
		boolean hasPrev = false;
		for(String key : sortedKeys) {
			if(printKey(key)) {
				// Separators go only between printed entries: keys a, b, c with values 1, 2, 3 and
				// b hidden give "a=1, c=3".
				if(hasPrev) {
					sb.append(", ");
				}
				
				sb.append(key).append("=").append(get(key));
				hasPrev = true;
			}
		}
		
		return sb.toString();
	}
	
	
	public synchronized String toJson() {
		StringBuilder sb = new StringBuilder();
		Set<String> sortedKeys = new TreeSet<String>(keySet());
		sb.append("{");
		
		boolean hasPrev = false;
		for(String key : sortedKeys) {
			if(printKey(key)) {
				if(hasPrev) {
					sb.append(", ");
				}
				
				sb.append('"' + key + '"').append(":");
				
				Object value = get(key);
				String jsonString = objToJson(value);
				
				sb.append(jsonString);
				hasPrev = true;
			}
		}
		sb.append("}");
		return sb.toString();
	}

	private String objToJson(Object o) {
		StringBuilder sb = new StringBuilder();

		// Strings, Dates and DateTimes are quoted; only Strings are escaped, and dates use their
		// own toString.
		if (o instanceof String || o instanceof Date || o instanceof DateTime) {
			sb.append('"');

			if (o instanceof String) {
				String oStr = (String) o;
				sb.append(cleanUp(oStr));
			} else {
				sb.append(o);
			}

			sb.append('"');

		} else if (o instanceof HashMap) {
			@SuppressWarnings("unchecked")
			HashMap<String, Object> map = (HashMap<String, Object>) o;

			sb.append("{");
			boolean secondItem = false;
			for (Map.Entry<String, Object> entry : map.entrySet()) {
				if (secondItem) {
					sb.append(",");
				}

				sb.append('"');
				sb.append(entry.getKey());
				sb.append('"').append(":");
				sb.append(objToJson(entry.getValue()));
				secondItem = true;
			}

			sb.append("}");
		} else if (o instanceof ArrayList) {
			@SuppressWarnings("unchecked")
			ArrayList<Object> list = (ArrayList<Object>) o;

			sb.append("[");
			boolean second = false;
			for (Object listObj : list) {
				if (second) {
					sb.append(",");
				}

				sb.append(objToJson(listObj));
				second = true;
			}

			sb.append("]");
		} else {
			// Everything else is appended as-is, so numbers and booleans stay bare and null prints
			// as null.
			sb.append(o);
		}

		return sb.toString();
	}

	private String cleanUp(String str) {
		// Backslashes are doubled first so the ones added for tab and carriage return are not
		// doubled again; quotes and angle brackets become HTML entities and newlines become
		// spaces, so a"b gives a&quot;b.
		str = str.replace("\\", "\\\\");
		str = str.replace("\t", "\\t");
		str = str.replace("\r", "\\r");
		str = str.replace("<", "&lt;");
		str = str.replace(">", "&gt;");
		str = str.replace("'", "&#39;");
		str = str.replace("\"", "&quot;");
		str = str.replace("\n", " ");
		return str;
	}
	
}
