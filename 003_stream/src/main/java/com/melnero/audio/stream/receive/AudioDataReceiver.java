/*
 * Runs one audio receive endpoint that listens on a single address with a TCP control socket and a
 * UDP socket, both bound to the same address. A TCP thread accepts connections and reads bytes
 * into one ChannelReaderBuffer per connection, then queues that buffer. A dispatcher thread takes
 * queued buffers, decodes each complete message into an AudioControl and answers it, which
 * includes reserving or binding session ids. A UDP thread turns each datagram into an AudioPacket
 * and passes it to the AudioSessionReceiver registered for the packet's sid. A daemon Timer runs
 * periodic checks on every registered receiver. startListen must run before any traffic is
 * handled, and dispose stops the threads and closes the channels.
 */
package com.melnero.audio.stream.receive;

import com.melnero.audio.stream.tcp.AudioControl;
import com.melnero.audio.stream.tcp.AudioControlEcho;
import com.melnero.audio.stream.tcp.AudioControlEnd;
import com.melnero.audio.stream.tcp.AudioControlErr;
import com.melnero.audio.stream.tcp.AudioControlFactory;
import com.melnero.audio.stream.tcp.AudioControlKeepAlive;
import com.melnero.audio.stream.tcp.AudioControlMute;
import com.melnero.audio.stream.tcp.AudioControlNew;
import com.melnero.audio.stream.tcp.AudioControlPing;
import com.melnero.audio.stream.tcp.AudioControlPong;
import com.melnero.audio.stream.thread.AudioDaemon;
import com.melnero.audio.stream.udp.AudioPacket;
import com.melnero.audio.stream.udp.stats.UdpStatistics;
import com.melnero.audio.stream.util.ChannelReaderBuffer;
import com.melnero.audio.stream.util.TSByteBuffer;
import com.melnero.utility.cache.LRUCacheWithTimeout;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.log4j.Logger;
import org.apache.log4j.MDC;

/**
 * Receives audio sessions on a single address: TCP control messages
 * (keepalive, ping, echo, new session, end, mute) and UDP audio packets,
 * which are dispatched to one AudioSessionReceiver per session id.
 */
public class AudioDataReceiver
{

    private static Logger Log = Logger.getLogger(AudioDataReceiver.class);


    /**
     * Shared by all instances; reserveAvailableSid draws candidate session ids from it.
     */
    private static Random rand = new Random();


    // Host to listen to
    private final InetSocketAddress listenAddress;

    /**
     * Copied from listenAddress, or 0 when that is null, and used only to name the three daemon
     * threads, for example "rcv-tcp-d-5000" for port 5000.
     */
    private final int listenPort;


    // Control channel, we let it go into it's own little world (Daemon)
    private Selector selector = null;

    /**
     * Bound in startListen and switched to non-blocking mode so that TCPDaemon can register it
     * with selector for accepts.
     */
    private ServerSocketChannel tcpServerChannel = null;

    /**
     * Consumes tcpReaderQueue; started before the TCP side so it is already waiting when the first
     * connection buffer is queued.
     */
    private DispatcherDaemon dispatcher;

    private TCPDaemon tcpDaemon = null;


    // Streaming
    private DatagramChannel udpChannel = null;

    private UDPDaemon udpDaemon = null;


    /**
     * Handed to each AudioSessionReceiver when reserveAvailableSid creates it, so changing it
     * affects only sessions reserved afterwards.
     */
    private File directory = null;


    // map of AudioSessionReceivers per session ids (sid=session id)
    private Map<Integer, AudioSessionReceiver> sessionReceivers;

    // TTL for sid in memory and reusable: 1 week
    private LRUCacheWithTimeout<Integer, Long> sidMemory;

    /**
     * Holds every buffer created for an accepted connection so that dispose can close them;
     * buffers no longer attached to a channel are pruned each time a new connection is accepted.
     */
    private List<ChannelReaderBuffer> tcpReaderBuffers;

    /**
     * Unbounded hand-off from TCPDaemon to DispatcherDaemon; a buffer is offered after every read
     * that returns data, so one buffer can be queued several times, and a take that finds no
     * complete message just polls null and moves on.
     */
    private BlockingQueue<ChannelReaderBuffer> tcpReaderQueue;


    /**
     * Created as a daemon timer, so its thread does not keep the JVM alive; it carries the
     * SessionReceiverCronJobs task.
     */
    private Timer timer;




