/*
 * ECHO control carrying a text message; the no-argument form leaves the message unset.
 */
package com.melnero.audio.stream.tcp;

public class AudioControlEcho extends AudioControlMsgBase {

    public AudioControlEcho() {
        super(TYPE.ECHO);
    }

    public AudioControlEcho(String message) {
        super(TYPE.ECHO);
        setMessage(message);
    }
}
