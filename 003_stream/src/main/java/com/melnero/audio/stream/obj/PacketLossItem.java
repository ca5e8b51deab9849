/*
 * Timed marker for a gap caused by lost packets, holding a start time and a duration that are set
 * once in the constructor; its packet-loss flag is always true.
 */
package com.melnero.audio.stream.obj;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.melnero.utility.time.ItemWithStartTime;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class PacketLossItem implements ItemWithStartTime {
	/**
	 * Never reassigned, so it acts as a constant tag that tells this item apart from the silence
	 * items.
	 */
	private boolean packetLoss = true;
	
	private int start;
	private int duration;
	
	public PacketLossItem(int startTime, int duration) {
		start = startTime;
		this.duration = duration;
	}
	
	@Override
	public Integer getStart() 		 {return start;}
	public boolean isPacketLoss() 	 {return packetLoss;}
	public int     getDuration() 	 {return duration;}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("PacketLossItem [packetLoss=");
		builder.append(packetLoss);
		builder.append(", start=");
		builder.append(start);
		builder.append("]");
		return builder.toString();
	}
}
