/*
 * Named time windows, each pairing a JSON key with a span in milliseconds. ALL_TIME carries no
 * span, and the shown callers treat it separately.
 */
package com.melnero.audio.stream.udp.stats;

public enum INTERVAL {
	SECONDS_7("last7seconds", 7*1000L), MINUTES_1("last1minute", 60*1000L),
	MINUTES_5("last5minutes", 5*60*1000L), MINUTES_15("last15minutes", 15*60*1000L),
	ALL_TIME("allTime", null);
	
	private Long msec;
	private String camelCase;
	
	private INTERVAL(String camelCase, Long msec) {
		this.camelCase = camelCase;
		this.msec = msec;
	}
	
	/**
	 * True when ts lies in the closed window from now minus msec up to now. For example, SECONDS_7
	 * with now=10000 accepts 3000 through 10000.
	 */
	public boolean within(long ts, long now) {
		return ts <= now && ts >= now - msec;
	}
	
	public String getCamelCase() {
		return camelCase;
	}
	
	public Long getMsec() {
		return msec;
	}
}
