/*
 * Provides the static helpers shared by the RSA encryptor and decryptors: SHA-1 hashing, hex and
 * Base64 conversion, whole-file reads and writes, and password-based AES encryption. The public
 * password methods wrap the protected passwordEncrypt and passwordDecrypt in elapsed-time logging,
 * and the file variants read the whole source into memory before writing the whole result.
 * Encryption turns the password into a 16-byte AES key, puts the 20-byte SHA-1 of the plaintext in
 * front of the data, and encrypts both together. Decryption strips that hash off and checks it
 * again, so a padding failure or a hash mismatch comes back as null instead of an exception.
 */
package com.melnero.utility.crypto;

import com.melnero.utility.log.Timing;
import com.melnero.utility.translate.BlobHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base64;

public abstract class MelneroCrypto
{
    /**
     * AES key size in bits; divided by 8 it gives the 16-byte password key here, and
     * MelneroEncryptor passes it unchanged to KeyGenerator.init.
     */
    public static final int AES_KEY_LEN = 128;
    /**
     * Byte length of a SHA-1 digest; passwordDecrypt uses it to split the leading hash from the
     * data, so it must match what shaHash returns.
     */
    public static final int SHA_HASH_LEN = 20;
    /**
     * Width of the big-endian length prefix in front of the RSA-encrypted AES key, which limits
     * that key to 65535 bytes.
     */
    public static final int KEY_LENGTH_BYTES = 2;
    /**
     * Only algorithm names are given to Cipher.getInstance, so the provider's default mode and
     * padding apply, and both sides need providers with the same defaults.
     */
    public static final String AES = "AES";
    public static final String RSA = "RSA";

    /**
     * Returns the 20-byte SHA-1 digest of aData; every Java platform must supply SHA-1, so the
     * wrapped NoSuchAlgorithmException is not expected in practice.
     */
    public static byte[] shaHash( final byte[] aData )
    {
        try
        {
            final MessageDigest md = MessageDigest.getInstance( "SHA-1" );
            md.update( aData );
            return md.digest();
        }
        catch (final NoSuchAlgorithmException ex)
        {
            throw new RuntimeException( ex );
        }
    }

    /**
     * Emits exactly two lowercase hex digits per byte, high nibble first, so the output is twice
     * the input length; for example 0x0A gives "0a" and -1 gives "ff". An empty array gives "".
     */
    public static String bytesToHex( final byte[] aBytes )
    {
        final StringBuilder sb = new StringBuilder();
        for ( int i = 0; i < aBytes.length; i++ )
        {
            final byte b = aBytes[i];
            // Masking with 0xF0 before the shift drops the sign-extended bits of a negative byte,
            // so the digit stays in 0..15.
            sb.append( Integer.toHexString( ( b & 0xF0 ) >> 4 ) );
            sb.append( Integer.toHexString( b & 0x0F ) );
        }

        return sb.toString();
    }

    /**
     * Reverses bytesToHex by reading characters in pairs; the input must have an even length, or
     * the last character has no partner and the read past the end throws
     * ArrayIndexOutOfBoundsException.
     */
    public static byte[] hexToBytes( final String aHex )
    {
        final char[] hexChars = aHex.toCharArray();
        final byte[] bytes = new byte[hexChars.length / 2];
        int i = 0, j = 0;
        while ( i < hexChars.length )
        {
            final String hexPair = new String( new char[]
                { hexChars[i], hexChars[i + 1] } );
            // parseInt accepts either case, and the cast wraps values above 127, so "ff" gives 255
            // and then the byte -1.
            bytes[j] = (byte) Integer.parseInt( hexPair, 16 );
            i += 2;
            j += 1;
        }
        return bytes;
    }

    /**
     * Uses commons-codec without line chunking; the output is plain ASCII, so the default charset
     * used to build the String does not change it.
     */
    public static String bytesToB64( final byte[] aBytes )
    {
        final byte[] encoded = Base64.encodeBase64( aBytes );
        return new String( encoded );
    }

    public static byte[] b64ToBytes( final String aBase64 )
    {
        return Base64.decodeBase64( aBase64.getBytes() );
    }

    public static byte[] passwordEncryptBytes( final byte[] aData,
            final String aPassword )
    {
        // encrypt a byte array using a password

        final long start = Timing.startTime();
        try
        {
            // The timing log sits in finally, so it is written even when encryption throws.
            return passwordEncrypt( aData, aPassword );
        }
        finally
        {
            Timing.logEllapsedTime( "passwordEncryptBytes", start );
        }
    }

    public static void passwordEncryptFile( final File aSource,
            final File aDest, final String aPassword )
    {
        // encrypt a file using a password

        final long start = Timing.startTime();
        try
        {
            // The whole file is held in memory; if reading or encryption fails, aDest is not
            // written.
            final byte[] data = readFileBytes( aSource );
            final byte[] encrypted = passwordEncrypt( data, aPassword );
            writeFileBytes( aDest, encrypted );
        }
        finally
        {
            Timing.logEllapsedTime( "passwordEncryptFile", start );
        }
    }

    public static byte[] passwordDecryptBytes( final byte[] aData,
            final String aPassword )
    {
        // decrypt a byte array using a password

        final long start = Timing.startTime();
        try
        {
            return passwordDecrypt( aData, aPassword );
        }
        finally
        {
            Timing.logEllapsedTime( "passwordDecryptBytes", start );
        }
    }

