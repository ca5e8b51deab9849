/*
 * Exposes a single float progress value for callers to poll.
 */
package com.melnero.utility.media;

public interface ProgressProvider {
	public float getProgress();
}
