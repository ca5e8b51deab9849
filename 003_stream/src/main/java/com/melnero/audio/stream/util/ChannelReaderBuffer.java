package com.melnero.audio.stream.util;

import com.melnero.audio.stream.tcp.AudioControl;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang.math.RandomUtils;
import org.apache.log4j.Logger;

/** 
 * Reads separator-terminated messages from a SocketChannel into a queue and writes
 * data back through the attached SelectionKey / SocketChannel.
 * 
 */
public class ChannelReaderBuffer 
{
	/**
	 * This class fills `producer` from the socket and scans `consumer` for separators. Both views
	 * share one array. Rule: `consumer.position() <= producer.position()`, and bytes between them
	 * are an unfinished message.
	 */
	static Logger Log = Logger.getLogger(ChannelReaderBuffer.class);
	private int sid=0; // this is the client number
	private int minRemaining;
	private byte separator;
	private ByteBuffer producer;
	private ByteBuffer consumer;
	private BlockingQueue<TSByteBuffer> receivedMsgs;
	private SelectionKey selectionKey;
	private SocketChannel socketChannel;
	
	
	/**
	 * Create a buffer of the given capacity that splits incoming data into messages
	 * ending with the given separator.
	 * 
	 * @param capacity
	 * @param separator
	 */
	public ChannelReaderBuffer(int capacity, char separator)
	{
		this.separator = (byte) separator;
		// Capacities below 64 are raised to 64, so `minRemaining` is at least 4.
		if( capacity < 64 ) capacity = 64; // sanity check: minimum capacity
		// Compaction starts when less than a sixteenth of the buffer is free, e.g. capacity 1024
		// gives 64 bytes.
		minRemaining = capacity/16;
		Log.info("Creating ChannelReaderBuffer with capacity " + capacity + " and separator >" + this.separator + "<");
		producer = ByteBuffer.allocate( capacity );
		// The duplicate shares content but has its own position and limit, so reading messages
		// does not move the write position.
		consumer = producer.duplicate(); 
		receivedMsgs = new LinkedBlockingQueue<TSByteBuffer>();
		selectionKey = null;
		socketChannel = null;
	}
	
	/**
	 * Return client id
	 * @return
	 */
	public int getSid() {
		return sid;
	}

