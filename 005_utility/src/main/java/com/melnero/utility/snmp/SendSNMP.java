/*
 * Sends SNMPv1 traps to every target address read from MelneroProperties, through one static
 * instance built when the class loads. Each trap carries a message and optionally a session id and
 * server name. In normal mode each trap goes out at once while its send time is tracked in a
 * sliding window, and too many within the window switches the instance to aggregation mode. In
 * that mode traps are only held and counted, and a daemon timer task sends one digest per interval
 * until the count drops to the fall-back threshold. The window, held traps, counters and mode flag
 * are shared with the timer thread and are changed only while holding mutex.
 */
package com.melnero.utility.snmp;

import com.melnero.utility.file.MelneroProperties;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.snmp4j.MessageDispatcher;
import org.snmp4j.MessageDispatcherImpl;
import org.snmp4j.PDU;
import org.snmp4j.PDUv1;
import org.snmp4j.TransportMapping;
import org.snmp4j.mp.MPv1;
import org.snmp4j.mp.MessageProcessingModel;
import org.snmp4j.security.SecurityLevel;
import org.snmp4j.security.SecurityModel;
import org.snmp4j.smi.Address;
import org.snmp4j.smi.GenericAddress;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.VariableBinding;
import org.snmp4j.transport.DefaultUdpTransportMapping;

/**
 * Sending SNMP Trap
 */
public class SendSNMP
{
    public static final OID MELNERO = new OID(new int[]{});

    /**
     * SERVER_ID and SESSION_ID are MELNERO with sub-identifier 1 and 2 appended.
     */
    public static final OID SERVER_ID = makeOID(MELNERO, 1);

    public static final OID SESSION_ID = makeOID(MELNERO, 2);

    private static final SendSNMP INSTANCE = new SendSNMP();

    private final Log log = LogFactory.getLog(getClass().getSimpleName());

    private final List<Address> targets = new ArrayList<Address>();

    private final OctetString community;

    private final String server;

    /**
     * Read from group "snmp.aggregation". Defaults: a 5000 ms window, 20 traps to trigger, a 5000
     * ms digest interval, fall-back at 18 or fewer traps, and at most 20 held traps.
     */
    private final long TRIGGER_WINDOW_SIZE_MSEC;
    private final int TRIGGER_COUNT;
    private final long INTERVAL_MSEC;
    private final int FALL_BACK_THRESHOLD;
    private final int DIGEST_CAPACITY;

    /**
     * countNormal counts traps recorded in the current window. countAggregation counts every trap
     * received since the last digest, including held traps later dropped.
     */
    private final AtomicInteger countNormal;
    private final AtomicInteger countAggregation;
    private final AtomicBoolean aggregationMode;

    /**
     * Send times in milliseconds, oldest first; trapsOnHold keeps at most DIGEST_CAPACITY traps,
     * oldest first.
     */
    private final LinkedList<Long> trapsInCurrentWindow = new LinkedList<Long>();
    private final LinkedList<TrapData> trapsOnHold = new LinkedList<TrapData>();

    /**
     * A distinct object from new Integer rather than a cached boxed value, used only as the lock
     * for the shared state.
     */
    private final Integer mutex = new Integer(0);

    /**
     * A daemon timer, so it does not keep the JVM alive; one thread runs every task scheduled
     * here.
     */
    private final Timer timer;
    private static class TrapData
    {
        private String sessionId;
        private String message;

        private TrapData(String sessionId, String message) {
            this.sessionId = sessionId;
            this.message = message;
        }
    }

