/*
 * INFO control with a text message, marked async once it is built.
 */
package com.melnero.audio.stream.tcp;

public class AudioControlInfo extends AudioControlMsgBase {

    public AudioControlInfo(String message) {
        super(TYPE.INFO);
        setMessage(message);
        setAsync(true);
    }
}
