package com.melnero.utility.concurrent;

/**
 * Sleeps in milliseconds; returns 0 on success and -1 on failure.
 */
public final class Sleeper {

	public int sleep(long millis) {
		try {
			Thread.sleep(millis);
			return 0;
		} catch (Exception e) {
			return -1;
		}
	}

}
