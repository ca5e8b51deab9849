/*
 * Shared plumbing for both bus executors. Each instance owns a 128-slot incoming queue of fired
 * events, a 128-slot work queue, and a thread pool of 8 core threads draining the work queue. The
 * subclass run loop moves events from the first queue to the second. Guava's service lifecycle
 * calls triggerShutdown to stop the loop, then shutDown.
 */
package com.melnero.event;

import com.google.common.util.concurrent.AbstractExecutionThreadService;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public abstract class EventBusExecutorBase extends AbstractExecutionThreadService 
{
  protected static final Log Log = LogFactory.getLog(EventBusExecutorBase.class);

  protected final EventBus eventBus;

  /**
   * Fair queues serve threads blocked on a full or empty queue in arrival order.
   */
  protected final BlockingQueue<FiredEvent> incomingQueue = new ArrayBlockingQueue<FiredEvent>(128, true);
  protected final BlockingQueue<Runnable> outgoingQueue = new ArrayBlockingQueue<Runnable>(128, true);
  protected final ThreadPoolExecutor outgoingExecutor = new ThreadPoolExecutor(8, 16, 10, TimeUnit.SECONDS, outgoingQueue);

  public EventBusExecutorBase(EventBus eventBus) {
    this.eventBus = eventBus;
  }

  @Override
  protected void triggerShutdown() {
    // wakes run() from its wait for an event, so that it sees the stop; an event without producer reaches no consumer
    incomingQueue.offer(new FiredEventSync(null, new Event() {}));
  }

  @Override
  protected void shutDown() {
    // Queued consumer tasks still run, but no new ones are accepted; the call does not wait for
    // them.
    outgoingExecutor.shutdown();
  }
}
