package com.melnero.event;

public interface Event
{
  //marker interface
}
