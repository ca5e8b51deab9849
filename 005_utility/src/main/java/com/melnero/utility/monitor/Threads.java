package com.melnero.utility.monitor;

import java.io.PrintWriter;

/**
 * A simple thread monitor.
 * <p>
 * The thread monitor works by collecting information on the application threads
 * and outputing the information to a given PrintWriter.
 *
 */
public class Threads {

	public static void dumpThreadInfo(PrintWriter pw) {
		pw.println("Threads");
		ThreadGroup root = getRootThreadGroup();
		String indent = "";
		visit(root, 0 ,indent, pw);
	}
	
	private static ThreadGroup getRootThreadGroup() {
		ThreadGroup root = Thread.currentThread().getThreadGroup();
		// Climbs to the group with no parent, so the dump covers every group and not only the
		// caller's.
		while(root.getParent() != null) {
			root = root.getParent();
		}
		return root;
	}
	
	public static void visit(ThreadGroup group, int level, String indent, PrintWriter pw) {
		// visit each thread currently active in group
		int numThreads = group.activeCount();
		pw.println(indent + "ThreadGroup with " + numThreads + " threads");
		// activeCount is only an estimate, so the array is doubled to leave room for threads
		// started in between. enumerate returns how many slots it filled.
		Thread[] threads = new Thread[numThreads * 2];
		// false limits this to the group's own threads; subgroups are visited below.
		numThreads = group.enumerate(threads, false);
		for (int i = 0; i < numThreads; i++) {
			// Get thread
			Thread thread = threads[i];
			threadInfo(thread, indent, pw);
		}
		int numGroups = group.activeGroupCount(); 
		ThreadGroup[] groups = new ThreadGroup[numGroups * 2];
		numGroups = group.enumerate(groups, false); 

		// recursively visit each subgroup
		for (int i = 0; i < numGroups; i++) {
			visit(groups[i], level + 1, indent + "\t", pw);
		}
	}
	
	public static void threadInfo(Thread th, String indent, PrintWriter pw) {
		pw.println(indent + "\tThread: " + th.getName());
		// For a summary of all the states a thread can be in, see Thread.State
		// in the Thread.java javadocs.
		pw.println(indent + "\t\t      id: " + th.getId());		
		pw.println(indent + "\t\tpriority: " + th.getPriority());		
		pw.println(indent + "\t\t   state: " + th.getState());		
		pw.println(indent + "\t\t  daemon: " + th.isDaemon());		
		pw.println(indent + "\t\t   alive: " + th.isAlive());		
	}
	
	public static int getTotalThreadCount() {
		ThreadGroup root = getRootThreadGroup();
		// Counts threads in all subgroups; the result is an estimate.
		return root.activeCount();
	}
}
