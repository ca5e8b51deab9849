/*
 * Builds and checks fixed-width text ids. A session id is a version tag, the base-36 current time
 * and a base-36 random long, each padded with '0', followed by a base-36 CRC32 of all before it. A
 * combined id appends a padded base-36 interaction number and a second CRC over the session id
 * plus that number. Checking works purely by position, slicing at the static widths below and
 * recomputing each CRC, so generation and checking must share those widths.
 */
package com.melnero.utility.string;

import java.io.UnsupportedEncodingException;
import java.security.SecureRandom;
import java.util.Random;
import java.util.zip.CRC32;

/**
 * Session and interaction IDs have a CRC built in for validation.
 */
public class SID {

    private static String ver = "a";
    
    /**
     * Set once at class load from twice the then-current time, so timestamps fit this width long
     * after startup; ids split correctly only in runs where this value matches.
     */
    private static int MAX_LEN_TIME = Long.toString(System.currentTimeMillis() * 2, 36).length();
    /**
     * Base-36 widths of the largest long and int: 13 and 6 characters.
     */
    private static int MAX_LEN_LONG = Long.toString(Long.MAX_VALUE, 36).length();
    private static int MAX_LEN_INT = Integer.toString(Integer.MAX_VALUE, 36).length();
    
    /**
     * The CRC covers exactly these leading characters; a full session id adds one int-width CRC
     * field.
     */
    private static int LEN_WITHOUT_CRC = ver.length() + MAX_LEN_TIME + MAX_LEN_LONG;
    private static int LEN_SID = LEN_WITHOUT_CRC + MAX_LEN_INT;
    private static final Random random = new SecureRandom();
    
    /**
     * Returns a string based on the timestamp and a random long.<p>
     * String is padded to a fixed length for reliable tokenization.<p>
     * String is formatted as &lt;VER&gt;&lt;TIME&gt;&lt;RAND&gt;&lt;CRC&gt;<p>
     */
    public static String generateSessionId() {
        StringBuilder sessionId = new StringBuilder();
        
        // versioning
        sessionId.append(ver );
        
        // time
        long time = System.currentTimeMillis();
        String timeStr = Long.toString(time, 36);
        sessionId.append(StringUtil.padLeft(timeStr, MAX_LEN_TIME, '0'));
        
        // random number
        String randStr = Long.toString(Math.abs(random.nextLong()), 36);
        sessionId.append(StringUtil.padLeft(randStr, MAX_LEN_LONG, '0'));

        // CRC
        String crcStr = calcCrcStr(sessionId.toString());
        
        sessionId.append(crcStr);
        return sessionId.toString();
    }
    protected static String calcCrcStr(String partSessionId) {
        CRC32 crc = new CRC32();
        try {
            crc.update(partSessionId.getBytes("UTF-8"));
        } catch (UnsupportedEncodingException e) {
            System.err.println(e);
        }
        Long crcVal = crc.getValue();
        
        // WARNING: CRC values above MAX_INT will have negative hash codes!
        int hash = crcVal.hashCode();
        
        // CRC32 values fit in 32 bits, so Long.hashCode, which XORs the high and low halves,
        // yields the low 32 bits as an int; values from 2^31 up turn negative and Math.abs folds
        // them, e.g. 0x80000001 gives -2147483647, then 2147483647.
        String crcStr = Integer.toString(Math.abs(hash), 36);
        crcStr = StringUtil.padLeft(crcStr, MAX_LEN_INT, '0');
        return crcStr;
    }
    /**
     * Checks if the given session Id is valid
     */
    public static boolean isValidSessionId(String sid) {
        // The remainder must equal the recomputed CRC exactly, so a combined id with interaction
        // fields appended fails here.
        if( sid == null || sid.length() < LEN_WITHOUT_CRC )
            return false;
        
        String partSid = sid.substring(0, LEN_WITHOUT_CRC);
        String crc = sid.substring(LEN_WITHOUT_CRC);
        String calcCrc = calcCrcStr(partSid);
        return calcCrc.equals(crc);
    }
    /**
     * Checks if the given combined session and interaction Id is valid
     */
    public static boolean isValidSessionAndInteractionId(String uid) {
        // Room for the session id and interaction field is required; the trailing CRC's length is
        // checked only by the final string comparison.
        if( uid == null || uid.length() < LEN_SID + MAX_LEN_INT )
            return false;
        
        String sid = extractSessionId(uid);
        if( ! isValidSessionId(sid) )
            return false;
        
        String intIdAndCrc = uid.substring(LEN_SID);
        
        String intId = intIdAndCrc.substring(0, MAX_LEN_INT);
        String crc = intIdAndCrc.substring(MAX_LEN_INT);
        String calcCrc = calcCrcStr(sid + intId);
        return calcCrc.equals(crc);
    }
    public static String extractSessionId(String uid) {
        if( uid == null )
            return null;
        // Throws StringIndexOutOfBoundsException when uid is shorter than LEN_SID; no CRC is
        // checked.
        return uid.substring(0, LEN_SID);
    }
    
    /**
     * Reads the interaction field without any CRC check; validate first if the input may be
     * malformed.
     */
    public static int extractInteractionId(String uid) {
        String intIdAndCrc = uid.substring(LEN_SID);
        String intId = intIdAndCrc.substring(0, MAX_LEN_INT);
        return Integer.parseInt(intId, 36);
    }

    /**
     * sessionId is used as given, so it must be exactly LEN_SID characters for the extract and
     * validate methods to find the fields.
     */
    public static String mergeSessionAndInteractionIds(String sessionId, int interactionId) {
        StringBuilder sb = new StringBuilder();
        sb.append(sessionId);
        sb.append(StringUtil.padLeft( Integer.toString(interactionId, 36), MAX_LEN_INT, '0'));
        String crc = calcCrcStr(sb.toString());
        sb.append(crc);
        return sb.toString();
    }
    
    public static void main(String[] args) {
        System.out.println("MAX_LEN_TIME=" + MAX_LEN_TIME);
        System.out.println("MAX_LEN_LONG=" + MAX_LEN_LONG);
        System.out.println("MAX_LEN_INT=" + MAX_LEN_INT);
        
        String l = Long.toString(Long.MAX_VALUE, 36);
        System.out.println("MAX LONG: " + l + " " + l.length());
        String i = Integer.toString(Integer.MAX_VALUE, 36);
        System.out.println(" MAX INT: " + i + " " + i.length());
        
        for(int k=0; k<20; k++) {
            String sid = SID.generateSessionId();
            System.out.println(sid + " is "
                    + (SID.isValidSessionId(sid ) ? "valid" : "not valid"));
            
            int interactionId = random.nextInt(99);
            System.out.println("Interaction Id: " + interactionId);
            
            String uid = SID.mergeSessionAndInteractionIds(sid, interactionId);
            System.out.println(uid + " is "
                    + (SID.isValidSessionAndInteractionId(uid ) ? "valid" : "not valid"));
            System.out.println("extracted sid: " + SID.extractSessionId(uid));
            System.out.println("extracted int: " + SID.extractInteractionId(uid));
        }
    }

}
