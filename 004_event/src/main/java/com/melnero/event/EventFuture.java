package com.melnero.event;

/**
 * Handle on a fired event; its report counts how the consumers dealt with it.
 */
public class EventFuture
{
  private final EventReport report = new EventReport();

  public EventReport getReport()
  {
    return report;
  }
}
