package com.melnero.audio.stream.udp.stats;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.Map;

public interface UdpStatistics {
	/**
	 * The type of values that might be looked for.
	 * Use this also to ensure the right aggregation
	 * when more packets arrive with the same timestamp.
	 *
	 */
	enum COUNTER {
			/**
			 * The aggregator also merges values across an interval and all time, so MAX types
			 * report the largest value seen, not a total.
			 */
			PACKETS_RECEIVED("packetsReceived", new SumAggregator()),
			BYTES_RECEIVED("bytesReceived", new SumAggregator()),
			BYTES_FORWARDED("bytesForwarded", new SumAggregator()),
			OUT_OF_ORDER("outOfOrderPackets", new SumAggregator()),
			LOST("lostPackets", new SumAggregator()),
			PING("pingPackets", new SumAggregator()),
			SILENCE("silencePackets", new SumAggregator()),
			/** not shown in the all-time Json. */
			SUM_AMPLITUDE("sumAmplitude", new SumAggregator()),
			SUM_SQ_AMPLITUDE("sumSqAmplitude", new SumAggregator()),
			MAX_AMPLITUDE("maxAmplitude", new MaxAggregator()),
			MAX_GAIN("maxGain", new MaxAggregator());
		
		private String camelCase;
		private Aggregator aggregator;
		
		private COUNTER(String camelCase, Aggregator aggregator) {
			this.camelCase = camelCase;
			this.aggregator = aggregator;
		}
	
		public String getCamelCase() {
			return camelCase;
		}
	
		/**
		 * The aggregator to be used to summarize multiple values
		 * of the values found at the same moment.
		 * 
		 * @return The aggregator associated with this type.
		 */
		public Aggregator getAggregator() {
			return aggregator;
		}
	}
	
	/**
	 * The interface for an aggregator, to be used to summarize multiple values
	 * arriving at the same moment.
	 */
	public interface Aggregator {
		/**
		 * prevAggregate is null when nothing has been aggregated yet; the result then equals
		 * newValue.
		 */
		long aggregate(Long prevAggregate, long newValue);
	}
	
	class SumAggregator implements Aggregator {
		@Override
		public long aggregate(Long prevAggregate, long newValue) {
			if (prevAggregate == null) {
				return newValue;
			}
			return prevAggregate + newValue;
		}
	}
	
	class MaxAggregator implements Aggregator {
		@Override
		public long aggregate(Long prevAggregate, long newValue) {
			if (prevAggregate == null) {
				return newValue;
			}
			return (newValue > prevAggregate) ? newValue : prevAggregate;
		}
	}
	
	/**
	 * Each interval maps to its aggregated value, or null when a timed interval holds no entries;
	 * ALL_TIME is never null.
	 */
	Map<INTERVAL, Long> getValues(COUNTER type);
	long getOverallValue(COUNTER type);
	JsonNode getJson();

}
