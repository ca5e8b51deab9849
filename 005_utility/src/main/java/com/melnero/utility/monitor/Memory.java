/*
 * Samples JVM heap usage on a background daemon thread, keeps a bounded history of samples,
 * smooths usage into an exponential moving average, and sends an SNMP trap when that average goes
 * over a configured percentage. The singleton is built eagerly when the class is initialized: its
 * constructor reads and checks settings under the "util-memory" section of MelneroProperties,
 * derives the averaging window and the queue size, then starts the MemoryMonitor thread. Each
 * sample is a MemoryInfo holding a heap snapshot, the garbage-collection counts that changed since
 * the previous sample, the running average and an alert flag. dumpMemoryInfo and the getGCCount
 * methods read that queue, and destroy stops sampling.
 */
package com.melnero.utility.monitor;

import com.melnero.utility.file.MelneroProperties;
import com.melnero.utility.snmp.SendSNMP;

import java.io.PrintWriter;
import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.lang.management.MemoryPoolMXBean;
import java.lang.management.MemoryUsage;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;
import java.util.concurrent.ArrayBlockingQueue;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 
 * Identifies high amount of memory consumption
 * 
 */
public class Memory {

	private static final Log log = LogFactory.getLog(Memory.class);

	/**
	 * Length in seconds of the window the moving average covers; divided by the sleep interval, it
	 * gives the number of samples weighted by the average.
	 */
	private static final int DEFAULT_NOTIFICATION_THRESHOLD = 60;
	private static final String KEY_NOTIFICATION_THRESHOLD_IN_SECONDS = "notificationThresholdInSeconds";
	private static final int DEFAULT_THREAD_SLEEP_INTERVAL_IN_MS = 5000;
	/**
	 * Not final because the constructor may raise it to the heap size in MB before it is used as
	 * the fallback queue size.
	 */
	private static int DEFAULT_SIZE_OF_QUEUE = 100;
	private static final int DEFAULT_HEAP_MEMORY_THRESHOLD_IN_PERCENTAGE = 75;
	private static final String WEB_UTIL = "util-memory";
	private static final String MEMORY_THREAD_SLEEP_INTERVAL_IN_MS = "threadSleepIntervalInMs";
	private static final String MEMORY_SIZE_OF_QUEUE = "sizeOfQueue";
	private static final String MEMORY_HEAP_MEMORY_THRESHOLD_IN_PERCENTAGE = "heapMemoryThresholdInPercentage";
	
	/**
	 * Built during class initialization, so the first use of any static member of Memory,
	 * including formatting helpers such as memAsStr, constructs the monitor and starts its thread.
	 */
	private static final Memory INSTANCE = new Memory();
	private final MemoryMonitor _memoryMonitor;
	public static Memory getSingletonInstance() { return INSTANCE; }
	
	private MemoryMonitor getMemoryMonitor() { return _memoryMonitor; }
	
	/**
	 * Interrupting ends run() through the InterruptedException from sleep; if the interrupt lands
	 * between sleeps, the flag stays set and the next sleep throws at once.
	 */
	public void destroy() throws Exception {
		log.warn("Interrupting MemoryMonitor thread [" + _memoryMonitor.getName() + "]...");
		_memoryMonitor.interrupt();
	}
	
