package com.melnero.audio.stream.obj;

import com.melnero.audio.stream.receive.AudioReceiverEvent;

/**
 * An implementation of this notifies clients about stream 
 * receiver/transmitter events.  
 */
public interface AudioStreamEventListener_X {
	/**
	 * Call-back for audio stream milestone events.
	 */
	public void eventOccurred_X (AudioReceiverEvent event);
}
