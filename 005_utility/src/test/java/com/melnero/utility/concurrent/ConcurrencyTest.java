package com.melnero.utility.concurrent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melnero.utility.delay.DelayedInvocation;
import com.melnero.utility.delay.DelayedInvocationExecutor;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

class ConcurrencyTest {

  @Test
  void runsTheRunnablesNTimesInTotal() throws Exception {
    AtomicInteger a = new AtomicInteger();
    AtomicInteger b = new AtomicInteger();
    ExecuteTotalNTimesInMThreads exec = new ExecuteTotalNTimesInMThreads(2);
    try {
      // 5 executions over 2 runnables split 3 to the first and 2 to the second.
      exec.execute(5, new Runnable[] {a::incrementAndGet, b::incrementAndGet});
    } finally {
      // Shutting down in finally keeps pool threads from outliving a failed test.
      exec.shutdown();
    }
    assertEquals(3, a.get());
    assertEquals(2, b.get());
    assertTrue(exec.getLastExecDuration() >= 0);
  }

  @Test
  void timeLimitedRunnableReturnsAtTheLimit() {
    CountDownLatch release = new CountDownLatch(1);
    long start = System.nanoTime();
    // The task would block for up to 30 s. run() must return near the 200 ms limit; the 190 ms
    // floor allows for timer granularity.
    new TimeLimitedRunnable(200, TimeUnit.MILLISECONDS, () -> {
      try {
        release.await(30, TimeUnit.SECONDS);
      } catch (InterruptedException ex) {
        Thread.currentThread().interrupt();
      }
    }).run();
    long ms = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - start);
    // Releases the task that is still waiting, so its thread ends.
    release.countDown();
    assertTrue(ms >= 190 && ms < 20000, "returned after " + ms + " ms");
  }

  public static class Recorder {
    final List<String> calls = new CopyOnWriteArrayList<>();
    /**
     * Counts only the two calls on rec. The invocation with a null target never reaches it.
     */
    final CountDownLatch done = new CountDownLatch(2);

    public void record(String aWhat) {
      calls.add(aWhat);
      done.countDown();
    }
  }

  @Test
  void delayedInvocationsRunInOrderOfTheirDelayPastAFailingOne() throws Exception {
    Recorder rec = new Recorder();
    Class<?>[] types = {String.class};
    // This invocation has a null target and fails. The ones queued after it must still run.
    DelayedInvocationExecutor.INSTANCE.offer(new DelayedInvocation(null, "record", new Object[] {"none"}, types, 50));
    DelayedInvocationExecutor.INSTANCE.offer(new DelayedInvocation(rec, "record", new Object[] {"late"}, types, 600));
    // It is offered after "late" but is due sooner, so it runs first: the order follows the delay,
    // not the offer.
    DelayedInvocationExecutor.INSTANCE.offer(new DelayedInvocation(rec, "record", new Object[] {"soon"}, types, 100));
    assertTrue(rec.done.await(30, TimeUnit.SECONDS));
    assertEquals(List.of("soon", "late"), rec.calls);
  }

}
