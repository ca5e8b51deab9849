/*
 * Receives the UDP audio packets of one session and writes their payloads in sequence order,
 * either to a supplied output stream or to a file it creates in a directory. Packets from any
 * source address other than the first one seen are dropped. Pings are answered with a TCP pong.
 * Packets that arrive ahead of the expected sequence wait in a limbo store while a resend is
 * requested over TCP; a later checkLimbo call replays them in order, or inserts a silence padding
 * packet once the wait grows too long. The mute methods, outputPacket and resetCounters share the
 * forwarded-timestamp fields and are serialized by a one-permit semaphore. Periodic callers drive
 * keep-alives, statistics reports and timeout events, and close flushes and releases everything at
 * the end.
 */
package com.melnero.audio.stream.receive;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.melnero.audio.stream.tcp.AudioControl;
import com.melnero.audio.stream.tcp.AudioControlEnd;
import com.melnero.audio.stream.tcp.AudioControlInfo;
import com.melnero.audio.stream.tcp.AudioControlKeepAlive;
import com.melnero.audio.stream.tcp.AudioControlPong;
import com.melnero.audio.stream.tcp.AudioControlResendRequest;
import com.melnero.audio.stream.udp.AudioPacket;
import com.melnero.audio.stream.udp.stats.INTERVAL;
import com.melnero.audio.stream.udp.stats.UdpStatistics;
import com.melnero.audio.stream.udp.stats.UdpStatsCollector;
import com.melnero.audio.stream.udp.stats.UdpStatsListener;
import com.melnero.audio.stream.util.ChannelReaderBuffer;
import com.melnero.event.EventBus;
import com.melnero.event.EventConsumer;
import com.melnero.utility.cache.LRUCacheWithTimeout;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeSet;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.log4j.Logger;

/**
 * Implements the notifier interface itself, so it can serve as the event source when no parent
 * notifier is set.
 */
public class AudioSessionReceiver implements AudioReceiverEventNotifier{

	private static Logger Log = Logger.getLogger(AudioSessionReceiver.class);
	
	
	/**
	 * How long after creation, with no packet and no recent ping, before checkTimeouts raises
	 * NO_INPUT.
	 */
	private static final long DEFAULT_MAX_RTP_STREAM_STARTUP_WAIT_MSEC = 10 * 60 * 1000;//10 minutes
	/**
	 * Silence after the last received packet, while an output is open, that makes checkTimeouts
	 * raise NO_MORE_INPUT.
	 */
	private static final long DEFAULT_MAX_RTP_STREAM_INACTIVITY_MSEC = 1 * 60 * 1000; //1 minute

    /**
     * Remembered so that repeated NO_MORE_INPUT or STOPPED events, and NO_MORE_INPUT right after
     * STOPPED, are dropped.
     */
    private AudioReceiverEvent lastEvent;
	//forward a padded silence packet once the wait for a missing packet exceeds this
	private static final long MAX_GAP_BEFORE_PADDING = 250;
	//capacity of the requested resends cache, also the most sequences asked for at once
	private static final int MAX_REQUESTED_RESENDS = 1000;

	/**
	 * Session id; it appears in the output file name, resend requests and the end message, and is
	 * handed to the TCP reader.
	 */
	private final int sid;
	
	/**
	 * When set, outputPacket writes here and never touches the directory file.
	 */
	private OutputStream outputStream;
	/**
	 * Used for output only while outputStream is null.
	 */
	private File directory;
	private File outputFile;
	private FileOutputStream fileOutStream;
	private ChannelReaderBuffer tcpChannelReader;

	private long maxStreamStartupWaitMsec;
	private long maxStreamInactivityMsec;
	

    /**
     * Set once in the constructor; it is the base for the startup timeout and for the delay before
     * the first statistics report.
     */
    private Long clockTimeCreated;
    private Long clockTimeLastReportToClient;
    private Long clockTimeLastKeepAliveSentToClient;

    
	/**
	 * Wall-clock time of the last packet that came from the network; limbo replays do not update
	 * it, and it stays null until the first packet.
	 */
	private Long clockTimeLastReceivedPacket;
	/**
	 * For limbo replays this holds the timestamp stored with the limbo entry, otherwise the
	 * receive time; checkLimbo measures its padding gap from here.
	 */
	private Long clockTimeLastForwardedPacket;
    /**
     * A recent ping holds off the NO_INPUT event even when no audio has arrived yet.
     */
    private Long clockTimeLastUdpPingReceived;
    
	/**
	 * Packet timestamp plus its audio length in msec, set for every packet that reaches
	 * outputPacket, even when muted or when the write fails; a packet at 1000 with 20 msec of
	 * audio gives 1020.
	 */
	private Long highestTimestampAlmostForwarded;
	/**
	 * Advanced only after a successful write, so while muted it falls behind
	 * highestTimestampAlmostForwarded.
	 */
	private Long highestTimestampActuallyForwarded;
    /**
     * Null until the first packet is accepted; any later packet with a lower sequence is rejected
     * as late.
     */
    private Long nextExpectedSequence;
    private boolean audioPacketHasBeenReceived;
    
