package com.melnero.utility.string;

import java.util.regex.Pattern;

public final class StringKey {

  private static final Pattern INVALID = Pattern.compile("[^a-zA-Z0-9_]");
  private static final String REPLACE_CHAR = "_";
  private static final char PAD_CHAR = '_';
  
  /**
   * Transform <code>aStr</code> into a key that provides some degree of context
   * to its origin.
   * <P>
   * <em>The key is derived from the provided string, 
   * plus hash characters. </em>
   * Characters other than letters, digits and underscores are translated into underscores.
   * Keys shorter than the specified length are padded with filler characters,
   * located between the body of the key and its hash code.
   * </P>
   * 
   * @param aStr
   * The base string for the key.
   * 
   * @param aLength
   * Result will have this number of chars. The method throws if the length is
   * less than 20. The key ends with the hash codes of the string and of its
   * reverse, as hex strings.
   */
  public static String makeKey(String aStr, int aLength ){
    // This minimum is heuristic
    int minPracticalLen = 20;
    // With at most 16 hex characters of hash, a length of 20 or more leaves at least 4 characters
    // of body, so substring never gets a negative end.
    if ( aLength < minPracticalLen ) {
      throw new IllegalArgumentException("please specify a longer key length");
    }
    StringBuilder key = new StringBuilder( aLength );
    // A null aStr throws NullPointerException here.
    String reverse = new StringBuilder(aStr).reverse().toString();
    int hash = aStr.hashCode();
    int rhash = reverse.hashCode();
    // toHexString has no leading zeros, so this part is 2 to 16 characters long. The body length
    // adapts so that the result is always aLength characters.
    String hashStr = Integer.toHexString(hash) + Integer.toHexString(rhash);
    int charsNeeded = aLength - hashStr.length();
    // Each invalid character becomes one underscore, so cleaning keeps the length. Example:
    // "hello" with aLength 32 and a 16-character hash part gives "hello", then 11 underscores,
    // then the hash.
    if ( aStr.length() <= charsNeeded ) {
      //pad end with filler
      String clean = INVALID.matcher(aStr).replaceAll(REPLACE_CHAR);
      key.append(clean);
      for (int n = 0; n < charsNeeded - aStr.length(); ++n){
        key.append(PAD_CHAR);
      }
    }
    else {
      // Truncates before cleaning, so the body is exactly charsNeeded characters.
      String substr = aStr.substring(0, charsNeeded);
      String clean = INVALID.matcher(substr).replaceAll(REPLACE_CHAR);
      key.append(clean);
    }
    key.append(hashStr);
    return key.toString();
  }
  
  private StringKey(){}
  
  /** Test harness. */
  public static void main (String[] args) {
    System.out.println(Integer.toString(Integer.MAX_VALUE, 36));
    //str shorter than length
    makeKey("hello", 20);
    makeKey("hello", 21);
    makeKey("hello", 32);
    makeKey("hello", 64);
    makeKey("hey", 64);
    makeKey("hell", 64);
    makeKey("hello1", 64);
    makeKey("HELLO", 64);
    
    //str of same length
    makeKey("01234567890123456789", 32);
    //str longer than length
    makeKey("012345678901234567890123", 32);
    makeKey("0123456789012345678901234", 32);
    
    //replacement of bad chars
    makeKey("here! are,\\/,some$%^&*()bad ch@rs", 32);
    makeKey("here! are,\\/,some$%^&*()bad ch@rs", 64);
    
    //hash collisions
    String one = "42L";
    String two = "43-";
    // These two strings have equal hashCode values. Their keys can differ only through the body
    // and the reversed-string hash.
    System.out.println("colliding hash codes:"); 
    System.out.println(one + " " + one.hashCode());
    System.out.println(two + " " + two.hashCode());
    System.out.println("our keys:");
    makeKey(one, 20);
    makeKey(two, 20);
    
    //even longer
    String three = "aaaaaaaaaaaaaaaa42L";
    String four = "aaaaaaaaaaaaaaaa43-";
    System.out.println("longer colliding hash codes:"); 
    System.out.println(three + " " + three.hashCode());
    System.out.println(four + " " + four.hashCode());
    System.out.println("our keys:");
    makeKey(three, 20);
    makeKey(four, 20);
  }

}