    /**
     * Builds the shared collections and the timer only; no socket is opened and no thread starts
     * until startListen is called.
     */
    public AudioDataReceiver(InetSocketAddress listenAddress)
    {
        this.listenAddress = listenAddress;

        // Wrapped so single calls are atomic; any iteration over it or check-then-act sequence
        // must still lock the map itself, as getReceiverSids and reserveAvailableSid do.
        this.sessionReceivers = Collections.synchronizedMap(new HashMap<Integer, AudioSessionReceiver>());

        this.tcpReaderBuffers = new CopyOnWriteArrayList<ChannelReaderBuffer>();

        this.tcpReaderQueue =
                new LinkedBlockingQueue<ChannelReaderBuffer>();

        this.timer = new Timer(true);

        // The second argument, 7*24*60*60, evaluates to 604800, the number of seconds in a week.
        this.sidMemory = new LRUCacheWithTimeout<Integer,Long>(32767,
                7*24*60*60);

        if (this.listenAddress != null) {
            this.listenPort = this.listenAddress.getPort();
        }
        else {
            this.listenPort = 0;
        }

    }




    /**
     * Reserves a session id that is neither remembered nor in use and
     * registers a new AudioSessionReceiver for it.
     *
     * @see getSessionReceiver
     * @return the session id, or null if none could be reserved
     */
    public synchronized Integer reserveAvailableSid()
    {
        // Makes up to 1000 attempts; an attempt is skipped only when the drawn sid already has a
        // registered receiver, for example after its memory entry has dropped out of the cache
        // while the session is still active.
        for (int k = 0; k < 1000; ++k) {
            int sid = -1;
            do {
                // nextInt(65535) yields 0..65534, so candidate sids range from 1 to 65535 and 0 is
                // never handed out; the dispatcher relies on a sid of 0 meaning no session.
                sid = 1 + rand.nextInt(65535);
            } while (this.sidMemory.contains(sid));

            // Locking the map makes the containsKey test and the put a single step against the
            // other threads that read or remove receivers.
            synchronized (this.sessionReceivers) {
                if (this.sessionReceivers.containsKey(sid)) {
                    continue;
                }
                AudioSessionReceiver asr = new AudioSessionReceiver(sid);
                asr.setDirectory(this.directory);
                this.sessionReceivers.put(sid, asr);
                // Recording the sid keeps it out of later draws for as long as the cache holds it,
                // even after the session receiver is removed.
                this.sidMemory.put(sid, System.currentTimeMillis());
                return sid;
            }
        }
        return null;
    }

    /**
     * Returns null for an unknown sid; a hit also reads the sid's cache entry, purely for that
     * read's effect on the cache, while the timestamp itself is discarded.
     */
    public AudioSessionReceiver getSessionReceiver(int sid)
    {
        AudioSessionReceiver asr = this.sessionReceivers.get(sid);
        if (asr != null) {
            this.sidMemory.get(sid); // touch cache
        }
        return asr;
    }

    /**
     * Synchronized on this object, the same monitor as reserveAvailableSid and the listen methods,
     * so the 60 ms sleep below also delays those calls.
     */
    public synchronized AudioSessionReceiver removeSessionReceiver(int sid)
    {
        Log.info("BEGIN\tremoveSessionReceiver: " + sid);
        AudioSessionReceiver asr = this.sessionReceivers.remove(sid);
        Log.info("removeSessionReceiver: " + asr);

        if (asr != null) {
            // The END message is sent after the receiver has left the map, so no packet or control
            // message can reach it while it shuts down; the short sleep gives that write time to
            // go out before the caller continues.
            asr.sendEndMsgBackOverTCP();
            try {
                Thread.sleep(60);
            }
            catch (InterruptedException e) {
                Log.warn("interrupted while waiting a bit for END TCP to go through");
            }
        }

        if (this.sessionReceivers.keySet().contains(sid)) {
            Log.warn("We still have am AudioSessionReceiver in sessionReceiver map with sid=" + sid);
        }
        Log.info("END\tremoveSessionReceiver: " + sid + " -> " + asr);
        return asr;
    }


    /**
     * Called every 75 ms by the timer; for each receiver it runs checkLimbo, checkTimeouts,
     * processStats and periodicallyReportBackToClient in that order, all with the same timestamp
     * taken once per tick.
     */
    private void runPeriodicSessionReceiverTasks()
    throws InterruptedException
    {
        if (this.sessionReceivers != null) {
            long now = System.currentTimeMillis();
            try {
                // Iterates a copy of the sid set so that receivers can be added or removed
                // concurrently; a sid removed since the copy was taken yields null and is skipped.
                for (Integer sid : this.getReceiverSids()) {
                    AudioSessionReceiver asr = this.getSessionReceiver(sid);
                    if (asr != null) {
                        asr.checkLimbo();
                        asr.checkTimeouts(now);
                        asr.processStats(now, false);
                        asr.periodicallyReportBackToClient(now);
                    }
                }
            }
            catch (Exception e) {
                Log.error("Exception during periodic receiver task", e);
            }
        }
        // Runs on every tick even when no sessions exist, so the daemon status warnings repeat
        // every 75 ms while a daemon is down.
        this.logStatusOfDaemons();
    }