	/**
	 * Every setting that is zero or negative falls back to its default with a warning, and the
	 * steps run in order because the window size depends on the sleep interval and the queue size
	 * depends on the window.
	 */
	private Memory() {
		MelneroProperties props = MelneroProperties.getInstance();
		
		float heapMemoryThresholdInPercentage = props.getFloat(WEB_UTIL, MEMORY_HEAP_MEMORY_THRESHOLD_IN_PERCENTAGE, DEFAULT_HEAP_MEMORY_THRESHOLD_IN_PERCENTAGE);
		if (heapMemoryThresholdInPercentage <= 0) {
			heapMemoryThresholdInPercentage = DEFAULT_HEAP_MEMORY_THRESHOLD_IN_PERCENTAGE;
			log.warn(warnMsg(MEMORY_HEAP_MEMORY_THRESHOLD_IN_PERCENTAGE, Integer.toString(DEFAULT_HEAP_MEMORY_THRESHOLD_IN_PERCENTAGE)));
		}
		log.warn("heapMemoryThresholdInPercentage=" + heapMemoryThresholdInPercentage);

		// Raise the default size of queue to the heap size of the
		// application in MB when that is larger.
		long heapSizeMB = getHeapSize() / (1024 * 1024);
		// Example: a 512 MB heap raises the default from 100 to 512 samples, which at 5000 ms per
		// sample keeps about 42 minutes of history.
		if (heapSizeMB > DEFAULT_SIZE_OF_QUEUE) {
			DEFAULT_SIZE_OF_QUEUE = (int) heapSizeMB;
		}
		
		// A configured sizeOfQueue overrides the heap-derived default computed just above.
		int sizeOfQueue = props.getInt(WEB_UTIL, MEMORY_SIZE_OF_QUEUE, DEFAULT_SIZE_OF_QUEUE);
		if (sizeOfQueue <= 0) {
			sizeOfQueue = DEFAULT_SIZE_OF_QUEUE;
			log.warn(warnMsg(MEMORY_SIZE_OF_QUEUE, Integer.toString(DEFAULT_SIZE_OF_QUEUE)));
		}
		log.warn("sizeOfQueue=" + sizeOfQueue);

		int threadSleepIntervalInMs = props.getInt(WEB_UTIL, MEMORY_THREAD_SLEEP_INTERVAL_IN_MS, DEFAULT_THREAD_SLEEP_INTERVAL_IN_MS);
		if (threadSleepIntervalInMs <= 0) {
			threadSleepIntervalInMs = DEFAULT_THREAD_SLEEP_INTERVAL_IN_MS;
			log.warn(warnMsg(MEMORY_THREAD_SLEEP_INTERVAL_IN_MS, Integer.toString(DEFAULT_THREAD_SLEEP_INTERVAL_IN_MS)));
		}
		log.warn("threadSleepIntervalInMs=" + threadSleepIntervalInMs);
		
		int finalNotifThrshInSec = 0;
		int notificationThresholdInSeconds = props.getInt(WEB_UTIL, KEY_NOTIFICATION_THRESHOLD_IN_SECONDS, DEFAULT_NOTIFICATION_THRESHOLD);
		if (notificationThresholdInSeconds <= 0) {
			finalNotifThrshInSec = DEFAULT_NOTIFICATION_THRESHOLD;
			log.warn(warnMsg(KEY_NOTIFICATION_THRESHOLD_IN_SECONDS, Integer.toString(DEFAULT_NOTIFICATION_THRESHOLD)));
		} else {
			finalNotifThrshInSec = notificationThresholdInSeconds;
		}
		log.warn("NOTIFICATION_THRESHOLD_IN_SECONDS=" + finalNotifThrshInSec);
		
		int finalNumItemsToWatch = 0;
		// Number of samples inside the notification window, e.g. 60 s * 1000 / 5000 ms = 12; a 60
		// s window with a 60000 ms interval gives 1, which falls back to 10 below.
		int numberOfItemsToWatch = (finalNotifThrshInSec * 1000) / threadSleepIntervalInMs;
		if (numberOfItemsToWatch <= 1) {
			finalNumItemsToWatch = 10;
			log.warn("The value of numberOfItemsToWatch is too small. Using its default value (" + finalNumItemsToWatch + ") instead.");
		} else {
			finalNumItemsToWatch = numberOfItemsToWatch;
		}
		log.warn("NUMBER_OF_ITEMS_TO_WATCH=" + finalNumItemsToWatch);
		
		// The history must hold at least one full window; e.g. a window of 12 with a configured
		// queue of 5 becomes 13.
		if (sizeOfQueue < finalNumItemsToWatch) {
			sizeOfQueue = finalNumItemsToWatch + 1;
			log.warn("The size of queue must be greater than the number of items " +
					"to watch for heap memory usage. So the size of queue is automatically " +
					"set to the value of numberOfItemsToWatch plus 1.");
			log.warn("sizeOfQueue=" + sizeOfQueue);
		}
		
        _memoryMonitor = new MemoryMonitor(	sizeOfQueue, 
        									threadSleepIntervalInMs, 
        									heapMemoryThresholdInPercentage,
        									finalNumItemsToWatch);
        // The thread starts inside the constructor, so sampling begins as soon as the class is
        // initialized.
        _memoryMonitor.start();
        
	}
	
	private String warnMsg(String propertyName, String defaultValue) {
		return String.format("The specified %s is invalid. Using its default value (%s) instead.", propertyName, defaultValue);
	}
	
