/*
 * Base class for RSA decryptors: subclasses give a name and decode the whole RsaPayload, and this
 * class adds byte-array and file decryption that return only the payload's data and drop its
 * description.
 */
package com.melnero.utility.crypto;

import com.melnero.utility.log.Timing;

import java.io.File;

public abstract class MelneroDecryptor extends MelneroCrypto
{
    /*************************************************************************
    PUBLIC API
    *************************************************************************/
    public abstract String getName();

    /**
     * Reads the whole source, decrypts it and writes the data; an AESKeyDecryptionException leaves
     * aDest unwritten, and the elapsed time is logged in all cases.
     */
    public void rsaDecryptFile( final File aSource, final File aDest )
            throws AESKeyDecryptionException
    {
        final long start = Timing.startTime();
        try
        {
            final byte[] data = readFileBytes( aSource );
            final byte[] decrypted = rsaDecryptBytes( data );
            writeFileBytes( aDest, decrypted );
        }
        finally
        {
            Timing.logEllapsedTime( "rsaDecryptFile", start );
        }
    }

    public byte[] rsaDecryptBytes( final byte[] aData )
            throws AESKeyDecryptionException
    {
        return rsaDecryptPayload( aData ).getData();
    }

    public abstract RsaPayload rsaDecryptPayload( final byte[] aData )
            throws AESKeyDecryptionException;
}