    /**
     * Each of the three daemons and the UDP channel is reported separately; a null daemon is
     * logged at info while a stopped one is logged as a warning.
     */
    private void logStatusOfDaemons()
    {
        if (this.tcpDaemon == null) {
            Log.info("TCP Daemon is null");
        }
        else if ( ! this.tcpDaemon.isRunning()) {
            Log.warn("TCP Daemon is not running");
        }
        if (this.udpDaemon == null) {
            Log.info("UDP Daemon is null");
        }
        else if ( ! this.udpDaemon.isRunning()) {
            Log.warn("UDP Daemon is not running");
        }
        if (this.dispatcher == null) {
            Log.info("Dispatcher Daemon is null");
        }
        else if ( ! this.dispatcher.isRunning()) {
            Log.warn("Dispatcher Daemon is not running");
        }
        if (this.udpChannel == null) {
            Log.warn("UDP Channel is null");
        }
        else if ( ! this.udpChannel.isOpen()) {
            Log.warn("UDP Channel is not Open");
        }
    }

    /**
     * Returns a detached copy of the sids, so callers can iterate it without holding the map lock.
     */
    private Set<Integer> getReceiverSids()
    {
        Set<Integer> set = new HashSet<Integer>();
        // Iterating the key set of a synchronizedMap requires holding the map's own lock; addAll
        // iterates it.
        synchronized(this.sessionReceivers) {
            set.addAll(this.sessionReceivers.keySet());
        }
        return set;
    }


    /**
     * Startup order matters: the dispatcher first, then the selector and server channel, which
     * must exist before TCPDaemon registers with them, then the UDP socket and its daemon, and the
     * timer last so its checks find the daemons running.
     */
    public synchronized void startListen()
    throws IOException
    {
        Log.info("AudioDataReceiver#startListen()");

        this.dispatcher = new DispatcherDaemon() ;
        this.dispatcher.start();

        Log.info("Open TCP socket");
        this.selector = Selector.open();
        this.tcpServerChannel = ServerSocketChannel.open();
        Log.info("Bind TCP to: " + this.listenAddress);
        this.tcpServerChannel.bind(this.listenAddress);
        // by default it is blocking, we want non-blocking mode
        {
            // A selectable channel must be non-blocking before register is called, otherwise the
            // TCP daemon's registration throws.
            this.tcpServerChannel.configureBlocking(false);

            Log.info("TCP socket bound: blocking=" + this.tcpServerChannel.isBlocking());

            Log.info("Receive buffer size: " + this.tcpServerChannel.socket().getReceiveBufferSize());
        }

        this.tcpDaemon = new TCPDaemon();
        this.tcpDaemon.start();


        Log.info("Open UDP channel");
        this.udpChannel = DatagramChannel.open();
        Log.info("bind UDP to: " + this.listenAddress);
        // UDP is bound to the same address and port as TCP, so a sender reaches both sockets with
        // one address.
        this.udpChannel.socket().bind(this.listenAddress);

        this.udpDaemon = new UDPDaemon();
        this.udpDaemon.start();


        Log.info("Launching Timer for SessionReceiverCronJobs");
        // The first run happens 150 ms after this call and then every 75 ms at a fixed rate, so
        // late runs are caught up rather than skipped.
        this.timer.scheduleAtFixedRate(new SessionReceiverCronJobs(),
                // delay
                new Date(System.currentTimeMillis() + 150),
                // period
                75);
    }


    /**
     * Stops only the UDP side: it polls every 100 ms until the UDP daemon reports it has stopped,
     * or until this thread is interrupted, then disconnects and drops the UDP channel; the TCP
     * daemon, dispatcher and timer keep running.
     */
    public synchronized void stopListen()
    {
        Log.info("stopListen");

        if (this.udpDaemon != null) {
            this.udpDaemon.pleaseStop();
            while (this.udpDaemon.isRunning()) {
                try {
                    Thread.sleep(100);
                }
                catch (InterruptedException e) {
                    Log.warn("interrupted while waiting for receiver udpDaemon to stop", e);
                    break;
                }
            }
            Log.info("UDP Daemon is not running anymore");
            this.udpDaemon = null;

            try {
                Log.info("Disconnecting UDP Channel");
                this.udpChannel.disconnect();
            }
            catch (IOException e) {
                Log.error("Error while disconnecting udpChannel", e);
            }
            finally {
                this.udpChannel = null;
            }
            Log.info("UDPDaemon and UDPChannel are stopped");
        }
        else {
            Log.info("UDPDaemon is null");
        }
    }

    public File getDirectory()
    {
        return this.directory;
    }

    /**
     * Sets the directory handed to newly created session receivers;
     * a non-null directory must exist and be writable.
     **/
    public void setDirectory(File directory)
    {
        // A null directory is accepted without checks; a non-null one must be an existing,
        // writable directory or a RuntimeException is thrown and the previous value is kept.
        if (directory != null) {
            if (directory.isDirectory() == false) {
                throw new RuntimeException("Not a directory: " + directory.getAbsolutePath());
            }
            if (directory.canWrite() == false) {
                throw new RuntimeException("Cannot write to: " + directory.getAbsolutePath());
            }
        }
        Log.info("Setting directory to: " + (directory == null ? null : directory.getAbsolutePath()));
        this.directory = directory;
    }