	/**
	 * Outputs information on Java memory to the given PrintWriter.
	 * 
	 * @param pw where to output the info
	 */
	public static void dumpMemoryInfo(PrintWriter pw) {
        try {
			pw.println("\nDUMPING MEMORY INFO\n");
			
	        pw.println("Memory Usage");
	        pw.println("~~~~~~~~~~~~");

	        MemoryMXBean memorymbean=ManagementFactory.getMemoryMXBean();
	        MemoryUsage heapMemUse = memorymbean.getHeapMemoryUsage();
	        MemoryUsage nonHeapMemUse = memorymbean.getNonHeapMemoryUsage();
	        pw.println("    Heap Memory Usage: " + asStr(heapMemUse));
	        pw.println("Non-Heap Memory Usage: " + asStr(nonHeapMemUse));
	        
	        List<GarbageCollectorMXBean> gcmbeans = ManagementFactory.getGarbageCollectorMXBeans();
	        pw.println();
	        pw.println("Garbage Collectors");
	        pw.println("~~~~~~~~~~~~~~~~~~");

	        for (GarbageCollectorMXBean gcmbean : gcmbeans) {
				pw.println("         GC Name: " + gcmbean.getName());
				pw.println("Collection count: " + gcmbean.getCollectionCount());
				pw.println(" Collection time: " + elapsedTimeAsStr(gcmbean.getCollectionTime()));
				pw.print("    Memory Pools: ");
				String[] memoryPoolNames = gcmbean.getMemoryPoolNames();
				for (int i=0; i<memoryPoolNames.length; i++) {
					if (i > 0) pw.print(", ");
					pw.print(memoryPoolNames[i]);
				}
				pw.println();
				pw.println();
			}
	        
	        pw.println("Memory Pools Info");
	        pw.println("~~~~~~~~~~~~~~~~~");
	        
	        List<MemoryPoolMXBean> mempoolsmbeans = ManagementFactory.getMemoryPoolMXBeans();
	        for (MemoryPoolMXBean mempoolmbean : mempoolsmbeans) {
				pw.println("Memory Pool Name: " + mempoolmbean.getName());
				pw.println("           Usage: " + asStr(mempoolmbean.getUsage()));
				// getCollectionUsage returns null for pools that do not support it, which asStr
				// prints as "n/a".
				pw.println("Collection Usage: " + asStr(mempoolmbean.getCollectionUsage()));
				pw.println("      Peak Usage: " + asStr(mempoolmbean.getPeakUsage()));
				pw.println("            Type: " + mempoolmbean.getType());
				pw.print(" Memory Managers: ");
				String[] memManagerNames = mempoolmbean.getMemoryManagerNames();
				for (int i=0; i<memManagerNames.length; i++) {
					if (i > 0) pw.print(", ");
					pw.print(memManagerNames[i]);
				}
				pw.println();
				pw.println();
			}
	        
	        pw.println(getSingletonInstance().getMemoryMonitor().getMemoryGraph());
	        pw.println();
	        
	        pw.println("Settings:");
	        pw.println("~~~~~~~~~");
	        getSingletonInstance().getMemoryMonitor().printSettings(pw);
	        
        } catch (Exception e) {
			pw.println();
			pw.println("Oops! an error has occurred");
			pw.println();
			e.printStackTrace(pw);
		}
	}
	
	/**
	 * Reads the live smoothed value: -1 before the first sample, and 0 right after a sample that
	 * sent a trap.
	 */
	public float getAvgHeapUsePct() {
		return getMemoryMonitor().avgHeapMemUsePct;
	}
	
	/**
	 * Sums the per-sample deltas over the whole retained history, so the span covered depends on
	 * queue size times sleep interval.
	 */
	public long getGCCount(String gcCollectorName) {
		return getMemoryMonitor().getGCCount(gcCollectorName);
	}
	
	public long getGCCount(String gcCollectorName, int durationInSeconds) {
		return getMemoryMonitor().getGCCount(gcCollectorName, durationInSeconds);
	}
	
	/**
	 * Daemon thread that owns the sample queue; it is the only code that adds or removes entries,
	 * while the other methods only iterate or copy it.
	 */
	private static class MemoryMonitor extends Thread {
		/**
		 * Fixed-capacity ring of samples: when full, run() drops the oldest before adding the
		 * newest.
		 */
		private final ArrayBlockingQueue<MemoryInfo> queue;
		private final int threadSleepIntervalInMs;
		private final float heapMemoryThresholdInPercentage;
		private final int numberOfItemsToConsider;
		/**
		 * Last absolute collection count seen per collector name, used to turn the cumulative
		 * MXBean counts into per-sample deltas.
		 */
		private final TreeMap<String, Long> gcCounts;
		
