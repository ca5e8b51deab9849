package com.melnero.audio.stream.receive;

/**
 * An implementation of this may be used to receive notification about events
 * in the life-cycle of an audio stream sent via UDP.  
 */
public interface AudioReceiverEventNotifier {
	/**
	 * Called when an event-of-interest occurs.
	 */
	public void notifyAboutEvent( AudioReceiverEvent event );
}
