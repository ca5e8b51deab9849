/*
 * Adds two latches for synchronous delivery: phase one opens after a single release, and phase two
 * opens after as many releases as the count given to setPhase2Latch.
 */
package com.melnero.event;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class FiredEventSync extends FiredEvent {
	private CountDownLatch phase1Latch = new CountDownLatch(1);
	private CountDownLatch phase2Latch;
	
	public FiredEventSync(Object prod, Event evnt) {
		super(prod, evnt);
	}

	boolean waitPhase1(long timeout, TimeUnit unit) throws InterruptedException {
		return phase1Latch.await(timeout, unit);
	}
	
	void releasePhase1Latch() {
		phase1Latch.countDown();
	}
	
	void setPhase2Latch(int count) {
		this.phase2Latch = new CountDownLatch(count);
	}
	
	/**
	 * setPhase2Latch must run first, else phase2Latch is null.
	 */
	boolean waitPhase2(long timeout, TimeUnit unit) throws InterruptedException {
		return phase2Latch.await(timeout, unit);
	}
	
	void releasePhase2Latch() {
		phase2Latch.countDown();
	}
}
