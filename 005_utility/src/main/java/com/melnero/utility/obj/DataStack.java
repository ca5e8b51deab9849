package com.melnero.utility.obj;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Set;

/**
 * A stack of maps to enforce hierarchical ordering as well as provide methods
 * for locating non-hierarchical information.
 */
public class DataStack extends LinkedList<DataMap> implements Serializable {
	
	private static final long serialVersionUID = 1L;
	
	
	/**
	 * Creates a new instance with no data.
	 */
	public DataStack() {
		super();
	}
	
	
	/**
	 * Creates a new instance with the data from the specified input.
	 * 
	 * @param aStack A stack of Maps to initialize the instance with.
	 */
	public DataStack(List<? extends DataMap> aStack) {
		// Appends in list order, so the last element of aStack becomes the top. The maps are
		// shared, not copied.
		addAll(aStack);
	}
	
	
	/**
	 * A fresh set holding the union of every map's keys. Changing it does not affect the maps.
	 */
	public Set<String> keySet() {
		Set<String> keys = new HashSet<String>();
		for(DataMap map : this) {
			keys.addAll(map.keySet());
		}
				
		return keys;
	}
	
	
	/**
	 * @return Gets the most recent/last DataMap placed on this stack.
	 */
	public DataMap getTop() {
		// Returns null rather than throwing on an empty stack.
		if(size() > 0) return getLast();
		else return null;
	}
	
	
	/**
	 * Gets the most recent DataMap of aType, stopping the search at the first
	 * DataMap of aNotType.
	 */
	public DataMap getLastByType(String aType, String aNotType) {
		// Walks from the top down. The aType test runs first, so when aType equals aNotType the
		// nearest such map is returned. Example: with types [form, page, item] from bottom to top,
		// getLastByType("form", "page") stops at page and returns null.
		ListIterator<DataMap> i = listIterator(size());
		while(i.hasPrevious()) {
			DataMap map = i.previous();
			if(map.getType().equals(aType)) return map;
			else if(map.getType().equals(aNotType)) break;
		}

		return null;
	}
	
	
	/**
	 * Gets the most recent/last DataMap of the specified type, if any.
	 * 
	 * @param aType The type of the Data Map to match against.
	 * @return The most recent DataMap with the an aType matching the specified input.
	 */
	public DataMap getLastByType(String aType) {
		ListIterator<DataMap> i = listIterator(size());
		while(i.hasPrevious()) {
			DataMap map = i.previous();
			if(map.getType().equals(aType)) return map;
		}

		return null;
	}
	
	
	/**
	 * Gets the most recent/last DataMap of any of the specified types, if any.
	 * 
	 * @param aTypes The types of the Data Map to match against.
	 * @return The most recent DataMap with the an aType matching the specified input.
	 */
	public DataMap getLastByTypes(List<String> aTypes) {
		ListIterator<DataMap> i = listIterator(size());
		while(i.hasPrevious()) {
			DataMap map = i.previous();
			// Order within aTypes carries no priority. The nearest map matching any of them wins.
			if(aTypes.contains(map.getType())) return map;
		}

		return null;
	}
	
	
	/**
	 * Get the number of sets with the specified type.
	 * 
	 * @param aType The type of the Data Map to match against.
	 * @return the total count of the matched maps.
	 */
	public int getCountByType(String aType) {
		int count = 0;
		ListIterator<DataMap> i = listIterator(size());
		while(i.hasPrevious()) {
			DataMap map = i.previous();
			if(map.getType().equals(aType)) ++count;
		}
		
		return count;
	}
	
	
	/**
	 * Get the n'th instance of the requested type searching from the bottom
	 * (oldest) of the stack up.  Ie. getNthByType("page", 1) returns the
	 * bottom most page marker.
	 * 
	 * @param aType The type of the Data Map to match against.
	 * @param aN The n value of the search must be greater then or equal to 1.
	 * @return the n'th map of the stack matching the requested type.
	 */
	public DataMap getNthByType(String aType, int aN) {
		// Counting starts at 1, so an aN of 0 or below always yields null. Example: with types
		// [page, x, page], aN 2 returns the third map.
		int count = 1;
		for(DataMap map : this) {
			if(map.getType().equals(aType)) {
				if(count == aN) return map;
				else ++count;
			}
		}
		
		return null;
	}
	
	
	/**
	 * Gets all the maps with a specified type from the data stack.
	 * 
	 * @param aType The type of Data Map to search for.
	 * @return All the maps with the specified type.
	 */
	public List<DataMap> getAllByType(String aType) {
		List<DataMap> list = new ArrayList<DataMap>();
		for(DataMap map : this) {
			if(map.getType().equals(aType)) list.add(map);
		}
		
		return list;
	}
	
	
	/**
	 * Gets all the maps after (eg child) the most recent map of a starting type.
	 * Returns an empty stack if no map of that type exists.
	 */
	public DataStack getAfterType(String aType) {
		// Example: types [a, page, b, c] give [b, c], and a page on top gives an empty stack. The
		// result is a new stack holding the same map instances.
		DataStack sublist = new DataStack();
		ListIterator<DataMap> i = listIterator(size());
		while(i.hasPrevious()) {
			DataMap map = i.previous();
			
			if(map.getType().equals(aType)) {
				return sublist;
			} else {
				sublist.addFirst(map);
			}
		}
		
		// No map of aType was found, so the maps collected on the way down are discarded.
		sublist.clear();
		return sublist;
	}
	
}