    /**
     * Holds packets that arrived ahead of nextExpectedSequence until the gap fills or is padded.
     */
    private PacketLimbo packetLimbo;
    
    /**
     * Sequences already asked for, keyed by sequence, so that the same gap is not requested twice.
     */
    private LRUCacheWithTimeout<Long, AudioControlResendRequest> requestedResends;
    
    private UdpStatsCollector     statistics;    
    private UdpStatsListener      statsListener;
    
    /**
     * -1 means not muted; otherwise the forwarded timestamp at which muting began, or 0 if nothing
     * had been forwarded yet.
     */
    private final AtomicLong muteStartTime;
    /**
     * Single permit; guards the mute state and the forwarded timestamps across the packet path and
     * the mute calls.
     */
    private final Semaphore muteSemaphore;

    /**
     * First InetSocketAddress seen; it pins the stream to one sender.
     */
    private InetSocketAddress srcAddr;
    
    /**
     * When non-null, events are fired with this notifier as the source instead of the receiver
     * itself.
     */
    private AudioReceiverEventNotifier parentEventNotifier;
    
	
	public AudioSessionReceiver(int sid) {
		super();
		
		this.sid = sid;
		this.srcAddr = null;

		this.maxStreamStartupWaitMsec = DEFAULT_MAX_RTP_STREAM_STARTUP_WAIT_MSEC;
		this.maxStreamInactivityMsec = DEFAULT_MAX_RTP_STREAM_INACTIVITY_MSEC;
		
		this.clockTimeCreated = System.currentTimeMillis();
		 
		this.lastEvent = null;
		
		this.clockTimeLastReceivedPacket = null;

    	this.packetLimbo = new PacketLimbo();
    	// The capacity is MAX_REQUESTED_RESENDS entries.
    	this.requestedResends = new LRUCacheWithTimeout<>(MAX_REQUESTED_RESENDS, 5);
    	
        this.muteStartTime = new AtomicLong(-1l);
        this.muteSemaphore = new Semaphore(1);
        
        this.parentEventNotifier = null;
        
    	// Creates the statistics collector, which the packet, limbo and report paths use directly.
    	resetCounters();
    	Log.info("Created new AudioSessionReceiver for session: " + sid);
	}

	
	public void setEventNotifier(AudioReceiverEventNotifier eventNotifier) {
	    this.parentEventNotifier = eventNotifier;
	}
	
	public void setMaxStreamStartupWaitMsec(long maxRtpStreamStartupWaitMsec) {
		this.maxStreamStartupWaitMsec = maxRtpStreamStartupWaitMsec;
	}


	public void setMaxStreamInactivityMsec(long maxRtpStreamInactivityMsec) {
		this.maxStreamInactivityMsec = maxRtpStreamInactivityMsec;
	}



    public void setStatsListener(UdpStatsListener statsListener) {
        this.statsListener = statsListener;
    }

	/**
	 * With allways true the statistics are broadcast at once; otherwise the collector decides from
	 * now. Exceptions are logged and not rethrown, so the calling loop keeps running. Nothing
	 * happens while statistics is null.
	 */
	public void processStats(long now, boolean allways) {
        if( this.statistics != null ) {
            try {
            if(allways) { statistics.broadcast(statsListener); }
            else        { statistics.broadcastIfTimeRight(now, statsListener); }
            } catch (RuntimeException e) {
                Log.warn("Got RuntimeException when trying to broadcast stats", e);
            } catch (Exception e) {
                Log.warn("Got Exception when trying to broadcast stats", e);
            }
        }

	}


	/**
	 * Null events are ignored. A repeat of NO_MORE_INPUT or STOPPED, and NO_MORE_INPUT after
	 * STOPPED, is dropped; other repeats, such as two LOST_PACKET events in a row, are logged and
	 * still fired.
	 */
	@Override
	public void notifyAboutEvent(AudioReceiverEvent event) {
        if(event != null) {
            if(lastEvent != null) {
                if(event.equals(lastEvent)) {
                    Log.info("same event as last one: " + event);
                
                    if(AudioReceiverEvent.NO_MORE_INPUT.equals(event)) {
                        Log.info("Ignoring duplicate NO_MORE_INPUT event: " + event);
                        return;
                    } else if(AudioReceiverEvent.STOPPED.equals(event)) {
                        Log.info("Ignoring duplicate STOPPED event: " + event);
                        return;
                    }
                } else {
                    if(AudioReceiverEvent.NO_MORE_INPUT.equals(event) && AudioReceiverEvent.STOPPED.equals(lastEvent)) {
                        Log.info("Ignoring NO_MORE_INPUT event after STOPPED event: " + event);
                        return;
                    }
                }
            }
            // Recorded before firing, so an event whose firing throws still counts for the
            // duplicate check.
            lastEvent = event;
            
            Log.info("sending event from " + toString() + " : " + event);

            // Firing failures are logged only, so the packet path that raised the event continues.
            try {
                //fire asynchronously so the calling thread is not blocked
                EventBus.fireAsync( this.parentEventNotifier != null ? this.parentEventNotifier : this, event);
            } catch (RuntimeException e) {
                Log.error("RuntimeException ocurred when sending event " + event, e);
            } catch (Exception e) {
                Log.error("Exception ocurred when sending event " + event, e);
            }
        }
	}


