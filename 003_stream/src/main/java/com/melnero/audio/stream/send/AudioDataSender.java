/*
 * Streams audio to a receiver over two links: a TCP connection for control messages and a UDP
 * channel for audio packets. connect must run first. It opens TCP and starts a reader thread that
 * fills the ChannelReaderBuffer and a dispatcher thread that decodes AudioControl messages. It
 * then checks the link with ping, echo and a session request, and opens UDP. A sendAudioStream
 * call then runs a puller thread that fills the bounded pullPushQueue from a device line or input
 * stream, and a pusher thread that drains it into UDP packets. The writeAudioStream variants pair
 * a puller with a pusher that writes to an OutputStream instead. Both threads share sequence,
 * timestamp, the recent-packet cache and the resend queue, which the dispatcher fills from resend
 * requests; disconnect stops puller and pusher before the TCP threads.
 */
package com.melnero.audio.stream.send;

import com.melnero.audio.stream.tcp.AudioControl;
import com.melnero.audio.stream.tcp.AudioControlEcho;
import com.melnero.audio.stream.tcp.AudioControlEnd;
import com.melnero.audio.stream.tcp.AudioControlFactory;
import com.melnero.audio.stream.tcp.AudioControlInfo;
import com.melnero.audio.stream.tcp.AudioControlKeepAlive;
import com.melnero.audio.stream.tcp.AudioControlNew;
import com.melnero.audio.stream.tcp.AudioControlPing;
import com.melnero.audio.stream.tcp.AudioControlPong;
import com.melnero.audio.stream.tcp.AudioControlResendRequest;
import com.melnero.audio.stream.thread.AudioDaemon;
import com.melnero.audio.stream.udp.AudioPacket;
import com.melnero.audio.stream.udp.stats.INTERVAL;
import com.melnero.audio.stream.udp.stats.UdpStatistics;
import com.melnero.audio.stream.udp.stats.UdpStatsCollector;
import com.melnero.audio.stream.util.ChannelReaderBuffer;
import com.melnero.audio.stream.util.TSByteBuffer;
import com.melnero.event.Event;
import com.melnero.event.EventBus;
import com.melnero.utility.cache.LRUCacheWithTimeout;
import com.melnero.utility.string.StringUtil;
import com.melnero.utility.time.JodaTimeUtil;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.StandardProtocolFamily;
import java.net.StandardSocketOptions;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedByInterruptException;
import java.nio.channels.DatagramChannel;
import java.nio.channels.SocketChannel;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.TargetDataLine;

import org.apache.commons.lang3.RandomUtils;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.MDC;
import org.joda.time.Duration;

public class AudioDataSender {

	/**
	 * Class-wide logger; each inner daemon declares its own Log field that shadows this one inside
	 * its body.
	 */
	private static Logger Log = Logger.getLogger(AudioDataSender.class);

	/**
	 * Stop marker for the pushers, compared by reference (==), so only this exact instance ends a
	 * pusher loop; a different buffer with the same bytes is treated as audio.
	 */
	private static final ByteBuffer KILLER_BB = ByteBuffer.wrap("DIE".getBytes());

	/**
	 * Fired asynchronously by the socket pusher when a keepalive write fails with a broken-pipe
	 * message.
	 */
	public enum AudioSenderEvent implements Event {
		SHUTDOWN_REQUEST
	}

	private PrintWriter outPW;

	/**
	 * Capacity shared by the three queues built in the constructor; when full, offer returns false
	 * instead of blocking.
	 */
	private int MAX_QUEUE_CAPACITY = 1024;

	private InetSocketAddress destAddress;
	/**
	 * Null means connect asks the receiver for a new session id; otherwise connect asks it to
	 * confirm this one, and the reply's id replaces it.
	 */
	private Integer sid;
	/**
	 * Sequence and timestamp of the next audio packet; sendPacket advances them and resetCounters
	 * sets both to 0.
	 */
	private long sequence;
	private long timestamp;
	private AudioPacket.TYPE type;
	private int rate;
	private int silenceAmplitudeThreshold;
	private FileOutputStream outFileStream;

	/**
	 * Hands audio buffers from the puller thread to the pusher thread; it also carries KILLER_BB
	 * to end the pusher.
	 */
	private BlockingQueue<ByteBuffer> pullPushQueue;
	/**
	 * Filled by the dispatcher from resend requests and drained by the socket pusher before it
	 * takes new audio.
	 */
	private Queue<AudioPacket> resendQueue;

	private DispatcherDaemon dispatchDaemon;
	private TCPDaemon tcpDaemon;
	private AudioDaemon puller;
	private AudioDaemon pusher;

	private SocketChannel tcpChannel = null;
	private DatagramChannel udpChannel = null;
	/**
	 * Set in connect and cleared in disconnect; both daemons leave their loops once it is null,
	 * and writeAudioControlToTcp then returns false.
	 */
	private final AtomicReference<ChannelReaderBuffer> channelReaderBuffer;
	/**
	 * Receives async messages whose type the dispatcher does not handle itself; offer drops them
	 * once the queue is full.
	 */
	private BlockingQueue<AudioControl> asyncControlMessages = null;
	/**
	 * Every non-async message lands here, and each poll takes the oldest one, so replies are
	 * matched to requests by arrival order only, not by content.
	 */
	private BlockingQueue<AudioControl> syncControlMessages = null;

	/**
	 * Keeps sent packets by sequence number so resend requests can be served; a sequence no longer
	 * in the cache cannot be resent.
	 */
	private LRUCacheWithTimeout<Long, AudioPacket> recentPackets;


	/**
	 * Only stores settings and builds queues; no socket is opened until connect. outPW and
	 * outFileStream may be null, since each use checks for null first.
	 */
	public AudioDataSender(Integer sid, InetSocketAddress destAddress, PrintWriter outPW,
			FileOutputStream outFileStream, int silenceAmplitudeThreshold) {
		this.sid = sid;
		this.destAddress = destAddress;
		this.outPW = outPW;
		this.outFileStream = outFileStream;
		this.silenceAmplitudeThreshold = silenceAmplitudeThreshold;

		Log.info(" sid: " + this.sid);
		Log.info("dest: " + this.destAddress);

		pullPushQueue = new LinkedBlockingQueue<ByteBuffer>(MAX_QUEUE_CAPACITY);

		asyncControlMessages = new LinkedBlockingQueue<AudioControl>(MAX_QUEUE_CAPACITY);
		syncControlMessages = new LinkedBlockingQueue<AudioControl>(MAX_QUEUE_CAPACITY);
		channelReaderBuffer = new AtomicReference<ChannelReaderBuffer>(null);

		resetCounters();

	}

	public Integer getSid() {
		return this.sid;
	}


	private void println(String s) {
		if (outPW != null) {
			outPW.println(s);
			outPW.flush();
		}
	}

	/**
	 * Like println, but also logs the line at info level.
	 */
	private void printlnLog(String s) {
		if (outPW != null) {
			outPW.println(s);
			outPW.flush();
		}
		if (Log.isInfoEnabled()) {
			Log.info(s);
		}
	}

	// reset counters, packet cache and resend queue
	public void resetCounters() {
		this.sequence = 0;
		this.timestamp = 0;

		recentPackets = new LRUCacheWithTimeout<Long, AudioPacket>(500, 5);
		recentPackets.setLogLevelForStats(Level.DEBUG);

		resendQueue = new ConcurrentLinkedQueue<AudioPacket>();
	}

