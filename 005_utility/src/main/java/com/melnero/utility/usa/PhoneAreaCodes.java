package com.melnero.utility.usa;

import com.melnero.utility.file.ResourceLoader;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * An instance of PhoneAreaCodes contains information about the territory
 * covered by an area code. The information is mostly about the state
 * associated with the area covered. Each code is mapped to one state and to a
 * location description. These maps are initialized from
 * phone-area-codes-states.txt.
 * 
 * @see getStateForAreaCode, getLocationDescrForAreaCode
 *
 */
public class PhoneAreaCodes {
  private static final Log log = LogFactory.getLog(PhoneAreaCodes.class);
  private static final String dataFileName = "phone-area-codes-states.txt";

  /*
   * Map an area code to the state associated with that area code.
   */
  private static final Map<Integer, USState> code2State =
      new HashMap<Integer, USState>();

  /*
   * Map an area code to other location-specific info associated with the code.
   */
  private static final Map<Integer, String> code2LocationDescription =
      new HashMap<Integer, String>();

  /*
   * Initialize the code to state map from a data file named dataFileName.
   */
  static {
    try {
      StringBuilder sb = ResourceLoader.loadTextResource(dataFileName);
      // A trailing "\r" stays on each line. It is removed by the trim of the last field.
      String[] lines = sb.toString().split("\n");
      int count = 0;
      for (String line : lines) {
        if (line.trim().length() > 0) { // Skip over blank lines.
          // This counts non-blank lines, not distinct codes. A repeated code overwrites its
          // earlier entry in both maps but is still counted.
          ++count;
          String[] elems = line.split("\t");
          Integer code = Integer.parseInt(elems[0].trim());
          String state = elems[1].trim();
          String location = elems[2].trim();

          // The state field must be an exact USState constant name, such as "NY". A full state
          // name does not work here.
          USState usState = USState.valueOf(state);
          // Both maps are filled in the same step, so a loaded code is present in both or in
          // neither.
          code2State.put(code, usState);
          code2LocationDescription.put(code, location);
        }
      }
      log.info("Data for " + count + " area codes loaded");
    } catch (IOException e) {
      log.error("Problem initializing PhoneAreaCodes", e);
      e.printStackTrace();
    }
  } // static

  /**
   * Return the USState associated with the given phone area code from the
   * North American Numbering Plan Administration (NANPA).
   * 
   * @param areaCode
   *          the integer phone area code; for example, 585 is upstate NY
   * @return the USState associated with the code, or <b>null</b> if the code
   *         has no information
   */
  public static USState getStateForAreaCode(int areaCode) {
    return code2State.get(areaCode);
  }

  /**
   * Return the state name for the given phone area code from the North
   * American Numbering Plan Administration (NANPA).
   * 
   * @param areaCode
   *          the integer phone area code; for example, 585 is upstate NY
   * @return a string for the state name, or <b>null</b> if the code has no
   *         information
   */
  public static String getStateNameForAreaCode(int areaCode) {
    USState state = code2State.get(areaCode);
    if (state == null) {
      return null;
    }
    return state.getFullName();
  }

  /**
   * Return the 2-letter code for the US state associated with the given area
   * code for phone numbers from the North American Numbering Plan Administration.
   * 
   * @param areaCode
   *          the integer phone area code; for example, 585 is upstate NY
   * @return a string containing a 2-letter code for the US state --- for
   *         example, NY ---or <b>null</b> if the code has no information
   * @see enum USState
   */
  public static String getStateCodeForAreaCode(int areaCode) {
    USState state = code2State.get(areaCode);
    if (state == null) {
      return null;
    }
    return state.name();
  }

  
  /**
   * Return an available description string for the given phone area code from the
   * North American Numbering Plan Administration (NANPA).
   * 
   * @param areaCode
   *          the integer phone area code; for example, 585 is upstate NY
   * @return a string for the description, or "unknown location" if the code
   *         has neither a state nor a description
   */
  public static String getLocationDescrForAreaCode(int areaCode) {
    USState state = code2State.get(areaCode);
    String location = code2LocationDescription.get(areaCode);
    // This branch is for codes with only a description. The fallback string is returned only when
    // neither map has the code.
    if (state == null) {
      if (location == null) {
        return "unknown location"; //!< return a safe string
      } else {
        return location;
      }
    } else if (location == null) {
      return state.getFullName();
    } else { // The location has a real location and a US state.
      // The state appears in the form given by its string conversion, followed by the description.
      return ("(" + state + ") " + location);
    }
  }


  public static void main(String args[]) {
    System.out.println("TEST START");
    // Loops over every three-digit area code from 100 to 999 and prints only the codes that have
    // data.
    for (int i=100; i<=999; i++) {
      if (getStateForAreaCode(i) != null) {
        System.out.println("\t" + i);
        System.out.println("\t\t" + getStateForAreaCode(i));
        System.out.println("\t\t" + getStateNameForAreaCode(i));
        System.out.println("\t\t" + getLocationDescrForAreaCode(i));
      }
    }
    // Display names of the US states.
    System.out.println("(:tell");
    for (USState state : USState.values() ) {
      // Spaces become underscores so that a multi-word state name forms a single symbol. The
      // quoted display name keeps the spaces.
      System.out.println("(:display-name " + state.getFullName().replace(" ", "_") + " '" + state.getFullName() + "')");
    }
    System.out.println(")");
    System.out.println("(:tell");
    // Declare each known area code as a subclass of its state.
    for (int i=100; i<=999; i++) {
      if (getStateForAreaCode(i) != null) {
        USState state = getStateForAreaCode(i);
        // This must produce the same symbol as the display-name output above, so each area code
        // links to its state's entry.
        String stateC = state.getFullName().replace(" ", "_");
        System.out.println("(:create-subclass-of AreaCode_" + i + " " + stateC + ")");
        System.out.println("(:display-name AreaCode_" + i + " '" + i + " " + getLocationDescrForAreaCode(i) + "')");
      }
    }
    System.out.println(")");
    System.out.println("TEST END");
  } // main

} // class PhoneAreaCodes
