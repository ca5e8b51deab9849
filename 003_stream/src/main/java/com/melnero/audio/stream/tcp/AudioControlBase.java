/*
 * Base for control messages that stores the type and the async flag and builds the wire frame. The
 * frame is the header, a separator, the payload from writeToBuff, then the terminator. Subclasses
 * extend the payload by overriding writeToBuff, and override getBuffSize when the frame may grow
 * past 128 bytes.
 */
package com.melnero.audio.stream.tcp;

import java.nio.ByteBuffer;

import org.apache.log4j.Logger;

public abstract class AudioControlBase implements AudioControl {
    static Logger Log = Logger.getLogger(AudioControlBase.class);

    protected TYPE type;
    protected boolean async;

    public AudioControlBase(TYPE type) {
        this.type = type;
        async = false;
    }

    @Override
    public TYPE getType() {
        return type;
    }

    /**
     * Fixed capacity of the frame buffer; a relative put throws BufferOverflowException if the
     * header plus payload exceed it.
     */
    protected int getBuffSize() {
        return 128;
    }

    @Override
    public ByteBuffer getBuff() {
        ByteBuffer bbuf = ByteBuffer.allocate(getBuffSize());
        bbuf.put(AudioControlFactory.HEADER);
        bbuf.put(AudioControlFactory.SEPARATOR);
        writeToBuff(bbuf);
        bbuf.put(AudioControlFactory.TERMINATOR);
        // Flip sets the limit to the bytes written and the position to zero, so the buffer can be
        // sent or decoded without further setup.
        bbuf.flip();
        return bbuf;
    }

    protected void writeToBuff(ByteBuffer bbuf) {
        if (type == null)
            throw new NullPointerException("TYPE is null");
        // The payload starts with 'a' or 's' for the async flag, then the type code; fromBuffer
        // reads these two bytes in this same order.
        bbuf.put((byte)(async ? 'a' : 's'));
        bbuf.put(type.getCode());
    }

    @Override
    public boolean isAsync() {
        return async;
    }

    @Override
    public void setAsync(boolean async) {
        this.async = async;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // The hash uses only type while equals also checks async; objects that are equal still
        // hash alike.
        result = prime * result + ((type == null) ? 0 : type.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        AudioControlBase other = (AudioControlBase) obj;
        if (type != other.type)
            return false;
        if (async != other.async)
            return false;
        return true;
    }

    @Override
    public String toString() {
        return "(AuCo:" + (isAsync()?"a":"s") + ":" + type + ")";
    }

}
