/*
 * Defines an item contract that exposes an integer start value.
 */
package com.melnero.utility.time;

public interface ItemWithStartTime {

  Integer getStart();

}
