/*
 * Static helpers for building, padding, joining, splitting, comparing and URL-encoding strings,
 * plus reading text from standard input. The class holds only constants, so calls share no mutable
 * state. Several methods build on one another: the Character and Collection forms of join delegate
 * to join(Object[]), notEmpty filters tokens in split and count, and urlEncode serves
 * convertMapToQueryString. convertStringToMap parses the key=value&key=value form that
 * convertMapToQueryString produces, URL-decoding the values.
 */
package com.melnero.utility.string;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Array;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A bag of string utility methods.
 * 
 */
public class StringUtil {
	
	/**
	 * The two-character \r\n alternative comes first so a Windows line ending is consumed as one
	 * break; otherwise \r and \n would match separately and grep would see an empty line between
	 * them.
	 */
	public static final String NEW_LINE_REGEX_PATTERN = "\\r\\n|[\\n\\v\\f\\r\\x85\\u2028\\u2029]";
	
	/**
	 * Four spaces rather than a tab character.
	 */
	public static final String INDENT_TAB = "    ";
	
	public static final String COMMA = ",";
	
	public static final String EMPTY_STRING = "";
	
	
	/*
	 * Obtain an appropriate line separator for the OS.
	 */
	public static final String LINE_SEPARATOR = System.getProperty("line.separator", "\n");

	
	/**
	 * Create a new string that contains $n copies of $s appended together
	 *
	 * @param n the number of copies to concatenate
	 * @param s the string to multiply
	 * @return the new string with $n copies
	 */
	public static String multiplyStr(int n, String s){
		// A zero or negative n skips the loop and yields an empty string; for example n=3, s="ab"
		// gives "ababab".
		StringBuilder b = new StringBuilder();
		for (int i =0; i<n; i++){
			b.append(s);
		}
		return b.toString();
	}
		
		
	public static String multiplyChar(int n, char c){
		// Used by padLeft to build the fill; n of zero or less gives an empty string.
		StringBuilder b = new StringBuilder();
		for (int i =0; i<n; i++){
			b.append(c);
		}
		return b.toString();
	}
		
