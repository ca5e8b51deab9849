/*
 * Runs DelayedInvocation objects on a single background thread once each becomes due. Callers
 * offer invocations to the shared INSTANCE; they wait in a DelayQueue until their deadline, and
 * the daemon thread takes and runs them one after another, so a slow target holds back every later
 * invocation.
 */
package com.melnero.utility.delay;

import java.util.concurrent.DelayQueue;

import org.apache.log4j.Logger;

public class DelayedInvocationExecutor
    {
    private static Logger   Log = Logger.getLogger(DelayedInvocationExecutor.class);

    /**
     * Created during class initialisation, so the worker thread starts the first time this class
     * is used.
     */
    public static DelayedInvocationExecutor INSTANCE = new DelayedInvocationExecutor();

    private final DelayQueue <DelayedInvocation> queue = new DelayQueue<DelayedInvocation>();

    private DelayedInvocationExecutor()
        {
        Daemon thread = new Daemon();
        // As a daemon, the thread does not keep the JVM alive once other threads finish.
        thread.start();
        }

    public void offer(DelayedInvocation aDi)
        {
        queue.offer(aDi);
        }

    private class Daemon extends Thread
        {
        Daemon()
            {
            setDaemon(true);
            }

        @Override
        public void run()
            {
            Log.info("Start Delayed Invocation Daemon");

            DelayedInvocation di = null;

            while (true)
                {
                Log.trace("queue size: " + queue.size());

                try
                    {
                    // Blocks until the element with the earliest deadline has expired.
                    di = queue.take();
                    }
                catch (InterruptedException e)
                    {
                    // Interruption is the only way out of the loop; it ends the thread.
                    Log.info("Exit Delayed Invocation Daemon");
                    return;
                    }

                try
                    {
                    di.invoke();
                    }
                catch (RuntimeException e)
                    {
                    Log.error("error", e);
                    }
                }
            }
        }
    }
