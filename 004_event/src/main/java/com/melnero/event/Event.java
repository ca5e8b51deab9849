/*
 * Type that every bus event implements; getMessage falls back to the event's toString.
 */
package com.melnero.event;

public interface Event
{
  //marker interface

  default String getMessage()
  {
    return toString();
  }
}