	//stream audio configuration settings
	public void setConfig(AudioPacket.TYPE type, int rate) {
		this.type = type;
		this.rate = rate;
	}

	//Convenience Method composed of synchronous write/read
	private AudioControl sendAndReceive(AudioControl toSend) throws IOException, InterruptedException {
		AudioControl received = null;

		if (toSend != null) {
			Log.debug("AudioControl  to send: " + toSend);
			this.writeAudioControlToTcp(toSend);
			Log.debug("... awaiting sync response ...");
			received = syncControlMessages.poll(20, TimeUnit.SECONDS);
			Log.debug("AudioControl received: " + received);
		}
		return received;
	}


	/**
	 * Returns false before connect or after disconnect, when no buffer is set; an IOException from
	 * the write goes to the caller.
	 */
	public boolean writeAudioControlToTcp(AudioControl toSend) throws IOException {
		ChannelReaderBuffer crb = this.channelReaderBuffer.get();
		if (crb == null) {
			Log.warn("TCP ChannelReaderBuffer is null - cannot write");
			return false;
		}
		crb.write(toSend);
		return true;
	}


	//connect to address and begin flow of data
	public void connect() throws IOException, InterruptedException {

		// The buffer splits incoming TCP bytes into messages at the AudioControlFactory terminator
		// character; the TCP daemon fills it and the dispatcher takes from it.
		ChannelReaderBuffer crb = new ChannelReaderBuffer(16384, (char) AudioControlFactory.TERMINATOR);

		printlnLog("Connecting TCP socket to: " + destAddress + " ...");

			// Blocking mode, so the connect call returns only once the connection is made or
			// fails.
			this.tcpChannel = SocketChannel.open();
		this.tcpChannel.setOption(StandardSocketOptions.TCP_NODELAY, true);
		this.tcpChannel.setOption(StandardSocketOptions.SO_KEEPALIVE, true);
		this.tcpChannel.setOption(StandardSocketOptions.SO_LINGER, 1);

		this.tcpChannel.configureBlocking(true);
		this.tcpChannel.connect(this.destAddress);

		printlnLog(
				"... connected. Blocking=" + tcpChannel.isBlocking() + " Timeout=" + tcpChannel.socket().getSoTimeout());

		printlnLog("Receive buffer size: " + tcpChannel.socket().getReceiveBufferSize());
		printlnLog("  Send buffer size: " + tcpChannel.socket().getSendBufferSize());

		// The buffer is published only after its channel is attached, so the daemons started next
		// never see a buffer without a socket.
		crb.setSocketChannel(this.tcpChannel);
		channelReaderBuffer.set(crb);

		// Both daemons must run before the first sendAndReceive, because replies reach
		// syncControlMessages only through the dispatcher.
		printlnLog("Starting TCP Daemon");
		this.tcpDaemon = new TCPDaemon();
		this.tcpDaemon.start();

		printlnLog("Starting Dispatch Daemon");
		this.dispatchDaemon = new DispatcherDaemon();
		this.dispatchDaemon.start();


		printlnLog("Sending AudioControlPing ...");

		AudioControl ac;
		// First handshake step: any reply other than a pong, including a timeout, aborts connect
		// with an IOException.
		ac = sendAndReceive(new AudioControlPing());
		if (ac == null) {
			Log.error("Likely timed out while waiting for response to Ping");
			throw new IOException("Likely timed out while waiting for response to Ping");
		} else if (ac instanceof AudioControlPong) {
			printlnLog("Received response to ping from server: " + ac);
		} else {
			throw new IOException("Have not received expected Pong for Ping");
		}

		// The echoed message must compare equal to the one sent, which confirms both the framing
		// and the decoding.
		AudioControlEcho echo = new AudioControlEcho("Howdy partner!");
		ac = sendAndReceive(echo);
		if (ac == null) {
			Log.error("Likely timed out while waiting for response to Echo");
			throw new IOException("Likely timed out while waiting for response to Echo");
		} else if (!(ac instanceof AudioControlEcho)) {
			throw new IOException("Have not received expected Echo");
		} else {
			AudioControlEcho echo2 = (AudioControlEcho)ac;
			if (!echo.equals(echo2)) {
				throw new IOException("Echo is not echo: " + echo + " vs " + echo2);
			}
		}

		// A reply whose message is null or the text "null" means refusal; any other text goes
		// through Integer.parseInt, which throws an unchecked NumberFormatException if it is not
		// numeric.
		if (this.sid == null) {
			Log.info("Requesting new session id from receiver");
			AudioControlNew newReqest = new AudioControlNew("request");
			ac = sendAndReceive(newReqest);
			println("Received response to session request from server: " + ac);
			if (ac == null) {
				Log.error("Likely timed out while waiting for response to " + newReqest);
				throw new IOException("Likely timed out while waiting for response to New");
			} else if (!(ac instanceof AudioControlNew)) {
				throw new IOException("Have not received expected New response but: " + ac);
			} else {
				AudioControlNew newResponse = (AudioControlNew)ac;
				String sidStr = newResponse.getMessage();
				if (sidStr == null || sidStr.equalsIgnoreCase("null")) {
					throw new IOException("Receiver did not accept new session request");
				} else {
					sid = Integer.parseInt(sidStr);
					printlnLog("Receiver assigned session id: " + sid);
				}
			}

		} else {
			// Asks the receiver to confirm the given id; the id in its reply replaces this.sid.
			Log.info("Checking if receiver is expecting session with id: " + this.sid);
			AudioControlNew newReqest = new AudioControlNew(Integer.toString(this.sid));
			ac = sendAndReceive(newReqest);
			printlnLog("Received response to session confirmation from server: " + ac);
			if (ac == null) {
				Log.error("Likely timed out while waiting for response to " + newReqest);
				throw new IOException("Likely timed out while waiting for response to New");
			} else if (!(ac instanceof AudioControlNew)) {
				throw new IOException("Have not received expected New response but: " + ac);
			} else {
				AudioControlNew newResponse = (AudioControlNew)ac;
				String sidStr = newResponse.getMessage();
				if (sidStr == null || sidStr.equalsIgnoreCase("null")) {
					throw new IOException("Receiver did not accept new session request");
				} else {
					this.sid = Integer.parseInt(sidStr);
					Log.info("Receiver assigned session id: " + this.sid);
				}
			}
		}

		//sanity check -- ping UDP channel
		Log.info("Opening UDP channel");
		// Not connected to a peer; every send names destAddress explicitly.
		udpChannel = DatagramChannel.open(StandardProtocolFamily.INET);

		AudioControl received = null;
		AudioPacket ap;
		int count = 0;
		// Sends a UDP ping and waits 2 seconds for any sync message, up to 20 tries. The 20th
		// timeout throws, after about 40 seconds in the worst case. A sync message of any type
		// ends the loop.
		do {
			ap = sendUdpPing();

			received = syncControlMessages.poll(2, TimeUnit.SECONDS);
			Log.info("Received in reponse to UPD PING: " + received);
			println("Received in reponse to UPD PING: " + received);
			if (received == null) {
				Log.error("Likely timed out while waiting for response to UDP PING " + ap);
				if (++count >= 20) {
					throw new IOException("Likely timed out while waiting for response to UDP PING " + ap);
				}
			}
		} while (received == null);



		// Audio then starts at sequence 0 and timestamp 0 with an empty cache and resend queue.
		resetCounters();

	}