    /**
     * Silently ignores sids of zero or below and sids without a registered receiver.
     */
    private void addSessionCounter(int sid, final UdpStatistics.COUNTER type, final long count)
    {
        if (sid > 0 && this.sessionReceivers.containsKey(sid)) {
            AudioSessionReceiver asr = this.sessionReceivers.get(sid);
            if (asr != null) {
                asr.addCounter(type, count);
            }
        }
    }

    /**
     * Wraps the periodic pass so that an exception is logged instead of escaping; an uncaught
     * exception would cancel the Timer and stop all later runs.
     */
    private class SessionReceiverCronJobs
    extends TimerTask
    {
        public void run()
        {
            try {
                runPeriodicSessionReceiverTasks();
            }
            catch (Exception e) {
                Log.error("ERROR while running periodic session receiver task TIMER: ", e);
            }
        }
    }


    /**
     * Single consumer of tcpReaderQueue; it blocks in take until the TCP daemon queues a
     * connection buffer, then handles every complete message that buffer currently holds.
     */
    private class DispatcherDaemon
    extends AudioDaemon
    {
        private Logger Log = Logger.getLogger(DispatcherDaemon.class);

        private DispatcherDaemon()
        {
            super("rcv-dispatch-d-" + listenPort);
        }


        public void pleaseStop()
        {
            Log.info("Request to STOP AudioDataReceiver DispatcherDaemon");
            super.pleaseStop();
        }

        public void run()
        {
            Log.info("Starting AudioDataReceiver DispatcherDaemon");

            this.keepRunning.set(true);
            this.isRunning.set(true);

            try {

                while (this.keepRunning.get()) {

                    try {

                        Integer sid = null;

                        Log.info("Dispatcher waiting for next TCP reader queue take ...");
                        ChannelReaderBuffer crb = tcpReaderQueue.take();
                        Log.info("Processing inbound: " + crb);

                        // A buffer that has lost its channel and carries a sid ends that session:
                        // the receiver is removed and closed and the rest of the buffer is
                        // skipped. If the sid is 0 or no receiver is registered, any remaining
                        // messages are still processed.
                        if ( ! crb.isAttachedToChannel()) {
                            // may be with sid, maybe not
                            Log.info("ChannelReaderBuffer not attached to channel: " + crb);
                            sid = crb.getSid();
                            Log.info("\tsid=" + sid);
                            if (sid != 0) {
                                Log.info("ChannelReaderBuffer for sid=" + sid + " is no loger attached to channel");
                                AudioSessionReceiver asr = sessionReceivers.remove(sid);
                                if (asr != null) {
                                    asr.close();
                                    continue;
                                }
                            }
                        }



                        TSByteBuffer tsMsg = crb.pollMessage();


                        while (tsMsg != null) {

                            long now = System.currentTimeMillis();

                            final ByteBuffer msg = tsMsg.getByteBuffer();

                            AudioSessionReceiver asrToClose = null;

                            Log.debug("p=" + msg.position()+ " r=" + msg.remaining()
                                    + " l=" + msg.limit() + " c=" + msg.capacity()
                                    + " delay=" + tsMsg.getMsecFromNow(now));

                            // The remaining branches are chosen by the decoded type; a type not
                            // listed below leaves response null, so nothing is sent back.
                            final AudioControl ac = AudioControlFactory.fromBuffer(msg);
                            Log.debug("AudioControl received: " + ac);

                            AudioControl response = null;


                            // KEEPALIVE Command
                            if (ac instanceof AudioControlKeepAlive) {
                                response = null;
                                AudioControlKeepAlive ka = (AudioControlKeepAlive) ac;
                                Log.debug("received Keepalive for session " + sid + ": " + ka + " delay=" + ka.getMsecFromNow(now));
                            }

                            // PING Command
                            else if (ac instanceof AudioControlPing) {
                                response = new AudioControlPong();
                                Log.info("ready to send Pong response to Ping");
                            }

                            // CONTROL Echo msg
                            else if (ac instanceof AudioControlEcho) {
                                AudioControlEcho inboundEcho = (AudioControlEcho) ac;
                                response = new AudioControlEcho(inboundEcho.getMessage());
                            }

                            // NEW Command
                            else if (ac instanceof AudioControlNew) {
                                AudioControlNew request = (AudioControlNew) ac;

                                String reqMsg = request.getMessage();

                                // A null message or the word "request" in any case, with
                                // surrounding spaces ignored, asks for a new sid; anything else is
                                // parsed as an existing sid. For example "42" with a receiver
                                // registered under 42 binds this connection to it and replies NEW
                                // "42", "42" with no such receiver replies ERR "not expecting 42",
                                // and "abc" replies ERR "invalid sid abc".
                                if ((reqMsg != null) && ! "request".equalsIgnoreCase(reqMsg.trim())) {
                                    Integer providedSid = null;
                                    try {
                                        providedSid = Integer.parseInt(reqMsg);
                                    }
                                    catch (NumberFormatException e) {
                                        providedSid = null;
                                        response = new AudioControlErr("invalid sid " + reqMsg);
                                    }
                                    if (providedSid != null) {
                                        Log.info("provided sid: " + providedSid);
                                        AudioSessionReceiver asr = sessionReceivers.get(providedSid);
                                        if (asr == null) {
                                            Log.warn("no session receiver for sid: " + providedSid);
                                            response = new AudioControlErr("not expecting " + providedSid);
                                        }
                                        else {
                                            Log.info("was expecting sid: " + providedSid);
                                            // Ties the receiver to this connection's buffer, so
                                            // the session can later reply over TCP, for example
                                            // with the END sent by removeSessionReceiver.
                                            asr.setTcpChannelReader(crb);
                                            response = new AudioControlNew(Integer.toString(providedSid));
                                        }
                                    }
                                }
                                else {
                                    Log.info("requesting new session id");
                                    // Reserves and registers a fresh receiver, then binds it to
                                    // this connection and returns the new sid to the sender as
                                    // text.
                                    sid = reserveAvailableSid();
                                    AudioSessionReceiver asr = sessionReceivers.get(sid);
                                    if (asr != null) {
                                        asr.setTcpChannelReader(crb);
                                    }
                                    response = new AudioControlNew(String.valueOf(sid));
                                }
                            }

                            // END Command
                            else if (ac instanceof AudioControlEnd) {
                                Log.info("Received AudioControlEnd from sender");
                                AudioControlEnd ace = (AudioControlEnd) ac;
                                int aSid = ace.getSid();
                                // The receiver is removed at once so no further packets reach it,
                                // but it is closed only after the acknowledgement below has been
                                // written; the reply carries "closed" when a receiver existed and
                                // "unknown" otherwise.
                                asrToClose = sessionReceivers.remove(aSid);
                                Log.info("AudioSessionReceiver to close: " + asrToClose);
                                // acknowledge, send Back END to sender
                                response = new AudioControlEnd(asrToClose == null ? "unknown" : "closed");
                            }

                            // MUTE Command
                            else if (ac instanceof AudioControlMute) {
                                // Mute requests get no reply, and a sid without a receiver is
                                // ignored.
                                AudioControlMute acm = (AudioControlMute) ac;
                                int aSid = acm.getSid();
                                AudioSessionReceiver asr = sessionReceivers.get(aSid);
                                Log.info("Mute command destined for: " + asr);
                                if (asr != null) {
                                    if (acm.isOn()) {
                                        Log.info("requesting mute");
                                        asr.muteOn();
                                    }
                                    else {
                                        Log.info("requesting unmute");
                                        asr.muteOff();
                                    }
                                }
                            }


                            if (response != null) {
                                Log.debug("sending response: " + response);
                                // A reply is written only while the buffer is still attached to
                                // its socket; a write failure is logged and the remaining messages
                                // are still processed.
                                if (crb.isAttachedToChannel()) {
                                    if (response instanceof AudioControlPong) {
                                        Log.info("writing AudioControlPong ...");
                                    }
                                    else if (response instanceof AudioControlEnd) {
                                        Log.info("writing AudioControlEnd ...");
                                    }
                                    try {
                                        crb.write(response.getBuff());
                                    }
                                    catch (Exception e) {
                                        Log.error("Error writing to CRB", e);
                                    }
                                    if (response instanceof AudioControlPong) {
                                        Log.info("... done writing AudioControlPong");
                                    }
                                    else if (response instanceof AudioControlEnd) {
                                        Log.info("... done writing AudioControlEnd");
                                    }
                                }
                                else {
                                    Log.warn("CRB is not attached to channel");
                                }
                            }

                            if (asrToClose != null) {
                                Log.info("finalizing session receiver");
                                try {
                                    asrToClose.close();
                                }
                                catch (Exception e) {
                                    Log.error("Exception when closing AudioSessionReceiver", e);
                                }
                            }

                            // After an END, the connection buffer is closed only once no message
                            // is left, so earlier messages in the same read are still answered.
                            tsMsg = crb.pollMessage();

                            if (tsMsg == null) {
                                Log.info("no more messages from " + crb);
                                if (asrToClose != null) {
                                    Log.info("Closing ChannelReadBuffer " + crb + " for " + asrToClose);
                                    crb.close();
                                }
                                break;
                            }

                        } // has message

                    }
                    catch (InterruptedException e) {
                        // Interruption is treated as a request to stop the thread, whereas any
                        // other runtime failure is logged and the dispatcher goes back to waiting.
                        Log.warn("dispatcher queue wait interrupted");
                        break;
                    }
                    catch (RuntimeException e) {
                        Log.error("Exception while handling inbound TCP message", e);
                    }

                } // while keepRunning

                Log.info("END DispatcherDaemon#run() keepRunning=" + this.keepRunning.get());

            }
            catch (Exception e) {
                Log.error("Exception in DispatcherDaemon", e);
            }

            // Both flags are cleared on every exit path, so isRunning reports false once the
            // thread has finished.
            this.isRunning.set(false);
            this.keepRunning.set(false);

            Log.info("Exiting AudioDataReceiver DispatcherDaemon");
        }

    }




