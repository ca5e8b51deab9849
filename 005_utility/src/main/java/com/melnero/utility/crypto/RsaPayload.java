/*
 * Holds data, its SHA-1 hash and a text description, and turns them into one byte layout and back.
 * The layout is a 2-byte hash length and the hash, a 2-byte description length and the description
 * bytes, then a 4-byte data length and the data, with every length big-endian. toBytes computes
 * the hash only when none was set, and parsePayload hashes the data again and rejects a mismatch.
 * writeInt and parseInt are also used by the encryptor and decryptor for the AES-key length
 * prefix.
 */
package com.melnero.utility.crypto;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;

public final class RsaPayload
{
    /**
     * Prefix widths in bytes: hash and description lengths must fit in 65535, and data length in
     * four bytes.
     */
    private static final int HASH_SIZE_BYTES = 2;
    private static final int DESC_SIZE_BYTES = 2;
    private static final int DATA_SIZE_BYTES = 4;

    private byte[] data;
    private byte[] hash;
    /**
     * setDesc turns null into "", so the description is never null when serialized.
     */
    private String desc = "";

    public byte[] getData()
    {
        return this.data;
    }

    public void setData( final byte[] aData )
    {
        this.data = aData;
    }

    public byte[] getHash()
    {
        return this.hash;
    }

    public String getHashHex()
    {
        return MelneroCrypto.bytesToHex( this.hash );
    }

    public void setHash( final byte[] aHash )
    {
        this.hash = aHash;
    }

    public String getDesc()
    {
        return this.desc;
    }

    public void setDesc( final String aDesc )
    {
        if ( aDesc != null )
            this.desc = aDesc;
        else
            this.desc = "";
    }

    /**
     * For example, 3 data bytes with description "ab" give 2 + 20 + 2 + 2 + 4 + 3 = 33 bytes; a
     * hash passed to setHash is written as it is, and parsePayload rejects it unless it matches
     * the data.
     */
    public byte[] toBytes()
    {
        if ( this.hash == null )
            this.hash = MelneroCrypto.shaHash( this.data );

        try
        {
            final ByteArrayOutputStream baos = new ByteArrayOutputStream();

            writeInt( baos, this.hash.length, HASH_SIZE_BYTES );
            baos.write( this.hash );

            // The default charset is used both here and when parsePayload rebuilds the String, so
            // both ends need the same default for non-ASCII descriptions.
            final byte[] descBytes = this.desc.getBytes();
            writeInt( baos, descBytes.length, DESC_SIZE_BYTES );
            baos.write( descBytes );

            writeInt( baos, data.length, DATA_SIZE_BYTES );
            baos.write( this.data );

            return baos.toByteArray();
        }
        catch (final IOException ex)
        {
            throw new RuntimeException( ex.getMessage(), ex );
        }
    }

    public static RsaPayload parsePayload( final byte[] aPayload )
    {
        final ByteArrayInputStream bais = new ByteArrayInputStream( aPayload );

        try
        {
            // hash
            final int hashSize = parseInt( bais, HASH_SIZE_BYTES );
            final byte[] hash = new byte[hashSize];
            // A short read, or -1 at end of stream, means the buffer held fewer bytes than the
            // prefix promised.
            if ( bais.read( hash ) < hashSize )
                throw new RuntimeException(
                        "unuexpected EOF, corrupted data" );

            // desc
            final int descSize = parseInt( bais, DESC_SIZE_BYTES );
            final byte[] desc = new byte[descSize];
            if ( bais.read( desc ) < descSize )
                throw new RuntimeException(
                        "unuexpected EOF, corrupted data" );

            // data
            final int dataSize = parseInt( bais, DATA_SIZE_BYTES );
            final byte[] data = new byte[dataSize];
            // At end of stream ByteArrayInputStream.read returns -1 even for an empty array, so
            // empty data in the last field would fail without the size check; the earlier fields
            // always have bytes after them.
            if ( dataSize > 0 && bais.read( data ) < dataSize )
                throw new RuntimeException(
                        "unuexpected EOF, corrupted data" );

            // check hash
            final byte[] newHash = MelneroCrypto.shaHash( data );

            // Compares the stored hash with a new SHA-1 of the data, which catches damaged bytes
            // that still parsed.
            if ( !Arrays.equals( hash, newHash ) )
                throw new RuntimeException(
                        "hash mismatch, corrupted data" );

            final RsaPayload p = new RsaPayload();
            p.setHash( hash );
            p.setDesc( new String( desc ) );
            p.setData( data );

            return p;

        }
        catch (final IOException ex)
        {
            throw new RuntimeException( ex.getMessage(), ex );
        }
    }

    /**
     * Keeps only the low aNumBytes * 8 bits, so the value must fit; for example, 300 in two bytes
     * is written as 0x01 0x2C.
     */
    public static void writeInt( final ByteArrayOutputStream aOut,
            final int aVal, final int aNumBytes )
    {
        // write aNumBytes bytes, most significant first

        for ( int i = aNumBytes - 1; i >= 0; i-- )
        {
            final int right = aVal >> ( i * 8 );
            final int b = right & 0xFF;
            aOut.write( b );
        }
    }

    /**
     * Builds the value by shifting in one byte at a time; 0x01 then 0x2C gives 1 << 8 | 44 = 300.
     */
    public static int parseInt( final ByteArrayInputStream aIn,
            final int aNumBytes )
    {
        // read aNumBytes bytes, most significant first

        int val = 0;
        for ( int i = 0; i < aNumBytes; i++ )
        {
            val <<= 8;
            final int b = aIn.read();
            val |= b;
        }
        return val;
    }
}
