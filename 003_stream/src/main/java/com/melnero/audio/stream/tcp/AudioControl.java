/*
 * Defines the contract for control messages: each has a TYPE whose one-byte code marks it on the
 * wire, can render itself as a ByteBuffer, and carries an async flag.
 */
package com.melnero.audio.stream.tcp;

import java.nio.ByteBuffer;

public interface AudioControl {

    public enum TYPE {
        PING        ('p'),
        PONG        ('P'),
        ECHO        ('e'),
        NEW         ('n'),
        INFO        ('i'),
        END         ('E'),
        ERR         ('r'),
        RESEND_REQ  ('R'),
        KEEP_ALIVE  ('a'),
        MUTE        ('m');

        /**
         * The char is narrowed to a byte. The factory maps this byte back to a TYPE, so codes must
         * stay distinct.
         */
        byte code;

        private TYPE(char code) {
            this.code = (byte)code;
        }

        public byte getCode() {
            return code;
        }
    }

    TYPE getType();

    ByteBuffer getBuff();
    void setAsync(boolean async);
    boolean isAsync();
}
