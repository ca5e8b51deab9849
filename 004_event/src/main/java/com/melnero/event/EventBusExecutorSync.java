/*
 * Executor for events whose caller waits. offer queues the event and waits in two phases on the
 * event's own counters: first until run has taken the event and queued its tasks, then until those
 * tasks finish or the remaining time runs out. run sizes the phase-two count to the consumer
 * count. Each finished EventForConsumer, and each rejected task, releases one step of that count.
 */
package com.melnero.event;

import com.google.common.collect.Lists;
import com.google.common.util.concurrent.Service;

import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

class EventBusExecutorSync extends EventBusExecutorBase
{
    protected static final Log Log = LogFactory.getLog(EventBusExecutorSync.class);

    EventBusExecutorSync(EventBus eventBus) {
      super(eventBus);
    }
    
  boolean offer(FiredEventSync fe, long time, TimeUnit unit) throws InterruptedException {
    incomingQueue.offer(fe);
  
    long start = System.currentTimeMillis();
    
    if (fe.waitPhase1(time, unit)) { //the event was picked up from the incoming queue
      long elapsed = System.currentTimeMillis() - start;
      long msec = unit.toMillis(time);
      
      // The timeout covers both waits. With time 2 s and a phase-one wait of 300 ms, phase two
      // gets 1700 ms.
      long remaining = msec - elapsed; 
      if (fe.waitPhase2(remaining, TimeUnit.MILLISECONDS)) { //the consumers finished within the remaining time
        return true;
      } else {
        return false;
      }
    } else {
      return false;
    }
  }

  @Override
  protected void run() throws Exception {
  Log.info("ENTER run()");
  // As in the async executor, tasks bypass execute, so these core threads are the only ones
  // draining the work queue.
  outgoingExecutor.prestartAllCoreThreads();

  while (state().equals(Service.State.RUNNING)) {
    Log.info("State: " + state());

    FiredEvent fe = incomingQueue.take();
    if (null != fe) {
      Log.info("FiredEvent: " + fe);

      // Only FiredEventSync carries the phase counters; any other FiredEvent is logged and
      // dropped.
      if (fe instanceof FiredEventSync) {
        FiredEventSync fes = (FiredEventSync) fe;

        WeakSet<Object> consumers = eventBus.getRegisteredConsumers(fe);
        Log.info("consumers: " + consumers);

        int consumerCount = 0;
        List<Object> live = Lists.newArrayList(consumers); // held until all are queued
        // The count is sized from this snapshot, so it equals the number of tasks that will be
        // queued or rejected below.
        fes.setPhase2Latch(live.size());
        for (Object c : live) {
          EventForConsumer efc = new EventForConsumer(fe, c);
          Log.info("\t" + efc);
          boolean accepted = outgoingQueue.offer(efc);
          if (accepted) {
            consumerCount++;
          } else {
            fes.releasePhase2Latch(); // a rejected consumer never runs to count down
          }
          fe.getEventFuture().getReport().setInitialConsumerCount(consumerCount);
        }
        // Released only after every task has been queued or rejected, so once the caller wakes
        // from phase one, the phase-two count is final.
        fes.releasePhase1Latch();
      } else {
        Log.error("Not a sync event: " + fe);
      }
    }
  }
  Log.info("EXIT run()");
}
}