		/**
		 * Lock shared by the sampling thread and getMemoryGraph for maxHeapSize and
		 * avgHeapMemUsePct.
		 */
		private final Object mutex = new Boolean(true);
		/**
		 * -1 marks "no sample yet" so the first sample seeds the average instead of being blended
		 * with it.
		 */
		private float avgHeapMemUsePct = -1;
		private long maxHeapSize = 0;
		/**
		 * Smoothing weight 1/N; with N = 12 each new sample counts for about 8.3% of the average.
		 */
		private final float alpha;
		
		public MemoryMonitor(	int sizeOfQueue,
								int threadSleepIntervalInMs,
								float heapMemoryThresholdInPercentage,
								int numberOfItemsToWatch) {
			
			this.setDaemon(true);
			// getName() still returns the default "Thread-<n>" here, so the result reads
			// "MemoryMonitor-Thread-<n>".
			this.setName("MemoryMonitor-" + getName());
			this.queue = new ArrayBlockingQueue<MemoryInfo>(sizeOfQueue);
			this.threadSleepIntervalInMs = threadSleepIntervalInMs;
			this.heapMemoryThresholdInPercentage = heapMemoryThresholdInPercentage;
			this.numberOfItemsToConsider = numberOfItemsToWatch;
			this.alpha = 1.0f / numberOfItemsToConsider;
			this.gcCounts = new TreeMap<String, Long>();
		}
		
		@Override
		public void run() {
			try {
				while (true) {
					// The check then offer cannot race with another producer because only this
					// loop adds, so offer succeeds after a poll.
					if (queue.remainingCapacity() == 0) {
						queue.poll();
					}
					
					MemoryInfo mi = collectMemoryInfo();
					queue.offer(mi);
					
					sleep(threadSleepIntervalInMs);
				}
			} catch (InterruptedException ex) {
				System.out.println("MemoryMonitor interrupted.");
				try {
					log.warn("MemoryMonitor is interrupted. Exiting ...");
				} catch (Exception e) {
					System.out.println("Exception invoking log in MemoryMonitor");
					e.printStackTrace(System.out);
				}
			} catch (Exception ex) {
				System.out.println("Exception in MemoryMonitor");
				ex.printStackTrace(System.out);
				try {
					log.error("Exception in MemoryMonitor", ex);
				} catch (Exception e) {
					System.out.println("Exception invoking log in MemoryMonitor");
					e.printStackTrace(System.out);
				}
			}
			System.out.println(getName() + " exits.");
		}
		
		/**
		 * Takes a heap snapshot, records GC deltas, updates the moving average under the lock, and
		 * sends the trap after the lock is released so the SNMP send does not hold it.
		 */
		private MemoryInfo collectMemoryInfo() {
			MemoryInfo mi = new MemoryInfo();
			float usedPct = mi.getHeapMemoryUsageInPct();
			String trapMessage = null;
			long heapSize = mi.getHeapSize();
			
			{
		        List<GarbageCollectorMXBean> gcmbeans = ManagementFactory.getGarbageCollectorMXBeans();
		        for (GarbageCollectorMXBean gcmbean : gcmbeans) {
		        	String gcName = gcmbean.getName();
		        	long gcCount = gcmbean.getCollectionCount();
		        	Long prevCount = gcCounts.get(gcName);
		        	// prevCount is unboxed, so the comparison is numeric; a collector seen for the
		        	// first time stores its absolute count since JVM start, and an unchanged
		        	// collector stores nothing, which getGCCount reads as 0.
		        	if ((prevCount == null) || (prevCount != gcCount)) {
		        		if (prevCount == null) {
		        			mi.setGcCount(gcName, gcCount);
		        		} else {
		        			mi.setGcCount(gcName, gcCount - prevCount);
		        		}
		        	}
		        	gcCounts.put(gcName, gcCount);
		        }
			}

			synchronized (mutex) {
				if (heapSize > maxHeapSize) {
					maxHeapSize = heapSize;
				}
				
				if (avgHeapMemUsePct < 0) {
					avgHeapMemUsePct = usedPct;
				} else {
					// Example with alpha = 1/12: an average of 70% and a sample of 82% give 82/12
					// + 70*11/12 = 71.0%.
					avgHeapMemUsePct = (alpha * usedPct) + ((1.0f - alpha) * avgHeapMemUsePct );
				}
				mi.setAvgMemUsedPct(avgHeapMemUsePct);
				
				if (log.isDebugEnabled()) {
					log.debug("avg heap mem use: " + avgHeapMemUsePct + "%");
				}
				
				// The test uses the smoothed average, not the current sample. Resetting it to 0
				// delays the next trap: with alpha 1/12, a steady 90% and a 75% limit, the average
				// needs 21 samples, about 105 s at 5000 ms, to pass the limit again.
				if (avgHeapMemUsePct > heapMemoryThresholdInPercentage) {
					trapMessage = String.format("Mem use (%.2f%%) over limit (%.1f%%).",
							avgHeapMemUsePct, heapMemoryThresholdInPercentage);
					avgHeapMemUsePct = 0;
				}
			}
			
			if (trapMessage != null) {
				log.warn(trapMessage + " Sending a trap.");
				mi.setAlert(true);
				SendSNMP.send(trapMessage);
			}
			
			return mi;
		}
		
