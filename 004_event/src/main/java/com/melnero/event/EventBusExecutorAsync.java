/*
 * Background service for fire-and-forget events. offer blocks until the event is in the incoming
 * queue. run, on the service's own thread, takes each event, asks the bus for its consumers and
 * queues one EventForConsumer per consumer for the worker pool. Nothing waits for the consumers to
 * finish.
 */
package com.melnero.event;

import com.google.common.util.concurrent.Service;
import com.google.common.util.concurrent.Uninterruptibles;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

class EventBusExecutorAsync extends EventBusExecutorBase
{
  protected static final Log Log = LogFactory.getLog(EventBusExecutorAsync.class);

  EventBusExecutorAsync(EventBus eventBus)
  {
    super(eventBus);
  }

  void offer(FiredEvent fe)
  {
    Uninterruptibles.putUninterruptibly(incomingQueue, fe);
  }

  @Override
  protected void run() throws Exception
  {
    Log.info("ENTER run()");
    // Tasks are put straight onto the pool's work queue instead of through execute, so only these
    // prestarted core threads ever take them.
    outgoingExecutor.prestartAllCoreThreads();

    while (state().equals(Service.State.RUNNING))
    {
      Log.info("State: " + state());

      FiredEvent fe = incomingQueue.take();
      if (null != fe)
      {
        Log.info("FiredEvent: " + fe);
        WeakSet<Object> consumers = null;
        try
        {
          // A failure while resolving consumers is logged and the event is dropped, which keeps
          // the loop alive.
          consumers = eventBus.getRegisteredConsumers(fe);
        }
        catch (Throwable e)
        {
          Log.error("OOPS", e);
        }
        Log.info("consumers: " + consumers);
        if (consumers == null)
        {
          continue;
        }

        int consumerCount = 0;
        for (Object c : consumers)
        {
          EventForConsumer efc = new EventForConsumer(fe, c);
          Log.info("\t" + efc);
          // offer returns false when all 128 work-queue slots are full; that consumer is then
          // skipped and left out of the count.
          boolean accepted = outgoingQueue.offer(efc);
          if (accepted)
          {
            consumerCount++;
          }
          // Rewritten after each consumer, so the final value is the number of accepted tasks.
          // With no consumers it is never set and stays null.
          fe.getEventFuture().getReport()
                .setInitialConsumerCount(consumerCount);
        }
      }
    }
    Log.info("EXIT run()");
  }
}
