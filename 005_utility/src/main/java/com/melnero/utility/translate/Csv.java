package com.melnero.utility.translate;

import com.melnero.utility.string.EscapeString;

import java.util.List;

/**
Comma-separated values.
*/
public class Csv {

  /** Splits a comma-separated list; an escaped comma stays in its value. */
  public static String[] escapedCsvToArray(String aCsv) {
    List<String> list = EscapeString.fromEscapedDelimitedString(aCsv, ',', EscapeString.DEFAULT_ESCAPE);
    return list.toArray(new String[0]);
  }

}