    /**
     * Consumer side of the bus; it only logs what it receives.
     */
    @EventConsumer
    public void eventOccurred(AudioReceiverEvent event) {
        Log.info("eventOccurred(" + event + ")");
    }

	
	
	public void setOutputStream(OutputStream outputStream) {
		Log.info("setting output stream on " + this);
		this.outputStream = outputStream;
	}

	
	void setDirectory(File directory) {
		this.directory = directory;
		
		if(directory == null) {
			Log.debug("Reset directory to NULL");
		} else {
			Log.debug("Set directory to: " + directory.getAbsolutePath());
		}
	}
	
	/**
	 * Creates audio-<sid>-<current msec>.wav under the directory on first use and reuses it
	 * afterwards. If opening fails, the error is logged and null is returned, so outputPacket
	 * skips the packet and the next call tries again under a new name. Callers must have checked
	 * that directory is non-null.
	 */
	private FileOutputStream getOrCreateFileStream() {
		if(this.fileOutStream == null) {
			String fileName = directory.getAbsolutePath() + File.separatorChar + "audio-" + sid + "-" + System.currentTimeMillis() + ".wav";
			this.outputFile = new File(fileName);
			
			try {
				this.fileOutStream = new FileOutputStream(fileName);
				this.fileOutStream.flush();
			} catch (Exception e) {
				Log.error("Problem creating or opening file: " + fileName, e);
			}
			
			Log.info("created output file: " + fileName);
		}
		
		return this.fileOutStream;
	}
	
	
	/**
	 * A silent no-op while no statistics collector exists.
	 */
	void addCounter(UdpStatistics.COUNTER type, long count) {
		if(this.statistics != null) {
			statistics.addValue(type, count);
		}
	}
	


    /**
     * The source check applies only when the source is an InetSocketAddress; packets with another
     * or null source skip it. Pings are counted, their time is recorded for checkTimeouts, and
     * they are answered over TCP; every other packet goes through the sequencing path with no
     * limbo timestamp.
     */
    void handlePacket(AudioPacket ap) {
        if( ap.getSrc() != null && ap.getSrc() instanceof InetSocketAddress ) {
            final InetSocketAddress packetSrcAddr = (InetSocketAddress)ap.getSrc();
            if( this.srcAddr == null ) {
                this.srcAddr = packetSrcAddr;
            } else if( ! this.srcAddr.equals(packetSrcAddr) ) { 
                Log.warn("Ignoring packet from inconsistent src: previous=" + this.srcAddr + ", this=" + packetSrcAddr);
                return;
            }
        }
        
        if(AudioPacket.TYPE.PING.equals(ap.getType())) {
            Log.info("Received a UPD ping for session: " + ap.getSid());
            this.statistics.addValue(UdpStatistics.COUNTER.PING, 1);
            this.clockTimeLastUdpPingReceived = System.currentTimeMillis();
            
            if(this.tcpChannelReader == null) {
                Log.warn("OOPS no way to ping them back.");
            } else {
                try {
                    AudioControlPong pong = new AudioControlPong();
                    // The pong is asynchronous exactly when the ping is not a sync ping.
                    pong.setAsync( ! ap.isSyncPing() );
                    this.tcpChannelReader.write(pong);
                } catch (IOException e) {
                    Log.error("problem sending TCP PONG response to UDP PING", e);
                }
            }
        } else {
            handlePacket(ap, null);
        }
    }

