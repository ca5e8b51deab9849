/*
 * MUTE control pairing an int id with an on/off flag, held in the message as id:ON or id:OFF, for
 * example 7:ON. The parsing constructor rebuilds the fields from that text, and the public
 * constructor builds the text from the fields. Both mark it async.
 */
package com.melnero.audio.stream.tcp;

public class AudioControlMute extends AudioControlMsgBase {

    private int sid;
    private boolean on;

    AudioControlMute() {
        super(TYPE.MUTE);
    }

    // called via Factory.fromBuffer
    AudioControlMute(String message)
    {
        super(TYPE.MUTE);
        setMessage(message);

        // The null check runs after setMessage, and rejects a null message before split is called.
        if (message == null)
            throw new RuntimeException("bad message for AudioControlMute: " + message);

        String[] elems = message.split(":");
        if (elems == null || elems.length < 2)
            throw new RuntimeException("bad message for AudioControlMute: " + message);

        try {
            this.sid = Integer.parseInt(elems[0]);
        } catch (NumberFormatException e) {
            throw new RuntimeException("bad sid in message for AudioControlMute: " + message);
        }

        // Any second part other than ON, in any letter case, reads as off. Parts past the second
        // are ignored, so 7:on:x gives sid 7, on.
        this.on = elems[1].equalsIgnoreCase("ON");

        setAsync(true);
    }

    public AudioControlMute(int sid, boolean on) {
        super(TYPE.MUTE);
        setMessage(String.format("%d:%s", sid, on?"ON":"OFF"));
        this.sid = sid;
        this.on  = on;
        setAsync(true);
    }

    public int getSid() {
        return sid;
    }

    public boolean isOn() {
        return on;
    }

    /**
     * Adds on and sid to the superclass hash, matching the fields that equals compares beyond
     * super.equals.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = super.hashCode();
        result = prime * result + (on ? 1231 : 1237);
        result = prime * result + sid;
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (!super.equals(obj))
            return false;
        if (getClass() != obj.getClass())
            return false;
        AudioControlMute other = (AudioControlMute) obj;
        if (on != other.on)
            return false;
        if (sid != other.sid)
            return false;
        return true;
    }

}
