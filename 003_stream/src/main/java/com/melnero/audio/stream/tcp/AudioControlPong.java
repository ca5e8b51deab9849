/*
 * PONG control with no payload beyond the async flag and the type code.
 */
package com.melnero.audio.stream.tcp;

public class AudioControlPong extends AudioControlBase {

    public AudioControlPong() {
        super(TYPE.PONG);
    }
}
