package com.melnero.event;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

class EventBusTest
{
  public enum PingEvent implements Event
  {
    PING
  }

  // each test fires from its own producer class, so registrations of one test never reach another
  public static class AsyncProducer {}
  public static class SyncProducer {}
  public static class InstanceProducer {}
  public static class SilentProducer {}

  public enum LateEvent implements Event
  {
    LATE
  }

  /** runs its hook once, the next time the bus hashes it (the bus looks producers up while it dispatches) */
  public static class HookedProducer
  {
    volatile Runnable hook;

    @Override
    public int hashCode()
    {
      // The hook is cleared before it runs, so a hashCode call made by the hook itself does not
      // run it again.
      Runnable h = hook;
      hook = null;
      if (h != null)
      {
        h.run();
      }
      // Keeps the identity hash, so lookups still find the producer.
      return super.hashCode();
    }

    @Override
    public String toString()
    {
      return "HookedProducer";
    }
  }

  public static class Consumer
  {
    /**
     * Consumers run on bus threads, hence a concurrent queue and counter.
     */
    final BlockingQueue<Object> producers = new LinkedBlockingQueue<Object>();
    final AtomicInteger calls = new AtomicInteger();
    final long sleepMillis;

    public Consumer(long sleepMillis)
    {
      this.sleepMillis = sleepMillis;
    }

    @EventConsumer
    public void on(PingEvent event, Object producer) throws InterruptedException
    {
      Thread.sleep(sleepMillis);
      calls.incrementAndGet();
      producers.add(producer);
    }
  }

  @Test
  void asyncEventReachesConsumerRegisteredByProducerType() throws Exception
  {
    Consumer consumer = new Consumer(0);
    AsyncProducer producer = new AsyncProducer();
    EventBus.register(consumer, PingEvent.class, AsyncProducer.class);

    EventFuture future = EventBus.fireAsync(producer, PingEvent.PING);

    assertSame(producer, consumer.producers.poll(20, TimeUnit.SECONDS));
    // Repeated calls must return the same report object.
    assertSame(future.getReport(), future.getReport());
    // Keeps the consumer strongly reachable until the event has been checked, so it cannot be
    // collected while the event is in flight.
    Reference.reachabilityFence(consumer);
  }

  @Test
  void fireSyncReturnsPromptlyWithoutConsumers() throws Exception
  {
    long start = System.nanoTime();
    EventBus.fireSync(new SilentProducer(), PingEvent.PING, 30, TimeUnit.SECONDS);
    // With no consumers, fireSync must not wait out its 30 s timeout.
    assertTrue(System.nanoTime() - start < TimeUnit.SECONDS.toNanos(10));
  }

  @Test
  void fireSyncWaitsForEveryConsumerOnce() throws Exception
  {
    Consumer first = new Consumer(300);
    Consumer second = new Consumer(300);
    SyncProducer producer = new SyncProducer();
    EventBus.register(first, PingEvent.class, SyncProducer.class);
    EventBus.register(first, PingEvent.class, producer); // same consumer twice: still called once
    EventBus.register(second, PingEvent.class, SyncProducer.class);

    long start = System.nanoTime();
    EventReport report = EventBus.fireSync(producer, PingEvent.PING, 30, TimeUnit.SECONDS).getReport();

    // Two 300 ms consumers must be waited for, but not the 30 s timeout.
    assertTrue(System.nanoTime() - start < TimeUnit.SECONDS.toNanos(20));
    assertEquals(1, first.calls.get());
    assertEquals(1, second.calls.get());
    assertEquals(2, report.getCompletedConsumerCount());
    Reference.reachabilityFence(first);
    Reference.reachabilityFence(second);
  }

  @Test
  void instanceRegistrationAndUnregister() throws Exception
  {
    Consumer consumer = new Consumer(0);
    InstanceProducer mine = new InstanceProducer();
    EventBus.register(consumer, PingEvent.class, mine);

    // Another instance of the same class must not reach an instance registration. After
    // unregister, nothing more arrives, so exactly one call is made.
    EventBus.fireSync(new InstanceProducer(), PingEvent.PING, 30, TimeUnit.SECONDS);
    EventBus.fireSync(mine, PingEvent.PING, 30, TimeUnit.SECONDS);
    EventBus.unregister(consumer, PingEvent.class, mine);
    EventBus.fireSync(mine, PingEvent.PING, 30, TimeUnit.SECONDS);

    assertEquals(1, consumer.calls.get());
    assertSame(mine, consumer.producers.peek());
    Reference.reachabilityFence(consumer);
  }

  @Test
  void unregisteredProducerIsNotRetained() throws Exception
  {
    Consumer consumer = new Consumer(0);
    InstanceProducer producer = new InstanceProducer();
    EventBus.register(consumer, PingEvent.class, producer);
    EventBus.unregister(consumer, PingEvent.class, producer);
    // The weak reference and the cleared local leave the bus as the only possible holder of the
    // producer.
    WeakReference<InstanceProducer> ref = new WeakReference<InstanceProducer>(producer);
    producer = null;

    for (int i = 0; i < 50 && ref.get() != null; i++)
    {
      System.gc();
      Thread.sleep(10);
    }
    assertNull(ref.get());
    Reference.reachabilityFence(consumer);
  }

  @Test
  void registrationWhileDispatchingKeepsTheEvent() throws Exception
  {
    Consumer consumer = new Consumer(0);
    HookedProducer producer = new HookedProducer();
    EventBus.register(consumer, PingEvent.class, producer);
    EventBus.registerForAnyEvent(consumer, producer);
    // Runs while the bus looks up the producer during dispatch. A registration made then must not
    // lose the PING already being delivered.
    producer.hook = () -> EventBus.register(new Consumer(0), LateEvent.class, Object.class);

    EventBus.fireAsync(producer, PingEvent.PING);

    assertSame(producer, consumer.producers.poll(10, TimeUnit.SECONDS));
    Reference.reachabilityFence(consumer);
  }

