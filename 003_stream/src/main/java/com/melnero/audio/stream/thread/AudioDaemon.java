/*
 * Base class for background daemon threads that stop cooperatively. pleaseStop only clears
 * keepRunning, so it has effect only if a subclass's run() polls keepsRunning or isStopping.
 * Nothing in this class sets isRunning.
 */
package com.melnero.audio.stream.thread;

import java.util.concurrent.atomic.AtomicBoolean;

public abstract class AudioDaemon extends Thread {
	protected AtomicBoolean isRunning = new AtomicBoolean(false);
	protected AtomicBoolean keepRunning = new AtomicBoolean(true);

	public AudioDaemon(String namePrefix) {
		super();
		if (namePrefix != null) {
			// Keeps the default thread name after the prefix, so "Thread-3" with prefix "rx"
			// becomes "rx-Thread-3".
			setName(namePrefix + "-" + getName());
		}
		// Must be set before start(); a daemon thread does not keep the JVM alive on exit.
		setDaemon(true);
	}

	public boolean isRunning() {
		return isRunning.get();
	}
	
	public void pleaseStop() {
		keepRunning.set(false);
	}
	
	public boolean isStopping() {
		return !keepRunning.get();
	}
	
	public boolean keepsRunning() {
		return keepRunning.get();
	}

	/**
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		return "AudioDaemon [isRunning=" + isRunning + ", keepRunning=" + keepRunning + "]";
	}
	
	
}
