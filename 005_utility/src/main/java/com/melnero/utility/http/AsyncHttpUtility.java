/*
 * Runs HTTP requests on a bounded thread pool and gives the caller a Future for each one. Every
 * public submit path ends in the seven-argument submit. That method packs the arguments into an
 * HttpSubmit, which passes the request to HttpUtility.submit. It then wraps the HttpSubmit in a
 * FutureTask and hands it to the pool built by the constructor. The Future later yields the
 * response string, or null when the request failed with an HTTP or I/O exception. destroy shuts
 * the pool down, and after that submit throws.
 */
package com.melnero.utility.http;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.auth.UsernamePasswordCredentials;

public class AsyncHttpUtility {
    static final Log log = LogFactory.getLog(AsyncHttpUtility.class);

    /**
     * Holds milliseconds, derived from the seconds given to the constructor; only postJson and
     * putJson use it, while submit takes an explicit timeout.
     */
    final int httpRequestTimeoutMsec;
    private final ExecutorService pool;
    
    /**
     * Defaults the request timeout to 10 seconds, which is stored as 10000 ms.
     */
    public AsyncHttpUtility(int numThreads) {
        this(numThreads, 10);
    }

  
    /**
     * Sizes the pool from numThreads. For example, 20 gives 5 core threads, 20 max threads and a
     * queue of 160 tasks. A value of 2 gives core 1 (2/4 is 0, raised to 1), max 2 and a queue of
     * 16. A value of 0 or below gives 1, 1 and 8.
     */
    public AsyncHttpUtility(int numThreads, int anHttpRequestTimeoutSec) {
        this.httpRequestTimeoutMsec = 1000 * anHttpRequestTimeoutSec;
        final int corePoolSize = Math.max(1, numThreads / 4);
        final int maxPoolSize = Math.max(corePoolSize, numThreads);
        final int capacity = maxPoolSize * 8;
        log.warn("core pool size: " + corePoolSize);
        log.warn(" max pool size: " + maxPoolSize);
        log.warn("queue capacity: " + capacity);
        log.warn("  http timeout: " + this.httpRequestTimeoutMsec);
        BlockingQueue<Runnable> workQueue =
            new ArrayBlockingQueue<Runnable>(capacity);
        // ThreadPoolExecutor starts threads beyond the core count only once the queue is full, and
        // idle extra threads end after 60 seconds. With every max thread busy and the queue full,
        // execute rejects the task.
        this.pool = new ThreadPoolExecutor(corePoolSize, maxPoolSize, 60L, TimeUnit.SECONDS, workQueue);
    }

    /**
     * Immutable bundle of one request's arguments, built per submit call; headerMap may be null.
     */
    private static class HttpSubmit implements Callable<String> {
        private final String urlString;
        private final String payload;
        private final String contentType;
        private final String method;
        private final int timeoutInMilli;
        private final UsernamePasswordCredentials credentials;
        private final Map<String,String> headerMap;
        
        private HttpSubmit(String urlString, String payload, String contentType, String method, int timeoutInMilli, UsernamePasswordCredentials aCredentials) {
          this(urlString, payload, contentType, method, timeoutInMilli, aCredentials, null);
        }
                
        private HttpSubmit(String urlString, String payload, String contentType, String method, int timeoutInMilli, UsernamePasswordCredentials aCredentials, Map<String,String> aHeaderMap) {
            this.urlString = urlString;
            this.payload = payload;
            this.contentType = contentType;
            this.method = method;
            this.timeoutInMilli = timeoutInMilli;
            this.credentials = aCredentials;
            this.headerMap = aHeaderMap;
        }
        
        /**
         * Only HttpException and IOException become a null result plus a log entry. Any runtime
         * exception escapes into the FutureTask, so Future.get then throws ExecutionException
         * instead of returning.
         */
        @Override
        public String call() {
            String result = null;
            try {
                result = HttpUtility.submit(
                        urlString, payload, contentType, 
                        method, timeoutInMilli, credentials, headerMap);
            } catch (HttpException e) {
                result = null;
                log.error("http exception during request to "+urlString, e);
            } catch (IOException e) {
                result = null;
                log.error("io exception during request to "+urlString, e);
            }
            return result;
        }
    }

    /**
     * Adds nothing to FutureTask except limiting its callable to HttpSubmit.
     */
    private static class HttpSubmitFT extends FutureTask<String> {
        
        public HttpSubmitFT(HttpSubmit callable) {
            super(callable);
        }        
    }

    /**
     * Sends no extra headers: passes a null header map.
     */
    public Future submit(String urlString, String payload, String contentType, String method, int timeoutInMilli, UsernamePasswordCredentials credentials) {
      return submit(urlString, payload, contentType, method, timeoutInMilli, credentials, null);
    }

    public Future submit(String urlString, String payload, String contentType, String method, int timeoutInMilli, UsernamePasswordCredentials credentials, Map<String,String> headerMap) {
        
        // Fails fast with an unchecked exception once destroy has run, instead of returning a
        // Future.
        if (isPoolUnvailable()) {
            throw new RuntimeException("Executor Service for AsyncHttpUtility is shut down.");
        }
        
        HttpSubmit httpSubmit = new HttpSubmit(urlString, payload, contentType, method, timeoutInMilli, credentials, headerMap);
        HttpSubmitFT httpSubmitFT = new HttpSubmitFT(httpSubmit);
        try {
            // A rejected task, because the pool is saturated or was shut down after the check
            // above, throws here. The exception is logged and null is returned, so callers must
            // handle a null Future as well as a null result.
            pool.execute(httpSubmitFT);
            return httpSubmitFT;
        } catch (Exception e) {
            log.error("Error submitting HTTP request for future execution", e);
            return null;
        }
    }
    
    /**
     * Synchronized on the instance, like destroy, so the check never interleaves with a shutdown
     * in progress.
     */
    private synchronized boolean isPoolUnvailable() {
        if (pool == null || 
            pool.isShutdown() || 
            pool.isTerminated()) {
            return true;
        } else {
            return false;    
        }
    }

    /**
     * Posts with the instance timeout and no credentials; the method name is passed in lower case.
     */
    public Future postJson(String urlString, String payload) {
        return submit(urlString, payload, "application/json", "post", httpRequestTimeoutMsec, null);
    }
    
    public Future postJson(String urlString, String payload, Map<String,String> headerMap) {
        return submit(urlString, payload, "application/json", "post", httpRequestTimeoutMsec, null, headerMap);
    }

    /**
     * Same as postJson but with the "put" method, and it has no header-map variant.
     */
    public Future putJson(String urlString, String payload) {
        return submit(urlString, payload, "application/json", "put", httpRequestTimeoutMsec, null);
    }

    /**
     * Safe to call repeatedly, since later calls fall into the empty branch. shutdown() returns
     * without waiting: tasks already queued or running still finish.
     */
    public synchronized void destroy() {

        if (pool == null || 
            pool.isShutdown() || 
            pool.isTerminated()) {
            // do nothing, pool is already shut down ...
        } else {
            log.warn("Shutting down ExecutorService ...");
            pool.shutdown();
            log.warn("... shut down of ExecutorService complete.");
        }
    }   
}
