package com.melnero.audio.daemon;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.melnero.audio.stream.send.AudioSenderApp;
import com.melnero.audio.stream.send.AudioSenderCmdOpts;
import com.melnero.audio.stream.send.AudioSenderEvent;
import com.melnero.event.EventBus;
import com.melnero.event.EventConsumer;
import com.melnero.utility.http.HttpUtility;
import com.melnero.utility.time.TimeUtility;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.log4j.Logger;
import org.springframework.boot.ApplicationArguments;
import org.springframework.boot.ApplicationRunner;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.autoconfigure.data.mongo.MongoDataAutoConfiguration;
import org.springframework.boot.autoconfigure.mongo.MongoAutoConfiguration;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.PropertySource;

@ComponentScan( { 
	"com.melnero.audio"
} )
@Configuration
@PropertySource( { "${spring.config.location}" })
@EnableAutoConfiguration(exclude = {MongoAutoConfiguration.class, MongoDataAutoConfiguration.class})
@SpringBootApplication
public class Application implements ApplicationRunner {
	
	private static final String BODY = "body";

	private static final String HTTP_STATUS = "httpStatus";

	private static Logger Log = Logger.getLogger(Application.class);	
	
	private static String BANNER = "Audio Sender Daemon ver. 0.7.0 (build " + AudioSenderApp.BUILD + ")";
	
	private static long TIMER_INTERVAL = 10000;
	
	private static final int HTTP_REQUEST_TIMEOUT = (int) TIMER_INTERVAL;
	
	private AudioSenderCmdOpts cmdOpts;
	
	private AudioSenderAppThread senderAppThread;
	
	private WebsocketReceiver wsr;
	
	private final AtomicBoolean needRestartWebsocket;
	
	private PrintWriter out = new PrintWriter(System.out);
	
	private PrintWriter err = new PrintWriter(System.err);	
	
	private long startTime;
	
	private String localIP;
	
    private Long lastWebPingTimeMsec = null;	
	
	private static ObjectNode audioSrcJson = null;
	
	private String defaultWebsocketName = null;
	
	private Timer timer;
	
	public Application() {
		needRestartWebsocket = new AtomicBoolean(false);
		cmdOpts = new AudioSenderCmdOpts("AudioSenderDaemon", BANNER, "example cmd line", true);
		EventBus.register(this, AudioSenderEvent.class, Object.class);
	}
		
	public void stopWSReceiver() {
		if(wsr != null) {
			Log.info("Asking Websocket Receiver to stop");
			wsr.pleaseStop();
			Log.info("Waiting for Websocket Receiver to stop");
			while(wsr != null && wsr.isRunning()) {
				try {
					Thread.sleep(25);
				} catch (InterruptedException e) {
					Log.info("Interrupt whil waiting for Websocket Receiver to stop");
					break;
				}
			}
			Log.info("Websocket Receiver is running: " + (wsr != null && wsr.isRunning()));
		}
	}
	

	@Override
	public void run(ApplicationArguments args) throws Exception {
		this.startTime = System.currentTimeMillis();
		this.localIP = InetAddress.getLocalHost().getHostAddress();
		{
			// new method for obtaining local IP
			StringBuilder address = new StringBuilder(15);
			// Sort the interfaces by their index
			TreeMap<Integer, NetworkInterface> sortedInterfaces = new TreeMap<Integer, NetworkInterface>();
			// Get all the interfaces on this host, and loop them
			for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				// Offload this work to our sorted tree.
				sortedInterfaces.put(networkInterface.getIndex(), networkInterface);
			} // for each interface on host

			for (NetworkInterface networkInterface : sortedInterfaces.values()) {

				// Ignore loopback interfaces.

				if (networkInterface.isLoopback()) {
					continue;
				}
				// Now for each address on this interface...
				for (InterfaceAddress interfaceAddress : networkInterface.getInterfaceAddresses()) {

					InetAddress inetAddress = interfaceAddress.getAddress();

					if (!(inetAddress instanceof Inet4Address)) {
						continue;
					}

					Inet4Address inet4Address = (Inet4Address) inetAddress;
					byte[] ipAddress = inet4Address.getAddress().clone();

					if (ipAddress.length != 4) {
						continue;
					}

					// Make a string of zero-padded octets...
					for (byte ipAddressElement : ipAddress) {
						if (address.length() > 0) {
							address.append('.');
						}
						address.append(String.format("%03d", ipAddressElement & 0xFF));
					}

					// Done after finding the first address in this interface.
					break;
				} // for each address

				// Stop at the first interface that yielded an address.
				if (address.length() != 0) {
					break;
				}
			} // for each interface

			// Discard anything that is not a complete dotted address.
			if (address.length() != 15) {
				address.delete(0, address.length());
			}
			if (address.length() != 0) {
				this.localIP = address.toString();
			}
		}
		

		
		PrintWriter out = new PrintWriter(System.out);
		PrintWriter err = new PrintWriter(System.err);


