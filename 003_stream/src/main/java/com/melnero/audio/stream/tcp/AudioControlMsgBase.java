package com.melnero.audio.stream.tcp;

import java.nio.ByteBuffer;

/**
 * Base of the control messages that carry a text message: the message is
 * written as chars after the type code.
 */
public abstract class AudioControlMsgBase extends AudioControlBase {

    protected String message;

    public AudioControlMsgBase(TYPE type) {
        super(type);
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    @Override
    protected int getBuffSize() {
        return super.getBuffSize() + (message == null ? 0 : 2 * message.length());
    }

    @Override
    protected void writeToBuff(ByteBuffer bbuf) {
        super.writeToBuff(bbuf);
        if (message != null) {
            for (int i = 0; i < message.length(); i++) {
                bbuf.putChar(message.charAt(i));
            }
        }
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = super.hashCode();
        result = prime * result + ((message == null) ? 0 : message.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (!super.equals(obj))
            return false;
        AudioControlMsgBase other = (AudioControlMsgBase) obj;
        if (message == null) {
            if (other.message != null)
                return false;
        } else if (!message.equals(other.message))
            return false;
        return true;
    }

    @Override
    public String toString() {
        return "(AuCo:" + (isAsync()?"a":"s") + ":" + type + ":" + message + ")";
    }

}
