/*
 * Combines several named decryptors and tries them in descending key order of the TreeMap, keeping
 * the first result that succeeds. An AESKeyDecryptionException is logged and the next decryptor is
 * tried, but any other exception stops the search at once. If no decryptor succeeds, including
 * when the map is empty, a RuntimeException is thrown.
 */
package com.melnero.utility.crypto;

import java.util.TreeMap;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

public final class MelneroDecryptorMulti extends MelneroDecryptor
{
    private static final Logger log =
            LogManager.getLogger( MelneroDecryptorMulti.class.getSimpleName() );

    private final TreeMap<String, MelneroDecryptor> decryptors;

    public MelneroDecryptorMulti(
            final TreeMap<String, MelneroDecryptor> decryptors )
    {
        // Keeps the caller's map itself, so later changes to it change which decryptors are tried.
        this.decryptors = decryptors;
    }

    @Override
    public String getName()
    {
        // Reports the name of the decryptor under the greatest key; an empty map makes lastEntry
        // null, so this throws NullPointerException.
        return decryptors.lastEntry().getValue().getName();
    }

    @Override
    public RsaPayload rsaDecryptPayload( final byte[] aData )
            throws AESKeyDecryptionException
    {
        RsaPayload payload = null;
        for ( final String alias : decryptors.descendingKeySet() )
        {
            final MelneroDecryptor decryptor = decryptors.get( alias );
            try
            {
                payload = decryptor.rsaDecryptPayload( aData );
                if ( log.isDebugEnabled() )
                    log.debug( "decrypted using " + alias + " dectryptor" );
                // Stops at the first success, so lower keys are tried only after the higher ones
                // fail to recover the AES key.
                break;
            }
            catch (final AESKeyDecryptionException e)
            {
                log.warn( "could not decrypt using " + alias + " decryptor: "
                        + e.getMessage() );
            }
        }

        // Reached with null only when every decryptor failed at the RSA step or the map had no
        // entries.
        if ( payload == null )
            throw new RuntimeException(
                    "None of the decryptors was able to decrypt the payload" );
        return payload;
    }
}