    /**
     * Owns the selector: it registers the server channel, accepts connections, reads available
     * bytes into each connection's buffer and queues that buffer for the dispatcher; it never
     * decodes messages itself.
     */
    private class TCPDaemon
    extends AudioDaemon
    {

        private Logger Log = Logger.getLogger(TCPDaemon.class);

        private TCPDaemon()
        {
            super("rcv-tcp-d-" + listenPort);

        }


        public void run()
        {
            Log.info("Starting AudioDataReceiver tcpDaemon");

            this.keepRunning.set(true);
            this.isRunning.set(true);

            // For a ServerSocketChannel the valid operations are accept only, so the selector
            // reports incoming connections for this key.
            int ops = tcpServerChannel.validOps();
            try {
                tcpServerChannel.register(selector, ops, null);
            }
            catch (java.nio.channels.ClosedChannelException e) {
                Log.error("Closed Channel", e);
                this.keepRunning.set(false);
                this.isRunning.set(false);
                return;
            }
            while (this.keepRunning.get()) {
                try {
                    // Blocks until at least one registered channel is ready.
                    selector.select();

                    Set<SelectionKey> selectorKeys = selector.selectedKeys();

                    Log.debug("Selector keys: " + selectorKeys);

                    Iterator<SelectionKey> selectorIterator = selectorKeys
                            .iterator();

                    while (selectorIterator.hasNext()) {
                        SelectionKey myKey = selectorIterator.next();

                        Log.debug("\tSelector key: " + myKey);

                        if (myKey.isAcceptable()) {

                            SocketChannel socketChannel = tcpServerChannel.accept();
                            // Disables Nagle's algorithm so small control replies go out at once,
                            // enables TCP keepalive, sets a linger of 1 second on close and a
                            // 1536-byte send buffer.
                            socketChannel.setOption(java.net.StandardSocketOptions.TCP_NODELAY, true);
                            socketChannel.setOption(java.net.StandardSocketOptions.SO_KEEPALIVE, true);
                            socketChannel.setOption(java.net.StandardSocketOptions.SO_LINGER, 1);
                            socketChannel.setOption(java.net.StandardSocketOptions.SO_SNDBUF, 1536);

                             // Adjust this channel's blocking mode.
                            socketChannel.configureBlocking(false);
                            // Accepted channels join the same selector for reads, so a single
                            // thread serves the listening socket and all connections.
                            SelectionKey k = socketChannel.register(selector, SelectionKey.OP_READ);

                            // A freshly registered key carries no attachment, so every accepted
                            // connection gets its own 16*1024 (16384) buffer that splits messages
                            // on the control terminator character; the buffer keeps the key so it
                            // can write replies and detect detachment.
                            if (k.attachment() == null) {
                                ChannelReaderBuffer crb
                                    = new ChannelReaderBuffer(16*1024, (char) AudioControlFactory.TERMINATOR);
                                tcpReaderBuffers.removeIf(closed -> ! closed.isAttachedToChannel());
                                tcpReaderBuffers.add(crb);
                                k.attach(crb);
                                crb.setSelectionKey(k);
                            }

                            Log.info("Connection Accepted: " + socketChannel.getLocalAddress());
                            Log.info("               From: " + socketChannel.getRemoteAddress());
                            Log.info("Receive buffer size: " + socketChannel.socket().getReceiveBufferSize());
                            Log.info("   Send buffer size: " + socketChannel.socket().getSendBufferSize());

                        }
                        else if (myKey.isReadable()) {

                            Object att = myKey.attachment();

                            if (att == null || !(att instanceof ChannelReaderBuffer)) {

                                // This message may get flooded if much bad traffic is received
                                Log.warn("not attachment: " + att);

                            }

                            else if (myKey.isValid()) {

                                ChannelReaderBuffer crb = (ChannelReaderBuffer) att;

                                Log.info("ReadyOps=" + myKey.readyOps() + ", Got CRB: " + crb);

                                SocketChannel socketChannel = (SocketChannel) myKey.channel();

                                int read = -1;

                                try {
                                    read = crb.readFrom(socketChannel);
                                    Log.debug("have read " + read + " bytes");
                                }
                                catch (IOException e) {
                                    Log.warn("Error reading from channel", e);
                                    crb.close();
                                    this.offerIntoTCPReaderQueue(crb);
                                }

                                // Negative means end of stream, or a failed read; the buffer is
                                // closed and still queued so the dispatcher sees it detached and
                                // ends its session.
                                if (read < 0) {
                                    Log.warn("looks like socket channel is closed");
                                    crb.close();
                                    this.offerIntoTCPReaderQueue(crb);
                                }

                                else if (read > 0) {
                                    // Any positive read queues the buffer even if it holds only
                                    // part of a message; the dispatcher takes only complete
                                    // messages and leaves partial data for later.
                                    this.offerIntoTCPReaderQueue(crb);
                                }
                                else {
                                    try {
                                        // A zero-byte read yields briefly instead of spinning.
                                        Thread.sleep(1);
                                    }
                                    catch (InterruptedException e) {
                                        Log.warn("Sleep interrupted in TCPDaemon");
                                    }
                                }

                            }

                        }

                        // Selected keys stay in the selected set until removed, so without this
                        // the same events would be handled again on the next select.
                        selectorIterator.remove();


                    }
                }
                catch (IOException e) {
                    Log.error("problem within TCP loop", e);
                    // Any I/O error from select, accept or socket options ends the TCP thread; it
                    // is not restarted here.
                    break;
                }
            }

            this.isRunning.set(false);
            this.keepRunning.set(false);

            Log.info("Exiting AudioDataReceiver tcpDaemon");

            MDC.clear();

        }


        private void offerIntoTCPReaderQueue(ChannelReaderBuffer crb)
        {
            boolean added = tcpReaderQueue.offer(crb);
            if ( ! added) {
                Log.warn("could not add into tcp reader queue: " + crb);
            }
        }

    }



