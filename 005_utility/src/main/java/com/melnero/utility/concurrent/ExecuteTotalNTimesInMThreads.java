/*
 * Submits a fixed total of tasks to a fixed-size thread pool by cycling through a given array of
 * runnables. It then blocks until every submitted task has finished and records the batch's
 * wall-clock time in milliseconds.
 */
package com.melnero.utility.concurrent;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ExecuteTotalNTimesInMThreads extends ThreadPoolExecutor {
	/**
	 * Stays -1 until the first execute(int, Runnable[]) call completes.
	 */
	private long lastExecDuration = -1;

	public ExecuteTotalNTimesInMThreads(int numThreads) {
		super(numThreads, numThreads, 10L, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
	}

	public ExecuteTotalNTimesInMThreads(int numThreads, ThreadFactory threadFactory) {
		super(numThreads, numThreads, 10L, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(), threadFactory);
	}

	public void execute(int totalExecCount, Runnable[] runnables) {
		long start = System.currentTimeMillis();
		List<Future<?>> futures = new ArrayList<Future<?>>();
		final int n = runnables.length;
		for (int i = 0, ri = 0; i < totalExecCount; i++) {
			// Round-robin pick: with 3 runnables and totalExecCount 7, indexes run 0,1,2,0,1,2,0.
			// An empty array makes this throw ArithmeticException once the loop runs.
			ri = i % n;
			Future<?> f = submit(runnables[ri]);
			futures.add(f);
		}
		for (Future<?> f : futures) {
			try {
				// A failing task only prints its stack trace, and the wait moves on to the next
				// future.
				f.get();
			} catch (InterruptedException e) {
				e.printStackTrace();
			} catch (ExecutionException e) {
				e.printStackTrace();
			}
		}
		long end = System.currentTimeMillis();
		this.lastExecDuration = (end - start);
	}

	public long getLastExecDuration() {
		return this.lastExecDuration;
	}
}