	/***
	 * Set client id
	 * @param sid
	 */
	public void setSid(int sid) {
		this.sid = sid;
	}

	
	/**
	 * Poison this buffer for shutting it down: User of this class must handle 
	 * this correctly.
	 */
	public void putPoison()
	{
		if (this.receivedMsgs != null)
		{
			try {
				// The queue has no small bound, so the offer normally succeeds at once. If
				// interrupted, the poison is not queued and only a warning is logged.
				this.receivedMsgs.offer(TSByteBuffer.POISON, 1, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				Log.warn("Interrupted exception when trying to put poison in receiverd message queue");
			}
		}
	}
	
	
	
	/**
	 * Read available data from the channel and queue the next complete message, if any.
	 * @param channel
	 * @return number of bytes read, or a negative value if the channel is closed
	 * @throws IOException
	 */
	public synchronized int readFrom(SocketChannel channel) throws IOException
	{
		Log.debug("readFrom " + channel);
		// Compacting before the read makes room, so a full buffer is not read with zero space
		// left.
		compactIfNeeded();
		
		if (!channel.isConnected())
		{
			Log.warn("channel is not connected");
			// A channel that is not connected gets the same -1 as end of stream.
			return -1;
		}
		
		if (!channel.isOpen())
		{
			Log.warn("channel is not open");
			return -1;
		}


		int n = 0;
		int rand = RandomUtils.nextInt();
		Log.debug("[" + rand+ "]waiting for data one TCP socket (blocking=" + channel.isBlocking() + ", so timeout=" + channel.socket().getSoTimeout() + ", remaining=" + producer.remaining() + ") ...");
		
		int remainingBefore = producer.remaining();
		try
		{
			n = channel.read( producer );
		}
		catch(IOException ioe)
		{
			Log.warn("IOException during read: " + ioe);
			throw ioe;
		}
		catch(Exception e)
		{
			int remainingAfter = producer.remaining();
			n = remainingBefore-remainingAfter;
			Log.warn("Exception during channel read. Remaining: before=" + remainingBefore + ", after=" + remainingAfter + " (" + e + ")");
			throw e;
		}
		
		// A negative count means the peer closed the stream; nothing is scanned.
		if (n < 0) 
		{
			Log.info("looks like channel is closed: " + n);
			return n;
		}
				
		
		Log.debug("[" + rand + "]read " + n + " bytes");
		// Zero bytes means nothing new to scan, so the consumer limit is left as it was.
		if( n == 0 )
		{	
			return n;
		}
		
		// 1. move consumer's max to producer's pos
		consumer.limit( producer.position() ); // make all data limited to producer
	
		// 2. scan consumer from pos to next separator char
		int end;
		// Repeats until no separator is left, so one read can queue several messages.
		do {
		int i = consumer.position(); 
		
		
		Log.debug("Scanning consumer buff from pos=" + i);
		end= -1; // -1 will represent end not found
		// A message without a separator stays in the buffer and is scanned again from its start
		// after the next read.
		while( i < consumer.limit())
		{
			if( consumer.get(i) == separator ) 
			{
				end= i; // separator found
				break;
			}
			i++; // next char
		}
		Log.debug("Scanned consumer buff to pos=" + i);
		
		// 3a . copy up to and including the separator char into a new, independent buffer
		if( end >= 0 )
		{		
			// The length includes the separator: position 10 with the separator at 14 gives 5
			// bytes.
			int len = end-consumer.position() + 1;
			byte buf[] = new byte[len];
			// Moves the consumer position past the separator, to the start of the next message.
			consumer.get( buf ); // get upto len
			Log.info("Offering next TCP message of length " + len);
			boolean accepted = receivedMsgs.offer( new TSByteBuffer( buf ));
			if (!accepted)
			{
				Log.error("receivedMsgs queue did not accept message");
			}
		}
		} while( end >= 0 );
		// 3b . compact if space is running low
		
		compactIfNeeded();
		
		Log.debug("completed " + n + " bytes");
		return n;
	}
	
	
	/**
	 * Write the buffer of the given AudioControl to the SocketChannel
	 * or the SelectionKey's channel.
	 * @param ac
	 * @throws IOException
	 */
	public void write(AudioControl ac) throws IOException
	{
		if( ac != null )
		{	
			Log.info("write(" + ac + ") ...");
			int wrriten = write( ac.getBuff() );
			Log.info("... written " + wrriten + " bytes");
		}
	}
	
	/**
	 * Write the given bytebuffer to the SocketChannel, or else to the SelectionKey's channel.
	 * @param bb
	 * @return number of bytes written
	 * @throws IOException
	 */
	public int write(ByteBuffer bb) throws IOException
	{
		int written=0;
		// A set `socketChannel` is used before the selection key's channel.
		if (this.socketChannel != null)
		{
			// write to the socketChannel right here
			//
			Log.info("write to tcp socket ...");
			// One write call may send only part of `bb`. The rest stays in `bb` and is only logged
			// below.
			written = socketChannel.write( bb );
			Log.info("... done write to tcp socket: " + written);
		}
		else if( selectionKey == null )
		{
			Log.error("neither socketChannel not selectionKey are set");
			throw new NullPointerException("neither socketChannel not selectionKey are set");
		}
		else
		{	
			SocketChannel aSocketChannel =  (SocketChannel) selectionKey.channel();
			Log.info("Write to tcp socket ...");
			written = aSocketChannel.write( bb );
			Log.info("... done Write to tcp socket: " + written);
		}
		if( bb.remaining() > 0 )
			Log.warn( "written=" + written + ", still remaining in buffer=" + bb.remaining() );
		return written;
	}

	/**
	 * Block and return next message 
	 * @return
	 * @throws InterruptedException
	 */
	public TSByteBuffer takeMessage() throws InterruptedException
	{
		// Blocks until a message or `POISON` arrives. `POISON` is returned like any message, so
		// callers must check for it.
		return receivedMsgs.take();
	}
	
	/**
	 * Return next message, or null if none has been received
	 * @return
	 */
	public TSByteBuffer pollMessage()
	{
		return receivedMsgs.poll();	
	}
	
	/**
	 * Set a SelectionKey. the channel of which will be used by write()
	 * @param selectionKey
	 */
	public void setSelectionKey(SelectionKey selectionKey) {
		this.selectionKey = selectionKey;
	}	

	/**
	 * Set a socketChannel.  This will be used by write()
	 * @param socketChannel
	 */
	public void setSocketChannel(SocketChannel socketChannel) {
		this.socketChannel = socketChannel;
	}	
	
	

	private void compactIfNeeded() 
	{
		if(  producer.remaining() < minRemaining )
		{
			
			Log.debug("we are low on remaining space: " + producer.remaining());
			
			// Number of received bytes not yet part of a complete message.
			int diff = producer.position() - consumer.position();
			if( diff == 0 ) // caught up: quick clean
			{
				Log.debug("consumer has cought up with the producer" + consumer.position());
				Log.debug("before - producer: p=" + producer.position() + " l=" + producer.limit() + " r=" + producer.remaining() + " c=" + producer.capacity() );
				Log.debug("before - consumer: p=" + consumer.position()+ " l=" + consumer.limit() + " r=" + consumer.remaining() + " c=" + consumer.capacity() );
				producer.clear();
				consumer.clear();
				Log.debug(" after - producer: p=" + producer.position() + " l=" + producer.limit() + " r=" + producer.remaining() + " c=" + producer.capacity() );
				Log.debug(" after - consumer: p=" + consumer.position()+ " l=" + consumer.limit() + " r=" + consumer.remaining() + " c=" + consumer.capacity() );
			}
			else // shift the unconsumed partial message to the start of the buffer
			{
				int pos = consumer.position();
				
				// nothing consumed yet, so there is nothing to shift
				if( pos == 0 )
				{
					Log.debug("connot compact, pos=0");
					// The buffer is full and nothing was consumed: a message longer than the
					// capacity is discarded.
					if( !producer.hasRemaining() ) // full without a separator: drop the overlong message
					{
						producer.clear();
						consumer.clear();
					}
					return;
				}
				
				Log.debug("before - producer: p=" + producer.position() + " l=" + producer.limit() + " r=" + producer.remaining() + " c=" + producer.capacity() );
				Log.debug("before - consumer: p=" + consumer.position()+ " l=" + consumer.limit() + " r=" + consumer.remaining() + " c=" + consumer.capacity() );
				
				// Moves the unfinished bytes to index 0: producer at 1000 and consumer at 990
				// moves bytes 990..999 to 0..9.
				consumer.compact();
				// `compact()` leaves position at `diff` and limit at capacity. Reset both so the
				// moved bytes are read again.
				consumer.position( 0 );
				consumer.limit( diff );
				
				producer.clear(); // clear producer
				// New data is appended after the moved bytes.
				producer.position( diff );
				
				Log.debug(" after - producer: p=" + producer.position() + " l=" + producer.limit() + " r=" + producer.remaining() + " c=" + producer.capacity() );
				Log.debug(" after - consumer: p=" + consumer.position()+ " l=" + consumer.limit() + " r=" + consumer.remaining() + " c=" + consumer.capacity() );
			}
		}
	}


	/**
	 * Return a boolean indicating that this reader buffer has a SelectionKey or SocketChannel set
	 * 
	 * @return
	 */
	public boolean isAttachedToChannel() 
	{
		return selectionKey != null || socketChannel != null;
	}


	/**
	 * Close underlying channels
	 */
	public void close() 
	{
		Log.info("BEGIN\tclosing Channel Reader Buffer. sid=" + sid);
		
		if( selectionKey == null )
		{
			Log.info("selectionKey is null");
		}
		else 
		{ // cancel selectionKey
			Log.info("Cancelling selection key: " + selectionKey);
			// Cancelling removes the key from its selector; it does not close the key's channel.
			selectionKey.cancel();
			selectionKey = null;
		}
		
		if( socketChannel == null )
		{
			Log.info("socketChannel is null");
		}
		else
		{ // close socketChannel 
			Log.info("closing socket channel: " + socketChannel);
			try {
				socketChannel.close();
			} catch (IOException e) {
				Log.warn("problem closing socket channel", e);
			}
			// Cleared even if closing failed.
			socketChannel = null;
		}
		Log.info("END\tclosing Channel Reader Buffer. sid=" + sid);
	}


	@Override
	public String toString() {
		return "ChannelReaderBuffer [sid=" + sid + ", selectionKey=" + selectionKey + ", socketChannel="
				+ socketChannel + "]";
	}


	
}
