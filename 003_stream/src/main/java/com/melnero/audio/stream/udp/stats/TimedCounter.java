package com.melnero.audio.stream.udp.stats;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * In principle this is a collection of timed stamps. But it is specialized for a counter
 * where the value of newly added values is aggregated if a new number of packets is received
 * at the same time.
 */
public class TimedCounter {
	/**
	 * Set by reset; the ALL_TIME time span is measured from here.
	 */
	private long startTS;
	private long overallValue;
	/**
	 * One map per timed interval; ALL_TIME keeps only overallValue and has no entry.
	 */
	private Map<INTERVAL, TimedMap<Long>> intervalValue;
	
	public TimedCounter() {
		reset();
	}
	
	/**
	 * Keeps the map instance but replaces each TimedMap, discarding all timed entries.
	 */
	public synchronized void reset() {
		startTS = System.currentTimeMillis();
		overallValue = 0;
		if (intervalValue == null) {
			intervalValue = new HashMap<>(5);
		}
		for (INTERVAL interval : INTERVAL.values()) {
			if (! interval.equals(INTERVAL.ALL_TIME)) {
				intervalValue.put(interval, new TimedMap<>(interval));
			}
		}
	}
	
	/**
	 * Intervals with no retained entries map to null, not zero, because the aggregator starts from
	 * null.
	 */
	public synchronized Map<INTERVAL, Long> getValues(UdpStatistics.Aggregator agg) {
		Map<INTERVAL, Long> map = new LinkedHashMap<>(5);
		// must be careful to request a single currentTimeMillis()
		// to avoid inconsistencies.
		long now = System.currentTimeMillis();

		for (INTERVAL interval : INTERVAL.values()) {
			if (interval.equals(INTERVAL.ALL_TIME)) {
				map.put(interval, overallValue);
			}
			else {
				TimedMap<Long> timestamps = intervalValue.get(interval);
				timestamps.removeAllOld(now);
				// calculate the value
				Long aggregatedValue = null;
				for (Long cnt : timestamps.values()) {
					aggregatedValue = agg.aggregate(aggregatedValue, cnt);
				}
				map.put(interval, aggregatedValue);
			}
		}
		return map;
	}
	
	/**
	 * Drops expired entries in every timed map without computing any values.
	 */
	public synchronized void compact(long now) {
		for (INTERVAL interval : INTERVAL.values()) {
			if (!interval.equals(INTERVAL.ALL_TIME)) {
				TimedMap<Long> timestamps = intervalValue.get(interval);
				timestamps.removeAllOld(now);
			}
		}
	}
	
	/**
	 * The time span of the interval. This means that there should not have been
	 * any received packets before <code>now - getTimeSpanMsec(...)</code>.
	 */
	public synchronized long getTimeSpanMsec(INTERVAL interval) {
		long now = System.currentTimeMillis();
		
		if (interval.equals(INTERVAL.ALL_TIME)) {
			return now - startTS;
		}
		// Age of the first, oldest entry, e.g. 4200 for an entry at now-4200; 0 if the map is
		// empty.
		TimedMap<Long> timestamps = intervalValue.get(interval);
		for (Iterator<Map.Entry<Long, Long>> iterator = timestamps.entrySet().iterator();
				iterator.hasNext();) {
			Map.Entry<Long, Long> entry = iterator.next();
			return now - entry.getKey();
		}
		return 0;
	}
	
	public synchronized long getOverallValue() {
		return overallValue;
	}

	public synchronized void addValue(long increment, UdpStatistics.Aggregator agg) {
		// One now for all maps, so calls within the same millisecond merge into a single key per
		// interval.
		long now = System.currentTimeMillis();
		for (INTERVAL interval : INTERVAL.values()) {
			if (interval.equals(INTERVAL.ALL_TIME)) {
				overallValue = agg.aggregate(overallValue, increment);
			}
			else {
				TimedMap<Long> timestamps = intervalValue.get(interval);
				// if we already have a timestamp at now,
				// then we must increment the existing value.
				if (timestamps.containsKey(now)) {
					timestamps.put(now, agg.aggregate(timestamps.get(now), increment));
				}
				else {
					timestamps.put(now, increment);
				}
			}
		}
	}
	
	public synchronized JsonNode getJson() {
		ObjectNode root = JsonNodeFactory.instance.objectNode();
		
		for (INTERVAL ival : INTERVAL.values()) {
			root.put(ival.getCamelCase(), "");
		}
		return root;
	}
}