		cmdOpts.parse( args.getSourceArgs(), out, err );
		
	    if (cmdOpts.hasOption('j')) {
	    	String jsonFname = cmdOpts.getOptionValue('j');
	    	out.println("JSON: " + jsonFname);
	    	out.flush();
	    }
		// send status before starting websocket receiver because need to obtain websocket name
	    if (cmdOpts.getWebsocketName() == null || cmdOpts.getWebsocketName().trim().length() == 0) {
			Log.info("sending status before starting websocket receiver because need to obtain websocket name");	    	
	    	boolean retry = sendStatus();
	    	while(retry) {
	    		Log.info("Will retry status in 10 seconds");
	    		Thread.sleep(TIMER_INTERVAL);
	    		Log.info("sending status again");	    		
		    	retry = sendStatus();
	    	}
	    }
		restartWebsocketReceiver();		
			
		timer = new Timer(true);
		timer.scheduleAtFixedRate(	new Watchman(this),
									0,       // initial delay
									TIMER_INTERVAL); 
	}
	
	
	public void requestWebsocketRestart() {
		Log.info("requestWebsocketRestart");
		needRestartWebsocket.set(true);
	}

	
	
	private void restartWebsocketReceiver() {
		if(wsr != null) {
			stopWSReceiver();
		}
		
		wsr = new WebsocketReceiver(this, cmdOpts.getWebsocketUrl(), cmdOpts.getWebsocketName(), defaultWebsocketName);
		wsr.start();		
	}
	
	public void parseOptsFromString(String opts) {
		if(opts==null || opts.trim().length()==0) {
			return;
		}
		String [] elems = opts.split("\\s+");
		cmdOpts.parseMerge(elems, out, err);		
	}
	

	
	
	
	public synchronized void startSender() {
		Log.info("startSender");
		if (isSenderRunning()) {
			Log.info("Audio Sender is already running");
			return;
		}
		senderAppThread = new AudioSenderAppThread(cmdOpts, out, err);
		senderAppThread.start();		
	}
	
	public synchronized void stopSender() {
		Log.info("stopSender");
		if (!isSenderRunning()) {
			Log.info("Audio Sender is already stopped");
			return;
		}
		senderAppThread.pleaseStop();
	}
	
	@EventConsumer
	public void handleEvent(final AudioSenderEvent event) {
		Log.info("BEGIN\thandleEvent(" + event + ")");
		if (event == null) {
			Log.info("event == null");
		} else {
			switch (event) {
			case START:
				startSender();
				break;
			case STOP:
				stopSender();
				break;
			case MUTE:
				muteCtrl(true);
				break;
			case UNMUTE:
				muteCtrl(false);
				break;
			default:
				break;
			}
		}
		Log.info("END\thandleEvent(" + event + ")");
	}

	public synchronized boolean isSenderRunning() {
		return (senderAppThread != null && senderAppThread.isRunning());
	}	
	
	public static void main(String[] args) {
		System.out.println("main start");
		System.out.println(BANNER);
		int ret = 0;

		PrintWriter out = new PrintWriter(System.out);
		PrintWriter err = new PrintWriter(System.err);
		try {
			AudioSenderCmdOpts cmdOpts = new AudioSenderCmdOpts("AudioSenderDaemon", BANNER, "example cmd line", true);

			ret = cmdOpts.parse(args, out, err);
			if (ret == 0) {
				if(cmdOpts.hasOption('i')) {
					AudioSenderApp.printAvailableAudioSources(out);
					out.println();
					AudioSenderApp.printAvailableAudioOutputs(out);
					exit(0, out, err);
				}
				

				audioSrcJson = AudioSenderApp.getAudioSourcesInJson();

				
				System.out.println("run ... ");
				SpringApplication.run(Application.class, args);
				System.out.println("\t... running");
				

			} else {
				exit(ret, out, err);
			}
		} finally {
			System.out.println("main end");
		}
	}
	
	
	private static void exit(int code, PrintWriter out, PrintWriter err) {
		out.flush();
		err.flush();
		System.out.println("");
		System.out.println("exit code " + code);
		System.exit(code);
	}

	
	
	public boolean muteCtrl(boolean on) {
		if(senderAppThread == null) {
			Log.info("sender app is null");
			return false;
		}
		return senderAppThread.muteCtrl(on);
	}
	
	

	
	
	
	public boolean sendStatus() {
		boolean retry = false;
		String statusUrl = cmdOpts.getStatusUrl();
		if(statusUrl == null) {
			Log.info("No status url - not reporting");
			return retry;
		}
		
		ObjectNode root = JsonNodeFactory.instance.objectNode();
		ArrayNode array  = root.putArray("status");
		addToJsonArray(array, getDaemonJson());
		if(wsr != null) {
			addToJsonArray(array, wsr.getWebsocketJson(defaultWebsocketName));
		}
		addToJsonArray(array, audioSrcJson);
		addToJsonArray(array, cmdOpts.getOptionsJson());
		root.put("ttl", TIMER_INTERVAL + 1000);
		
		ObjectMapper mapper = new ObjectMapper();		
		String payload = "{}"; 
		try {
			Object json = mapper.readValue(root.toString(), Object.class);
			payload = mapper.writerWithDefaultPrettyPrinter().writeValueAsString(json);
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		

		Map<String,String> headerMap = new HashMap<>();
		headerMap.put("Accept", "application/json");
		headerMap.put("Authorization", cmdOpts.getWebserviceAuth());
		Map<String, Object> response = null;
		lastWebPingTimeMsec = null;
		try {
			Log.info("Making request to: " + statusUrl);
			Log.info("       Payload: " + payload);
			long sendTime = System.currentTimeMillis();
			response = HttpUtility.rest_submit2(statusUrl, payload, "application/json", "PUT", HTTP_REQUEST_TIMEOUT, null, headerMap);
			long responseTime = System.currentTimeMillis();
			lastWebPingTimeMsec = responseTime - sendTime;
		} catch (IOException e) {
			Log.warn("Problem submitting request to: " + statusUrl + " : " + e.getMessage());
		}
		
		Log.info("response: " + response);
		
		if(response != null &&  response.containsKey(HTTP_STATUS)) {
			Object statusObj = response.get(HTTP_STATUS);
			if(statusObj == null) {
				Log.warn("No HTTP status in response");
				return false;
			}
			if("200".equals(statusObj.toString())) {
				Object bodyObj = response.get(BODY);
				if(bodyObj != null && bodyObj instanceof String) {
					JsonNode rootBody = null;
					try {
						rootBody = mapper.readTree((String) bodyObj);
					} catch (Exception e) {
						Log.warn("Problem parsing response body");
						return false;
					}					
					JsonNode nameNode = rootBody.get("name");
					if(nameNode != null && nameNode.isTextual()) {
						String newDefaultWebsocketName = nameNode.asText();
						if(defaultWebsocketName == null) {
							defaultWebsocketName = newDefaultWebsocketName;
						} else if (!defaultWebsocketName.equals(newDefaultWebsocketName)) {                                                                    
							defaultWebsocketName = newDefaultWebsocketName;
							if(this.wsr != null && this.wsr.isDefaultWebsocket()) {
								Log.info("Websocket Receiver running on default websocket -> changing to " + this.defaultWebsocketName);
								this.requestWebsocketRestart();
							}
						}
						Log.info("default websocket name: " + defaultWebsocketName);
					}
					
				}
			} else if("404".equals(statusObj.toString())) {
				Object bodyObj = response.get(BODY);
				if(bodyObj != null && bodyObj instanceof String) {
					String strBody = (String) bodyObj;
					if(strBody.toLowerCase().contains("websocket not found") && statusUrl.contains("__DEFAULT__")) {
						Log.warn("Requiring default websocket but no default websocket found");
						retry = true;
					}
				}
			}			
		}		
		return retry;
		
	}	
	
	protected JsonNode getDaemonJson() {
		ObjectNode root = JsonNodeFactory.instance.objectNode();
		root.put("heading", "Audio Sender Daemon: " + AudioSenderApp.VER_BLD);
		ArrayNode rows  = root.putArray("rows");		
		rows.add(JsonNodeFactory.instance.objectNode().put("label", "Local IP").put("value", this.localIP));
		rows.add(JsonNodeFactory.instance.objectNode().put("label", "Sender time").put("value", "" + (new Date())));
		rows.add(JsonNodeFactory.instance.objectNode().put("label", "Up time").put("value", TimeUtility.getTimeString(System.currentTimeMillis() - this.startTime, false)));
		rows.add(JsonNodeFactory.instance.objectNode().put("label", "Web latency").put("value", (this.lastWebPingTimeMsec == null ? "unknown" : "" + this.lastWebPingTimeMsec + " msec")));		
		return root;
	}	
	
	protected void addToJsonArray(ArrayNode array, JsonNode node) {
		if(node != null) {
			array.add(node);
		}
	}
	
	private class Watchman extends TimerTask {
		
		private final Application theApp;

		private Watchman(final Application anApp) {
			theApp = anApp;
		}

		@Override
		public void run() {
			try {
				Log.info("cron: " + theApp.senderAppThread);
				theApp.sendStatus();
				theApp.wsr.checkKeepalive();
				if(theApp.needRestartWebsocket.get()) {
					Log.warn("Restarting websocket");
					theApp.needRestartWebsocket.set(false);
					theApp.restartWebsocketReceiver();
				}
			} catch (RuntimeException e) {
				Log.warn("cron: " + e, e);
			}
		}
	}
}
