/*
 * Fixed set of receiver stages, each carrying the message that getMessage returns; the lifecycle
 * events have readable text, while the lost-packet, out-of-order and silence events carry empty
 * messages.
 */
package com.melnero.audio.stream.receive;

import com.melnero.event.Event;

/**
 * An event that may happen at various stages in audio stream handling. 
 */
public enum AudioReceiverEvent implements Event {
	STARTED("Audio stream receiver started. Version 0.5.0 (build 2019-05-02 A)"), 

	FIRST_PACKET ("First audio received"), 
	
	NO_INPUT ("No audio data"),

	NO_MORE_INPUT ("No more audio data"),
	
	MAX_DURATION_EXCEEDED ("Maximum audio duration exceeded"), 
	
	KILL_REQUEST ("Kill requested"),
	
	STOPPED("Audio stream receiver stopped"),
	
	LOST_PACKET(""), 
	
	OUT_OF_ORDER_PACKET(""), 
	
	START_SILENCE(""), 
	
	END_SILENCE("");
	
	private String message;
	
	private AudioReceiverEvent(String message) {this.message = message;}

	@Override
	public String getMessage() {return message;}
}
