/*
 * Decrypts the format built by MelneroEncryptor: a 2-byte length, the RSA-encrypted AES key, then
 * the AES-encrypted RsaPayload bytes. Framing and setup errors, the AES step and payload parsing
 * all throw unchecked exceptions. Only a failure to RSA-decrypt the key raises the checked
 * AESKeyDecryptionException that MelneroDecryptorMulti treats as a cue to try another key. The RSA
 * Cipher is one shared field that is initialized again on each call, so calls on the same instance
 * must not overlap.
 */
package com.melnero.utility.crypto;

import com.melnero.utility.log.Timing;

import java.io.ByteArrayInputStream;
import java.security.PrivateKey;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public final class MelneroDecryptorSingle extends MelneroDecryptor
{
    /*************************************************************************
    PRIVATE VARS
    *************************************************************************/
    private final Cipher rsaCipher;
    private final PrivateKey rsaPrivateKey;
    private final String name;

    /*************************************************************************
    PUBLIC API
    *************************************************************************/
    public MelneroDecryptorSingle( final PrivateKey aPrivate,
            final String aName )
    {
        this.rsaPrivateKey = aPrivate;
        this.name = aName;

        try
        {
            this.rsaCipher = Cipher.getInstance( RSA );
        }
        catch (final Exception ex)
        {
            throw new RuntimeException( ex );
        }
    }

    @Override
    public String getName()
    {
        return this.name;
    }

    @Override
    public RsaPayload rsaDecryptPayload( final byte[] aData )
            throws AESKeyDecryptionException
    {
        final long start = Timing.startTime();
        byte[] encryptedAESKey = null;
        byte[] encryptedPayload = null;
        byte[] aesKey;
        try
        {
            final ByteArrayInputStream bais = new ByteArrayInputStream( aData );

            // Reads the big-endian 2-byte length of the encrypted AES key, the value written by
            // MelneroEncryptor.rsaEncrypt.
            final int encKeyLen = RsaPayload.parseInt( bais, KEY_LENGTH_BYTES );

            encryptedAESKey = new byte[encKeyLen];
            bais.read( encryptedAESKey, 0, encryptedAESKey.length );

            // The rest of the input is the AES ciphertext; for example, a 300-byte input holding a
            // 256-byte key leaves 300 - 2 - 256 = 42 bytes.
            final int payloadLen = aData.length - KEY_LENGTH_BYTES - encKeyLen;
            encryptedPayload = new byte[payloadLen];
            bais.read( encryptedPayload, 0, encryptedPayload.length );

            rsaCipher.init( Cipher.DECRYPT_MODE, rsaPrivateKey );
        }
        catch (final Exception ex)
        {
            throw new RuntimeException( ex );
        }

        // decrypt using RSA
        try
        {
            aesKey = rsaCipher.doFinal( encryptedAESKey );
        }
        catch (final Exception e)
        {
            // This is the only place the checked exception comes from, so only a key that does not
            // match makes the multi-decryptor move on.
            throw new AESKeyDecryptionException(
                    "Problem decrypting AES key using decryptor for name: " +
                    this.name,
                    e );
        }

        try
        {
            // decrypt rest using AES
            final SecretKeySpec keySpec = new SecretKeySpec( aesKey, AES );
            final Cipher aes = Cipher.getInstance( AES );
            aes.init( Cipher.DECRYPT_MODE, keySpec );
            final byte[] payload = aes.doFinal( encryptedPayload );

            // parsePayload checks the inner SHA-1 again and throws an unchecked exception on a
            // mismatch, which does not let the multi-decryptor try another key.
            return RsaPayload.parsePayload( payload );

        }
        catch (final Exception ex)
        {
            throw new RuntimeException( ex );
        }
        finally
        {
            Timing.logEllapsedTime( "rsaDecryptBytes", start );
        }
    }
}