    /**
     * Reads datagrams one at a time into a single reused 1536-byte buffer and dispatches each as
     * an AudioPacket; a datagram longer than the buffer has its excess bytes silently discarded by
     * DatagramChannel.receive.
     */
    private class UDPDaemon
    extends AudioDaemon
    {

        private Logger Log;

        /**
         * Counts received datagrams; the first ten are logged at info level and later ones only at
         * debug.
         */
        private long datagramCount = 0;

        private UDPDaemon()
        {
            super("rcv-udp-d-" + listenPort);

            this.Log = Logger.getLogger(UDPDaemon.class);
        }

        public void pleaseStop()
        {
            Log.info("Received STOP request for AudioDataReceiver UDPDaemon");
            super.pleaseStop();
        }

        public void run()
        {
            Log.info("Starting AudioDataReceiver UDPDaemon");

            this.keepRunning.set(true);
            this.isRunning.set(true);

            ByteBuffer bbuf = ByteBuffer.allocate(1536);

            try {

                SocketAddress src;

                while (this.keepRunning.get()) {

                    // Clearing resets position and limit so each receive starts at offset 0 and
                    // may use the full capacity.
                    bbuf.clear();

                    src = null;

                    try {

                        if (this.datagramCount == 0) {
                            Log.info("Waiting for first datagram over the UDP channel to arrive");
                        }

                        // receive in unconnected mode:
                        src = udpChannel.receive(bbuf);

                        if (this.datagramCount == 0) {
                            Log.info("Received first datagram over the UDP channel");
                        }

                        ++this.datagramCount;

                    }
                    catch (RuntimeException re) {
                        Log.error("Runtime Exception while receiving datagram from UDP channel", re);
                    }
                    catch (Exception e) {
                        Log.error("Exception while receiving datagram from UDP channel", e);
                    }

                    // check if remote is available
                    if (src != null) {

                        // Flipping limits the buffer to the bytes just received before the packet
                        // is built from it.
                        bbuf.flip();
                        AudioPacket ap = new AudioPacket(src, bbuf);

                        if (this.datagramCount <= 10) {
                            Log.info("Datagram #" + this.datagramCount + " received from UDP channel: " + ap);
                        }
                        else {
                            Log.debug("\t" + ap);
                        }


                        if (AudioPacket.TYPE.PING.equals(ap.getType())) {
                            handlePacket(ap);
                        }
                        else if (AudioPacket.TYPE.SILENCE.equals(ap.getType())) {
                            // Silence packets are counted for the session's statistics, one per
                            // packet, before being replaced by a PCM gap packet.
                            addSessionCounter(ap.getSid(), UdpStatistics.COUNTER.SILENCE, 1);
                            // we have to deliver the entire same amount of
                            // needed data and timestamps one way or another:
                            AudioPacket zeroed = AudioPacket.gapPadding(AudioPacket.TYPE.PCM, ap);
                            handlePacket(zeroed);
                        }
                        else {
                            handlePacket(ap);
                        }

                    }
                    else {

                        // no need to check too fast
                        try {
                            Thread.sleep(10);
                        }
                        catch (InterruptedException e) {
                            Log.warn("interrupted while waiting within receiver udpDaemon loop", e);
                            break;
                        }

                    }

                } // while keepRunning

                Log.info("Finished UDPDaemon#run() loop - keepRunning=" + this.keepRunning.get());

            }
            catch (RuntimeException re) {
                Log.error("RuntimeException in UDPDaemon#run() loop", re);
            }
            catch (Exception e) {
                Log.error("Exception in UDPDaemon#run() loop", e);
            }
            finally {
                // Cleared in finally so stopListen's wait loop ends even when the loop exits
                // through an exception.
                this.isRunning.set(false);
                Log.info("Exiting AudioDataReceiver udpDaemon");
            }

        }


    }