    /**
     * A non-null fromLimboTimeStamp marks a packet replayed from limbo, or a padding packet built
     * by checkLimbo. The method rejects late packets, counts statistics, advances
     * nextExpectedSequence or parks the packet in limbo, and forwards what is in order to
     * outputPacket.
     */
    private void handlePacket(AudioPacket ap, Long fromLimboTimeStamp) {
    	if(ap == null) { return; }
    	
    	final boolean fromLimbo = fromLimboTimeStamp != null;
    	
    	final long sequence = ap.getSequence();
    	
    	//if packet limbo already has the packet, return immediately
    	if(this.packetLimbo.contains(ap.getSequence())) {
    		Log.warn("Packet Limbo already contains packet with this sequence: " + ap);
    		return;
    	}
    	
    	// With 10 expected, a packet with sequence 8 raises OUT_OF_ORDER, is counted and is
    	// dropped.
    	if(this.nextExpectedSequence != null) {
    		if(sequence < this.nextExpectedSequence) {
    			Log.warn("lost packet arrived too late - expected: " + this.nextExpectedSequence + ", received: " + sequence);
    			notifyAboutEvent(AudioReceiverEvent.OUT_OF_ORDER_PACKET);
    			statistics.addValue(UdpStatistics.COUNTER.OUT_OF_ORDER, 1);
    			return;
    		}
    	}
    	
    	// Network arrivals are counted once, on arrival and before any parking, so replays from
    	// limbo are not counted again; limbo-path packets flagged isInPlaceOfLost are still
    	// counted.
    	if(!fromLimbo || ap.isInPlaceOfLost()) {
    		this.statistics.collectPacketSize(ap.getPacketSize());
	    	this.statistics.addValue(UdpStatistics.COUNTER.PACKETS_RECEIVED, 1);
	    	this.statistics.addValue(UdpStatistics.COUNTER.BYTES_RECEIVED, ap.getPayloadLength());
	    	this.statistics.addValue(UdpStatistics.COUNTER.SUM_AMPLITUDE, ap.getSumAmplitude(false));
	    	this.statistics.addValue(UdpStatistics.COUNTER.SUM_SQ_AMPLITUDE, ap.getSumAmplitude(true));
	    	this.statistics.addValue(UdpStatistics.COUNTER.MAX_AMPLITUDE, ap.getMaxAmplitude());
	    	this.statistics.addValue(UdpStatistics.COUNTER.MAX_GAIN, ap.getAvgMilliGain());
    	}
    	
    	// Checked before the receive time is set below, so this message goes out only for the very
    	// first packet.
    	if(this.clockTimeLastReceivedPacket == null) {
    		Log.debug("first packet received");
    		sendInfoMsgBackOverTCP("first packet received");
    	}
    	
		// Replays keep their original arrival time, so the inactivity timeout reflects only
		// network traffic.
		if(!fromLimbo) { this.clockTimeLastReceivedPacket = System.currentTimeMillis(); }
		
    	// Whatever sequence the first packet carries becomes the baseline; anything lower that
    	// comes later counts as late.
    	if(this.nextExpectedSequence == null) {
    		this.nextExpectedSequence = sequence +1;
    	} else {
    		if(this.nextExpectedSequence == sequence) {
    			if(ap.isInPlaceOfLost()) {
	    			Log.info("Handling Padded Packet (" + ap + ") -> means that packet(s) got LOST");
					notifyAboutEvent(AudioReceiverEvent.LOST_PACKET);
    			}
    			this.nextExpectedSequence = sequence + 1;
    		} else {
    			
    			// Ahead from the network: with 10 expected and 13 received, resend is requested
    			// for 10 to 12, unless 10 already waits in limbo, and 13 is parked.
    			if(!fromLimbo) {
    				Log.info("out of sequence packet - expected: " + this.nextExpectedSequence + ", received: " + sequence);

                    if(! this.packetLimbo.contains(this.nextExpectedSequence) ) {
                        requestResend(this.nextExpectedSequence, sequence -1);
                    }
    				addToLimbo(ap);
    				return;
    			} else {
    				// Only a limbo-path packet reaches here, so the gap is given up as lost: with
    				// 10 expected and a padding packet of sequence 12, expected jumps to 13.
    				Log.info("Handling Packet from Limbo with sequence (" + sequence + ") higher that expected (" + this.nextExpectedSequence + ") -> means that packet(s) got LOST");
					notifyAboutEvent(AudioReceiverEvent.LOST_PACKET);
                    this.nextExpectedSequence = sequence + 1;
    			}
    		}
    	}			
    	
    	// A SILENCE packet has already advanced the sequence above, but its payload is not
    	// forwarded.
    	if(AudioPacket.TYPE.SILENCE.equals(ap.getType())) {
    		Log.error("should not be getting Silence here: " + ap);
    	} else {
        	// FIRST_PACKET and its info message go out once, until resetCounters clears the flag.
        	if(!this.audioPacketHasBeenReceived) {
        		notifyAboutEvent(AudioReceiverEvent.FIRST_PACKET);
        		sendInfoMsgBackOverTCP("first audio data packet received");
        		Log.info("Received first packet: " + ap);
        		audioPacketHasBeenReceived = true;
        	}
        	
    		if(fromLimboTimeStamp != null) {
    			clockTimeLastForwardedPacket = fromLimboTimeStamp;
    		} else {
    			clockTimeLastForwardedPacket = clockTimeLastReceivedPacket;
    		}
    		
        	outputPacket(ap);
    	}
    	
    }

