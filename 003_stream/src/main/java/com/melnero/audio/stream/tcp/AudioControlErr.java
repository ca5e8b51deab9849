/*
 * ECHO-like ERR control carrying a text message, left synchronous by default.
 */
package com.melnero.audio.stream.tcp;

public class AudioControlErr extends AudioControlMsgBase {

    public AudioControlErr(String message) {
        super(TYPE.ERR);
        setMessage(message);
    }
}