    private class SNMPTimerTask extends TimerTask
    {
        @Override
        public void run()
        {
            synchronized (mutex)
            {
                // The count is reset only after sending, so this tests the interval just ended.
                // With the default threshold, 18 traps end aggregation and cancel the task, while
                // 19 keep it; the held traps are still sent as a digest on this last run.
                if (countAggregation.get() <= FALL_BACK_THRESHOLD) {
                    aggregationMode.set(false);
                    cancel();
                }

                if (!trapsOnHold.isEmpty()) {
                    // just grabbing the last trap data ...
                    TrapData trapData = trapsOnHold.peekLast();

                    // Reports the total but only the newest message, for example "25 traps.
                    // Latest: ..." after 25 traps, of which only the last 20 were held.
                    String digestMsg =
                        "" + countAggregation.get() + " traps. Latest: " + trapData.message;
                    if (log.isDebugEnabled()) {
                        log.debug("\tSending digest of " + countAggregation.get() + " traps");
                        for (TrapData heldTrap : trapsOnHold) {
                            log.debug("\t" + heldTrap.message);
                        }
                        int extraTraps = countAggregation.get() - trapsOnHold.size();
                        if (extraTraps > 0) {
                            log.debug(" plus " + extraTraps + " more");
                        }
                    }

                    // Cleared before sending, with the count reset after, so the next interval
                    // starts from zero.
                    trapsOnHold.clear();
                    // sendTrapImmediate also locks this instance, and every call to it happens
                    // while mutex is held, so the two locks are always taken in the same order.
                    sendTrapImmediate(trapData.sessionId, digestMsg);
                    countAggregation.set(0);
                }
            }
        }
    }

    private SendSNMP()
    {
        MelneroProperties props = MelneroProperties.getInstance();

        this.community = new OctetString(
            props.getString("","community","public")
        );

        this.server = props.getString("runtime","server.name", null);

        TRIGGER_WINDOW_SIZE_MSEC = props.getLong("snmp.aggregation","triggerWindowSizeMsec",5000);
        TRIGGER_COUNT = props.getInt("snmp.aggregation","triggerCount",20);
        INTERVAL_MSEC = props.getLong("snmp.aggregation","intervalMsec",5000);
        FALL_BACK_THRESHOLD = props.getInt("snmp.aggregation","fallBackThreshold",18);
        DIGEST_CAPACITY = props.getInt("snmp.aggregation","digestCapacity",20);

        List<String> targetList = props.getStringList("", "defaults.targetAddress");

        // An entry that does not parse or is not valid is logged and skipped, so targets can end
        // up empty and traps then go nowhere.
        for (String target : targetList) {
            Address address = GenericAddress.parse(target);
            if (address != null && address.isValid()) {
                targets.add(address);
            } else {
                log.error("SNMP address \"" + target + "\" is invalid.");
            }
        }

        countNormal           = new AtomicInteger(0);
        countAggregation      = new AtomicInteger(0);
        aggregationMode       = new AtomicBoolean(false);
        timer = new Timer(true);
    }

    /* *
     * This algorithm measures the number of traps fired within a given time window.
     * When this number exceeds a trigger count, the system switches into Aggregation mode
     *
     * In that mode, the last N traps will be saved to be sent as a digest.
     * The digest is sent every interval, counted from the moment aggregation mode was entered.
     * Aggregation mode ends once the number of traps in an interval drops to the fall back threshold.
     */
    public void sendTrapSmart(String aSessionId, String aMessage) {
        synchronized(mutex) {
            if (!aggregationMode.get()) {
                sendTrapImmediate(aSessionId, aMessage);

                long curTime = System.currentTimeMillis();
                // When the oldest time is at least a window old, entries strictly older than the
                // window are removed, lowering the count per removal, and the current trap is
                // neither recorded nor counted. At exactly TRIGGER_WINDOW_SIZE_MSEC the outer test
                // passes but the inner one does not, so nothing is removed.
                if (!trapsInCurrentWindow.isEmpty() &&
                    (curTime - trapsInCurrentWindow.peek()) >= TRIGGER_WINDOW_SIZE_MSEC) {

                    while (!trapsInCurrentWindow.isEmpty() &&
                        (curTime - trapsInCurrentWindow.peek()) > TRIGGER_WINDOW_SIZE_MSEC) {
                        trapsInCurrentWindow.poll();
                        countNormal.getAndDecrement();
                    }

                } else {
                    // update window
                    countNormal.getAndIncrement();
                    // The count is raised before the test, so with TRIGGER_COUNT 20 the first 19
                    // traps in a window are recorded and the 20th switches mode.
                    if (countNormal.get() < TRIGGER_COUNT) {
                        trapsInCurrentWindow.add(curTime);
                    } else { // enter aggregation mode
                        // The window is emptied so normal mode restarts from nothing after
                        // fall-back. The task first runs one interval from now and repeats until
                        // it cancels itself. Each entry into aggregation schedules a new task on
                        // the same timer.
                        countNormal.set(0);
                        trapsInCurrentWindow.clear();
                        aggregationMode.set(true);
                        timer.schedule(new SNMPTimerTask(), INTERVAL_MSEC, INTERVAL_MSEC);
                    }
                }
            } else {
                // the oldest held trap is dropped once the digest is full
                if (trapsOnHold.size() >= DIGEST_CAPACITY) {
                    // Keeps only the newest DIGEST_CAPACITY traps; countAggregation below still
                    // counts the dropped ones.
                    trapsOnHold.pollFirst();
                }
                trapsOnHold.addLast(new TrapData(aSessionId,aMessage));

                countAggregation.getAndIncrement();
            }
        }
    }

