/*
 * END control whose message text is read back as an int id.
 */
package com.melnero.audio.stream.tcp;

public class AudioControlEnd extends AudioControlMsgBase {

    public AudioControlEnd(String message) {
        super(TYPE.END);
        setMessage(message);
    }

    public int getSid() {
        // parseInt throws NumberFormatException on a null or non-numeric message.
        return Integer.parseInt(message);
    }
}