	/**
	 * Holds the mute semaphore for the whole write, so mute changes never interleave with a
	 * packet. If interrupted while waiting, the packet is dropped.
	 */
	private void outputPacket(AudioPacket ap) {

	    try {
	        this.muteSemaphore.acquire();
	    } catch (InterruptedException e1) {
	        Log.warn("Interrupted getting mute semaphore in outputPacket(" + ap + ")");
	        return;
	    }
	    
	    try {
	        //set it even if we are muted because we want
	        //to use the timestamp to know when we started
	        //muting
	        this.highestTimestampAlmostForwarded = ap.getTimestamp() + ap.getAudioLenInMsec();
	    
	        // Muted packets still advance highestTimestampAlmostForwarded above, which is what
	        // getCurrentMuteDuration measures.
	        if(isMuted()) {
	            Log.debug("ignoring packet " + ap + " because we were muted at " + muteStartTime.get() + "msec");
	        } else if(this.outputStream != null) {
	            byte[] payload = ap.getPayload();
	            if(payload == null) {
	                Log.info("payload null");
	            } else {
	                try {
	                    Log.debug("writing " + payload.length + " bytes to output stream");
	                    this.outputStream.write(payload, 0, payload.length);
	                    outputStream.flush();
	                    // Reached only after both write and flush succeed.
	                    this.highestTimestampActuallyForwarded = this.highestTimestampAlmostForwarded;
	                    statistics.addValue(UdpStatistics.COUNTER.BYTES_FORWARDED, payload.length);
	                } catch (IOException e) {
	                    Log.error("Problem writing packet payload to output stream", e);
	                }
	            }
	        } else if(this.directory != null) {
	            // A null file stream after a failed open means the packet is skipped.
	            FileOutputStream fos = getOrCreateFileStream();
	            if(fos != null) {
	                byte[] payload = ap.getPayload();
	                if(payload == null) {
	                    Log.info("payload null");
	                } else {
	                    try {
	                        Log.debug("writing " + payload.length + " to file: " + outputFile.getAbsolutePath());
	                        fos.write(payload, 0, payload.length);
	                        fos.flush();
	                        this.highestTimestampActuallyForwarded = this.highestTimestampAlmostForwarded;
	                    } catch (IOException e) {
	                        Log.error("Problem writing packet payload to file", e);
	                    }
	                }
	            }
	        } else {
	            Log.debug("ignoring packet - no output stream nor file ready");
	        }
	    } finally {
	        this.muteSemaphore.release();
	    }
	}

    /**
     * Zero also counts as muted; it marks muting before any audio was forwarded.
     */
    private boolean isMuted() {
        return this.muteStartTime.get() >= 0;
    }

	/**
	 * Does nothing when no TCP reader is set; write errors are logged only.
	 */
	private void sendInfoMsgBackOverTCP(String msg) {
		if(this.tcpChannelReader != null) {
			AudioControl ac = new AudioControlInfo(msg);
			try {
				this.tcpChannelReader.write(ac);
			} catch (IOException e) {
				Log.error("problem writing to tcp", e);
			}
		}
	}

	/**
	 * The end message text carries the sid, the current time formatted in a fixed time zone, this
	 * object's identity hash and the current thread name. It is sent asynchronously, and any
	 * exception is logged.
	 */
	void sendEndMsgBackOverTCP() {
	    Log.info("BEGIN\tsendEndMsgBackOverTCP");
		if(this.tcpChannelReader == null) {
		    Log.info("tcpChannelReader is null");
		} else {
		    TimeZone tz = TimeZone.getTimeZone("America/Chicago");
		    DateFormat df = new SimpleDateFormat("'on'-yyyy-MM-dd-'at'-HH-mm-ss-SSS");
		    df.setTimeZone(tz);
		    String niceDateStr = df.format(new Date());
		        
			AudioControl ac = new AudioControlEnd("receiver-closed-session-" + sid + "-" + niceDateStr + "--receiver-hash-" + System.identityHashCode(this) + "--thread-" + Thread.currentThread().getName());
			ac.setAsync(true);
			Log.info("Writing: " + ac);
			try {
				this.tcpChannelReader.write(ac);
			} catch (Exception e) {
				Log.error("problem writing to tcp", e);
			}
		}
        Log.info("END\tsendEndMsgBackOverTCP");
	}


	/**
	 * The reader must be non-null, because the sid is pushed into it at once.
	 */
	public void setTcpChannelReader(ChannelReaderBuffer tcpChannelReader) {
		this.tcpChannelReader = tcpChannelReader;
		this.tcpChannelReader.setSid(this.sid);
	    Log.info("tcpChannelReader is set");
	}


	/**
	 * Order matters: statistics are flushed first, then a last keep-alive is written while the TCP
	 * reader is still open, then both outputs are flushed and closed, and the reader is closed
	 * last. Fields are nulled, so a second close skips each step. NO_MORE_INPUT is raised only if
	 * an output stream had been set.
	 */
	public void close() {
        Log.info("BEGIN\tclose");

        // On threads whose name starts with "nats", the statistics broadcast is skipped.
        if(Thread.currentThread().getName().startsWith("nats")) {
            Log.info("Looks like close invoked from NATS - skipping UDP stats processing");
        } else {
            //force processing of all stats available
            processStats(System.currentTimeMillis(), true);
        }
        
		Log.info("Closing AudioSessionReceiver for sid: " + this.sid);
		
		if(this.tcpChannelReader == null) {
		    Log.info("tcpChannelReader is null");
		} else {
		    Log.info("sending last KeepAlive to client");
		    try {
		        this.tcpChannelReader.write(new AudioControlKeepAlive());
		    } catch (Exception e) {
		        Log.error("problem sending keepalive to client", e);
		    }
		}
		
		if(this.outputStream == null) {
		    Log.info("outputStream is null");
		} else {
		    try {
		        Log.info("flush outputStream");
		        this.outputStream.flush();
		        Log.info("close outputStream");
		        this.outputStream.close();
		    } catch (IOException e) {
		        Log.warn("problem closing output stream", e);
		    }
		    this.outputStream = null;
		    notifyAboutEvent(AudioReceiverEvent.NO_MORE_INPUT);
		}
		
		if(this.fileOutStream == null) {
		    Log.info("fileOutStream is null");
		} else {
		    try {
		        Log.info("flush fileOutStream");
		        this.fileOutStream.flush();
		        Log.info("close fileOutStream");
		        this.fileOutStream.close();
		    } catch (IOException e) {
		        Log.warn("problem closing file", e);
		    }
		    this.fileOutStream = null;
		}
		
		if(this.tcpChannelReader == null) {
		    Log.info("tcpChannelReader is null");
		} else {
		    Log.info("close tcpChannelReader");
		    this.tcpChannelReader.close();
		    this.tcpChannelReader = null;
		}

        Log.info("END\tclose");
	}

	
	/**
	 * Elapsed msec since the last network packet, or null before any has arrived.
	 */
	public Long timeSinceLastPacket() {
		if(this.clockTimeLastReceivedPacket == null) { return null; }
		return System.currentTimeMillis() - this.clockTimeLastReceivedPacket;
	}
	
