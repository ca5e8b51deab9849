/*
 * Timed marker for the point where silence begins, the counterpart of EndSilenceItem: it has the
 * same start time field, but its silence flag is always true.
 */
package com.melnero.audio.stream.obj;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.melnero.utility.time.ItemWithStartTime;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class StartSilenceItem implements ItemWithStartTime {
	/**
	 * Fixed at true, since no setter exists.
	 */
	private boolean silence = true;
	
	private int start;
	
	public StartSilenceItem(int startTime) {
		start = startTime;
	}
	
	@Override
	public Integer getStart() 		 {return start;}
	public boolean isSilence() 		 {return silence;}
	
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("StartSilenceItem [silence=");
		builder.append(silence);
		builder.append(", start=");
		builder.append(start);
		builder.append("]");
		return builder.toString();
	}	
}
