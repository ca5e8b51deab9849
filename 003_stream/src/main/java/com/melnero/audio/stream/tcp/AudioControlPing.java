/*
 * PING control with no payload beyond the async flag and the type code.
 */
package com.melnero.audio.stream.tcp;

public class AudioControlPing extends AudioControlBase {

    public AudioControlPing() {
        super(TYPE.PING);
    }
}