	/**
	 * Needs the UDP channel opened in connect; the ping packet is built with the current sid and
	 * copied into a new datagram buffer.
	 */
	private AudioPacket sendUdpPing() throws IOException {
		AudioPacket ap = AudioPacket.syncPing(this.sid);
		ByteBuffer buf = ByteBuffer.allocate(AudioPacket.DATAGRAM_BUFF_SIZE);

		buf.clear();
		buf.put(ap.getPacketBytes());
		buf.flip();

		Log.info("UDP pinging session " + this.destAddress);
		udpChannel.send(buf, this.destAddress);

		return ap;
	}


	/**
	 * Order matters: flush the file, stop the puller, stop the pusher, optionally send END, clear
	 * the buffer reference, then stop the TCP daemon and the dispatcher. With serverInitiated true
	 * this runs on the dispatcher thread itself.
	 */
	public void disconnect(boolean serverInitiated) {
		printlnLog("AudioDataSender DISCONNECT -- initiated " + (serverInitiated ? "by receiver" : "locally"));

		//stop all daemons
		//last, close socket
		//disconnect from TCP

		if (outFileStream != null) {
			try {
				outFileStream.flush();
			} catch (IOException e) {
				Log.error("Problem flushing out file: " + e.toString());
			}
		}

		//close puller and pusher

		Log.info("Working on Audio Puller");
		if (puller == null) {
			Log.info("Audio Puller is null");
		} else {
			//disconnect can be initiated by puller, pusher, audioreceiver
			//make sure all are stopped
			Log.info("Asking Audio Puller to stop");
			puller.pleaseStop();
			Log.info("Waiting for Audio Puller to stop");
			// Polls every 10 ms; an interrupt is only logged and does not end the wait.
			while (puller.isRunning()) {
				try {
					Thread.sleep(10);
				} catch (InterruptedException e) {
					Log.info("wait for puller to stop interrupted.");
				}
			}
			if (!puller.isRunning()) {
				Log.info("Audio Puller is not running anymore");
			} else {
				Log.warn("Audio Puller still running");
			}
		}
		Log.info("Done with Audio Puller");

		Log.info("Working on Audio Pusher");
		if (pusher == null) {
			Log.info("Audio Pusher is null");
		} else {
			Log.info("Asking Audio Pusher to stop");
			pusher.pleaseStop();
			// The pusher may be blocked in take() on an empty queue; the marker wakes it so it can
			// exit. The offer fails silently if the queue is full.
			if (pusher.isRunning()) {
				pullPushQueue.offer(KILLER_BB);
			}
			Log.info("Waiting for Audio Pusher to stop");
			while (pusher.isRunning()) {
				try {
					Thread.sleep(10);
				} catch (InterruptedException e) {
					Log.info("wait for pusher to stop interrupted.");
				}
			}
			if (!pusher.isRunning()) {
				Log.info("Audio Pusher is not running anymore");
			} else {
				Log.warn("Audio Pusher still running");
			}
		}
		Log.info("Done with Audio Pusher");

		Log.info("Neither puller not pusher are running anymore");

		// A null buffer means an earlier disconnect has already torn down TCP.
		if (isChannelReaderBufferNull()) {
			printlnLog("Already disconnected.");
		} else {

			// Only a local disconnect sends END and waits for its reply. On a receiver-initiated
			// one the caller is the dispatcher, the very thread that would deliver that reply.
			if (!serverInitiated) {
				boolean sent = false;
				try {
					printlnLog("Sending ACEnd for sid " + this.sid);
					sent = this.writeAudioControlToTcp(new AudioControlEnd(Integer.toString(this.sid)));
				} catch (IOException e) {
					Log.error("Problem sending AudioControlEnd message for sid " + this.sid, e);
				}

				if (sent) {
					try {
						Log.info("Waiting 5 seconds for sync confirmation of disconnect.");
						AudioControl ac = syncControlMessages.poll(5, TimeUnit.SECONDS);
						Log.info("AudioControl received: " + ac);
					} catch (InterruptedException e) {
						Log.warn("Error receiving confirmation for AudioControlEnd message for sid " + this.sid, e);
					}
				}

			}


			// After this, writes fail and both daemons exit at their next buffer check.
			if (!isChannelReaderBufferNull()) {
				channelReaderBuffer.set(null);
			}


			// pleaseStop also shuts down TCP input, so a blocked read returns. After each 5000 ms
			// of waiting (200 rounds of 25 ms) the thread is interrupted; interrupting a thread
			// blocked in channel I/O closes the channel.
			if (tcpDaemon != null) {
				Log.info("Asking TCP daemon to stop");
				tcpDaemon.pleaseStop();

				Log.info("Waiting for TCP daemon to stop");
				long waitTime = 0;
				while (tcpDaemon != null && tcpDaemon.isRunning()) {
					try {
						Thread.sleep(25);
						if (outPW != null) {
							outPW.print('.');
							outPW.flush();
						}
					} catch (InterruptedException e) {
						Log.info("wait for tcp daemon to stop interrupted.");
					}
					waitTime += 25;
					if (waitTime % (5 * 1000) == 0) {
						Log.warn("Interrupting tcp daemon thread keepRunning=" + tcpDaemon.keepsRunning());
						tcpDaemon.interrupt();
					}

				}
				Log.info("TCP Daemon stopped");
			}

			// The dispatcher's pleaseStop adds a poison message to unblock takeMessage. The wait
			// is skipped when the caller is the dispatcher, which would otherwise wait on itself
			// forever.
			if (dispatchDaemon != null) {
				Log.info("Asking dispatcher daemon to stop");
				dispatchDaemon.pleaseStop();
				Log.info("Waiting for dispatcher daemon to stop");
				try {
					// no wait when the dispatcher itself disconnects (END from the receiver)
					while (dispatchDaemon != null && dispatchDaemon.isRunning() && dispatchDaemon != Thread.currentThread()) {
						try {
							Thread.sleep(25);
							if (outPW != null) {
								outPW.print('.');
								outPW.flush();
							}
						} catch (InterruptedException e) {
							Log.info("wait for dispatch daemon to stop interrupted.");
							break;
						}
					}
				} finally {
					Log.info("Dispatch Daemon stopped: " + dispatchDaemon);
				}
			}

		}



		printlnLog("  -- Disconnect -- completed " + (serverInitiated ? "by receiver" : "locally"));
	}


	private boolean isChannelReaderBufferNull() {
		return this.channelReaderBuffer.get() == null;
	}


	/**
	 * True from the start of connect's dispatcher until it is stopped, which makes it a rough
	 * "connected" flag.
	 */
	public boolean isRunnning() {
		return (this.dispatchDaemon != null && this.dispatchDaemon.isRunning());
	}


	//send audio data from file
	public void sendAudioStream(final AudioInputStream ais, boolean realTime, PrintWriter progressOut, boolean adaptiveVolume)
			throws IOException {

		// Needs connect to have run, since the pusher sends on udpChannel. progressOut is used
		// without a null check after streaming ends, so it must be non-null here.
		Log.info("Sending audiostream: " + ais + " realTime=" + realTime + ", adaptiveVolume=" + adaptiveVolume);

		puller = new FromAudioStreamPuller(ais, realTime, progressOut);
		pusher = new ToSocketPusher(ais.getFormat(), this.udpChannel, adaptiveVolume);

		startAndRunPullerPusherCombo();

		//Print local stats
		progressOut.println("STATISTICS:");
		progressOut.flush();

		((ToSocketPusher)pusher).printStats();

		makeSurePullePusherComboIsStopped();


		//send "END PLAY" announcement
		tellReceiverWeAreDone();

		Log.info("Completed sending audiostream. (from input stream)");
	}