		/**
		 * Draws one bar per retained sample, scaled to the largest heap size ever seen; iterating
		 * the ArrayBlockingQueue is weakly consistent, so the sampling thread may add or drop
		 * entries meanwhile without an exception.
		 */
		public String getMemoryGraph() {
			StringBuilder sb = new StringBuilder();
			sb.append("Heap Memory Usage (Max: " + Memory.memAsStr(maxHeapSize) + ")\n");
			long barSize = 0;
			synchronized (mutex) { 
				if (maxHeapSize <= 0) {
					sb.append("no heap data\n");
				} else {
					// One bar character stands for 1% of the largest heap, e.g. 512 MB gives
					// 5,368,709 bytes per character.
					barSize = maxHeapSize / 100;
				}
			}
			
			if (barSize > 0) {
				for (MemoryInfo mi : queue) {
					sb.append(mi.toBar(barSize) + "\n");
				}
			}
			
			return sb.toString();
		}
		
		public long getGCCount(String gcCollectorName) {
			long count = 0;
			for (MemoryInfo mi : queue) {
				count += mi.getGCCount(gcCollectorName);
			}
			return count;
		}
		
		/**
		 * Walks from newest to oldest and stops at the first sample older than the window, e.g. 15
		 * s at a 5000 ms interval counts about the last three or four samples.
		 */
		public long getGCCount(String gcCollectorName, int durationInSeconds) {
			long count = 0L;
			long durationInMS = durationInSeconds * 1000;
			long now = new Date().getTime();
			// Copying to an array gives stable indexes while the monitor thread keeps polling and
			// offering.
			MemoryInfo[] list = queue.toArray(new MemoryInfo[0]);
			for (int index = list.length - 1; 
					index >= 0 && (now - list[index].getTime()) <= durationInMS;
					index--) {
				count += list[index].getGCCount(gcCollectorName);
			}
			return count;
		}
		
		public void printSettings(PrintWriter pw) {
			// size plus remainingCapacity equals the fixed capacity of the ArrayBlockingQueue,
			// e.g. 512 slots at 5000 ms prints 2560 sec.
			int n = queue.size() + queue.remainingCapacity();
			pw.println("Thread sleep interval: " + threadSleepIntervalInMs + "ms");
			pw.println("           Queue size: " + n + " (for " + (n * threadSleepIntervalInMs) / 1000 + "sec)");
			pw.println("Number items to watch: " + numberOfItemsToConsider + " (for " + (numberOfItemsToConsider * threadSleepIntervalInMs) / 1000 + "sec)");
			pw.println(" Memory use threshold: " + heapMemoryThresholdInPercentage + "%");
		}
	}
	
	public static class MemoryInfo {
		private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("MM/dd HH:mm:ss"); 
		private final long time;
		private final MemoryUsage memUsage;
		private float avgMemUsedPct;
		private boolean alert;
		private final TreeMap<String, Long> gcCounts;
		
		/**
		 * All values are captured at construction, so a MemoryInfo is a fixed snapshot apart from
		 * the average, alert flag and GC counts set afterwards.
		 */
		public MemoryInfo() {
			this.time = System.currentTimeMillis();
			this.memUsage = ManagementFactory.getMemoryMXBean().getHeapMemoryUsage();
			this.avgMemUsedPct = 0.0f;
			this.alert = false;
			this.gcCounts = new TreeMap<String, Long>();
		}
		
