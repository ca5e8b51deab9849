package com.melnero.audio.daemon;

import com.melnero.audio.stream.send.AudioSenderEvent;
import com.melnero.event.EventBus;
import com.melnero.utility.time.TimeUtility;

import java.lang.reflect.Type;

import javax.websocket.DeploymentException;

import org.apache.log4j.Logger;
import org.springframework.messaging.simp.stomp.ConnectionLostException;
import org.springframework.messaging.simp.stomp.StompCommand;
import org.springframework.messaging.simp.stomp.StompHeaders;
import org.springframework.messaging.simp.stomp.StompSession;
import org.springframework.messaging.simp.stomp.StompSessionHandlerAdapter;

public class AscalonCtrlStompHandler extends StompSessionHandlerAdapter {
	
	private static final long MAX_KEEPALIVE_WAIT = 150000L;

	private static final String ERROR_1 = "Server has gone quiet. Closing connection";

	private static final String ERROR_2 = "Connection closed";

	private static final String ERROR_3 = "request to initiate the WebSocket connection";

	private static final String TOPIC_TEMPL = "/topic/%s.c";

	private static Logger Log = Logger.getLogger( AscalonCtrlStompHandler.class );
	
    private Application app;
    private String websocketName;
    private final long tsCreated = System.currentTimeMillis();
    private Long timeLastKeepaliveReceived;
    private StompSession session;
    
    public AscalonCtrlStompHandler(Application app, String websocketName) {
    	this.app = app;
    	this.websocketName = websocketName;
    	this.timeLastKeepaliveReceived = null;
    }

    @Override
    public Type getPayloadType(StompHeaders headers) {
        Log.info("getPayloadType: " + headers);
        return super.getPayloadType(headers);
    }

	@Override
	public void handleException(StompSession session, StompCommand command, StompHeaders headers, byte[] payload, Throwable exception) {
		Log.warn("stomp handleException: session=" + session + ", command=" + command + ", exception=" + exception, exception);
		this.session = session;
		super.handleException(session, command, headers, payload, exception);
	}


	@Override
	public void handleTransportError(StompSession session, Throwable exception) {
		Log.warn("stomp handleTransportError: session=" + session + ", exception=" + exception, exception);
		this.session = session;
		if(exception instanceof IllegalStateException) {
			if(exception.toString().contains(ERROR_1)) {
		        Log.warn("Going to restart Websocket because of error: " + ERROR_1);
		        this.app.requestWebsocketRestart();
			}
		} else if(exception instanceof ConnectionLostException) {
			if(exception.toString().contains(ERROR_2)) {
		        Log.warn("Going to restart Websocket because of error: " + ERROR_2);
		        this.app.requestWebsocketRestart();
			}			
		} else if(exception instanceof DeploymentException) {
			if(exception.toString().contains(ERROR_3)) {
		        Log.warn("Going to restart Websocket because of error: " + ERROR_3);
		        this.app.requestWebsocketRestart();
			}			
		}
		super.handleTransportError(session, exception);
	}

	/**
	 * @return the prettyTimeSinceKeepalive
	 */
	public String getPrettyTimeSinceKeepalive() {
		if(this.timeLastKeepaliveReceived == null) {
			return "never";
		}
		long since = System.currentTimeMillis() - this.timeLastKeepaliveReceived;
		return TimeUtility.getTimeString(since, false);
	}

	@Override
	public void afterConnected(StompSession session, StompHeaders connectedHeaders) {
      	Log.info("stomp afterConnected: session=" + session + ", connectedHeaders=" + connectedHeaders);
     	String topic = String.format(TOPIC_TEMPL, this.websocketName).toLowerCase();
    	Log.info("subscribing to: " + topic);
        session.subscribe(topic, this);
       	Log.info(" subscribed to: " + topic);
       	this.session = session;
    }


	@Override
	public void handleFrame(StompHeaders headers, Object payload) {
		Log.info("stomp [" + this.tsCreated +  "] handleFrame: headers=" + headers + ", payload=" + payload);
		if( payload instanceof String ) {
			String msg = (String) payload;
			msg = msg.trim();
			if( msg.startsWith("CMD") ) {
				Log.info("Received a websocket command: " + msg);
				if( msg.contains("START") ) {
					Log.info("-- Processing START command --")	;
					EventBus.fireAsync(this, AudioSenderEvent.START);
				} else if( msg.contains("STOP") ) {
					Log.info("-- Processing STOP command --");
					EventBus.fireAsync(this, AudioSenderEvent.STOP);					
				} else if( msg.contains("MUTE") ) {
					Log.info("-- Processing (UN)MUTE command --");
					EventBus.fireAsync(this, msg.contains("UNMUTE") 
						                                ? AudioSenderEvent.UNMUTE 
						                                : AudioSenderEvent.MUTE);							
				} else if( msg.contains("OPTS") ) {
					Log.info("-- Processing OPTS command --");
					if(this.app != null) {
						int pos = msg.indexOf("OPTS");
						String opts = msg.substring(pos + 4);
						opts = opts.trim();
						Log.info("opts are: " + opts);
						this.app.parseOptsFromString(opts);
					}
				} else if( msg.contains("KEEPALIVE") ) {
					 long now = System.currentTimeMillis();
					 if(timeLastKeepaliveReceived == null) {
						 Log.info("-- Processing first KEEPALIVE -- ");
					 } else {
						 Log.info("-- Processing KEEPALIVE -- time since previous one: " + TimeUtility.getTimeString(now - this.timeLastKeepaliveReceived, true));						 
					 }

					 this.timeLastKeepaliveReceived = now;						
				}  
			}
		} 
	}

	public boolean checkIfKeepaliveOk() {
		if(this.timeLastKeepaliveReceived == null) {
			Log.info("no keepalive yet");
			return true;
		}
		long timeSince = System.currentTimeMillis() - this.timeLastKeepaliveReceived;
		if(timeSince > MAX_KEEPALIVE_WAIT) {
			Log.warn("Time since last keepalive: " + timeSince + " msec -> disconecting stomp session: " + this.session);
			this.session.disconnect();
			Log.info("Requesting websocket restart");
			this.app.requestWebsocketRestart();
			return false;
		}
		Log.info("Time since last keepalive: " + timeSince + " msec");
		return true;
	}

}
