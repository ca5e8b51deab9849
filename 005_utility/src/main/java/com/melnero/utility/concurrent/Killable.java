package com.melnero.utility.concurrent;

/**
 * kill() returns nothing, so callers get no report of whether shutdown succeeded.
 */
public interface Killable {
	/** shuts the object down */
	public void kill();
}
