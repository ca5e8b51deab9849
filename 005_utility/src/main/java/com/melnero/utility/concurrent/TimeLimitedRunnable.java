/*
 * Runs a wrapped runnable on a fresh thread and waits at most the given time for it. On timeout it
 * prints a message and interrupts that thread, which stops the work only if the work responds to
 * interrupts.
 */
package com.melnero.utility.concurrent;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class TimeLimitedRunnable implements Runnable {
	private final int timeLimit;
	private final TimeUnit timeUnit;
	private final Runnable runnable;

	public TimeLimitedRunnable(int timeLimit, TimeUnit timeUnit, Runnable runnable) {
		this.timeLimit = timeLimit;
		this.timeUnit = timeUnit;
		this.runnable = runnable;
	}

	private class InnerThread extends Thread {
		private final CountDownLatch latch;
		public InnerThread(CountDownLatch latch) {
			this.latch = latch;
		}

		public void run() {
			try {
				runnable.run();
			} finally {
				// This sits in finally so that a throwing runnable still releases the waiting
				// caller at once.
				latch.countDown();
			}
		}
	}

	@Override
	public void run() {
		CountDownLatch latch = new CountDownLatch(1);
		InnerThread thread = new InnerThread(latch);
		thread.start();
		try {
			latch.await(timeLimit, timeUnit);
			long count = latch.getCount();
			boolean latchTimedOut = count > 0;
			if (latchTimedOut) {
				System.err.println("Timed out");
				thread.interrupt();
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
}