	/**
	 * Read a single line of text from standard input.
	 * @return the line read
	 */
	public static String getLineFromStdIn(){
		// A new Scanner is built on each call; with "\n" as the delimiter, a trailing \r from CRLF
		// input stays in the returned line.
		Scanner sc = new Scanner(System.in);
		sc.useDelimiter("\\n");
		return sc.next();
	}

	
	public static String getBlockFromStdIn(){
		// The token ends only at the exact sequence \n\r\n, so single line breaks stay inside the
		// returned block.
		Scanner sc = new Scanner(System.in);
		sc.useDelimiter("\\n\\r\\n");
		return sc.next();
	}
	
	
	/**
	 *  Given a string $input, pad with spaces (' ') on the right to guarantee a result of at least $len.
	 *  If $input is longer than $len, simply truncate it to a length of $len
	 */
	public static String padToLength(String input, int len){
		
		// Either truncates or pads, so the result is exactly len characters; "abc" with len 5
		// gives "abc  " and with len 2 gives "ab". A negative len makes substring throw.
		if (input.length() > len){
			return input.substring(0, len);
		}else{
			String output = input;
			for (int i = input.length(); i<len; i++){
				output += " ";
			}
			return output;
		}
	}

	
	/**
	 *  Given a string $s, left-pad it out to a length of at least $len. No truncation is done.
	 */
	public static String padLeft(String s, int len, char c){
		// Only the shortfall is filled: "7" with len 3 and '0' gives "007"; strings already at len
		// or longer come back unchanged.
		if (s.length() >= len){
			return s;
		}else{
			return multiplyChar(len - s.length(), c) + s;
		}
	}

	
	/**
	 * Join the toString values for the $objs elements together, concatenated with $separator
	 * @return string with all the values joined
	 */
	public static String join(List<Object> objs, String separator){
		// A null or empty list gives null, not an empty string; each element is rendered with
		// toString, so a null element throws. ["a","b","c"] with "," gives "a,b,c".
		String rv = null;
		if (objs != null && !objs.isEmpty()){
			StringBuilder sb = new StringBuilder(objs.get(0).toString());
			for(int i =1; i<objs.size(); i++){
				sb.append(separator + objs.get(i).toString());
			}
			rv = sb.toString();
		}
		return rv;
	}

	
	public static String join(Object[] objs, String separator){
		String rv = null;
		if (objs != null && objs.length != 0){
			// Concatenating with EMPTY_STRING renders a null first element as "null" instead of
			// throwing, matching how later elements are appended.
			StringBuilder sb = new StringBuilder(EMPTY_STRING + objs[0]);
			for (int i = 1; i < objs.length; i++){
				sb.append(separator + objs[i]);
			}
			rv = sb.toString();
		}
		return rv;
	}

	
	public static String join(Object aObjs[], Character aSeparator){
		return join(aObjs, aSeparator.toString());
	}

	
	/**
	 * Unlike join, a null or empty array gives an empty string.
	 */
	public static String joinNoNulls(Object[] objs, String separator){
		if (objs == null || objs.length == 0){
			return EMPTY_STRING;
		}
		
		// prev records whether anything has been written yet, so the separator goes only between
		// non-null elements: [null,"a",null,"b"] with "," gives "a,b".
		boolean prev = false;
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < objs.length; i++){
			if (objs[i] != null){
				if (prev){
					sb.append(separator);
				}
				
				sb.append(objs[i]);
				prev = true;
			}
		}
		return sb.toString();
	}

	
	public static String join(Collection objs, String separator){
		// Null input gives null but an empty collection gives an empty string; otherwise the work
		// goes to join(Object[]).
		if (objs == null){
			return null;
		}
		if (objs.isEmpty()){
			return EMPTY_STRING;
		}else{
			return join(objs.toArray(), separator);
		}
	}


	static public String toString( Object aObject ) {
    if ( aObject != null ){
      return aObject.toString();
    }else{
      return EMPTY_STRING;
    }
  }


  static public String toString( Object aObject, String aDelim ) {
    // Reflection lets arrays of any component type, primitive ones included, be joined;
    // int[]{1,2,3} with "-" gives "1-2-3". Non-array objects fall back to their own toString.
    if ( aObject != null && aObject.getClass().isArray() ){
      int len = Array.getLength( aObject );
      if ( len == 0 ){
        return EMPTY_STRING;
      }else if ( len == 1 ){
        return Array.get( aObject, 0 ).toString();
      }else{
        StringBuilder buf = new StringBuilder();
        buf.append( Array.get( aObject, 0 ) );
        for ( int i=1; i < len; i++ ){
          buf.append( aDelim ).append( Array.get( aObject, i ) );
        }
        return buf.toString();
      }
    }else{
      return ( aObject == null ? EMPTY_STRING : aObject.toString() );
    }
  }

	
  static public String toString( Collection aColl, String aDelim ) {
  	if ( aColl == null || aColl.isEmpty() ) {
  		return EMPTY_STRING;
  	}else{
  		StringBuilder buf = new StringBuilder();
	  	Iterator itr = aColl.iterator();
	  	// Elements are joined in the collection's iteration order; the first is taken before the
	  	// loop so the delimiter only goes between elements.
	  	buf.append( itr.next().toString() );
	  	while ( itr.hasNext() ) {
	  		buf.append( aDelim ).append( itr.next() );
	  	}
	  	return buf.toString();
  	}
  }

	
  static public String toString( Map aMap, String aDelim ) {
  	if ( aMap == null || aMap.isEmpty() ) {
  		return EMPTY_STRING;
  	}else{
  		StringBuilder buf = new StringBuilder();

  		// Entries are written as key=value in the map's iteration order: {a=1, b=2} with ";" gives
  		// "a=1;b=2".
  		Iterator<Map.Entry> itr = aMap.entrySet().iterator();
  		Map.Entry e = itr.next();
  		buf.append(e.getKey() + "=" + e.getValue());
	  	while ( itr.hasNext() ) {
	  		e = itr.next();
	  		buf.append( aDelim );
	  		buf.append(e.getKey() + "=" + e.getValue());
	  	}
	  	return buf.toString();
  	}
  }

  
	static public boolean isAllCaps(String s){
		// Strings with no letters, such as "123" or "", equal their upper-case form and so count
		// as all caps; "NASA" is true, "Nasa" false.
		return s.equals(s.toUpperCase());
	}
	

	public static String toLeadingCaps( String aStr ) {
		// Underscores and spaces both split words: "HELLO_big world" gives "Hello Big World".
		// Every part must be non-empty because charAt(0) is read, so an empty input or two
		// separators in a row throw.
		String lower = aStr.toLowerCase();
		String[] parts = lower.split( "[_ ]" );
		StringBuilder str = new StringBuilder();
		for ( String part : parts ) {
			str.append( Character.toUpperCase( part.charAt( 0 ) ) );
			str.append( part.substring( 1 ) );
			str.append( " " );
		}
		//get rid of the last space
		str.setLength( str.length() - 1 );
		return str.toString();
	}

	public static boolean containsAnyLetter(String s){
		if (s == null){
			return false;
		}
		for (int i = 0; i < s.length(); i++){
			if (Character.isLetter(s.charAt(i))){
				return true;
			}
		}
		return false;
	}
	
   static public String substr( String aStr, int aLen ) {
    	// Null and strings shorter than aLen are returned as they are; "hello" with 3 gives "hel".
    	if ( aStr != null && aStr.length() >= aLen ) {
   			return aStr.substring( 0, aLen );
   		} else {
    		return aStr;
    	}
    } 
    
    static public int count( String aStr, char ch ) {
    	if ( aStr == null ) {
    		return 0;
    	}
    	int count = 0;
    	for ( int i=0; i < aStr.length(); i++ ) {
    		if ( ch == aStr.charAt( i ) ) {
    			count++;
    		}
    	}
    	return count;
    }
    
    static public String notEmpty( String aStr ) {
    	// Maps whitespace-only strings to null; any other string, null included, is returned
    	// untrimmed.
    	if ( aStr != null && aStr.trim().length() == 0 )  {
    		return null;
    	}
    	return aStr;
    }
    
    static public String[] split( String aRegex, String input ) {
        List<String> list = new ArrayList<String>(); 
    	// A null regex yields an empty array; otherwise blank tokens are dropped, so split(",",
    	// "a,, ,b") gives ["a","b"].
    	if ( aRegex != null ) {
    	    String[] tokens = input.split(aRegex);
    	    for ( String token : tokens ) {
    	    	if ( notEmpty( token ) != null ) {
    	    		list.add( token );
    	    	}
    	    }
    	}
    	return list.toArray(new String[0]);
    }
    
    static public int count( String aStr, String aSubString ) {
    	if ( notEmpty( aStr ) == null || notEmpty( aSubString ) == null ) {
    		return 0;
    	}
    	int count = 0;
    	int startIndex = 0;
    	// The search resumes past each match, so occurrences never overlap: count("aaaa", "aa") is
    	// 2.
    	while ( ( startIndex = aStr.indexOf( aSubString, startIndex ) ) >= 0 ) {
    		count++;
    		startIndex = startIndex + aSubString.length();
    	}
    	return count;
    }
    
    static public boolean equal( Object aOne, Object aTwo ) {
    	if ( aOne == null && aTwo == null ) {
    		return true;
    	}
    	if ( aOne == null || aTwo == null ) {
    		return false;
    	}
    	// Comparison is by toString, so equal(1, "1") is true.
    	return aOne.toString().equals( aTwo.toString() );
    }

    static public boolean equalIgnoreCase( Object aOne, Object aTwo ) {
    	if ( aOne == null && aTwo == null ) {
    		return true;
    	}
    	if ( aOne == null || aTwo == null ) {
    		return false;
    	}
    	return aOne.toString().equalsIgnoreCase( aTwo.toString() );
    }

    static public boolean equalIgnoreCaseAndNull( Object aOne, Object aTwo ) {
    	// Null becomes "" here, so null equals an empty or blank-free empty string ignoring case.
    	String one = StringUtil.toString( aOne );
    	String two = StringUtil.toString( aTwo );
    	
    	return one.equalsIgnoreCase( two );
    }

    
    public static String urlEncode( String aStr ) {
    	if ( aStr == null || aStr.length() == 0 ) {
    		return EMPTY_STRING;
    	}
    	try {
    		// Null or empty gives ""; URLEncoder turns spaces into '+', so "a b" becomes "a+b".
    		return URLEncoder.encode( aStr, "UTF-8" );
    	} catch ( UnsupportedEncodingException ex ) {
    		//more descriptive exception than a checked
    		throw new IllegalArgumentException( "not convertable to utf-8: " + aStr, ex );
    	}
    }
    
    /**
	 * Returns the string representation of an Object. Safely handles null objects.
	 * @param obj the object to create a String representation of
	 * @return A String containing the value of the Object
	 */
    public static String safeToString( final Object obj ) {
		String result = EMPTY_STRING;
	
		if ( obj != null ) {
			result = obj.toString( );
		}
	
		return result;
	}
    
    public static boolean isNullOrEmpty( String str ) {
    	// Whitespace-only strings count as empty.
    	return str == null || str.trim().length() == 0 ;
    }
    
    
    
    public static String convertMapToQueryString(Map<String, String> aMap, boolean urlEncode) {
    	StringBuffer sb = new StringBuffer();
    	if ( aMap == null || aMap.isEmpty() ) {
    		return sb.toString();
    	}else{
    		// The separator is empty for the first entry and "&" after it. Keys are never encoded;
    		// with urlEncode, {a="x y"} gives "a=x+y".
    		String separator = EMPTY_STRING;
    		String value = null;
    		for (Map.Entry<String, String> item : aMap.entrySet()) {
    			sb.append(separator);
				sb.append(item.getKey());
				sb.append("=");
				value = item.getValue();
				if(urlEncode)
					value = urlEncode(value);
				sb.append(value);
				separator = "&";
			}
    		return sb.toString();
    	}
    }
    
	public static Map<String, String> convertStringToMap(String input) {
		Map<String, String> map = new HashMap<String, String>();
		if (input != null && !input.isEmpty()) {
			// The "&" split drops blank items, and the limit of 2 lets a value contain '='. Pairs
			// with a blank key or value are skipped, later duplicate keys overwrite earlier ones,
			// and only values are decoded: "a=1&b=x%20y&c=" gives {a=1, b="x y"}.
			String[] items = StringUtil.split("&", input);
			String[] pair = null;
			for (String item : items) {
				if (!isNullOrEmpty(item)){
					pair = item.split("=", 2);
					if(pair.length >= 2 && notEmpty(pair[0]) != null && notEmpty(pair[1]) != null)
						map.put(pair[0], URLDecoder.decode(pair[1], StandardCharsets.UTF_8));
				}
			}
		}
		return map;
	}
    
	/**
	 * Given an input string, and a REGEX text pattern, return all lines from the input string that match the pattern. 
	 * @param input
	 * @param regex
	 * @return
	 */
	public static List<String> grep(String input, String regex){
		List<String> matchingLines = new ArrayList<String>();
		// A null input or a null or blank regex gives an empty list.
		if (regex != null && input != null && regex.trim().length() > 0){
			Pattern pat = Pattern.compile(regex);
			
			//need to split by line
			String[] lines = input.split(NEW_LINE_REGEX_PATTERN);
			for (String line : lines){
				Matcher matcher = pat.matcher(line);
				// find() accepts a match anywhere in the line, so "ab\r\ncd" with "c" gives
				// ["cd"].
				if (matcher.find()){
					matchingLines.add(line);
				}
			}
		}
		return matchingLines;
	}
	
	
    public static String midTrunc(String str, int maxLen){
    	String FILL = "..";
    	// Strings of five characters or fewer come back whole even when longer than maxLen.
    	if (str == null || str.length() <= maxLen || str.length() <= 5){
    		return str;
    	}else{
    		StringBuilder sb = new StringBuilder();
    		int len = str.length();
    		// Any odd remainder goes to the start part: length 10, maxLen 7 gives endLen (7-2)/2=2
    		// and startLen 7-(2+2)=3, so "abcdefghij" becomes "abc..ij", exactly 7 characters.
    		int endLen = (maxLen - FILL.length())/2;
    		int startLen = maxLen - (endLen + FILL.length());
    		sb.append(str.substring(0, startLen));
    		sb.append(FILL);
    		sb.append(str.substring(len - endLen));
    		return sb.toString();
    	}
    }
    

    
    }