		public long getHeapSize() {
			return Memory.getHeapSize(memUsage);
		}
		
		public long getTime() {
			return time;
		}
		
		public float getAvgMemUsedPct() {
			return avgMemUsedPct;
		}

		public void setAvgMemUsedPct(float avgMemUsedPct) {
			this.avgMemUsedPct = avgMemUsedPct;
		}

		public boolean isAlert() {
			return alert;
		}

		public void setAlert(boolean alert) {
			this.alert = alert;
		}

		public void setGcCount(String gcCollectorName, long gcCount) {
			gcCounts.put(gcCollectorName, gcCount);
		}
		
		public long getGCCount(String gcCollectorName) {
			Long count = gcCounts.get(gcCollectorName);
			return (count == null) ? 0L : count.longValue();
		}

		@Override
		public String toString() {
			StringBuffer buffer = new StringBuffer();
			buffer.append("time=" + time + "; ");
			buffer.append(Memory.asStr(memUsage));
			return buffer.toString();
		}
		
		public String toBar(long barUnit) {
			StringBuffer buffer = new StringBuffer();
			Calendar calendar = Calendar.getInstance();
			calendar.setTimeInMillis(getTime());
			buffer.append(DATE_FORMAT.format(calendar.getTime()));
			buffer.append(" |");
			if (log.isDebugEnabled()) {
				log.debug("heapMemoryUsage=" + memUsage.getUsed());
			}
			long heapSize = getHeapSize();
			if (heapSize < 0) {
				buffer.append("UNKNOWN heap size");
			} else if ((1000 * barUnit) < heapSize) {
				buffer.append("bar unit too small");
			} else {
				for (long m=0; m<=heapSize; m+=barUnit) {
					if ((memUsage.getCommitted() > m) && (memUsage.getCommitted() <= m+barUnit)) {
						buffer.append('C');
					} else if ((memUsage.getInit() > m) && (memUsage.getInit() <= m+barUnit)) {
						buffer.append('I');
					} else if (memUsage.getUsed() > m) {
						buffer.append('*');
					} else {
						buffer.append('.');
					}
				}
				buffer.append("M ");
				// Current usage is printed first and the smoothed average in parentheses; GC
				// entries appear only for collectors that ran since the previous sample, and "!!!"
				// marks the sample that sent a trap.
				buffer.append(String.format(" %5.2f%%", getHeapMemoryUsageInPct()));
				buffer.append(String.format(" (%5.2f%%)", getAvgMemUsedPct()));
				for (Map.Entry<String, Long> entry : gcCounts.entrySet()) {
					buffer.append(" [" + entry.getKey());
					buffer.append("#" + entry.getValue());
					buffer.append(']');
				}
				if (isAlert()) {
					buffer.append(" !!!");
				}
			}
			return buffer.toString();
		}
		
		/**
		 * Percent of used memory relative to max
		 * 
		 * @return the value
		 */
		public float getHeapMemoryUsageInPct() {
			// Avoids dividing by zero when neither a max nor a committed size is known.
			if (getHeapSize() <= 0) {
				return 0.0f;
			}
			// Example: 384 MB used of a 512 MB heap gives 75.0.
			float pct = (float) (100.0 * (((double)memUsage.getUsed()) / (double)getHeapSize()));
			if (log.isDebugEnabled()) {
				log.debug("heapMemoryUsageInPct=" + pct);
			}
			return pct;
		}
	}
	
	/**
	 * Switch points are decimal but divisors are binary, e.g. 999,999 prints as bytes while
	 * 5,000,000 prints as 4,882KB; a negative value such as an undefined max prints "undef".
	 */
	public static String memAsStr(long numBytes) {
		if (numBytes < 0) {
			return "undef";
		} else if (numBytes < 1000000L) {
			return String.format("%,7dB ", numBytes);
		} else if (numBytes < 1000000000L) {
			return String.format("%,7dKB", numBytes / 1024);
		} else if (numBytes < 1000000000000L) {
			return String.format("%,7dMB", numBytes / (1024 * 1024));
		} else {
			return String.format("%,dGB", numBytes / (1024 * 1024 * 1024));
		}
	}
	