	/**
	 * Waits with growing sleeps of 100, 600, 1100 ms and so on until both threads stop. KILLER_BB
	 * is offered once, only after the puller has finished while the pusher still runs. An
	 * interrupt ends the wait early.
	 */
	private void makeSurePullePusherComboIsStopped() {
		//send out "please stop" for puller and pusher

		//if puller done and pusher sill running, push "KILLER_BB"

		Log.info("Issuing final 'please stop' to puller and pusher");
		puller.pleaseStop();
		pusher.pleaseStop();

		long sleepMs = 100;
		boolean offeredKillerBB = false;
		do {
			Log.info(" puller is running: " + puller.isRunning());
			Log.info(" pusher is running: " + pusher.isRunning());
			if (!puller.isRunning() && pusher.isRunning()) {
				if (!offeredKillerBB) {
					Log.info("putting KILLER_BB into queue");
					pullPushQueue.offer(KILLER_BB);
					offeredKillerBB = true;
				}
			}

			try {
				Thread.sleep(sleepMs);
				sleepMs += 500;
			} catch (InterruptedException e) {
				Log.warn("sleep interrupted", e);
				break;
			}

		} while (pusher.isRunning() || puller.isRunning());
		Log.info(" puller is running: " + puller.isRunning());
		Log.info(" pusher is running: " + pusher.isRunning());
	}


	/**
	 * Errors are logged, never thrown. Each wait lasts up to 5 seconds, and the first poll takes
	 * whatever sync message comes first.
	 */
	private void tellReceiverWeAreDone() {
		Log.info("BEGIN\ttellReceiverWeAreDone");
		if (this.tcpChannel == null) {
			Log.info("TCP channel is null");
		} else {
			//send end announce
			//wait for response with timeout
			try {
				AudioControlEnd endAnnounce = new AudioControlEnd("" + this.sid);
				AudioControl ac = null;
				if (isChannelReaderBufferNull()) {
					Log.info("cannot send Ac:END because channel buffer is already null");
				} else {
					//the receiver answers a UDP ping once it has handled the audio packets sent before it
					sendUdpPing();
					Log.info("Received in response to UDP PING before END: " + syncControlMessages.poll(5, TimeUnit.SECONDS));
					boolean sent = this.writeAudioControlToTcp(endAnnounce);
					if (sent) {
						try {
							ac = syncControlMessages.poll(5, TimeUnit.SECONDS);
							Log.debug("AudioControl received: " + ac);
						} catch (InterruptedException e) {
							Log.info("interrupted when waiting for sync message");
						}
						if (ac == null) {
							Log.info("did not receive response to AC:End within 5 seconds.");
						}
					}
				}
			} catch (Exception e) {
				Log.warn("problem sending End Announce", e);
			}

		}
		Log.info("END\ttellReceiverWeAreDone");
	}


	// the pusher writes what is queued before the killer buffer, then stops
	private void stopPusherAfterQueue() {
		try {
			// If the queue stays full for 1 second, or the wait is interrupted, the pusher is
			// stopped by its flag instead, with no marker queued.
			if (!pullPushQueue.offer(KILLER_BB, 1, TimeUnit.SECONDS)) {
				pusher.pleaseStop();
			}
		} catch (InterruptedException e) {
			pusher.pleaseStop();
		}
	}


	/**
	 * Local copy with no network. The pusher starts first so a consumer is waiting, and puller
	 * pacing is off (realTime false).
	 */
	public void writeAudioStream(AudioInputStream ais, OutputStream outStream) throws IOException {

		Log.info("Sending audiostream: " + ais);

		puller = new FromAudioStreamPuller(ais, false, null);
		pusher = new ToStreamPusher(outStream);

		pusher.start();
		puller.start();

		// Runs until either thread stops wanting to run, normally the puller at end of stream.
		while (pusher.keepsRunning() && puller.keepsRunning()) {
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				Log.warn("sleep interrupted", e);
			}
		}
		Log.info("puller keep running: " + puller.keepsRunning());
		Log.info("pusher keep running: " + pusher.keepsRunning());
		stopPusherAfterQueue();
		puller.pleaseStop();

