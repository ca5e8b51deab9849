/*
 * KEEP_ALIVE control whose message is a send time in epoch milliseconds, used on receipt to
 * measure delay; every instance is marked async.
 */
package com.melnero.audio.stream.tcp;

public class AudioControlKeepAlive extends AudioControlMsgBase {

    public AudioControlKeepAlive() {
        super(TYPE.KEEP_ALIVE);
        super.setMessage(Long.toString(System.currentTimeMillis()));
        setAsync(true);
    }

    // called via Factory.fromBuffer
    AudioControlKeepAlive(String msg) {
        super(TYPE.KEEP_ALIVE);
        super.setMessage(msg);
        setAsync(true);
    }

    public long getTime() {
        try {
            return Long.parseLong(message);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /**
     * Example: message 1000 and now 1250 give 250. An unparsable message makes getTime return -1,
     * which is passed back unchanged.
     */
    public long getMsecFromNow(long now) {
        long time = getTime();
        if (time < 0)
            return time;
        return now - getTime();
    }

}