	/**
	 * Elapsed msec since construction.
	 */
	public Long initialInactivityTime() {
		if(this.clockTimeCreated == null) { return null; }
		return System.currentTimeMillis() - this.clockTimeCreated;
	}
	
	
	
	private void addToLimbo(AudioPacket ap) {
		this.packetLimbo.add(ap);
	}
	
	/**
	 * Uses the 250 msec threshold; meant to be called repeatedly so that limbo drains and gaps get
	 * padded.
	 */
	public void checkLimbo() {
		checkLimbo(MAX_GAP_BEFORE_PADDING);
	}
			
	/**
	 * Drains limbo for as long as it yields the expected sequence. If packets are still waiting
	 * and more than maxGapBeforePadding msec have passed since the last forward, it counts the gap
	 * as lost, pads it with silence and recurses. For example, with 10 expected, limbo first
	 * holding 13 at timestamp 1300 and 1200 almost forwarded, LOST grows by 3, a padding packet
	 * with sequence 12 spans 100 from 1200, expected becomes 13, and the recursion forwards 13.
	 */
	private void checkLimbo(long maxGapBeforePadding) {
		if(this.nextExpectedSequence == null) { return; }
		if(this.packetLimbo.isEmpty()) { return; }
		
		Log.info("Procesing " + this.packetLimbo.size() + " limbo packets: " + this.packetLimbo.getKeys());

		// Java monitors are reentrant, so the recursive call below may take this lock again on the
		// same thread.
		synchronized (this.packetLimbo) {

			while(true) {
				// Each entry returned is passed on as the packet and its fromLimboTimeStamp; the
				// loop ends on the first null.
				PacketLimbo.AudioPacketWithTimeStamp ap = this.packetLimbo.removeFirstIfRightSequence(this.nextExpectedSequence);
				if(ap != null) {
					handlePacket(ap.ap, ap.ts);
				} else {
					break;
				}
			}
			
			if(this.packetLimbo.isEmpty()) { return; }
			
			final long timeGap = System.currentTimeMillis() - this.clockTimeLastForwardedPacket;
			if(timeGap > maxGapBeforePadding) {
				AudioPacket ap = this.packetLimbo.getFirst();
				Long ts = this.packetLimbo.getFirstTimestamp();
				final Long firstSeq = ap.getSequence();

				statistics.addValue(UdpStatistics.COUNTER.LOST, (firstSeq -this.nextExpectedSequence));

				Log.warn("wait threshold exceeded - will forward a padded silence packet");
				
				long tsNextWaiting = ap.getTimestamp();
				Log.info("Timestamp of first waiting in limbo: " + tsNextWaiting);
				Log.info("Timestamp of      highest forwarded: " + this.highestTimestampAlmostForwarded);
				long tsGap = tsNextWaiting - this.highestTimestampAlmostForwarded;

				// The padding packet takes sequence firstSeq - 1 and starts at
				// highestTimestampAlmostForwarded, so that it lands just before the first waiting
				// packet.
				final AudioPacket gapPaddingPacket = AudioPacket.gapPadding(ap.getSid(), firstSeq -1, this.highestTimestampAlmostForwarded, ap.getType(),  ap.getRate(), tsGap, true);
				
				Log.warn("padded silence packet: " + gapPaddingPacket);
				
				// It reuses the first waiting packet's limbo timestamp, which becomes
				// clockTimeLastForwardedPacket.
				handlePacket(gapPaddingPacket, ts);
				
				checkLimbo(maxGapBeforePadding);
			}
		}
		Log.info("Still " + this.packetLimbo.size() + " limbo packets.");
	}
	
	/**
	 * Synchronized on the same limbo monitor as checkLimbo, so a report never reads it in the
	 * middle of a drain.
	 */
	private int getBytesPayloadInLimbo() {
	    synchronized (packetLimbo) {
	        return packetLimbo.getSumBytesPayload();
	    }
	}

	
	/**
	 * NO_INPUT fires only when nothing has arrived for the startup wait since creation and no ping
	 * has arrived within that same span. NO_MORE_INPUT fires after inactivity only while an output
	 * is still open; after close both outputs are null and only a warning is logged.
	 */
	public void checkTimeouts(long now) {
		if(this.clockTimeLastReceivedPacket == null && this.clockTimeCreated != null) {
			if(now - this.clockTimeCreated > this.maxStreamStartupWaitMsec) {
                if(this.clockTimeLastUdpPingReceived == null || now - this.clockTimeLastUdpPingReceived > this.maxStreamStartupWaitMsec) {
                    notifyAboutEvent(AudioReceiverEvent.NO_INPUT);
                }
			}
		}
		
		if(this.clockTimeLastReceivedPacket != null && now - this.clockTimeLastReceivedPacket > this.maxStreamInactivityMsec) {
			if(this.outputStream != null || this.fileOutStream != null) {
			    notifyAboutEvent(AudioReceiverEvent.NO_MORE_INPUT);
			} else {
			    Log.warn("Looks like we are closed but checkTimeouts is being called");
			}
		}
		
	}