		// Waits until the pusher thread has exited and the puller has stopped.
		while (pusher.isRunning() || puller.keepsRunning()) {
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				Log.warn("sleep interrupted", e);
			}
		}

		Log.info("Completed sending audiostream.");

	}


	/**
	 * Same pattern as the stream variant, but the device puller ends only when the line becomes
	 * inactive, is interrupted, or is asked to stop.
	 */
	public void writeAudioStream(TargetDataLine dataLine, OutputStream outputStream) {

		Log.info("writing audiostream: " + dataLine);

		puller = new FromAudioDevicePuller(dataLine, this.outPW);
		pusher = new ToStreamPusher(outputStream);

		pusher.start();
		puller.start();

		while (pusher.keepsRunning() && puller.keepsRunning()) {
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				Log.warn("sleep interrupted", e);
			}
		}

		stopPusherAfterQueue();
		puller.pleaseStop();

		while (pusher.isRunning() || puller.keepsRunning()) {
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				Log.warn("sleep interrupted", e);
			}
		}

		Log.info("Completed writing audiostream.");

	}


	//send audio from a target data line
	public void sendAudioStream(TargetDataLine dataLine, boolean adaptiveVolume) throws IOException {

		// Same flow as the stream variant, without the statistics print; connect must have opened
		// the UDP channel first.
		Log.info("Sending audiostream: " + dataLine + ", adaptiveVolume=" + adaptiveVolume);

		puller = new FromAudioDevicePuller(dataLine, this.outPW);
		pusher = new ToSocketPusher(dataLine.getFormat(), this.udpChannel, adaptiveVolume);

		startAndRunPullerPusherCombo();

		makeSurePullePusherComboIsStopped();

		tellReceiverWeAreDone();

		Log.info("Completed sending audiostream (from audio device).");

	}


	/**
	 * The first loop lasts until either thread stops. The second lasts until the queue is empty or
	 * the pusher exits. An empty queue can still mean the pusher is sending its last buffer.
	 */
	private void startAndRunPullerPusherCombo() {

		Log.info("BEGIN\tstartAndRunPullerPusherCombo");

		pusher.start();
		puller.start();
		Log.info("puller and pusher have been started");

		while (pusher.keepsRunning() && puller.keepsRunning()) {
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				Log.warn("sleep interrupted", e);
			}
		}

		Log.info(" puller keep running: " + puller.keepsRunning());
		Log.info(" pusher keep running: " + pusher.keepsRunning());
		Log.info("pull/push queue size: " + pullPushQueue.size());

		//wait until pusher thread processed all data pulled by puller
		//TODO: consider adding timeout to prevent possibility of infinite loop when pusher is still running
		while (pusher.isRunning() && !pullPushQueue.isEmpty()) {
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				Log.warn("sleep interrupted", e);
			}
		}

		Log.info("   pusher is running: " + pusher.isRunning());
		Log.info("pull/push queue size: " + pullPushQueue.size());


		Log.info("END\tstartAndRunPullerPusherCombo");

	}


	// Audio Daemon which pulls data from an Audio Device
	private class FromAudioDevicePuller extends AudioDaemon {

		/**
		 * Reads whole milliseconds of audio from a capture line and queues them without blocking,
		 * so the line is never held back by the pusher.
		 */
		private Logger Log = Logger.getLogger(FromAudioDevicePuller.class);

		private TargetDataLine dataLine;
		private int bytesPerMsec;
		private PrintWriter out;

		private FromAudioDevicePuller(TargetDataLine dataLine, PrintWriter out) {
			super("FromDevice");
			this.dataLine = dataLine;
			this.out = out;
			this.bytesPerMsec = AudioPacket.getBytesPerMsec(dataLine.getFormat());
			Log.info("Bytes per msec: " + this.bytesPerMsec);
		}

		@Override
		public void run() {

			Log.info("Starting FromAudioDevicePuller daemon. ");

			keepRunning.set(true);
			isRunning.set(true);

			long startTime = System.currentTimeMillis();
			long totalBytesRead = 0;

			try {

				while (keepsRunning()) {

					int available = dataLine.available();

					// Less than one millisecond is buffered. The loop ends if the line has
					// stopped; otherwise it polls again after 1 ms.
					if (available < bytesPerMsec) {
						if (!dataLine.isActive()) {
							Log.info("DataLine no longer active");
							break;
						}
						try {
							Thread.sleep(1);
						} catch (InterruptedException e) {
							Log.warn("sleep interrupted", e);
							break;
						}
					} else {
						// Rounds down to whole milliseconds. For example, with 32 bytes per msec
						// and 1000 available, it reads 1000/32*32 = 31*32 = 992 bytes.
						int bytesToRead = available / bytesPerMsec * bytesPerMsec;
						byte[] buff = new byte[bytesToRead];

						int nBytes = dataLine.read(buff, 0, bytesToRead);
						totalBytesRead += nBytes;
						if (nBytes == 0) {
							continue;
						}

						//make new ByteBuffer and send to pusher thread
						ByteBuffer bb = ByteBuffer.wrap(buff, 0, nBytes);
						// A full queue drops this buffer (only logged), unlike the stream puller,
						// which retries.
						boolean accepted = pullPushQueue.offer(bb);

						if (!accepted) {
							Log.warn("unable to insert " + nBytes + " because pullPushQueue full");
						}
					}

					//write out progress
					if (out != null) {
						// Bits divided by milliseconds gives kilobits per second; 64000 bytes in
						// 2000 ms gives 8*64000/2000 = 256 kbps. On a first pass with 0 ms
						// elapsed, the double result is not finite but is only printed.
						long elapsedTime = System.currentTimeMillis() - startTime;
						Duration d = new Duration(elapsedTime);
						double kbps = (8.0*totalBytesRead) / elapsedTime;
						// The regex adds a space after each digit followed by H, M or S unless
						// that unit ends the text, then lowercases it; for instance "1M30S"
						// becomes "1m 30s". The trailing \r rewrites the same console line.
						out.print("have sent " + JodaTimeUtil.toString(d).substring(2)
								.replaceAll("(\\d[HMS])(?!$)", "$1 ").toLowerCase() + " of audio at "
								+ StringUtil.substr(""+kbps,7) +" kbps        \r");
						out.flush();
					}
				}

			} finally {
				// Clearing isRunning and calling pleaseStop lets the controlling loops see this
				// puller has ended, whatever the reason it exited.
				isRunning.set(false);
				pleaseStop();
			}

			Log.info("Exited FromAudioDevicePuller daemon");

		}
	}


	// Audio Daemon which pulls data from an AudioInputStream
	private class FromAudioStreamPuller extends AudioDaemon {

		/**
		 * Reads an AudioInputStream in chunks of at most MAX_PAYLOAD_BYTES and can pace itself to
		 * the audio's own duration.
		 */
		private Logger Log = Logger.getLogger(FromAudioStreamPuller.class);

		private AudioInputStream inputStream;
		private boolean realTime;
		private PrintWriter out;

		private FromAudioStreamPuller(AudioInputStream inputStream, boolean realTime, PrintWriter out) {
			super("FromStream");
			this.inputStream = inputStream;
			this.realTime = realTime;
			this.out = out;
		}

		@Override
		public void run() {

			Log.info("Starting FromAudioStreamPuller daemon");

			keepRunning.set(true);
			isRunning.set(true);

			long totalBytesRead = 0;
			AudioFormat af = inputStream.getFormat();
			double bytesPerSecond = af.getFrameSize() * af.getFrameRate();
			long startTime = System.currentTimeMillis();

			try {

				while (keepsRunning()) {

					// A new array each pass, because the wrapped buffer is handed to the queue and
					// must not be overwritten.
					byte[] buff = new byte[AudioPacket.MAX_PAYLOAD_BYTES];
					int n = -1;
					try {
						n = inputStream.read(buff, 0, AudioPacket.MAX_PAYLOAD_BYTES);
					} catch (IOException e1) {
						Log.error("error reading from input stream", e1);
						break;
					}

					// -1 means end of stream and ends the loop; 0 bytes means retry after 10 ms.
					if (n < 0) {
						break;
					} else if (n == 0) {
						try {
							Thread.sleep(10);
						} catch (InterruptedException e) {
							Log.warn("sleep interrupted", e);
						}
						continue;
					}

					totalBytesRead += n;

					ByteBuffer bb = ByteBuffer.wrap(buff, 0, n);

					//if queue full, sleep
					boolean accepted = pullPushQueue.offer(bb);
					while (!accepted) {
						Log.warn("unable to insert " + n + " because pullPushQueue full");
						try {
							Thread.sleep(10);
						} catch (InterruptedException e) {
							Log.warn("sleep interrupted", e);
							break;
						}
						accepted = pullPushQueue.offer(bb);
					}

					// Sleeps until the wall clock catches up with the audio read so far. With
					// 4-byte frames at 44100 Hz (176400 bytes/s), 88200 bytes give fileTime 500
					// ms; if 300 ms have passed, it sleeps 200 ms.
					if (realTime) {
						long timeSinceStart = System.currentTimeMillis() - startTime;
						long fileTime = (long)(1000 * totalBytesRead / bytesPerSecond);
						long wait = (fileTime - timeSinceStart);
						if (wait > 0) {
							try {
								Thread.sleep(wait);
							} catch (InterruptedException e) {
								Log.warn("sleep interrupted", e);
								// An interrupted pacing sleep skips the progress line and goes
								// straight to the next read.
								continue;
							}
						}



						//write out progress
						if (out != null) {
							Duration d = new Duration(fileTime);
							out.print("have sent " + JodaTimeUtil.toString(d).substring(2)
									.replaceAll("(\\d[HMS])(?!$)", "$1 ").toLowerCase() + " of audio"
									+ "                 \r");
							out.flush();
						}
					}
				}//end of while()

				// Ends the carriage-return progress line with a newline.
				if (out != null) {
					out.println("");
					out.flush();
				}
			} finally {
				isRunning.set(false);
				pleaseStop();
			}

			Log.info("Exited FromAudioStreamPuller daemon");
		}
	}


	private class ToSocketPusher extends AudioDaemon {

		/**
		 * Gain limits used by adjustVolume. The start and end multipliers carry the last applied
		 * gain between packets, and -1 means no packet has been scaled yet.
		 */
		final double RMS_GOAL = 0.08902;
		final double PEAK_LIMIT = 29203.26108;
		final double MAX_INCREASE_OVER_100MSEC = 2.75;
		final double MAX_DECREASE_OVER_100MSEC = 70;
		final double MAX_MULTIPLIER = 25;
		final double MIN_MULTIPLIER = 0.6666666;
		final double RMS_NOISE_THRESHOLD = 2.235e-05;
		double startMultiplier = -1;
		double endMultiplier = -1;

		private Logger Log = Logger.getLogger(ToSocketPusher.class);

		private AudioFormat audioFormat;
		private int bytesPerMsec;
		private DatagramChannel channel;
		private ByteBuffer bbuf;
		/**
		 * Stays 0 until the first non-silence packet is sent, which is what lets leading silence
		 * be skipped.
		 */
		int totalBytesSent;
		UdpStatsCollector statsCollector;
		private boolean adaptiveVolume;

		private ToSocketPusher(AudioFormat audioFormat, DatagramChannel channel, boolean adaptiveVolume) {
			super("ToSocket");
			this.audioFormat = audioFormat;
			this.channel = channel;
			bbuf = ByteBuffer.allocate(AudioPacket.DATAGRAM_BUFF_SIZE);
			bytesPerMsec = AudioPacket.getBytesPerMsec(this.audioFormat);
			totalBytesSent = 0;
			statsCollector = new UdpStatsCollector();

			this.adaptiveVolume = adaptiveVolume;
		}

		@Override
		public void run() {

			Log
					.info("Starting ToSocketPusher daemon");
			println("Socket Pusher daemon started: sid=" + sid + ", start sequence=" + sequence + ", timestamp="
					+ timestamp + ", format=" + audioFormat);
			println("Bytes per msec: " + bytesPerMsec);

			keepRunning.set(true);
			isRunning.set(true);

			//queue
			//take from queue
			//convert to AudioPacket
			//if necessary split AudioPacket
			//send each resulting packet

			int packetCount = 0;
			long lastKeepaliveTime = System.currentTimeMillis();
			// Starts the statistics afresh for each run, so printStats reports this run only.
			statsCollector.reset();

			try {
				while (keepsRunning()) {

					//send keepalive every 1 second
					long now = System.currentTimeMillis();
					// Checked only when the loop turns. Because take() blocks on an empty queue,
					// no keepalive goes out while no audio arrives.
					if ((now - lastKeepaliveTime) >= 1000) {

						lastKeepaliveTime = now;
						try {
							writeAudioControlToTcp(new AudioControlKeepAlive());
						} catch (IOException ioe) {
							Log.error("IO Exception while sending keepalive to receiver: " + ioe);
							if (ioe.getMessage().contains("Broken pipe")) {
								Log.error("TCP pipe broken - Attempting shutdown");
								EventBus.fireAsync(this, AudioSenderEvent.SHUTDOWN_REQUEST);
							}
						} catch (Exception e) {
							Log.error("Problem sending keepalive to receiver: " + e);
						}
					}


					//resend requested packets before sending new data
					if (!resendQueue.isEmpty()) {
						AudioPacket resendPacket = resendQueue.poll();
						if (resendPacket != null) {
							ByteBuffer bb = ByteBuffer.wrap(resendPacket.getPacketBytes());
							printlnLog("Resending: " + resendPacket + " ...");
							try {
								Log.debug("Writing packet " + resendPacket.getSequence() + " to channel...");
								int written = channel.send(bb, destAddress);
								Log.debug(
										"... done resending " + resendPacket.getSequence() + " wrote " + written
												+ " bytes");
							} catch (Exception e) {
								Log.error("Problem resending packet", e);
							}
						}
						continue;
					}

					ByteBuffer buff = null;
					int len = 0;
					try {
						buff = pullPushQueue.take();
					} catch (InterruptedException e) {
						Log.warn("Queue take interrupted", e);
						break;
					}
					if (buff == null) {
						Log.info("buff null");
						continue;
					}


					// Reference check: only the shared KILLER_BB instance stops the loop.
					if (buff == KILLER_BB) {
						Log.info("Received KILLER_BB - breaking loop");
						break;
					}

					//see if we can combine data when queue has small buffers
					len = buff.remaining();
					// Merges queued small buffers while the total stays under MAX_PAYLOAD_BYTES.
					// With a limit of 1000 and buffers of 300, 400 and 500: 300+400 = 700 is
					// merged, 700+500 = 1200 stops, and the 500 stays queued.
					while (len < AudioPacket.MAX_PAYLOAD_BYTES) {
						ByteBuffer nextOne = pullPushQueue.peek();
						if (nextOne == null || len + nextOne.remaining() >= AudioPacket.MAX_PAYLOAD_BYTES) {
							break;
						}
						try {
							nextOne = pullPushQueue.take();
						} catch (InterruptedException e) {
							Log.warn("Queue take interrupted", e);
							break;
						}
						// Exact-size allocation, so after the puts and rewind, remaining() equals
						// the combined length.
						ByteBuffer merged = ByteBuffer.allocate(buff.remaining() + nextOne.remaining());
						merged.put(buff);
						merged.put(nextOne);
						merged.rewind();
						buff = merged;
						len = buff.remaining();
					}


					// Builds packets from the current sequence and timestamp; a missing sid is
					// sent as 0.
					List<AudioPacket> listAP = AudioPacket.audioList(sid == null ? 0 : sid, sequence, timestamp,
							audioFormat, buff, silenceAmplitudeThreshold);

					Log.debug("sending " + listAP.size() + " packets " + keepsRunning() + " " + packetCount + " "
							+ totalBytesSent);
					try {
						for (AudioPacket ap : listAP) {
							if (adaptiveVolume) {
								adjustVolume(ap);
							}
							sendPacket(ap);
							packetCount++;
						}
					} catch (Exception e) {
						Log.error("exception when writing to output stream", e);
					}
				}// end of while loop


				Log.info("loop end");

			} catch (Exception e) {
				Log.error("Exiting ToSocketPusher run with error", e);
			} finally {
				isRunning.set(false);
				pleaseStop();
			}


			printStats();

			Log
					.info("Exited ToSocketPusher daemon after sending " + packetCount + " packets");

			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}

		private void printStats() {
			if (outPW != null) {
				String jsonStr = statsCollector.getJson().toString();
				outPW.println("JSON: " + jsonStr);
				outPW.flush();

				UdpStatsCollector
						.prettyPrintFromJson(jsonStr, outPW);
			}
		}

		/**
		 * Sets a gain that moves RMS toward RMS_GOAL. The gain is capped by PEAK_LIMIT/peak,
		 * clamped to [MIN_MULTIPLIER, MAX_MULTIPLIER] and rate-limited against the previous gain.
		 * Silence, ping, all-zero and near-silent packets are left unchanged.
		 */
		protected void adjustVolume(AudioPacket ap) {

			if (AudioPacket.TYPE.SILENCE.equals(ap.getType()) || AudioPacket.TYPE.PING.equals(ap.getType())) {
				return;
			}

			int peak = ap.getMaxAmplitude();
			if (peak == 0) {
				return;
			}


			double rms = ap.getRMS();
			if (rms < RMS_NOISE_THRESHOLD) {
				return;
			}

			double rmsBasedMultiplier = RMS_GOAL / rms;

			double multiplier = rmsBasedMultiplier;

			//adjust multiplier based on peak
			if (peak * multiplier > PEAK_LIMIT) {
				multiplier = PEAK_LIMIT / peak;
			}

			if (multiplier > MAX_MULTIPLIER) {
				multiplier = MAX_MULTIPLIER;
			} else if (multiplier < MIN_MULTIPLIER) {
				multiplier = MIN_MULTIPLIER;
			}

			double hundredMsecDuration = (double)ap.getAudioLenInMsec() / 100;

			// For a 20 ms packet, 0.2 hundred-ms units give a growth limit of 1 + 0.2*2.75/100 =
			// 1.0055 per packet.
			double maxRelativeIncrease = 1 + (hundredMsecDuration * MAX_INCREASE_OVER_100MSEC / 100);
			double maxRelativeDecrease = Math.min(0, 1 - (hundredMsecDuration * MAX_DECREASE_OVER_100MSEC / 100));

			//adjust based on how much we change last multiplier
			if (endMultiplier < 0) {
				startMultiplier = 1;
				endMultiplier = multiplier;
			} else {
				startMultiplier = endMultiplier;
				endMultiplier = multiplier;
			}

			double relativeChange = endMultiplier / startMultiplier;
			if (relativeChange >= 1) {
				// Continuing the example, the first 20 ms packet wants 2.92 from a start of 1, so
				// endMultiplier is held to 1.0055.
				if (relativeChange > maxRelativeIncrease) {
					endMultiplier = startMultiplier * maxRelativeIncrease;
				}
			} else {
				if (relativeChange < maxRelativeDecrease) {
					endMultiplier = startMultiplier * maxRelativeDecrease;
				}
			}

			if (Log.isDebugEnabled()) {
				Log.debug("multiplying: " + startMultiplier + ".." + endMultiplier);
			}

			// Only endMultiplier is lowered to Short.MAX_VALUE/peak; startMultiplier stays fixed
			// so it still matches the previous packet's end.
			if (peak * Math.max(startMultiplier, endMultiplier) > Short.MAX_VALUE) {
				Log.warn("CLIPPING may occur");
				double maxNonClippingMultipler = (double) Short.MAX_VALUE / peak;
				if (endMultiplier > maxNonClippingMultipler) {
					Log.warn("adjusted multiplier from " + endMultiplier + " to " + maxNonClippingMultipler);
					endMultiplier = maxNonClippingMultipler;
				}
			}

			if (startMultiplier == 0) {
				Log.warn("multiplier is 0.0");
			}
			if (startMultiplier > 100) {
				Log.warn("multiplier is over 100.0");
			}
			ap.linearScale(startMultiplier, endMultiplier);
		}


		/**
		 * Caches the packet before any send so a resend can be served, then applies the silence
		 * rule, sends, records stats, copies the payload to the file, and advances sequence and
		 * timestamp.
		 */
		protected void sendPacket(AudioPacket ap) throws IOException {

			int bytesSent;

			if (Log.isDebugEnabled()) {
				Log.debug("sending " + ap);
			}

			ByteBuffer bb = ByteBuffer.wrap(ap.getPacketBytes());
			recentPackets.put(ap.getSequence(), ap);

			/*
			 *  SILENCE packets are not sent while no bytes have been counted as sent;
			 *  instead a ping is sent now and then.
			 */
			boolean skipSilence = false;
			// Applies only until some non-silence bytes have gone out; after that, silence packets
			// are sent like any other.
			if (totalBytesSent == 0 && AudioPacket.TYPE.SILENCE.equals(ap.getType())) {
				skipSilence = true;
			}

			if (skipSilence) {
				// nextInt(0, 25) returns 0..24, so about 1 in 25 skipped packets triggers an async
				// ping.
				int rand = RandomUtils.nextInt(0, 25);
				if (0 == rand) {
					//ping receiver during silence to make sure it is still "alive"
					channel.send(ByteBuffer.wrap(AudioPacket.asyncPing(sid).getPacketBytes()), destAddress);
				}
				// Returns before sequence and timestamp advance, so the next packet is built with
				// the same values.
				return;
			}

			bytesSent = 0;
			if (channel != null) {
				bytesSent = channel.send(bb, destAddress);
			}

			statsCollector.collectPacketSize(ap.getPacketSize());
			statsCollector.addValue(UdpStatistics.COUNTER.PACKETS_RECEIVED, 1L);
			statsCollector.addValue(UdpStatistics.COUNTER.BYTES_RECEIVED, ap.getPayloadLength());
			statsCollector.addValue(UdpStatistics.COUNTER.SUM_AMPLITUDE, ap.getSumAmplitude(false));
			statsCollector.addValue(UdpStatistics.COUNTER.SUM_SQ_AMPLITUDE, ap.getSumAmplitude(true));
			statsCollector.addValue(UdpStatistics.COUNTER.MAX_AMPLITUDE, ap.getMaxAmplitude());
			statsCollector.addValue(UdpStatistics.COUNTER.MAX_GAIN, ap.getAvgMilliGain());

			if (outFileStream != null) {
				byte[] payload = ap.getPayload();
				if (payload != null && payload.length > 0) {
					outFileStream.write(payload);
				}
			}

			//update sequence number and timestamp for next packet
			sequence = ap.getSequence() + 1;
			timestamp += ap.getAudioLenInMsec();
			totalBytesSent += bytesSent;

		}

	}

	/**
	 * Copies queued buffers to an OutputStream; it writes the backing array from position, which
	 * every queued buffer has because all come from wrap or allocate.
	 */
	private class ToStreamPusher extends AudioDaemon {

		private Logger Log = Logger.getLogger(ToStreamPusher.class);

		private OutputStream outStream;

		private ToStreamPusher(OutputStream outStream) {
			super("ToStream");
			this.outStream = outStream;
		}

		@Override
		public void run() {
			Log
					.info("Starting ToStreamPusher daemon");

			keepRunning.set(true);
			isRunning.set(true);

			try {
				while (keepsRunning()) {

					ByteBuffer buff = null;
					try {
						buff = pullPushQueue.take();
					} catch (InterruptedException e) {
						Log.warn("Queue take interrupted", e);
						break;
					}
					if (buff == KILLER_BB) {
						Log.info("Received KILLER_BB - breaking loop");
						break;
					}

					if (buff != null) {
						try {
							outStream.write(buff.array(), buff.position(), buff.remaining());
						} catch (IOException e) {
							// Write errors are logged and the loop goes on with the next buffer.
							Log.error("excpetion when writing to output stream", e);
						}
					}
				}
			} finally {
				isRunning.set(false);
				pleaseStop();
			}

			Log
					.info("Exited ToStreamPusher daemon");
		}
	}


	private class TCPDaemon extends AudioDaemon {

		private Logger Log = Logger.getLogger(TCPDaemon.class);

		private TCPDaemon() {
			super("snd-tcp-d");
		}

		@Override
		public void pleaseStop() {
			// Shutting down input makes a blocked blocking read return end-of-stream, so the loop
			// can see the stop request.
			super.pleaseStop();
			if (tcpChannel != null) {
				Log.info("calling shutdownInput on " + tcpChannel);
				try {
					tcpChannel.shutdownInput();
				} catch (RuntimeException re) {
					Log.error("RuntimeException when suttdownInput", re);
				} catch (Exception e) {
					Log.error("Exception when suttdownInput", e);
				}
			}
		}


		@Override
		public void run() {
			Log.info("Starting AudioDataSender tcpDaemon");

			keepRunning.set(true);
			isRunning.set(true);

			try {
				// Reads until stopped, the buffer is cleared, the receiver closes (-1), an
				// exception occurs or an interrupt arrives; 0 bytes leads to a 1 ms pause.
				while (keepRunning.get()) {
					int n = 0;
					try {
						Log.debug("reading");
						if (isChannelReaderBufferNull()) {
							Log.info("ChannelReaderBuffer is null - exiting TCPDaemon loop");
							break;
						}
						n = readFromTcpChannel();
						Log.debug("done reading " + n + " bytes");
					} catch (Exception e) {
						Log.error("exception while reading from channel", e);
						break;
					}
					if (n < 0) {
						Log.info("TCP channel closed by receiver - exiting TCPDaemon loop");
						break;
					}
					if (n == 0) {
						try {
							Thread.sleep(1);
						} catch (InterruptedException e) {
							Log.warn("sleep interrupted");
							break;
						}
					}
				}
			} catch (Exception ex) {
				Log.warn("exception caught in TCP Daemon Run: " + ex);
			} finally {
				isRunning.set(false);
				keepRunning.set(false);
			}
			Log.info("Exiting AudioDataReceiver udpDaemon");
			// Clears log4j's per-thread diagnostic context before the thread ends.
			MDC.clear();

		}


		private int readFromTcpChannel() throws IOException {
			ChannelReaderBuffer crb = channelReaderBuffer.get();
			if (crb == null) {
				Log.warn("Channel Reader Buffer is null -- cannot read");
				return 0;
			}

			try {
				// A read interrupted by Thread.interrupt closes the channel and is reported as 0
				// bytes here.
				return crb.readFrom(tcpChannel);
			} catch (ClosedByInterruptException e) {
				Log.info("Read from TCP Channel interrupted - Channel closed!");
			}
			return 0;
		}

	}


	/**
	 * Decodes framed TCP messages and routes them. Sync messages go to syncControlMessages.
	 * Keepalive, info, pong, end and resend messages are handled here, and other async types go to
	 * asyncControlMessages.
	 */
	private class DispatcherDaemon extends AudioDaemon {

		private Logger Log = Logger.getLogger(DispatcherDaemon.class);

		/**
		 * Kept so pleaseStop can poison the buffer this thread may be blocked on, even after
		 * disconnect has cleared the shared reference.
		 */
		private ChannelReaderBuffer crbLocalRef = null;

		private DispatcherDaemon() {
			super("snd-dispatch-d");
		}

		@Override
		public void pleaseStop() {
			Log.info("Request to STOP AudioDataSender DispatcherDaemon");

			super.pleaseStop();
			if (crbLocalRef != null) {
				crbLocalRef.putPoison();
			}
		}

		@Override
		public void run() {
			Log.info("Starting AudioDataSender DispatcherDaemon");

			keepRunning.set(true);
			isRunning.set(true);

			try {
				while (keepRunning.get()) {

					try {

						Log.debug("taking");
						if (isChannelReaderBufferNull()) {
							Log.info("ChannelReaderBuffer is null - exiting DispatcherDaemon loop");
							break;
						}

						crbLocalRef = channelReaderBuffer.get();
						if (crbLocalRef == null) {
							Log.info("ChannelReaderBuffer is null - exiting DispatcherDaemon loop");
							break;
						}

						// Blocks until a message or the poison marker arrives.
						TSByteBuffer bbuff = crbLocalRef.takeMessage();

						if (bbuff == null) {
							Log.info("Null message from TCP queue");
							continue;
						} else if (bbuff == TSByteBuffer.POISON) {
							Log.info("POISON retrieved from queue - exiting loop.");
							break;
						}

						long now = System.currentTimeMillis();
						Log.debug("done taking -- delay=" + bbuff.getMsecFromNow(now));

						AudioControl ac;
						ac = AudioControlFactory.fromBuffer(bbuff.getByteBuffer());

						if (ac == null) {
							continue;
						}

						if (ac.isAsync()) {
							Log.debug("Received Async TCP message: " + ac);
							if (ac instanceof AudioControlKeepAlive) {
								AudioControlKeepAlive ka = (AudioControlKeepAlive)ac;
								Log.debug("received Keepalive: " + ka + " delay=" + ka.getMsecFromNow(now));
							} else if (ac instanceof AudioControlInfo) {

								String recvMsg = ((AudioControlInfo)ac).getMessage();
								// Info messages are printed as text unless outPW is set and the
								// text contains the 7-second interval name.
								if (outPW == null || !recvMsg.contains(INTERVAL.SECONDS_7.getCamelCase())) {
									printlnLog("Receiver reports: " + recvMsg + "      ");
								} else {
									//assume we are getting results statistics JSON

									UdpStatsCollector
											.prettyPrintFromJson(recvMsg, outPW);

								}

							} else if (ac instanceof AudioControlPong) {
								AudioControlPong pong = (AudioControlPong)ac;
								if (pong.isAsync()) {
									Log.debug("Receiver responds to our Ping: " + pong);
									if (outPW != null) {
										outPW.print(".");
									}
								}
							} else if (ac instanceof AudioControlEnd) {
								AudioControlEnd acEnd = (AudioControlEnd)ac;
								// Runs disconnect on this thread. disconnect skips waiting for the
								// dispatcher when it is the caller, and this loop then exits once
								// keepRunning is false.
								if (acEnd.isAsync()) {
									printlnLog(
											"Looks like the receiver side is telling us to end: " + acEnd);
									//shutdown tcp daemon and exit dispatcher daemon
									disconnect(true);
								}
							} else if (ac instanceof AudioControlResendRequest) {
								AudioControlResendRequest acReq = (AudioControlResendRequest) ac;
								printlnLog("Resend request: " + acReq);

								//check if sid matches
								if (sid.equals(acReq.getSid())) {
									//if matches, see if we cached any of the requested packets
									for (Long reqSeq : acReq.getSequences()) {
										AudioPacket cachedPacket = recentPackets.get(reqSeq);
										if (cachedPacket == null) {
											printlnLog("Local cache does not have Packet with seq=" + reqSeq);
										} else {
											Log.info("Found cached " + reqSeq + " ready for resend: " +
													cachedPacket);
											boolean success = resendQueue.offer(cachedPacket);
											if (success) {
												Log.debug("inserted into resendQueue");
											} else {
												Log.warn("Problem inserting into resend queue");
											}
										}
									}
								} else {
									Log.warn("Resend request has wrong sid. Expected: " + sid);
								}

							} else {
								asyncControlMessages.offer(ac);
							}
						} else {
							Log.debug("Received Sync TCP message: " + ac);
							syncControlMessages.offer(ac);
						}

					} catch (InterruptedException e) {
						Log.warn("interrupted");
						break;
					} catch (Exception e2) {
						Log.error("Exception in Dispatcher Daemon", e2);
						println("Exception in Dispatcher Daemon" + e2);
					}
				}

				Log.warn("Exiting DispatcherDaemon#run() keepRunning=" + keepRunning.get());
			} finally {
				isRunning.set(false);
				keepRunning.set(false);
				Log.info("Exiting AudioDataSender DispatcherDaemon");
			}
		}


		/**
		 * Returns null instead of blocking when no buffer is set.
		 */
		private TSByteBuffer takeTcpMsgFromQueue() throws InterruptedException {
			ChannelReaderBuffer crb = channelReaderBuffer.get();
			if (crb == null) {
				Log.info("Channel Reader Buffer is null - cannot take msg from queue");
				return null;
			}
			return crb.takeMessage();
		}


		/**
		 * Returns false when there is no buffer to poison.
		 */
		boolean poisonQueue() {
			ChannelReaderBuffer crb = channelReaderBuffer.get();
			if (crb == null) {
				Log.info("Channel Reader Buffer is null - cannot poison queue");
				return false;
			}
			crb.putPoison();
			return true;
		}

	}

}