    /**
     * Only a null from passwordDecrypt gives false, and aDest is then left untouched; read, write
     * and other decryption failures propagate as RuntimeException.
     */
    public static boolean passwordDecryptFile( final File aSource,
            final File aDest, final String aPassword )
    {
        // decrypt a file using a password
        // returns true if successfully decrypted + wrote decrypted file
        //         false if password is incorrect

        final long start = Timing.startTime();
        try
        {
            final byte[] data = readFileBytes( aSource );
            final byte[] decrypted = passwordDecrypt( data, aPassword );

            if ( decrypted == null )
                return false;

            writeFileBytes( aDest, decrypted );
            return true;
        }
        finally
        {
            Timing.logEllapsedTime( "passwordDecryptFile", start );
        }
    }

    /*#########################################################################
        file and password-based encryption helpers
    #########################################################################*/
    protected static byte[] readFileBytes( final File aFile )
    {
        // The existence check runs first, so a missing file gives an IllegalArgumentException
        // naming the path instead of a wrapped FileNotFoundException.
        if ( !aFile.exists() )
            throw new IllegalArgumentException(
                    "file does not exist: " + aFile.getAbsolutePath() );
        try
        {
            final FileInputStream in = new FileInputStream( aFile );
            return BlobHelper.readBytes( in );
        }
        catch (final Exception ex)
        {
            throw new RuntimeException(
                    "problem reading file: " + aFile.getAbsolutePath(), ex );
        }
    }

    protected static void writeFileBytes( final File aFile,
            final byte[] aBytes )
    {
        try
        {
            // Creates aFile or truncates it, then writes the whole array in one call.
            final FileOutputStream out = new FileOutputStream( aFile );
            out.write( aBytes, 0, aBytes.length );
            out.close();
        }
        catch (final Exception ex)
        {
            throw new RuntimeException(
                    "problem writing file: " + aFile.getAbsolutePath(), ex );
        }
    }

    /**
     * Output is the AES encryption of the 20-byte SHA-1 of aData followed by aData; for example, 5
     * bytes of data become a 25-byte plaintext before padding.
     */
    protected static byte[] passwordEncrypt( final byte[] aData,
            final String aPassword )
    {
        // encrypt a byte array using a password

        try
        {
            // Generate a 128-bit key
            final byte[] pwHash = hashPassword( aPassword, AES_KEY_LEN / 8 );

            // The hash covers only the plaintext, so passwordDecrypt can recompute it over the
            // data after stripping the prefix.
            final byte[] dataHash = shaHash( aData ); // 160 bit hash

            final SecretKeySpec spec = new SecretKeySpec( pwHash, AES );

            // initiate the AES cipher with the provider's default transformation
            final Cipher aes = Cipher.getInstance( AES );
            aes.init( Cipher.ENCRYPT_MODE, spec );

            // prepend datahash to data
            final byte[] payload = new byte[dataHash.length + aData.length];
            System.arraycopy( dataHash, 0, payload, 0, dataHash.length );
            System.arraycopy( aData, 0, payload, dataHash.length, aData.length );

            return aes.doFinal( payload );
        }
        catch (final Exception ex)
        {
            throw new RuntimeException(
                    "password-based encryption problem", ex );
        }
    }

    /**
     * Reverses passwordEncrypt with the same derived key; a BadPaddingException or a failed hash
     * check returns null, and any other failure becomes a RuntimeException.
     */
    protected static byte[] passwordDecrypt( final byte[] aData,
            final String aPassword )
    {
        // Simply decrypts a byte array that is password encrypted
        // The password has to match the original password to get any
        //   results

        try
        {
            // Generate a 128-bit key
            final byte[] pwHash = hashPassword( aPassword, AES_KEY_LEN / 8 );

            final SecretKeySpec spec = new SecretKeySpec( pwHash, AES );

            // initiate the AES cipher with the provider's default transformation
            final Cipher aes = Cipher.getInstance( AES );

            // initialize the cipher for decrypt mode
            aes.init( Cipher.DECRYPT_MODE, spec );

            // finally decrypt the payload
            final byte[] payload = aes.doFinal( aData );

            // separate hash from data
            final byte[] hash = new byte[SHA_HASH_LEN];
            // Input that decrypts to fewer than 20 bytes gives a negative size here, which ends up
            // as the wrapped RuntimeException instead of null.
            final byte[] data = new byte[payload.length - SHA_HASH_LEN];

            System.arraycopy( payload, 0, hash, 0, hash.length );
            System.arraycopy( payload, hash.length, data, 0, data.length );

            // check hash
            final byte[] newHash = shaHash( data );

            // Catches a wrong password whose decryption still happened to have valid padding.
            if ( !Arrays.equals( hash, newHash ) )
                return null; // decod error

            return data;

        }
        catch (final BadPaddingException ex)
        {
            // A padded cipher usually reports a wrong key this way, and that is what lets
            // passwordDecryptFile return false.
            return null; // decode error
        }
        catch (final Exception ex)
        {
            throw new RuntimeException(
                    "password-based decryption problem", ex );
        }
    }

    /**
     * Fills aLen bytes by repeating the password's SHA-1 digest; with aLen 16 the loop runs once
     * and copies the first 16 of the 20 bytes, and with aLen 32 it copies all 20 and then the
     * first 12 again.
     */
    private static byte[] hashPassword( final String aPassword,
            final int aLen )
    {
        // getBytes uses the platform default charset, so a non-ASCII password must be encrypted
        // and decrypted under the same default to produce the same key.
        final byte[] pwHash = shaHash( aPassword.getBytes() );

        final byte[] buffer = new byte[aLen];

        for ( int i = 0; i < buffer.length; i += pwHash.length )
        {
            final int len = Math.min( buffer.length - i, pwHash.length );
            System.arraycopy( pwHash, 0, buffer, i, len );
        }

        return buffer;
    }
}
