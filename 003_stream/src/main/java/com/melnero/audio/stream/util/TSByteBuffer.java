package com.melnero.audio.stream.util;

import java.nio.ByteBuffer;

/**
 * 	Wrap ByteBuffer with time stamp. Users may need this for timing purposes.
 */
public class TSByteBuffer {
	/**
	 * One shared instance, so the sentinel can be recognised by reference; its single byte carries
	 * nothing.
	 */
	public static final TSByteBuffer POISON = new TSByteBuffer( ByteBuffer.allocate(1) );
	
	private ByteBuffer bb;
	private long ts = System.currentTimeMillis();
	
	public TSByteBuffer(byte[] buf)
	{
		bb = ByteBuffer.wrap( buf );
	}
	
	/**
	 * Wrap given byte buffer
	 * @param bb
	 */
	public TSByteBuffer(ByteBuffer bb)
	{
		this.bb = bb;
	}

	public ByteBuffer getByteBuffer()
	{
		return bb;
	}
	

	/**
	 * @return the Creation time of this buffer
	 */
	public long getTime()
	{
		return ts;
	}
	
	
	/***
	 * Milliseconds elapsed between creation of this buffer and the given time
	 * @param now
	 * @return
	 */
	public long getMsecFromNow( long now )
	{
		// Negative if `now` is earlier than creation.
		return now - ts;
	}

}
