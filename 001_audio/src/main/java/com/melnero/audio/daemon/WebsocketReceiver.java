/*
 * Opens a STOMP-over-websocket connection in its constructor and keeps a daemon thread alive for
 * as long as the connection is wanted. The constructor builds a one-thread heartbeat scheduler, a
 * websocket client carrying the JVM default SSLContext, and a STOMP client that sends string
 * messages with 9999 ms heartbeats. It then connects with an AscalonCtrlStompHandler named from
 * websocketName, or from the default name when websocketName is blank. The thread only sleeps in
 * 500 ms steps while keepRunning is set; start() sets the flag and pleaseStop() clears it after
 * cancelling a pending connect and stopping the client. Keepalive checks and status text come from
 * the handler.
 */
package com.melnero.audio.daemon;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.net.ssl.SSLContext;

import org.apache.log4j.Logger;
import org.springframework.messaging.converter.StringMessageConverter;
import org.springframework.messaging.simp.stomp.StompSession;
import org.springframework.scheduling.concurrent.ThreadPoolTaskScheduler;
import org.springframework.util.concurrent.ListenableFuture;
import org.springframework.web.socket.client.standard.StandardWebSocketClient;
import org.springframework.web.socket.messaging.WebSocketStompClient;

public class WebsocketReceiver extends Thread {
    private static Logger Log = Logger.getLogger(WebsocketReceiver.class);
    private final Application app;
    private AtomicBoolean keepRunning = new AtomicBoolean(false);
    private AtomicBoolean isRunning = new AtomicBoolean(false);
    private final String websocketUrl;
    private final String websocketName;
    private final WebSocketStompClient stompClient;
    private AscalonCtrlStompHandler sessionHandler;
    private final ListenableFuture<StompSession> stompSession;

    public WebsocketReceiver(Application app, String websocketUrl, String websocketName, String defaultWebsocketName) {
        super();
        setName("WS-Recvr-"+super.getName());
        setDaemon(true);
        this.app = app;
        this.websocketUrl = websocketUrl;
        this.websocketName = websocketName;

        // The scheduler is initialized here so it is ready when the STOMP client schedules
        // heartbeats on it; its thread is a daemon.
        ThreadPoolTaskScheduler te = new ThreadPoolTaskScheduler();
        te.setPoolSize(1);
        te.setThreadNamePrefix("wss-heartbeat-thread-");
        te.setDaemon(true);
        te.initialize();

        StandardWebSocketClient client = new StandardWebSocketClient();
        
        try {
        	// Prints the installed security providers to standard output, not through Log.
        	Provider[] providers = Security.getProviders();
        	for (Provider p : providers) {
				System.out.println(p);
			}
            // The default SSLContext is given to the client under the Tomcat websocket property
            // key for wss connections; if this throws, the stack trace is printed and the client
            // is built without these properties.
            SSLContext sc = SSLContext.getDefault();
            
            Map<String, Object> props = new HashMap<>();
            props.put("org.apache.tomcat.websocket.SSL_CONTEXT", sc);
            client.setUserProperties(props);

        } catch (Exception e) {
            e.printStackTrace();
        }
        stompClient = new WebSocketStompClient(client);
        stompClient.setMessageConverter(new StringMessageConverter());
        stompClient.setTaskScheduler(te);
        // Sets the send and receive heartbeat intervals to 9999 ms each, which relies on the task
        // scheduler set above.
        stompClient.setDefaultHeartbeat(new long[] { 9999, 9999 });

        
        
        // A null or blank websocketName, for example "  ", makes the handler use
        // defaultWebsocketName instead.
        if(isDefaultWebsocket()) {
            this.sessionHandler = new AscalonCtrlStompHandler(this.app, defaultWebsocketName);
        }else {
            this.sessionHandler = new AscalonCtrlStompHandler(this.app, websocketName);
        }
        
        Log.info("    connecting stomp to: " + this.websocketUrl);
        // connect returns a future at once, so the session completes asynchronously even before
        // start() is called; pleaseStop may cancel it while it is still pending.
        this.stompSession = stompClient.connect(websocketUrl, this.sessionHandler);
        Log.info(" done configuring stomp: " + this.stompSession);
        Log.info("STOMP heartbeat enabled: "+stompClient.isDefaultHeartbeatEnabled());
    }

    public boolean isDefaultWebsocket() {
        return this.websocketName == null || "".equals(websocketName.trim());
    }

    protected JsonNode getWebsocketJson(String defaultWebsocketName) {
        ObjectNode root = JsonNodeFactory.instance.objectNode();
        root.put("heading", "Websocket");
        ArrayNode rows = root.putArray("rows");
        // Reports websocketName as given, even when it is blank and the default name is in use.
        rows.add(JsonNodeFactory.instance.objectNode().put("label", "Name").put("value", this.websocketName));
        rows.add(JsonNodeFactory.instance.objectNode().put("label", "Name default").put("value", defaultWebsocketName));
        rows.add(JsonNodeFactory.instance.objectNode().put("label", "Last keepalive")
                .put("value", this.sessionHandler.getPrettyTimeSinceKeepalive()));

        return root;
    }

    
    
    /**
    * @return true, if all good
     *
     */
    public boolean checkKeepalive() {
        return this.sessionHandler.checkIfKeepaliveOk();
    }

    @Override
    public void run() {
        Log.info("START run");
        isRunning.set(true);
        try {
            // keepRunning is set only in start(), so calling run() directly skips the loop and
            // returns at once.
            while (keepRunning.get()) {
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    Log.warn("interrupted");
                    break;
                }
            }
        } finally {
            // Clearing both flags in finally leaves the receiver marked stopped after an interrupt
            // as well.
            keepRunning.set(false);
            isRunning.set(false);
        }
        Log.info("END run");
  
    }

    @Override
    public synchronized void start() {
        // The flag is set before super.start() so the new thread sees true on its first loop
        // check.
        keepRunning.set(true);
        super.start();
    }

    public void pleaseStop() {
        Log.info("Please stop. Stomp Session: "+stompSession);
        // Only a connect that is still pending is cancelled; a completed session future is left
        // untouched.
        if(stompSession!=null && !stompSession.isDone()) {
            Log.info("Cancelling STOMP session "+stompSession);
            boolean res = stompSession.cancel(true);
            Log.info("Cancel response: "+res);
            Log.info("isDone = "+stompSession.isDone());
            Log.info("isCancelled = "+stompSession.isCancelled());
            
        }
        if(stompClient!=null && stompClient.isRunning()) {
            Log.info("StompClient is running ->  stopping ...");
            stompClient.stop();
            Log.info("...stopped");
            Log.info("StompClient running: "+stompClient.isRunning());
        }

        // The run loop sees this within about 500 ms and exits.
        keepRunning.set(false);
    }

    public boolean isRunning() {
        return isRunning.get();
    }
}
