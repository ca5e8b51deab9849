package com.melnero.utility.string;

import java.util.ArrayList;
import java.util.List;

/**
Joins values with a delimiter and splits them back; a delimiter or escape inside a value is
preceded by the escape character.
*/
public class EscapeString {

  public static final char DEFAULT_ESCAPE = '\\';

  public static String toEscapedDelimitedString(List<?> aList, char aDelimiter, char aEscape) {
    StringBuilder str = new StringBuilder();
    boolean first = true;
    for (Object o : aList) {
      if (!first) {
        str.append(aDelimiter);
      }
      first = false;
      String s = String.valueOf(o);
      for (int i = 0; i < s.length(); ++i) {
        char c = s.charAt(i);
        if (c == aDelimiter || c == aEscape) {
          str.append(aEscape);
        }
        str.append(c);
      }
    }
    return str.toString();
  }

  /** Splits a string made by toEscapedDelimitedString; an empty or null string gives an empty list. */
  public static List<String> fromEscapedDelimitedString(String aStr, char aDelimiter, char aEscape) {
    List<String> list = new ArrayList<>();
    if (aStr == null || aStr.isEmpty()) {
      return list;
    }
    StringBuilder item = new StringBuilder();
    for (int i = 0; i < aStr.length(); ++i) {
      char c = aStr.charAt(i);
      if (c == aEscape && i + 1 < aStr.length()) {
        item.append(aStr.charAt(++i));
      } else if (c == aDelimiter) {
        list.add(item.toString());
        item.setLength(0);
      } else {
        item.append(c);
      }
    }
    list.add(item.toString());
    return list;
  }

}
