/*
 * Decodes a received frame back into the matching AudioControl subclass. fromBuffer checks the
 * fixed header and separator, then reads the async byte and the type code. It looks the code up in
 * a table built once from the TYPE values. For types that carry a message, it reads the bytes up
 * to the terminator as the message text; ping and pong carry none. It returns null when the header
 * does not match, nothing follows it, or the code is unknown. The async flag is applied only to a
 * control that was actually built.
 */
package com.melnero.audio.stream.tcp;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

public class AudioControlFactory {

    private static Logger Log = Logger.getLogger(AudioControlFactory.class);

    /**
     * Frame prefix written by AudioControlBase.getBuff and required byte for byte at the start of
     * every decoded frame.
     */
    protected static byte[] HEADER = {65, 115, 99, 108, 110, 65, 117, 67, 111};
    public static byte SEPARATOR = 0x08;
    public static byte TERMINATOR = 0x07;

    static Map<Byte, AudioControl.TYPE> code2TYPE;
    static {
        // Reverse lookup from wire code to TYPE; if two constants shared a code, only the last one
        // would stay mapped.
        code2TYPE = new HashMap<>();
        for (AudioControl.TYPE t : AudioControl.TYPE.values()) {
            code2TYPE.put(t.code, t);
        }
    }

    private AudioControlFactory() {}

    /**
     * Consumes bytes while comparing, so on a mismatch the position rests just past the first
     * differing byte. Throws BufferUnderflowException if fewer bytes remain than the header plus
     * the separator.
     */
    private static boolean advancePastHeader(ByteBuffer bb) {

        for (int i=0; i<HEADER.length; i++) {
            byte b = HEADER[i];
            if (bb.get() != b)
                return false;
        }

        if (SEPARATOR != bb.get())
            return false;

       return true;
    }

    // reads chars up to the terminator or the end of the buffer, skipping separator bytes
    private static String getNextString(ByteBuffer bb) {
        Log.debug("p=" + bb.position() + " r=" + bb.remaining() + " l=" + bb.limit() + " c=" + bb.capacity());

        StringBuilder sb = new StringBuilder();
        while (bb.hasRemaining()) {
            // The absolute get peeks without moving the position, so the terminator and separator
            // checks consume a byte only through the explicit get that follows.
            byte b = bb.get(bb.position());
            if (b == TERMINATOR) {
                bb.get();
                break;
            } else if (b == SEPARATOR) {
                bb.get();
            } else {
                // getChar reads two bytes as one char in the buffer's byte order and advances the
                // position by two.
                sb.append(bb.getChar());
            }
        }

        return sb.toString();
    }

    // assume bb is flipped, position at start of buffer,
    //                       limit at capacity (or buffer size)
    public static AudioControl fromBuffer(ByteBuffer bb) {
        Log.debug("before p=" + bb.position() + " r=" + bb.remaining() + " l=" + bb.limit() + " c=" + bb.capacity());

        AudioControl ac = null;

        String msg = null;
        boolean isAsync = false;
        // hasRemaining guards only the async byte read next.
        if (advancePastHeader(bb) && bb.hasRemaining()) {
            byte asyncByte = bb.get();
            isAsync = asyncByte == 'a';

            // If the frame ends right after the async byte, this get throws
            // BufferUnderflowException.
            byte typeByte = bb.get();
            AudioControl.TYPE t = code2TYPE.get(typeByte);

            if (t == null) {
                Log.warn("unhandled type: " + typeByte);
            } else switch (t) {
                case PING:
                    ac = new AudioControlPing();
                    break;
                case PONG:
                    ac = new AudioControlPong();
                    break;
                case KEEP_ALIVE:
                    msg = getNextString(bb);
                    ac = new AudioControlKeepAlive(msg);
                    break;
                case ECHO:
                    msg = getNextString(bb);
                    ac = new AudioControlEcho(msg);
                    break;
                case MUTE:
                    msg = getNextString(bb);
                    ac = new AudioControlMute(msg);
                    break;
                case NEW:
                    msg = getNextString(bb);
                    ac = new AudioControlNew(msg);
                    break;
                case INFO:
                    msg = getNextString(bb);
                    ac = new AudioControlInfo(msg);
                    break;
                case END:
                    msg = getNextString(bb);
                    ac = new AudioControlEnd(msg);
                    break;
                case ERR:
                    msg = getNextString(bb);
                    ac = new AudioControlErr(msg);
                    break;
                case RESEND_REQ:
                    msg = getNextString(bb);
                    ac = new AudioControlResendRequest(msg);
                    break;
                default:
                    Log.warn("unhandled type: " + t);
                    break;
            }
        }

        Log.debug(" after p=" + bb.position() + " r=" + bb.remaining() + " l=" + bb.limit() + " c=" + bb.capacity());

        if (ac != null) {
            ac.setAsync(isAsync);
        }
        
        return ac;
    }

}
