package com.melnero.utility.obj;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * A utility for tracking a list of flags that are either on or off.
 */
public final class FlagSet implements Serializable {
	
	private static final long serialVersionUID = 1L;

	/**
	 * Collections.synchronizedMap locks on the wrapper itself, so iterating or bulk-copying from
	 * it must hold synchronized(flags).
	 */
	private final Map<String, Boolean> flags = Collections.synchronizedMap(new HashMap<String, Boolean>());
	
	
	/**
	 * Creates a new instance with no flags set.
	 */
	public FlagSet() {
		// This space intentionally left blank.
	}
	
	
	/**
	 * Creates a new instance that copies the flags of the specified template.
	 * 
	 * @param aFlags The flags to copy to this new instance.
	 */
	public FlagSet(FlagSet aFlags) {
		synchronized(aFlags) {
			flags.putAll(aFlags.flags);
		}
	}
	
	
	/**
	 * @param aFlag The flag to test existence of.
	 * @return True if the specified flag is known by this instance.
	 */
	public boolean isFlagSet(String aFlag) {
		// A flag set to false still counts as known. Use getFlag to read its value.
		return flags.containsKey(aFlag);
	}
	
	
	/**
	 * Gets the current value of the specified flag.  This will always return false
	 * if the specified flag is unknown.  By default all flags are set as false
	 * until put/set.
	 * 
	 * @param aFlag The flag to retrieve.
	 * @return True if the specified flag is enabled.
	 */
	public boolean getFlag(String aFlag) {
		Boolean value = flags.get(aFlag);
		// Unknown flags and flags set to false both read as false.
		return (value != null && value.booleanValue());
	}
	
	
	/**
	 * Sets a flag on this instance.  If the specified flag does not exist, it
	 * will be created.
	 * 
	 * @param aFlag The flag to modify.
	 * @param aValue True if the flag should be set, false otherwise.
	 */
	public void setFlag(String aFlag, boolean aValue) {
		flags.put(aFlag, new Boolean(aValue));
	}
	
	
	/**
	 * Removes the specified flag from this instance.  If the flag did not
	 * exist, no error will be thrown.
	 * 
	 * @param aFlag The flag to remove.
	 */
	public void removeFlag(String aFlag) {
		flags.remove(aFlag);
	}
	
	
	/**
	 * @return All the flags that this instance knows about.
	 */
	public Set<String> getKnownFlags() {
		Set<String> known = new HashSet<String>();
		// A copy, so callers cannot change this instance's keys through it.
		known.addAll(flags.keySet());
		return known;
	}
	
	
	/**
	 * @return True if this instance has no flags defined.
	 */
	public boolean isEmpty() {
		return flags.isEmpty();
	}
	
	
	/**
	 * A thread safe way to access the flag values stored in this instance.  Any
	 * modification done to this Map will not be kept in this instance.
	 * 
	 * @return A copy of all the flags stored in this instance.
	 */
	public Map<String, Boolean> getFlagValues() {
		Map<String, Boolean> copy = new HashMap<String, Boolean>();
		synchronized(flags) {
			// putAll iterates the source map, which is why the lock on flags is held here.
			copy.putAll(flags);
		}
				
		return copy;
	}
	
	
	@Override
	public int hashCode() {
		// Equality and hash cover the known flags and their values, so a set holding x=false
		// differs from an empty one.
		return this.flags.hashCode();
	}
	
	
	@Override
	public boolean equals(Object aObj) {
		if(aObj instanceof FlagSet) {
			return this.flags.equals(((FlagSet)aObj).flags);
		} else {
			return false;
		}
	}
	
	
	@Override
	public String toString() {
		return this.flags.toString();
	}
	
}