	/**
	 * A keep-alive goes out at most once every 1000 msec; statistics go out every 7000 msec, the
	 * first no earlier than 7000 msec after creation. With creation at 0, a call at 3000 is too
	 * early and a call at 7000 reports.
	 */
	public void periodicallyReportBackToClient(long now) throws InterruptedException {
		if(this.clockTimeCreated == null) { return; }
		
		final long STATS_REPORT_FREQ = 1000 * 7;

		if(this.clockTimeLastKeepAliveSentToClient == null) {
			sentKeepAliveToClient(now);
		} else if( now - this.clockTimeLastKeepAliveSentToClient >= 1000) {
			sentKeepAliveToClient(now);
		} 

		
		if(this.clockTimeLastReportToClient == null) {
			if(now - this.clockTimeCreated >= STATS_REPORT_FREQ) {
				reportBackToClient(now);
			} else {
				Log.debug("periodicallyReportBackToClient => too early");
			}
		} else if(now - this.clockTimeLastReportToClient >= STATS_REPORT_FREQ) {
			reportBackToClient(now);
		} else {
			Log.debug("periodicallyReportBackToClient => not yet");
		}
		
		
	}
	
	/**
	 * Scans at most MAX_REQUESTED_RESENDS sequences from seqFrom, skipping those still in the
	 * requested cache or already in limbo, and sends one request for the rest in ascending order.
	 * From 10 to 12 with 11 already requested, it asks for 10 and 12. A null seqTo means only
	 * seqFrom.
	 */
	private void requestResend(Long seqFrom, Long seqTo) {
	    if(Log.isDebugEnabled()) {
	        Log.debug("requestResend(" + seqFrom + ", " + seqTo + ")");
	    }
	    if(seqFrom == null) { return; }
	    if(seqTo  == null) { seqTo = seqFrom; }
	    
        if(this.tcpChannelReader == null) {
            Log.warn("OOPS no way to report back.");
            return;
        }
        
        //Check which ones have been request already and filter them out
        final Set<Long> seqToResend = new TreeSet<>();
        for(long seq = seqFrom, n = 0; seq <= seqTo && n < MAX_REQUESTED_RESENDS; seq++, n++) {
            if(requestedResends.get(seq) == null && !this.packetLimbo.contains(seq)) {
                seqToResend.add(seq);
            }
        }
        
        if(seqToResend.isEmpty()) { return; }
        
        try {
            AudioControlResendRequest req = new AudioControlResendRequest(this.sid, seqToResend);
            
            Log.info("Sending back: " + req);
            
            this.tcpChannelReader.write(req);
            
            // Recorded only after the write succeeds, so a failed send leaves the sequences
            // eligible for the next request.
            for(Long seq : seqToResend) {
                requestedResends.put(seq, req);
            }
        } catch (IOException e) {
            Log.error("problem sending Resend request", e);
        }
    }


	/**
	 * The time is stored before the write, so a failed write still waits the full second before
	 * the next try.
	 */
	private void sentKeepAliveToClient(long now) {
		if(this.tcpChannelReader == null) { 
			Log.warn("tcpChannelReader is still null, skip sending keep-alive to client"); 
			return; 
		}
		
		this.clockTimeLastKeepAliveSentToClient = now;
		
		try {
			this.tcpChannelReader.write(new AudioControlKeepAlive());
		} catch (IOException e) {
			Log.error("problem sending TCP keepalive back to sender", e);
		}
	}

	/**
	 * The time is stored first, so a failed or skipped report still waits the full interval. With
	 * no TCP reader, the calling thread sleeps 500 msec once and checks again; it then sends the
	 * statistics JSON followed by the payload bytes held in limbo.
	 */
	private void reportBackToClient(long now) throws InterruptedException {
        this.clockTimeLastReportToClient = now;
		
		if(this.tcpChannelReader == null) {
			Log.info("OOPS no way to report back. Waiting ...");
			Thread.sleep(500);
			Log.info("... done");
		}

		if(this.tcpChannelReader == null) {
			Log.warn("No way to report back. ");
		} else {
			try {
				final String str = statistics.getJson().toString();
				Log.info("Reporting back to client: " + str);
				
				this.tcpChannelReader.write(new AudioControlInfo(str));
				this.tcpChannelReader.write(new AudioControlInfo("Bytes in limbo: " + getBytesPayloadInLimbo()));
			} catch (IOException e) {
				Log.error("problem sending TCP back to sender", e);
			}
		}		
	}
	



