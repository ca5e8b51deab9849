/*
 * Worker-pool task that delivers one fired event to one consumer, which it holds only through a
 * weak reference. run picks the consumer's best-matching @EventConsumer method for the event and
 * producer class, then invokes it with either the event alone or the event plus the producer. Each
 * outcome is recorded in the EventReport shared by all tasks of that event. For sync events it
 * then releases one step of the waiting caller's phase-two count.
 */
package com.melnero.event;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class EventForConsumer implements Runnable
{
  private static final Log    Log     = LogFactory.getLog(EventForConsumer.class);

  private final FiredEvent                 firedEvent;
  private final WeakRefX<Object>           weakConsumer;

  public EventForConsumer(FiredEvent firedEvent, Object consumer)
  {
    this.firedEvent = firedEvent;
    this.weakConsumer = new WeakRefX<Object>(consumer);
  }

  @Override
  public void run()
  {
    EventFuture future = firedEvent.getEventFuture();
    EventReport report = future.getReport();
    Object consumer = weakConsumer.get();

    // Counted before any check, so processed equals gced plus invoked plus the cases where no
    // method fits.
    report.incrementProcessedCount();

    Log.info("run -> consumer: " + consumer);
    if (consumer == null)
    {
      // The consumer was collected after its task was queued, so it is counted and skipped.
      report.incrementGCedCount();
    }
    else
    {
      Event event = firedEvent.getEvent();
      Class<?> producerClass = firedEvent.getProducerClass();

      Method m = getMostSpecificMethod(consumer, event, producerClass);

      if (m == null)
      {
        Log.warn("No suitable EventConsumer method on Consumer object");
        // Here unsuitable means no annotated method accepts this event and producer class.
        report.incrementUnsuitableCount();
      }
      else
      {
        Class<?>[] paramTypes = m.getParameterTypes();
        // Counted before the call, so invoked minus completed gives the number of calls that
        // threw.
        report.incrementInvokedCount();
        if (paramTypes.length == 1)
        {
          try
          {
            Log.info("Invoking 1 parameter method: " + m);
            m.invoke(consumer, event);
            report.incrementCompletedCount();
          }
          catch (IllegalAccessException | IllegalArgumentException
              | InvocationTargetException ie)
          {
            // Exceptions thrown by the consumer itself arrive wrapped in InvocationTargetException
            // and are counted as unsuitable, like access and argument failures.
            Log.warn("event invocation error due to "
                     + ie);
            report.incrementUnsuitableCount();
          }
          catch (RuntimeException re)
          {
            // Other runtime failures are only logged and add to no counter beyond invoked.
            Log.warn("event runtime error due to "
                     + re);
          }
          catch (Exception e)
          {
            Log.warn("event exception due to "
                     + e);
          }
        }
        else
        // we know params is of length 2
        {
          try
          {
            Log.info("Invoking 2 parameter method: " + m);
            // The second argument is the producer object itself, not its class.
            m.invoke(consumer, event, firedEvent.getProducer());
            report.incrementCompletedCount();
          }
          catch (IllegalAccessException | IllegalArgumentException
              | InvocationTargetException ie)
          {
            Log.warn("event invocation error due to "
                     + ie);
            report.incrementUnsuitableCount();
          }
          catch (RuntimeException re)
          {
            Log.warn("event runtime error due to "
                     + re);
          }
          catch (Exception e)
          {
            Log.warn("event exception due to "
                     + e);
          }
        }
      }
    }

    // Reached after every outcome above, including collected and unsuitable consumers, so the sync
    // caller's count drops once per task unless an Error escapes.
    if (firedEvent instanceof FiredEventSync)
    {
      FiredEventSync fes = (FiredEventSync) firedEvent;
      fes.releasePhase2Latch();
    }
  }

  @Override
  public String toString()
  {
    return "EventForConsumer ["
            + "fe="
            + firedEvent
            + ", wc="
            + weakConsumer
            + "]";
  }

  /**
   * Chooses among public annotated methods whose parameters accept the event class and, for two
   * parameters, the producer class. With h1(Event), h2(MyEvent) and h3(Event, Object) and a
   * MyEvent from a Widget, all three qualify, and h3 wins because a two-parameter candidate always
   * replaces a one-parameter one. Between candidates of equal length, a narrower first parameter
   * wins; if the first parameters are equal, a narrower second one wins. Incomparable candidates
   * keep whichever getMethods lists first, and that order is unspecified. Returns null when
   * nothing fits.
   */
  private static Method getMostSpecificMethod(Object consumer,
                                              Event event,
                                              Class<?> producerClass)
  {
    Class<? extends Event> eventClass = event.getClass();
    Method theMethod = null;
    Class<?>[] theParams = null;

    for (Method m : consumer.getClass().getMethods())
    {
      EventConsumer annot = m.getAnnotation(EventConsumer.class);

      if (annot == null)
      {
        continue;
      }
      Log.info("Annotated Method: " + m);
      Class<?>[] params = m.getParameterTypes();

      if (params.length == 0 || params.length > 2)
      {
        Log.warn("EventConsumer annotation of method"
                 + " with wrong number parameters - ignoring: "
                 + m);
        continue;
      }

      // The first parameter must be the event's class or one of its supertypes.
      if (!params[0].isAssignableFrom(eventClass))
      {
        Log.info("first parameter in " + m + " is not assignable from "
                 + eventClass);
        continue;
      }

      if (params.length == 2)
      {
        // Same rule for the second parameter against the producer's class.
        if (!params[1].isAssignableFrom(producerClass))
        {
          Log.info("second parameter in "
                  + m
                  + " is not assignable from "
                  + producerClass);
          continue;
        }
      }

      // got a candidate - now see if its more specific than the one we already
      // have

      if (theMethod == null)
      { // no current candidate so just take it
        theMethod = m;
        theParams = params;
      }
      else
      // we currently have a candidate
      {
        // we can tell immediately whether the one specific by number of
        // param (i.e. with two params more specific than with one!)
        if (params.length == 2 && (theParams.length == 1))
        {
          theMethod = m;
          theParams = params;
        }
        // same number of parameters for both so we have 4 cases:
        // c1:e1, c1:e2, c2:e1, c2:e2
        else if (params.length == theParams.length)
        {
          if (params[0].equals(theParams[0])) //event classes the same
          {
            if ((params.length == 2) && 
                    (!params[1].equals(theParams[1])) && 
                    (theParams[1].isAssignableFrom(params[1])))
            {
              theMethod = m;
              theParams = params;
            }
          }
          else if (theParams[0].isAssignableFrom(params[0]))
          {
            theMethod = m;
            theParams = params;
          }
        }

      }
    }
    return theMethod;
  }
}
