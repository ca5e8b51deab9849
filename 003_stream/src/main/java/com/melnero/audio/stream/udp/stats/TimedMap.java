/*
 * Insertion-ordered map from millisecond timestamps to values for one INTERVAL. Entries older than
 * that window are dropped on demand by removeAllOld and after each insertion. Both paths rely on
 * the oldest key coming first.
 */
package com.melnero.audio.stream.udp.stats;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class TimedMap<V> extends LinkedHashMap<Long, V> {

	private static final long serialVersionUID = -7110054792275285605L;
	private final INTERVAL interval;
	
	public TimedMap(INTERVAL interval) {
		this.interval = interval;
	}
	
	/**
	 * Gathers the leading out-of-window keys into a separate set and deletes them after the loop,
	 * because removing while iterating entrySet would throw ConcurrentModificationException.
	 */
	public void removeAllOld(long now) {
		Set<Long> oldToRemove = new HashSet<>();
		for (Map.Entry<Long, V> entry : this.entrySet()) {
			Long ts = entry.getKey();
			
			if (ts == null) {
				continue;
			}
			if (interval.within(ts, now)) {
				// The first key inside the window ends the scan; later keys are taken to be newer.
				break;
			}
			
			oldToRemove.add(ts);
		}
		for (Long ts : oldToRemove) {
			remove(ts);
		}
	}

	/* 
	 * we assume that the oldest timestamp comes first.
	 * This is guaranteed by using a LinkedHashMap.
	 * 
	 * @see java.util.LinkedHashMap#removeEldestEntry(java.util.Map.Entry)
	 */
	@Override
	protected boolean removeEldestEntry(Map.Entry<Long, V> eldest) {
		if (eldest != null) {
			Long ts = eldest.getKey();
			if (ts != null) {
				// LinkedHashMap calls this after each put. Returning true drops only the single
				// eldest entry, so one insertion prunes at most one stale key.
				if (interval.within(ts, System.currentTimeMillis())) {
					return false;
				}
				return true;
			}
		}
		return super.removeEldestEntry(eldest);
	}
}