	/**
	 * Under the mute semaphore it clears the first-packet flag, both forwarded timestamps and the
	 * mute, and resets or creates the statistics. The sequence state and limbo are left as they
	 * are. If interrupted while waiting, nothing is reset.
	 */
	public void resetCounters() {
	    try {
	        this.muteSemaphore.acquire();
	    } catch (InterruptedException e) {
	        Log.warn("Interrupted aquiring mute semaphore in resetCounters");
	        return;
	    }
	    try {
	        this.audioPacketHasBeenReceived = false;
	        this.highestTimestampActuallyForwarded = null;
	        this.highestTimestampAlmostForwarded = null;
	        if(statistics == null) {  
                statistics = new UdpStatsCollector();
            } else { 
                statistics.reset();
            }
	        this.muteStartTime.set(-1);
        } finally {
            this.muteSemaphore.release();
        }
	}

	
	@Override
	public String toString() {
		return "AudioSessionReceiver [sid=" + sid + "] " + System.identityHashCode(this);
	}

    /**
     * Calling it again while muted changes nothing. The mute starts at the last successfully
     * forwarded timestamp, or at 0 before any audio; it returns that start, or null if
     * interrupted.
     */
    public Long muteOn() {
        try {
            this.muteSemaphore.acquire();
        } catch (InterruptedException e1) {
            Log.warn("Interrupted aquiring mute semaphore in muteOn");
            return null;
        }
        
        try {
            if(isMuted()) {
                Log.info("Already muted at time " + muteStartTime.get() + "msec");
            } else {
                if(this.highestTimestampActuallyForwarded != null) {
                    this.muteStartTime.set(this.highestTimestampActuallyForwarded);
                    Log.info("Starting mute at time " + muteStartTime.get() + "msec");
                } else {
                    this.muteStartTime.set(0);
                    Log.info("Starting mute before any audio was received");
                }
            }
            
            return this.muteStartTime.get();
        } finally {
            this.muteSemaphore.release();
        }
    }
    
    /**
     * Returns the almost-forwarded timestamp at the moment of unmuting, or null when not muted,
     * when interrupted, or when nothing has reached the output yet.
     */
    public Long muteOff() {
        try {
            this.muteSemaphore.acquire();
        } catch (InterruptedException e1) {
            Log.warn("Interrupted aquiring mute semaphore in muteOn");
            return null;
        }
        
        try {
            if(!isMuted()) {
                Log.info("Not muted");
                return null;
            }
            
            this.muteStartTime.set(-1);
            Log.info("Turning off mute at time: " + this.highestTimestampAlmostForwarded);
            return this.highestTimestampAlmostForwarded;
        } finally {
            this.muteSemaphore.release();
        }
    }

    /**
     * While muted, packets advance only the almost-forwarded timestamp, so the difference is the
     * muted span: 5000 actually forwarded and 5600 almost forwarded give 600.
     */
    public Long getCurrentMuteDuration() {
        try {
            this.muteSemaphore.acquire();
        } catch (InterruptedException e1) {
            Log.warn("Interrupted aquiring mute semaphore in getCurrentMuteDuration");
            return null;
        }
        
        try {
            if(!isMuted()) {
                Log.debug("Not muted");
                return null;
            } 
            
            if(this.highestTimestampAlmostForwarded == null || this.highestTimestampActuallyForwarded == null) {
                return null; 
            }
            
            return this.highestTimestampAlmostForwarded - this.highestTimestampActuallyForwarded;

        } finally {
            muteSemaphore.release();
        }
    }

    /**
     * Null becomes "--"; other values use Date.toString in the default time zone.
     */
    private static String msecToDateStr(Long msec) {
        if(msec == null) { return "--"; }
        return new Date(msec).toString();
    }
    
    /**
     * Returns a heading plus rows that the collector fills for the given interval.
     */
    public JsonNode getStatsJson(INTERVAL interval) {
        ObjectNode root = JsonNodeFactory.instance.objectNode();
        root.put("heading", "Statistics for " + interval.getCamelCase());
        
        ArrayNode rows = root.putArray("rows"); 
        statistics.intervalStatsJsonForWeb(rows, interval);
        return root;
    }
    
    /**
     * Two rows: creation time and last packet time, with "--" where unset.
     */
    public JsonNode getAudioReceiverJson() {
        ObjectNode root = JsonNodeFactory.instance.objectNode();
        root.put("heading", "Audio Session Receiver");
        
        ArrayNode rows = root.putArray("rows"); 
        rows.add(JsonNodeFactory.instance.objectNode().put("label", "created time").put("value", msecToDateStr(this.clockTimeCreated)));
        rows.add(JsonNodeFactory.instance.objectNode().put("label", "last packet time").put("value", msecToDateStr(this.clockTimeLastReceivedPacket)));
        
        return root;
    }


    /**
     * Counts network arrivals plus any limbo-path packet flagged isInPlaceOfLost; late and ping
     * packets are not included.
     */
    public long getPacketCount() {
        return this.statistics.getOverallValue(UdpStatistics.COUNTER.PACKETS_RECEIVED);
    }
    
}
