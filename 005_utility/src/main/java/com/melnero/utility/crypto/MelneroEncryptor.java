/*
 * Encrypts data for the holder of an RSA private key using a hybrid scheme. Each instance makes
 * one random 128-bit AES key in its constructor and encrypts it once with the certificate's public
 * key. Every later call reuses that AES key: it wraps the data and a description in an RsaPayload,
 * AES-encrypts the serialized bytes, and writes the 2-byte encrypted-key length, the encrypted key
 * and the ciphertext. MelneroDecryptorSingle reads this layout. The public constructors require
 * the certificate to pass MelneroCertificateValidator, while the package-private one only logs its
 * validity.
 */
package com.melnero.utility.crypto;

import com.melnero.utility.log.Timing;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.spec.SecretKeySpec;

public final class MelneroEncryptor extends MelneroCrypto
{
    /**
     * AES key made at construction and shared by every call on this instance.
     */
    private final SecretKeySpec aesKeySpec;

    /**
     * RSA encryption of the AES key, computed once and copied into the front of every output.
     */
    private final byte[] encryptedAESKey;

    public MelneroEncryptor( final String aPathToCert )
    {
        // Loads the certificate from a file path and then validates it like the X509Certificate
        // constructor.
        this( loadCertificate( aPathToCert ) );
    }

    public MelneroEncryptor( final X509Certificate cert )
    {
        this( cert, true );
    }

    /**
     * With validate false an invalid certificate is accepted, and only its validity details are
     * logged.
     */
    MelneroEncryptor( final X509Certificate cert, boolean validate )
    {
        if ( validate )
        {
            boolean valid = MelneroCertificateValidator.INSTANCE.isValid( cert );
            // An invalid certificate stops construction before any AES key is made.
            if ( !valid )
                throw new RuntimeException(
                        "Certificate not valid " + cert );
        }
        else
        {
            MelneroCertificateValidator.INSTANCE.logValidityInfo( cert );
        }

        // generate a new AES key
        final KeyGenerator keygen = getAesKeygen( AES_KEY_LEN );
        // One key per instance, so all outputs from this encryptor share it and carry the same
        // encrypted key.
        final byte[] aesKey = keygen.generateKey().getEncoded();
        this.aesKeySpec = new SecretKeySpec( aesKey, AES );

        try
        {
            // get RSA cipher object
            final Cipher rsaCipher = Cipher.getInstance( RSA );

            // encrypt the AES key using RSA
            rsaCipher.init( Cipher.ENCRYPT_MODE, cert.getPublicKey() );
            // The RSA output is as long as the key modulus, for example 256 bytes for a 2048-bit
            // key, and must fit in the 2-byte length prefix.
            this.encryptedAESKey = rsaCipher.doFinal( aesKey );
        }
        catch (final Exception ex)
        {
            throw new RuntimeException( ex );
        }
    }

    public void rsaEncryptFile( final File aSource, final File aDest )
    {
        // uses AES with the RSA-encrypted key to encrypt

        final long start = Timing.startTime();
        try
        {
            final byte[] data = readFileBytes( aSource );
            // Only the file name, without its directory, becomes the payload description.
            final byte[] encrypted = rsaEncrypt( data, aSource.getName() );
            writeFileBytes( aDest, encrypted );
        }
        finally
        {
            Timing.logEllapsedTime( "rsaEncryptFile", start );
        }
    }

    public byte[] rsaEncryptBytes( final byte[] aData, final String aDesc )
    {
        final long start = Timing.startTime();
        try
        {
            return rsaEncrypt( aData, aDesc );
        }
        finally
        {
            Timing.logEllapsedTime( "rsaEncryptBytes", start );
        }
    }

    /*************************************************************************
    PRIVATE ENCRYPTION METHODS
    *************************************************************************/
    private byte[] rsaEncrypt( final byte[] aData, final String aDesc )
    {
        try
        {
            final RsaPayload p = new RsaPayload();
            p.setData( aData );
            p.setDesc( aDesc );

            // A new Cipher is created on each call, so calls share only the immutable key fields.
            final Cipher aes = Cipher.getInstance( AES );
            aes.init( Cipher.ENCRYPT_MODE, this.aesKeySpec );

            final byte[] payload = p.toBytes();
            final byte[] encrypted = aes.doFinal( payload );

            final ByteArrayOutputStream baos = new ByteArrayOutputStream();
            RsaPayload.writeInt( baos, this.encryptedAESKey.length, KEY_LENGTH_BYTES );
            baos.write( this.encryptedAESKey );
            baos.write( encrypted );

            return baos.toByteArray();
        }
        catch (final Exception ex)
        {
            throw new RuntimeException( ex );
        }
    }

    /*************************************************************************
    UTILITIES
    *************************************************************************/
    private static KeyGenerator getAesKeygen( final int aKeyLen )
    {
        try
        {
            final KeyGenerator kgen = KeyGenerator.getInstance( AES );
            kgen.init( aKeyLen );
            return kgen;
        }
        catch (final NoSuchAlgorithmException ex)
        {
            throw new RuntimeException( ex );
        }
    }

    /*************************************************************************
    CERTIFICATE LOADING
    *************************************************************************/
    public static X509Certificate loadCertificate( final String aPath )
    {
        try
        {
            final CertificateFactory factory =
                    CertificateFactory
                            .getInstance( "X.509" );

            final File file = new File( aPath );

            final FileInputStream in = new FileInputStream( file );
            final X509Certificate cert =
                    (X509Certificate) factory
                            .generateCertificate( in );

            in.close();

            return cert;
        }
        catch (final Exception ex)
        {
            throw new RuntimeException(
                    "Problem loading certificate " + aPath, ex );
        }
    }
}
