package com.melnero.audio.stream.udp.stats;

/**
 * To allow possibility to communicate the JSON stats from the stats collector to other threads.
 */
public interface UdpStatsListener {
	/**
	 * Callback function to process the changed statistics.
	 */
	void receiveStats(UdpStatistics stats);
}