	public static long getHeapSize() {
        MemoryMXBean memorymbean = ManagementFactory.getMemoryMXBean();
        MemoryUsage heapMemUse = memorymbean.getHeapMemoryUsage();
        return getHeapSize(heapMemUse);
	}
	
	public static long getHeapSize(MemoryUsage mu) {
		// MemoryUsage.getMax() returns -1 when no maximum is defined, in which case committed
		// memory is the best size available.
		return (mu.getMax() >= 0) ? mu.getMax() : mu.getCommitted();
	}
	
	/**
	 * Returns elapsed time as a displayable string
	 */
	public static String elapsedTimeAsStr(long msec) {
		// Examples: 65,432 ms gives "01:05.432", 3,725,000 ms gives "01:02:05", and 90,000,000 ms
		// gives "1days 01:00:00".
		if (msec < (60 * 60 * 1000L)) {
			// less than an hour
			return String.format("%02d:%02d.%03d", msec / 60000, msec / 1000 % 60, msec % 1000);
		} else if (msec < (24 * 60 * 60 * 1000L)) {
			// less than a day
			return String.format("%02d:%02d:%02d", msec / 3600000, msec / 60000 % 60, msec / 1000 % 60);
		} else {
			// one or more days
			long days = msec / (24 * 60 * 60 * 1000L);
			// Whole days are removed so the hour field stays below 24.
			msec -= (days * (24 * 60 * 60 * 1000L));
			return String.format("%ddays %02d:%02d:%02d", days, msec / 3600000, msec / 60000 % 60, msec / 1000 % 60);
		}
	}
	
	/**
	 * Shared formatter for dumpMemoryInfo and MemoryInfo.toString; null means the MXBean reported
	 * no usage for that pool.
	 */
	public static String asStr(MemoryUsage mu) {
		if (mu == null) {
			return "n/a";
		}
		StringBuilder sb = new StringBuilder();
		sb.append("init: " + memAsStr(mu.getInit()));
		sb.append("; current: " + memAsStr(mu.getUsed()));
		sb.append("; guaranteed: " + memAsStr(mu.getCommitted()));
		sb.append("; max: " + memAsStr(mu.getMax()));
		return sb.toString();
	}
	
	/**
	 * Reads the live cumulative count since JVM start for the first collector whose name matches
	 * exactly, independent of the sample history; a null or empty name, or no match, gives 0.
	 */
	public static long getTotalGcCount(String gcName) {
		long gcCount = 0;
        List<GarbageCollectorMXBean> gcmbeans = ManagementFactory.getGarbageCollectorMXBeans();
        if ((gcName == null) || (gcName.length() == 0)) { return gcCount; }
        if ((gcmbeans == null) || (gcmbeans.size() == 0)) { return gcCount; }
        for (GarbageCollectorMXBean gcmbean : gcmbeans) {
			if (gcmbean.getName().equals(gcName)) {
				gcCount = gcmbean.getCollectionCount();
				break;
        	}
		}
        return gcCount;
	}
	
	// test code
	private static class MemUseTestHelper {
		static final MemUseTestHelper INSTANCE = new MemUseTestHelper();
		private static final int N = 3000000;
		private static final Random rand = new Random();
		/**
		 * Table of 3,000,000 slots whose byte arrays stay reachable until overwritten or cleared,
		 * keeping heap usage up between calls.
		 */
		private Object[] objects = new Object[N];
		
		/**
		 * Each call clears one random slot and puts a new random-size byte array in another, so
		 * repeated calls keep allocating and releasing heap.
		 */
		void use() {
			log.error("TEST MEMORY USE GEN");
			int i = rand.nextInt(N);
			objects[i] = null;
			i = rand.nextInt(N);
			objects[i] = new byte[rand.nextInt(N)];
			((byte[])objects[i])[0] = 7;	// force assignment
		}
	}

	/**
	 * Starts the monitor through the singleton, waits 20 s so samples build up, then every 30 s
	 * asks for MarkSweepCompact collections in the last 15 s.
	 */
	public static void main(String[] args) {
		Memory memory = Memory.getSingletonInstance();
		
		try { Thread.sleep(20000); } catch (InterruptedException e) {e.printStackTrace();}
		
		while (true) {
			memory.getGCCount("MarkSweepCompact", 15);

			try { Thread.sleep(30000); } catch (InterruptedException e) {e.printStackTrace();}
		}
	}
}
