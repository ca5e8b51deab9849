/*
 * Gathers UDP stream statistics: each COUNTER has a TimedCounter holding sliding-window and
 * all-time values, alongside first and last event times and a packet-size tally. addValue and
 * collectPacketSize feed the data. broadcastIfTimeRight decides when to hand a listener a
 * ReadOnlyUdpStats view, and also forces a send when the 7-second silence state flips.
 * tsLastBroadcast and previous7secMaxAmpl carry that state between calls. getJson renders each
 * interval via addStatsForInterval, which adds kbps, average amplitude and a silence flag. The
 * static printers turn such JSON into text rows.
 */
package com.melnero.audio.stream.udp.stats;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.melnero.utility.collections.Bag;
import com.melnero.utility.string.StringUtil;

import java.io.PrintWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class UdpStatsCollector implements UdpStatistics {
	/**
	 * Upper bound on the spacing between broadcasts; broadcastIfTimeRight shortens it early in the
	 * stream and while the summed amplitude is low.
	 */
	private static final long TIME_BETWEEN_STAT_BROADCAST_MSEC = 14999L;  // 15 sec between stat updates

	/**
	 * A 7-second maximum amplitude below this counts as silence in checkSilenceChange, isSilence
	 * and the JSON "silence" flag.
	 */
	private static final long SILENCE_THRESHOLD = 515L;  // maximum amplitude for silence.
	
	/**
	 * Formats firstTime and lastTime in the allTime JSON.
	 */
	static DateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss,SSS");
	
	/**
	 * Both stay null until the first addValue and are cleared again by reset.
	 */
	private Long tsFirstEvent = null;
	private Long tsLastEvent = null;
	/** The number of packets that bear a marker. */
	private int markerCount = 0;
	/**
	 * Time of the last timed broadcast; null means the next broadcastIfTimeRight call sends at
	 * once. reset leaves it untouched.
	 */
	private Long tsLastBroadcast = null;

	/**
	 * One TimedCounter per COUNTER, rebuilt by reset.
	 */
	private Map<COUNTER, TimedCounter> counter;
	/**
	 * Tally of packet sizes, read back through elems and getCount for the allTime section only.
	 */
	private Bag<Integer> packetSizes;
	/**
	 * Maximum amplitude over the last 7 seconds as seen by the latest checkSilenceChange; null
	 * before the first check, and then treated as silence.
	 */
	private Long previous7secMaxAmpl = null;

	public UdpStatsCollector() {
		reset();
	}

	/**
	 * Not time-windowed: sizes accumulate until reset.
	 */
	public void collectPacketSize(int size) {
		packetSizes.add(size);
	}
	
	private void updateTimestamp() {
		long ts = System.currentTimeMillis();
		if (tsFirstEvent == null) {
			tsFirstEvent = ts;
		}
		tsLastEvent = ts;
	}

	/**
	 * Folds count into every window and the all-time value using the type's own aggregator (sum or
	 * max), then stamps the event times.
	 */
	public void addValue(COUNTER type, long count) {
		counter.get(type).addValue(count, type.getAggregator());

		updateTimestamp();
	}

	public long getOverallValue(COUNTER type) {
		return counter.get(type).getOverallValue();
	}

	public Map<INTERVAL, Long> getValues(COUNTER type) {
		return counter.get(type).getValues(type.getAggregator());
	}

	/**
	 * Replaces all counters and the size tally. tsLastBroadcast and previous7secMaxAmpl keep their
	 * values.
	 */
	public void reset() {
		counter = new HashMap<>(3);
		
		for (COUNTER type : COUNTER.values()) {
			counter.put(type, new TimedCounter());
		}
		tsFirstEvent = null;
		tsLastEvent = null;
		markerCount = 0;
		packetSizes = new Bag<>();
	}
	
	/**
	 * Refreshes the silence state before the listener reads the view. With a null listener nothing
	 * happens, including no refresh.
	 */
	public void broadcast(UdpStatsListener listener) {
		if (listener != null) {
			checkSilenceChange();
			listener.receiveStats(new ReadOnlyUdpStats(this));
		}
	}

	/**
	 * Picks a broadcast spacing from packet count and amplitude, then sends if that much time
	 * passed since the last timed send or if silence state changed.
	 */
	public void broadcastIfTimeRight(long now, UdpStatsListener listener) {
		final long packetsPerMinute = 64*10;
		long threshold = TIME_BETWEEN_STAT_BROADCAST_MSEC; // 15 sec between stat updates
		// during beginning of streaming, shorter msec between.
		long packets = getOverallValue(COUNTER.PACKETS_RECEIVED);
		if (packets <= packetsPerMinute) {
			// Scales linearly up to 15 seconds at 640 packets. For example, 320 packets gives
			// 320*60000/2560 = 7500 ms, and 20 packets gives 468 ms, raised to 1000 below.
			threshold = packets * 60*1000/(4*packetsPerMinute);
		}
		if (threshold < 1000L) {
			threshold = 1000L;
		}
		// while the summed amplitude is still low, broadcast at least every 2 sec.
		long ampl = getOverallValue(COUNTER.SUM_AMPLITUDE);
		// Applied after the 1-second floor, so the result stays between 1 and 2 seconds while the
		// summed amplitude is under 500000000.
		if (ampl < 500000000L && threshold > 2000L) {
			threshold = 2000L;
		}

		boolean timetoBroadcast = false;
		// The first call always sends and starts the timing.
		if (tsLastBroadcast == null) {
			tsLastBroadcast = now;
			timetoBroadcast = true;
		}
		else if (now - tsLastBroadcast >= threshold) {
			tsLastBroadcast = now;
			timetoBroadcast = true;
		}
		
		// Must run before broadcast, whose own call would otherwise record the new state first and
		// hide the flip. A send caused only by a flip leaves tsLastBroadcast unchanged.
		if (checkSilenceChange()) {
			timetoBroadcast = true;
		}
		
		if (timetoBroadcast) {
			broadcast(listener);
		}
	}

	/**
	 * Reports whether the 7-second window crossed the silence threshold since the previous call,
	 * and records the new maximum. An empty window counts as 0.
	 */
	private boolean checkSilenceChange() {
		TimedCounter timedCounterAmpl = counter.get(COUNTER.MAX_AMPLITUDE);
		Map<INTERVAL, Long> statsAmpl = timedCounterAmpl.getValues(COUNTER.MAX_AMPLITUDE.getAggregator());
		Long sevenSecMaxAmpl = statsAmpl.get(INTERVAL.SECONDS_7);
		
		if (sevenSecMaxAmpl == null) {
			sevenSecMaxAmpl = 0L;
		}
		// With previous 400 and current 600, prevSilence is true and currSilence is false, so a
		// change is reported.
		boolean prevSilence = previous7secMaxAmpl == null || previous7secMaxAmpl < SILENCE_THRESHOLD;
		boolean currSilence = (sevenSecMaxAmpl < SILENCE_THRESHOLD);
		previous7secMaxAmpl = sevenSecMaxAmpl;
		return prevSilence != currSilence;
	}
	
	/**
	 * Reflects only the value stored by the latest checkSilenceChange, not a fresh reading.
	 */
	public boolean isSilence() {
		return previous7secMaxAmpl == null || previous7secMaxAmpl < SILENCE_THRESHOLD;
	}
	
	@Override
	public JsonNode getJson() {
		ObjectNode root = JsonNodeFactory.instance.objectNode();

		for (INTERVAL ival : INTERVAL.values()) {
			addStatsForInterval(root, ival);
		}
		return root;
	}

	/**
	 * Adds one JSON object keyed by the interval's camelCase name, holding every present counter
	 * and the derived figures, then prunes all windows.
	 */
	private void addStatsForInterval(ObjectNode root, INTERVAL ival) {
		long now = System.currentTimeMillis();
		ObjectNode on = root.putObject(ival.getCamelCase());

		// Only allTime carries event times, the marker count and the packet-size map, whose keys
		// are "size_" plus the size.
		if (INTERVAL.ALL_TIME.equals(ival)) {
			if (tsFirstEvent != null) {
				on.put("firstTime", fmt.format(new Date(tsFirstEvent)));
			}
			if (tsLastEvent != null) {
				on.put("lastTime", fmt.format(new Date(tsLastEvent)));
			}
			
			on.put("markedPackets", markerCount);
			
			ObjectNode bon = on.putObject("packetSizes");
			for (Integer packetSize : packetSizes.elems()) {
				bon.put("size_" + packetSize, packetSizes.getCount(packetSize));
			}
		}

		for (COUNTER type : COUNTER.values()) {
			TimedCounter timedCounter = counter.get(type);
			Map<INTERVAL, Long> counts = timedCounter.getValues(type.getAggregator());
			Long count = counts.get(ival);

			// only put the value if present. An empty string is not allowed
			// in a numerical json value.
			if (count != null) {
				if (INTERVAL.ALL_TIME.equals(ival)) {
					// sumAmplitude is left out of allTime but appears in each window.
					if (! COUNTER.SUM_AMPLITUDE.equals(type)) {
						on.put(type.getCamelCase(), count);
					}
				}
				else {
					on.put(type.getCamelCase(), count);
				}
				if (COUNTER.BYTES_RECEIVED.equals(type)) {
					// Example: 120000 bytes over a 7000 ms span gives 960000/1000 = 960 kilobits,
					// divided by 7 seconds = 137.14 kbps.
					double kiloBitsPerSecond = 8*count;
					kiloBitsPerSecond /= 1000;
					// For ALL_TIME this is time since the counter was created or reset; for
					// windows, time since the oldest remaining entry. Zero skips kbps to avoid
					// dividing by zero.
					long timeSpanMsec = timedCounter.getTimeSpanMsec(ival);
					if (timeSpanMsec > 0) {
						kiloBitsPerSecond /= timeSpanMsec*0.001;
						on.put("kbps", kiloBitsPerSecond);
					}
				}
			}
		}
		TimedCounter timedCounterBytes = counter.get(COUNTER.BYTES_RECEIVED);
		TimedCounter timedCounterAmpl = counter.get(COUNTER.SUM_AMPLITUDE);
		TimedCounter timedCounterMaxAmpl = counter.get(COUNTER.MAX_AMPLITUDE);
		Map<INTERVAL, Long> statsBytes = timedCounterBytes.getValues(COUNTER.BYTES_RECEIVED.getAggregator());
		Map<INTERVAL, Long> statsAmpl = timedCounterAmpl.getValues(COUNTER.SUM_AMPLITUDE.getAggregator());
		Map<INTERVAL, Long> statsMaxAmpl = timedCounterMaxAmpl.getValues(COUNTER.MAX_AMPLITUDE.getAggregator());
		Long bytes = statsBytes.get(ival);
		if (bytes != null && bytes >0) {
			Long ampl = statsAmpl.get(ival);
			Long maxAmpl = statsMaxAmpl.get(ival);
			// two bytes per sample
			double averageAmpl = ((double) ampl) / (bytes/2);
			on.put("avgAmplitude", averageAmpl);
			// Mirrors isSilence, but uses the current 7-second maximum; a missing maximum counts
			// as silence.
			if (INTERVAL.SECONDS_7.equals(ival)) {
				on.put("silence", maxAmpl == null || maxAmpl < SILENCE_THRESHOLD);
			}
		}
		for (COUNTER type : COUNTER.values()) {
			TimedCounter timedCounter = counter.get(type);
			// this function expects a reference timestamp. We pass
			// the start time of this method.
			timedCounter.compact(now);
		}
	}
	
	private static final String ppFormat = "%9s %9s %9s %9s %8s %8s %10s %9s %10s %11s %8s %9s %8s %9s %8s";
	
	/**
	 * Reads JSON shaped like getJson output and prints a header, one row per interval and then the
	 * allTime packet sizes. Null input prints NULL; unparsable input prints the stack trace and
	 * "json".
	 */
	public static void prettyPrintFromJson(String json, PrintWriter pw) {
		if (json == null) {
			pw.println("NULL");
			return;
		}
		ObjectMapper mapper = new ObjectMapper();
		JsonNode root = null;
		try {
			root = mapper.readTree(json);
		} catch (Exception e) {
			e.printStackTrace(pw);
			pw.println("json");
			return;
		}

		pw.println(String.format(ppFormat, "", "packets", "ping","silence", "lost","ooo",
				"bytes","kbps","fwd","sumAmp","RMS","dB FS","maxAmp","avgAmp","maxGain"));

		if (root == null) {
			pw.print("<"+json+">");
		} else {			
			JsonNode interval7sec = root.get(INTERVAL.SECONDS_7.getCamelCase());
			prettyPrintInterval("7 sec", interval7sec, pw);
			
			JsonNode interval1min = root.get(INTERVAL.MINUTES_1.getCamelCase());
			prettyPrintInterval("1 min", interval1min, pw);
			
			JsonNode interval5min = root.get(INTERVAL.MINUTES_5.getCamelCase());
			prettyPrintInterval("5 min", interval5min, pw);
			
			JsonNode interval15min = root.get(INTERVAL.MINUTES_15.getCamelCase());
			prettyPrintInterval("15 min", interval15min, pw);
			
			// Literal key, equal to ALL_TIME's camelCase name.
			JsonNode intervalAll = root.get("allTime");
			prettyPrintInterval("all time", intervalAll, pw);
			
			// also print the packet sizes.
			JsonNode packetSizes = intervalAll.get("packetSizes");
			Iterator<Map.Entry<String, JsonNode>> iter = packetSizes.fields();
			while (iter.hasNext()) {				
				Map.Entry<String, JsonNode> entry = iter.next();
				pw.println(String.format("%8s %9s %8s", "payload", (Integer.parseInt(entry.getKey().replace("size_", "")) - 13),
						entry.getValue()) );
			}			
		}

		pw.flush();
	}

	/**
	 * Appends label/value rows for one interval to a web table: packets received, packets lost, dB
	 * FS and max gain.
	 */
	public void intervalStatsJsonForWeb(ArrayNode rows, INTERVAL interval) {
		ObjectNode root = JsonNodeFactory.instance.objectNode();
		addStatsForInterval(root, interval);
		JsonNode jn = root.get(interval.getCamelCase());
		if (jn == null) {
			rows.add(JsonNodeFactory.instance.objectNode().put("label", "packets received").put("value", "0"));
		} else {
			long sumSqAmp = (jn.get("sumSqAmplitude") == null ? 0L : jn.get("sumSqAmplitude").asLong(0L));
			long bytes = (jn.get("bytesReceived") == null ? 0L : jn.get("bytesReceived").asLong(0L));
			long avgSqAmp = 0L;
			if (bytes>0) {
				avgSqAmp = sumSqAmp / (bytes/2);
			}
			// Sample RMS as a fraction of full scale 32767. dB FS adds sqrt(2) so a full-scale
			// sine reads 0 dB. For example, rms 0.5 gives 20*log10(0.707) = -3.01, and zero energy
			// gives negative infinity.
			double rms = Math.sqrt(avgSqAmp / (Math.pow(32767, 2)));
			double dbfs = 20*Math.log10(rms * Math.sqrt(2));
			long maxAmp = (jn.get("maxAmplitude") == null ? 0L : jn.get("maxAmplitude").asLong(0L));
			double percMaxAmp = (100L * maxAmp) / 32767.0d;                                            
			double avgAmp = (jn.get("avgAmplitude") == null ? 0.0d : jn.get("avgAmplitude").asDouble(0.0d));
			avgAmp = (100.0d * avgAmp) / 32767.0d;								

			rows.add(JsonNodeFactory.instance.objectNode().put("label", "packets received").put("value", ""+jn.get("packetsReceived")));
			rows.add(JsonNodeFactory.instance.objectNode().put("label", "packets lost").put("value", ""+jn.get("lostPackets")));
			rows.add(JsonNodeFactory.instance.objectNode().put("label", "dB fs").put("value", StringUtil.substr(Double.toString(dbfs), 7)));
			rows.add(JsonNodeFactory.instance.objectNode().put("label", "max gain").put("value", ""+jn.get("maxGain")));
		}
	}
	
	/**
	 * Prints one row in ppFormat, computing RMS, dB FS and max or average amplitude as percentages
	 * of 32767. Missing numeric fields print as "null".
	 */
	private static void prettyPrintInterval(String rowName, JsonNode jn, PrintWriter pw) {
		if (jn == null) {
			pw.println("null");
			pw.flush();
		} else {			
			long sumSqAmp = (jn.get("sumSqAmplitude") == null ? 0L : jn.get("sumSqAmplitude").asLong(0L));
			long bytes = (jn.get("bytesReceived") == null ? 0L : jn.get("bytesReceived").asLong(0L));
			long avgSqAmp = 0L;
			if (bytes>0) {
				avgSqAmp = sumSqAmp / (bytes/2);
			}
			double rms = Math.sqrt(avgSqAmp / (Math.pow(32767, 2)));
			double dbfs = 20*Math.log10(rms * Math.sqrt(2));
			long maxAmp = (jn.get("maxAmplitude") == null ? 0L : jn.get("maxAmplitude").asLong(0L));
			double percMaxAmp = (100L * maxAmp) / 32767.0d;                                            
			double avgAmp = (jn.get("avgAmplitude") == null ? 0.0d : jn.get("avgAmplitude").asDouble(0.0d));
			avgAmp = (100.0d * avgAmp) / 32767.0d;								

			pw.println(String.format(ppFormat, rowName, jn.get("packetsReceived"),
					jn.get("pingPackets"), jn.get("silencePackets"), jn.get("lostPackets"), jn.get("outOfOrderPackets"),
					jn.get("bytesReceived"), jn.get("kbps") == null ? "null" : StringUtil.substr(jn.get("kbps").toString(), 7),
					jn.get("bytesForwarded"), jn.get("sumAmplitude"),
					StringUtil.substr(Double.toString(100.0d * rms), 5) + "%", StringUtil.substr(Double.toString(dbfs), 7),
					StringUtil.substr(Double.toString(percMaxAmp), 5) + "%", StringUtil.substr(Double.toString(avgAmp), 5) + "%",
					jn.get("maxGain")));
		}
	}

	public Long getTsFirstEvent() {
		return tsFirstEvent;
	}
}
