/*
 * Timed marker for the point where silence ends, holding a start time and a silence flag that is
 * always false; the NON_NULL setting makes Jackson leave out null properties when writing it.
 */
package com.melnero.audio.stream.obj;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.melnero.utility.time.ItemWithStartTime;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class EndSilenceItem implements ItemWithStartTime {
	/**
	 * Never reassigned, so every instance reports false.
	 */
	private boolean silence = false;
	
	private int start;
	
	public EndSilenceItem(int startTime) {
		start = startTime;
	}
	
	@Override
	public Integer getStart() 		 {return start;}
	public boolean isSilence() 		 {return silence;}
	
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("EndSilenceItem [silence=");
		builder.append(silence);
		builder.append(", start=");
		builder.append(start);
		builder.append("]");
		return builder.toString();
	}
}
