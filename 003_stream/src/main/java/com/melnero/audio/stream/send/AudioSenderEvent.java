/*
 * Defines the audio sender's start, stop, mute and unmute events as Event values.
 */
package com.melnero.audio.stream.send;

import com.melnero.event.Event;

public enum AudioSenderEvent implements Event {
	START,
	STOP,
	MUTE,
	UNMUTE;
}