  @Test
  void fireAsyncWaitsForRoomInAFullQueue() throws Exception
  {
    Consumer consumer = new Consumer(0);
    Object last = new Object();
    EventBus.register(consumer, PingEvent.class, last);
    CountDownLatch gate = new CountDownLatch(1);
    HookedProducer blocker = new HookedProducer();
    blocker.hook = () -> awaitQuietly(gate); // holds the dispatching thread while the queue fills

    EventBus.fireAsync(blocker, PingEvent.PING);
    // These events are queued while the hook holds the dispatching thread.
    for (int i = 0; i < 128; i++)
    {
      EventBus.fireAsync(new Object(), PingEvent.PING);
    }
    // Fired on its own thread because it is expected to block. The loop waits until that thread is
    // WAITING before opening the gate.
    Thread firing = new Thread(() -> EventBus.fireAsync(last, PingEvent.PING));
    firing.start();
    while (firing.isAlive() && firing.getState() != Thread.State.WAITING)
    {
      Thread.sleep(1);
    }
    gate.countDown();

    assertSame(last, consumer.producers.poll(10, TimeUnit.SECONDS));
    Reference.reachabilityFence(consumer);
  }

  @Test
  void fireSyncWithFullQueueWaitsOnlyForAcceptedConsumers() throws Exception
  {
    CountDownLatch gate = new CountDownLatch(1);
    CountDownLatch started = new CountDownLatch(8);
    Object busy = new Object(); // its consumers hold the eight workers
    Object queued = new Object(); // its consumers fill the queue
    Object late = new Object();
    List<Object> held = new ArrayList<Object>();
    // The first 8 consumers are registered for busy, the other 128 for queued.
    for (int i = 0; i < 8 + 128; i++)
    {
      GatedConsumer c = new GatedConsumer(gate, started);
      held.add(c);
      EventBus.register(c, PingEvent.class, i < 8 ? busy : queued);
    }
    Consumer consumer = new Consumer(0);
    EventBus.register(consumer, PingEvent.class, late);

    try
    {
      // A 10 ms timeout: fireSync returns while its consumers stay held on the gate.
      EventBus.fireSync(busy, PingEvent.PING, 10, TimeUnit.MILLISECONDS);
      assertTrue(started.await(20, TimeUnit.SECONDS));
      EventBus.fireSync(queued, PingEvent.PING, 10, TimeUnit.MILLISECONDS);

      long start = System.nanoTime();
      EventReport report = EventBus.fireSync(late, PingEvent.PING, 10, TimeUnit.SECONDS).getReport();
      assertTrue(System.nanoTime() - start < TimeUnit.SECONDS.toNanos(5));
      // The late consumer was not accepted. It is not counted, and the call returns well before
      // its 10 s timeout.
      assertEquals(0, report.getInitialConsumerCount());
    }
    finally
    {
      // The bus is shared by every test in the JVM, so the held workers are released even when an
      // assertion fails.
      gate.countDown();
    }
    Reference.reachabilityFence(held);
    Reference.reachabilityFence(consumer);
  }

  @Test
  void stoppedExecutorEndsWithItsWorkers() throws Exception
  {
    BlockingQueue<Thread> runner = new LinkedBlockingQueue<Thread>();
    // startUp is overridden only to capture the thread that runs the service.
    EventBusExecutorAsync executor = new EventBusExecutorAsync(null)
    {
      @Override
      protected void startUp()
      {
        runner.add(Thread.currentThread());
      }
    };
    executor.startAsync().awaitRunning(10, TimeUnit.SECONDS);
    Thread thread = runner.take();
    // A frame in ArrayBlockingQueue shows the thread blocked waiting for an event. The stop is
    // tested in that state.
    while (thread.isAlive() && Arrays.stream(thread.getStackTrace())
        .noneMatch(f -> f.getClassName().equals(ArrayBlockingQueue.class.getName())))
    {
      Thread.sleep(1); // until it waits for an event
    }

    executor.stopAsync().awaitTerminated(5, TimeUnit.SECONDS);
    // The outgoing executor must terminate along with the service.
    assertTrue(executor.outgoingExecutor.awaitTermination(5, TimeUnit.SECONDS));
  }

  public static class GatedConsumer
  {
    final CountDownLatch gate;
    final CountDownLatch started;

    public GatedConsumer(CountDownLatch gate, CountDownLatch started)
    {
      this.gate = gate;
      this.started = started;
    }

    @EventConsumer
    public void on(PingEvent event) throws InterruptedException
    {
      started.countDown();
      gate.await();
    }
  }

  private static void awaitQuietly(CountDownLatch latch)
  {
    try
    {
      latch.await();
    }
    catch (InterruptedException e)
    {
      Thread.currentThread().interrupt();
    }
  }

  /**
   * A String parameter is not an Event, so registering this class must fail.
   */
  public static class WrongParameter
  {
    @EventConsumer
    public void on(String notAnEvent) {}
  }

  @Test
  void consumerWithoutUsableMethodIsRefused()
  {
    // Object has no @EventConsumer method at all.
    assertThrows(ConsumerAnnotationException.class,
        () -> EventBus.register(new Object(), PingEvent.class, Object.class));
    assertThrows(ConsumerAnnotationException.class,
        () -> EventBus.register(new WrongParameter(), PingEvent.class, Object.class));
  }
}
