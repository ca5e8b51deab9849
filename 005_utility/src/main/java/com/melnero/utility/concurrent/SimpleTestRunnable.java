/*
 * Test task that prints start and end lines around a 200 ms sleep, tagged with its name.
 */
package com.melnero.utility.concurrent;

public class SimpleTestRunnable implements Runnable {
	private final String name;

	public SimpleTestRunnable(String name) {
		this.name = name;
	}

	@Override
	public void run() {
		System.out.println("Start running: " + name);
		try {
			// do work here.
			// to simulate work, sleep a little
			Thread.sleep(200);
		} catch (InterruptedException e) {
			// An interrupt cuts the sleep short, but the end line still prints.
			e.printStackTrace();
		}
		System.out.println("End running: " + name);
	}

	@Override
	public String toString() {
		return "<SimpleTestRunnable: " + name + ">";
	}
}
