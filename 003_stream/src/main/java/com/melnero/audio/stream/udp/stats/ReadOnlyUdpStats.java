/*
 * Gives listeners the collector's statistics through the UdpStatistics interface. Every call goes
 * straight to the live collector, so results reflect the moment of each call. Value maps come back
 * as unmodifiable views.
 */
package com.melnero.audio.stream.udp.stats;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.Collections;
import java.util.Map;

public class ReadOnlyUdpStats implements UdpStatistics {
	private final UdpStatsCollector collector;
	
	public ReadOnlyUdpStats(UdpStatsCollector collector) {
		this.collector = collector;
	}

	@Override
	public Map<INTERVAL, Long> getValues(COUNTER type) {
		return Collections.unmodifiableMap(collector.getValues(type));
	}

	@Override
	public long getOverallValue(COUNTER type) {
		return collector.getOverallValue(type);
	}

	@Override
	public JsonNode getJson() {
		return collector.getJson();
	}

}