    /**
     * Routes a packet by its sid: sids of 0 or below and sids without a registered receiver are
     * logged and dropped, all others go to that session's receiver.
     */
    private void handlePacket(final AudioPacket ap)
    {
        if (ap == null) {
            Log.debug("AudioPacket is null ???");
            return;
        }

        int sid = ap.getSid();


        // Non-Session packet
        if (sid <= 0) {
            // log details on packets, for investigation
            Log.debug("non-session packet: " + ap);
        }

        else if ( ! this.sessionReceivers.containsKey(sid)) {
            Log.warn("No session receiver ready to handle session: " + sid);
        }

        else {
            // The receiver may have been removed between containsKey and get, hence the second
            // null check.
            AudioSessionReceiver asr = this.sessionReceivers.get(sid);
            Log.debug("passing packet to " + asr);
            if (asr != null) {
                asr.handlePacket(ap);
            }
        }

    }


    /**
     * Shuts down in this order: the UDP daemon and channel, the timer, the TCP daemon and
     * dispatcher, every connection buffer, and finally the server socket; each step is skipped
     * when its object is null or already stopped.
     */
    public void dispose()
    {
        Log.info("BEGIN\tdispose " + this.toString());

        this.logStatusOfDaemons();

        if (this.udpDaemon != null && this.udpDaemon.isRunning()) {
            this.udpDaemon.pleaseStop();
            Log.info("stopped udpDaemon"); // will be noted on finish in UDPDaemon
        }


        if (this.udpChannel != null) {
            try {
                if (this.udpChannel.isConnected()) {
                    if (Log.isInfoEnabled()) {
                        Log.info("disconnecting udpChannel");
                    }
                    this.udpChannel.disconnect();
                    if (Log.isInfoEnabled()) {
                        Log.info("disconnected udpChannel");
                    }
                }
                // Closing the channel also makes a receive blocked in the UDP daemon fail with an
                // exception, which lets that thread reach its loop check.
                if (this.udpChannel.isOpen()) {
                    if (Log.isInfoEnabled()) {
                        Log.info("closing udpChannel");
                    }
                    this.udpChannel.close();
                    if (Log.isInfoEnabled()) {
                        Log.info("closed udpChannel");
                    }
                }
            }
            catch (IOException e) {
                Log.error(e);
            }
        }


        if (this.timer != null) {
            timer.cancel(); // doesn't say anything about already running
            Log.info("cancelled timer");
        }


        if (this.tcpDaemon != null && this.tcpDaemon.isRunning()) {
            tcpDaemon.pleaseStop();
            Log.info("stopped tcpDaemon");
        }

        if (this.dispatcher != null && this.dispatcher.keepsRunning()) {
            this.dispatcher.pleaseStop();
            Log.info("stopped dispatcher");
        }

        // Closes every buffer ever kept for a connection, including those still waiting in the
        // queue, which are closed again below as the queue is drained.
        if (this.tcpReaderBuffers != null && ! this.tcpReaderBuffers.isEmpty()) {
            for (ChannelReaderBuffer crb : this.tcpReaderBuffers) {
                if (crb != null) {
                    crb.close();
                }
            }
            Log.info("closed ChannelReaderBuffers in tcpReaderBuffers");
        }

        if (this.tcpReaderQueue != null && ! this.tcpReaderQueue.isEmpty()) {
            try {
                // Draining with poll rather than take never blocks, even if the dispatcher empties
                // the queue concurrently.
                ChannelReaderBuffer crb = this.tcpReaderQueue.poll();
                while (crb != null) {
                    crb.close();
                    crb = this.tcpReaderQueue.poll();
                }
                Log.info("closed ChannelReaderBuffers in tcpReaderQueue");
            }
            catch (Exception e) {
                Log.error(e);
            }
        }

        if (this.tcpServerChannel != null) {
            try {
                // The selector and the accepted socket channels are left to the closing of their
                // buffers and the stopped threads; only the listening socket is closed here.
                this.tcpServerChannel.close();
                Log.info("closed tcpServerChannel");
            }
            catch (IOException e) {
                Log.error(e);
            }
        }

        this.logStatusOfDaemons();

        Log.info("END\tdispose " + this.toString());
    }


    /**
     * Identifies the receiver by its listen address, as used in the dispose log lines.
     */
    @Override
    public String toString()
    {
        return "AudioDataReceiver[" + this.listenAddress + "]";
    }

}
