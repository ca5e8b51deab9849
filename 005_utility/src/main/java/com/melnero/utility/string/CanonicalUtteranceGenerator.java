package com.melnero.utility.string;

/**
Helpers for canonical utterances.
*/
public class CanonicalUtteranceGenerator {

  /** True when the string is an int. */
  public static boolean isNumber(String aStr) {
    try {
      Integer.parseInt(aStr);
      return true;
    } catch (NumberFormatException ex) {
      return false;
    }
  }

}