    /**
     * Opens a new UDP transport per target and send, and closes it in finally. Errors are logged
     * and swallowed, so a failing target does not stop the others.
     */
    private void sendTo(Address aTarget, PDU aPdu) {
        if (log.isDebugEnabled()) {
            log.debug("sending " + aPdu + "" + aTarget);
        }
        try {
            TransportMapping transport = new DefaultUdpTransportMapping();
            try {
                MessageDispatcher dispatch = new MessageDispatcherImpl();
                dispatch.addMessageProcessingModel(new MPv1());
                // SNMPv1 with the community as security name and no authentication or privacy;
                // false means no response is awaited.
                dispatch.sendPdu(transport, aTarget, MessageProcessingModel.MPv1, SecurityModel.SECURITY_MODEL_SNMPv1, community.getValue(), SecurityLevel.NOAUTH_NOPRIV, aPdu, false, null);
            } finally {
                transport.close();
            }
        } catch (Exception ex) {
            log.error("failed to send: " + aPdu + "" + aTarget, ex);
        }
    }

    /**
     * Builds one trap PDU: the message goes under MELNERO, and the session id and server name go
     * under their OIDs only when non-null. The same PDU goes to each target in list order.
     */
    private synchronized void sendTrapImmediate(String aSessionId, String aMessage) {

        if (log.isDebugEnabled()) {
            log.debug("" + aMessage);
        }

        PDU pdu = new PDUv1();
        pdu.setType(PDU.V1TRAP);
        pdu.add(new VariableBinding(MELNERO, new OctetString(aMessage)));
        if (aSessionId != null) {
            pdu.add(new VariableBinding(SESSION_ID, new OctetString(aSessionId)));
        }
        if (server != null) {
            pdu.add(new VariableBinding(SERVER_ID, new OctetString(server)));
        }

        for (Address target : targets) {
            sendTo(target, pdu);
        }
    }

    public static void send(String aSessionId, String aMessage) {
        INSTANCE.sendTrapSmart(aSessionId, aMessage);
    }

    /**
     * Goes through the same rate control as the two-argument form, without a session id.
     */
    public static void send(String aMessage) {
        INSTANCE.sendTrapSmart(null, aMessage);
    }

    private static OID makeOID(OID aBase, int aSub) {
        // Cloning leaves the base OID unchanged by append.
        OID oid = (OID)aBase.clone();
        oid.append(aSub);
        return oid;
    }

    public static void main(String[] aArgs) {
        // Exactly one argument is sent as the message; any other count prints usage.
        if (aArgs.length == 1) {
            SendSNMP.send(aArgs[0]);
        } else {
            System.out.println("usage:\n java -jar snmp.jar \"trap message\"");
        }
    }
}
