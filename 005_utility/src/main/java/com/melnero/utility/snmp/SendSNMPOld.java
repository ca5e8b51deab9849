/*
 * Sends an SNMPv1 trap carrying a message, an optional session id and the configured server name
 * to every configured target, at once on each call. One static instance, built when the class
 * loads, holds the community string, server name and parsed target list read from
 * MelneroProperties. The static send methods call the synchronized sendTrap, which builds one PDU
 * and passes it to sendTo once per target.
 */
package com.melnero.utility.snmp;

import com.melnero.utility.file.MelneroProperties;

import java.util.ArrayList;
import java.util.List;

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
 *
 */
public class SendSNMPOld
{
    public static final OID MELNERO = new OID(new int[]{});

    /**
     * SERVER_ID and SESSION_ID append sub-identifier 1 and 2 to MELNERO.
     */
    public static final OID SERVER_ID = makeOID(MELNERO, 1);

    public static final OID SESSION_ID = makeOID(MELNERO, 2);

    private static final SendSNMPOld INSTANCE = new SendSNMPOld();

    private final Log log = LogFactory.getLog(getClass().getSimpleName());

    private final List<Address> targets = new ArrayList<Address>();

    private final OctetString community;

    private final String server;

    /**
     * The community defaults to "public". A missing server name leaves server null, which omits
     * that binding from every trap.
     */
    private SendSNMPOld()
    {
        MelneroProperties props = MelneroProperties.getInstance();

        this.community = new OctetString(
            props.getString("","community","public")
        );

        this.server = props.getString("runtime","server.name", null);

        List<String> targetList = props.getStringList("", "defaults.targetAddress");

        for (String target : targetList)
        {
            Address address = GenericAddress.parse(target);
            // Unparsable or invalid entries are logged and skipped; with no valid entry, traps are
            // built but sent nowhere.
            if (address == null || !address.isValid())
            {
                log.error("SNMP address \"" + target + "\" is invalid.");
            }
            else
            {
                targets.add(address);
            }
        }
    }

    /**
     * Each send opens its own UDP transport and closes it in finally. Any exception is logged, not
     * thrown, so the next target is still tried.
     */
    private void sendTo(Address aTarget, PDU aPdu)
    {
        if (log.isDebugEnabled())
        {
            log.debug("sending " + aPdu + "" + aTarget);
        }

        try
        {
            TransportMapping transport = new DefaultUdpTransportMapping();
            try
            {
                MessageDispatcher dispatch = new MessageDispatcherImpl();
                dispatch.addMessageProcessingModel(new MPv1());
                // SNMPv1 with the community as security name, no authentication or privacy, and no
                // response awaited.
                dispatch.sendPdu(transport, aTarget, MessageProcessingModel.MPv1, SecurityModel.SECURITY_MODEL_SNMPv1, community.getValue(), SecurityLevel.NOAUTH_NOPRIV, aPdu, false, null);
            }
            finally
            {
                transport.close();
            }
        }
        catch (Exception ex)
        {
            log.error("failed to send: " + aPdu + "" + aTarget, ex);
        }
    }

    /**
     * Synchronized, so traps from concurrent callers are built and sent one at a time.
     */
    private synchronized void sendTrap(String aSessionId, String aMessage)
    {
        PDU pdu = new PDUv1();
        pdu.setType(PDU.V1TRAP);
        pdu.add(new VariableBinding(MELNERO, new OctetString(aMessage)));
        if (aSessionId != null)
        {
            pdu.add(new VariableBinding(SESSION_ID, new OctetString(aSessionId)));
        }
        if (server != null)
        {
            pdu.add(new VariableBinding(SERVER_ID, new OctetString(server)));
        }

        for (Address target : targets)
        {
            sendTo(target, pdu);
        }
    }

    public static void send(String aSessionId, String aMessage)
    {
        INSTANCE.sendTrap(aSessionId, aMessage);
    }

    /**
     * Passes no session id, so that binding is left out of the trap.
     */
    public static void send(String aMessage)
    {
        INSTANCE.sendTrap(null, aMessage);
    }

    private static OID makeOID(OID aBase, int aSub)
    {
        // The clone keeps the base OID unchanged by append.
        OID oid = (OID)aBase.clone();
        oid.append(aSub);
        return oid;
    }

    public static void main(String[] aArgs)
    {
        // Only a single argument is sent; any other count prints usage.
        if (aArgs.length == 1)
        {
            SendSNMPOld.send(aArgs[0]);
        }
        else
        {
            System.out.println("usage:\n java -jar snmp.jar \"trap message\"");
        }
    }
}
