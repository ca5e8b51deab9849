/*
 * Creates and checks session ids of the form hostIndex-time-random-crc. The time and random parts
 * are base-36 strings left-padded to fixed widths, and the crc part is a base-36 CRC32 over those
 * two parts. isValidSessionId strips the host prefix, splits the rest at the fixed width and
 * recomputes the CRC. mergeSessionAndInteractionIds appends an interaction id and a CRC over the
 * whole string.
 */
package com.melnero.utility.string;

import java.io.UnsupportedEncodingException;
import java.security.SecureRandom;
import java.util.zip.CRC32;

// Session id format: <hostIndex>-<time><random><crc>
public class KubeSID
{
	/**
	 * Width of twice the clock value at class load, so later time values still fit. Validation
	 * relies on this width matching the one used at generation.
	 */
	private static int MAX_LEN_TIME = Long.toString(System.currentTimeMillis() * 2, 36).length();
	/**
	 * Long.MAX_VALUE takes 13 base-36 digits, enough for any non-negative long.
	 */
	private static int MAX_LEN_LONG = Long.toString(Long.MAX_VALUE, 36).length();   	
	/**
	 * Integer.MAX_VALUE takes 6 base-36 digits; this is the width of CRC and interaction-id
	 * fields.
	 */
	private static int MAX_LEN_INT = Integer.toString(Integer.MAX_VALUE, 36).length();
	/**
	 * Where the CRC starts after the host prefix is removed.
	 */
	private static int LEN_WITHOUT_CRC = MAX_LEN_TIME + MAX_LEN_LONG;
	
	
	private static final String HYPHEN = "-";
	
	private static final String HOSTNAME = System.getenv("HOSTNAME");
	
	/**
	 * The text after the last hyphen of HOSTNAME, e.g. "web-3" gives "3". A HOSTNAME without a
	 * hyphen is used whole, and "0" is used when isNullOrEmpty accepts it.
	 */
	private static final String hostIndex = StringUtil.isNullOrEmpty(HOSTNAME) ? "0" : HOSTNAME.substring(HOSTNAME.lastIndexOf(HYPHEN)+1);

	private static final SecureRandom RANDOM = new SecureRandom();

	/**
	 * Hashes the UTF-8 bytes with CRC32 and folds the long value to an int. The absolute value is
	 * written in base 36 and left-padded with '0' to MAX_LEN_INT.
	 */
	protected static String calcCrcStr(String partSessionId) {

		CRC32 crc = new CRC32();
		
		try { crc.update(partSessionId.getBytes("UTF-8")); }
		catch (UnsupportedEncodingException e) { System.err.println(e); }
		
		Long crcVal = crc.getValue();		
		// CRC32 values fit in 32 bits, so Long.hashCode keeps just those bits as an int, which may
		// be negative.
		int hash = crcVal.hashCode();		
		String crcStr = Integer.toString(Math.abs(hash), 36);
		crcStr = StringUtil.padLeft(crcStr, MAX_LEN_INT, '0');
	
		 return crcStr;
	}

	/**
	 * Returns false for null or too short input; otherwise the text after the fixed-width part
	 * must equal the recomputed CRC.
	 */
	public static boolean isValidSessionId(String sid) {
		if (sid==null) return false;		
		
		// Without a hyphen, indexOf gives -1 and the whole string is checked.
		String sidWithoutHostIndex = sid.substring(sid.indexOf(HYPHEN) + 1);
		if (sidWithoutHostIndex.length() < LEN_WITHOUT_CRC) return false;
		String partSid = sidWithoutHostIndex.substring(0, LEN_WITHOUT_CRC);
		String crc = sidWithoutHostIndex.substring(LEN_WITHOUT_CRC);
		
		String calcCrc = calcCrcStr(partSid);
		
		return calcCrc.equals(crc);
	}
	
    /**
     * The CRC covers the full session id plus the padded base-36 interaction id.
     */
    public static String mergeSessionAndInteractionIds(String sessionId, int interactionId) {
        StringBuilder sb = new StringBuilder();
        sb.append(sessionId);
        sb.append(StringUtil.padLeft(Integer.toString(interactionId, 36), MAX_LEN_INT, '0'));
        String crc = calcCrcStr(sb.toString());
        sb.append(crc);
        return sb.toString();
    }
    
	/**
	 * Prints the computed widths and host index, then generates 20 ids and checks each one.
	 */
	public static void main(String[] args) {
		System.out.println("HOSTNAME=" + HOSTNAME);
		System.out.println("hostIndex=" + hostIndex);
		System.out.println("MAX_LEN_TIME=" + MAX_LEN_TIME);
		System.out.println("MAX_LEN_LONG=" + MAX_LEN_LONG);
		System.out.println("MAX_LEN_INT=" + MAX_LEN_INT);
		
		String l = Long.toString(Long.MAX_VALUE, 36);
		System.out.println("MAX LONG: " + l + " " + l.length());
		
		String i = Integer.toString(Integer.MAX_VALUE, 36);
		System.out.println(" MAX INT: " + i + " " + i.length());
		
        for (int k = 0; k < 20; k++) {
        	String sid = KubeSID.generateSessionId();
        	System.out.println(sid+" is "+(isValidSessionId(sid) ? "valid" : "not valid"));
        }
	}
	
	/**
	 * Writes the padded time, then the padded random value, then the CRC of those two, and
	 * prefixes the host index.
	 */
	public static String generateSessionId() {
		
		StringBuilder sessionId = new StringBuilder();

		long time = System.currentTimeMillis();
		String timeStr = Long.toString(time, 36);
		sessionId.append(StringUtil.padLeft(timeStr, MAX_LEN_TIME, '0'));
				
		String randStr = Long.toString(Math.abs(RANDOM.nextLong()), 36);
		sessionId.append(StringUtil.padLeft(randStr, MAX_LEN_LONG, '0'));
		
		// The CRC excludes the host prefix, matching how isValidSessionId strips it before
		// checking.
		String crcStr = calcCrcStr(sessionId.toString());
		sessionId.append(crcStr);
		
		return String.format("%s%s%s", hostIndex, HYPHEN, sessionId.toString());
	}
}
