/*
 * NEW control carrying a text message, synchronous unless it is changed.
 */
package com.melnero.audio.stream.tcp;

public class AudioControlNew extends AudioControlMsgBase {

    public AudioControlNew(String message) {
        super(TYPE.NEW);
        setMessage(message);
    }
}
