/*
 * Builds, serializes and parses audio-stream datagrams and inspects their samples. The header is a
 * 2-byte stream id, 4-byte sequence, 4-byte millisecond timestamp and one byte packing type and
 * sample rate. SILENCE and PING packets then carry a 2-byte sample count; audio packets carry a
 * 2-byte gain, a 2-byte payload length and the payload. Factories and audioList build outbound
 * packets, the ByteBuffer constructor parses inbound ones, and getPacketBytes writes the same
 * layout back. Sample helpers decode 16-bit little-endian PCM or 8-bit u-law for silence
 * detection, RMS and in-place gain ramps.
 */
package com.melnero.audio.stream.udp;

import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.TargetDataLine;

import org.apache.commons.lang3.NotImplementedException;
import org.apache.log4j.Logger;

public class AudioPacket {
	
	private static Logger Log = Logger.getLogger(AudioPacket.class);
	public static final int DATAGRAM_BUFF_SIZE = 1500;
	/**
	 * Caps the chunk size in audioList and read; with the 15-byte audio header a full packet is
	 * 1295 bytes.
	 */
	public static int MAX_PAYLOAD_BYTES = 1280;
	
	/**
	 * The ordinal travels in 2 bits of the type/rate byte, so reordering or adding constants
	 * changes the wire format.
	 */
	public enum TYPE {PING, SILENCE, PCM, U_LAW}

	public static TYPE getType(AudioFormat af) {
		if (AudioFormat.Encoding.PCM_SIGNED.equals(af.getEncoding())) {
			return TYPE.PCM;
		} else if (AudioFormat.Encoding.ULAW.equals(af.getEncoding())) {
			return TYPE.U_LAW;
		}
		throw new RuntimeException("Do not support encoding: " + af.getEncoding());
	}
	
	/**
	 * Ignores channel count and truncates: 16-bit at 8000 Hz gives 2*8000/1000 = 16, 16-bit at
	 * 11025 Hz gives 22050/1000 = 22.
	 */
	public static int getBytesPerMsec(AudioFormat af) {
		int bytesPerSample = af.getSampleSizeInBits() / 8;
		int sampleRate = (int) af.getSampleRate();
		return bytesPerSample * sampleRate / 1000;
	}

	public static AudioPacket ping() {
		return new AudioPacket();
	}

	/**
	 * A sync ping differs from an async ping only by a zero silence count, which is sent in the
	 * silence field.
	 */
	public static AudioPacket syncPing(int sid) {
		AudioPacket ap = new AudioPacket();
		ap.sid = sid;
		return ap;
	}

	public static AudioPacket asyncPing(int sid) {
		AudioPacket ap = new AudioPacket();
		ap.sid = sid;
		ap.silenceLengthInSamples = 1;	// !0
		return ap;
	}

	public static AudioPacket silence(int sid, long sequence, long timestamp, int rate, short numSamples) {
		return new AudioPacket(sid, sequence, timestamp, rate, numSamples);
	}

	public static AudioPacket audio(int sid, long sequence, long timestamp, AudioFormat audioFormat, byte[] payload) {
		int rate = (int) audioFormat.getSampleRate();
		TYPE type = getType(audioFormat);
		return new AudioPacket(sid, sequence, timestamp, type, rate, payload);
	}
	
	public static AudioPacket gapPadding(int sid, long sequence, long timestamp, TYPE type, int rate, long msecDuration, boolean inPlaceOfLost) {
		// For example PCM at 8000 Hz for 20 ms gives 2*8000*20/1000 = 320 bytes; SILENCE or PING
		// types give 0 bytes per sample and an empty payload.
		int n = (int) (getBytesPerSample(type) * rate * msecDuration/1000);
		byte [] payload = new byte[n];
		Arrays.fill(payload,(byte)0);
		AudioPacket ap = new AudioPacket(sid, sequence, timestamp, type, rate, payload);
		ap.inPlaceOfLost = inPlaceOfLost;
		return ap;
	}
	
	public static AudioPacket gapPadding(TYPE type, AudioPacket silenceAP) {
		// Expands a received silence packet into a zero-filled payload of the same sample count,
		// keeping its id, sequence, timestamp and rate.
		return new AudioPacket(silenceAP.sid, silenceAP.sequence, silenceAP.timestampMsec, type, silenceAP.rateSamplesPerSecond, new byte[getBytesPerSample(type) * silenceAP.silenceLengthInSamples]);
	}

	public static List<AudioPacket> audioList(int sid, long sequence, long timestamp, AudioFormat audioFormat, ByteBuffer byteBuff, int silenceAmplitudeThreshold) {
		// Nulls are logged and then rethrown as NullPointerException so the cause reaches the log.
		if (audioFormat == null) {
			Log.error("audioFormat in audioList is null");
			throw new NullPointerException("audioFormat is null");
		}
		if (byteBuff == null) {
			Log.error("byteBuff in audioList is null");
			throw new NullPointerException("byteBuff is null");
		}
		int rate = (int) audioFormat.getSampleRate();
		TYPE type = getType(audioFormat);
		List<AudioPacket> list = new LinkedList<AudioPacket>();
		AudioPacket ap;
		// Consumes the buffer from its position to its limit; each chunk takes the next sequence,
		// and the timestamp advances by that chunk's duration, e.g. a 1280-byte PCM chunk at 8000
		// Hz is 640 samples = 80 ms.
		while (byteBuff.remaining() != 0) {
			int toSend = byteBuff.remaining();
			if (toSend > MAX_PAYLOAD_BYTES) {
				toSend = MAX_PAYLOAD_BYTES;
			}
			// create ap
			byte [] byteArr = new byte[toSend];
			byteBuff.get(byteArr);
			ap = new AudioPacket(sid, sequence, timestamp, type, rate, byteArr);
			// may be convert to silence	
			AudioPacket silenceAP = ap.getSilencePacket(silenceAmplitudeThreshold);
			if(silenceAP != null) {
				list.add(silenceAP);
			} else {
				list.add(ap);
			}
			sequence++;
			timestamp += ap.getAudioLenInMsec();
		}
		return list;
	}

	public static AudioPacket read(int sid, long sequence, long timestamp, TargetDataLine dataLine) {
		// Asks only for bytes already buffered in the line, so N may be 0 and the packet then has
		// an empty payload.
		final int N = Math.min(MAX_PAYLOAD_BYTES,dataLine.available());
		byte[] payload = new byte[N];
		int bytesRead = dataLine.read(payload, 0, N);
		if (bytesRead != N) {
			Log.warn("read only " + bytesRead + " from requested " + N + " bytes");
		}
		return audio(sid, sequence, timestamp, dataLine.getFormat(), payload);
	}
	
	/**
	 * Set only by gapPadding and never written by getPacketBytes, so it is local to this process.
	 */
	private boolean inPlaceOfLost = false;
	

	/**
	 * Non-null only for packets parsed from a datagram.
	 */
	private final SocketAddress src;
	/**
	 * 65535, the unsigned 16-bit range, because the id is sent as a short.
	 */
	public static final int MAX_SID = Short.MAX_VALUE*2+1;
	private int sid;
	private long sequence;
	private long timestampMsec;
	private TYPE type;
	private int rateSamplesPerSecond;
	/**
	 * Gain in thousandths, 1000 meaning unity; it is sent as a short.
	 */
	private int avgGain = 1000;
	/**
	 * A short, so a silence run holds at most 32767 samples.
	 */
	private short silenceLengthInSamples;
	private byte[] payload;

	private AudioPacket(int sid, long sequence, long timestamp, int rate, short numSamples) {
		checkSidRange(sid);
		this.src = null;
		this.sid = sid;
		this.sequence = sequence;
		this.timestampMsec = timestamp;
		this.type = TYPE.SILENCE;
		this.rateSamplesPerSecond = rate;
		this.silenceLengthInSamples = numSamples;
	}
	
	private static void checkSidRange(int sid) {
		if (sid < 0) {
			throw new IllegalArgumentException("sid may not be negative");
		}
		if (sid > MAX_SID) {
			throw new IllegalArgumentException("sid may not be >"+MAX_SID);
		}	
	}
	
	private AudioPacket() {
		this.src = null;
		this.sid = 0;
		this.sequence = 0;
		this.timestampMsec = 0;
		this.type = TYPE.PING;
		this.rateSamplesPerSecond = 0;
		this.silenceLengthInSamples = 0;
	}

	private AudioPacket(int sid, long sequence, long timestamp, TYPE type, int rate, byte[] payload) {
		checkSidRange(sid);
		this.src = null;
		this.sid = sid;
		this.sequence = sequence;
		this.timestampMsec = timestamp;
		this.type = type;
		this.rateSamplesPerSecond = rate;
		this.silenceLengthInSamples = 0;
		this.payload = payload;
	}

	public AudioPacket(SocketAddress srcAddr, ByteBuffer buf) {
		this.src = srcAddr;
		// getShort is signed; adding 65536 restores the unsigned id, e.g. -1 becomes 65535.
		this.sid = buf.getShort();
		if (this.sid < 0) {
			this.sid += MAX_SID+1;
		}
		checkSidRange(sid);
		// Only the low 32 bits of sequence and timestamp travel, and getInt sign-extends them into
		// the long fields.
		this.sequence = buf.getInt();
		this.timestampMsec = buf.getInt();
		decodeTypeAndRate(buf.get());
		if (TYPE.SILENCE.equals(type)) {
			this.silenceLengthInSamples = buf.getShort();
			this.payload = null;
			// Silence and ping packets have no gain field, so gain falls back to unity.
			this.avgGain = 1000;
		} else if (TYPE.PING.equals(type)) {
			this.silenceLengthInSamples = buf.getShort();
			this.payload = null;
			this.avgGain = 1000;
		} else {
			this.avgGain = buf.getShort();
			this.silenceLengthInSamples = 0;
			int len = buf.getShort();
			// A length above 32767 arrives negative and is rejected, as is a length longer than
			// the bytes left in a truncated datagram.
			if (len < 0 || len > buf.remaining()) {
				throw new IllegalArgumentException("invalid payload length: " + len);
			}
			this.payload = new byte[len];
			buf.get(payload);
		}

	}
	
	public SocketAddress getSrc() {
		return src;
	}
	
	public int getSid() {
		return sid;
	}
	
	public byte[] getPayload() {
		return payload;
	}
	
	public int getBytesPerSample()
	{
		return getBytesPerSample(this.type);
	}
	public int getAvgMilliGain()
	{
		return this.avgGain;
	}
	
	/**
	 * returns bytes per sample
	 */
	public static int getBytesPerSample(TYPE type) {
		if(TYPE.PCM.equals(type)) {
			return 2;
		} else if(TYPE.U_LAW.equals(type)) {
			return 1;
		} else {
			return 0;
		}
	}
	
	public long getAudioLenInMsec()
	{
		if(TYPE.PING.equals(this.type)) {
			return 0;
		}
		if(TYPE.SILENCE.equals(this.type)) {
			// For example 160 samples at 8000 Hz give 1000*160/8000 = 20 ms; decoded packets never
			// have rate 0, the smallest decoded rate being 8000.
			return 1000*this.silenceLengthInSamples/this.rateSamplesPerSecond;
		}
		int bytesPerSample = getBytesPerSample();
		if(bytesPerSample == 0){
			return 0;
		}
		if(this.payload == null) {
			return 0;
		}
		if(this.rateSamplesPerSecond == 0) {
			return 0;
		}
		int	samples = this.payload.length/bytesPerSample;
		return 1000*samples/this.rateSamplesPerSecond;
	}
	
	public int getNumberSamples()
	{
		if(TYPE.PING.equals(this.type)) {
			return 0;
		}
		if(TYPE.SILENCE.equals(this.type)) {
			return this.silenceLengthInSamples;
		}
		int bytesPerSample = getBytesPerSample();
		if(bytesPerSample == 0){
			return 0;
		}
		if(this.payload == null) {
			return 0;
		}
		return this.payload.length/bytesPerSample;
	}
	
	/**
	 * PCM values reach 32768 in magnitude for -32768.
	 */
	public int getMaxAmplitude()
	{
		if(TYPE.SILENCE.equals(this.type) || TYPE.PING.equals(this.type)) {
			return 0;
		}
		int max = 0;
		int samples = getNumberSamples();
		for(int i=0;i<samples;i++) {
			int valAbs = Math.abs(getSampleValue(i));
			if(valAbs>max) {
				max = valAbs;
			}
		}
		return max;
	}
	
	public AudioPacket getSilencePacket(int amplitudeThreshold) {
		// Uses the packet's own id, sequence and timestamp, so a silence packet takes the place of
		// the audio it replaces.
		if (this.getMaxAmplitude() < amplitudeThreshold) {
			return AudioPacket.silence(sid, sequence, timestampMsec, rateSamplesPerSecond, (short) this.getNumberSamples());
		} 
		return null;
	}
	
	public long getSumAmplitude(boolean squared)
	{
		if(TYPE.SILENCE.equals(this.type) || TYPE.PING.equals(this.type)) {
			return 0;
		}
		long sum = 0;
		int samples = getNumberSamples();
		for(int i=0;i<samples;i++) {
			int valAbs = Math.abs(getSampleValue(i));
			if(squared) {
				// Widened to long so that each square, up to 32768² (about 1.07e9), and their sum
				// do not overflow int.
				sum += (long)valAbs * valAbs;
			} else {
				sum += valAbs;
			}
		}
		return sum;
	}
	
	public double getRMS()
	{
		if(TYPE.SILENCE.equals(this.type) || TYPE.PING.equals(this.type)) {
			return 0;
		}
		int n = getNumberSamples();
		if(n == 0){
			return 0;
		}
		// rms(audio) = sqrt(Sum(samples^2)/N)
		long sumAmplSquared = getSumAmplitude(true);
		// Integer division truncates the mean square before it is normalized.
		long avgSqAmp = sumAmplSquared/n;
		// Normalizes to full scale, so a constant sample of 16384 gives about 0.5.
		return Math.sqrt(avgSqAmp/Math.pow(Short.MAX_VALUE,2));
	}
	
	/**
	 * Applies a linear gain ramp whose last sample gets exactly endMultiplyFactor; avgGain records
	 * the mean factor times 1000 even for an empty packet, e.g. 0.5 to 1.0 stores 750. Non-PCM
	 * packets with samples throw from multiplySample.
	 */
	public void linearScale(double startMultiplyFactor, double endMultiplyFactor) {
		double avg = (startMultiplyFactor+endMultiplyFactor)/2;
		this.avgGain = (int) Math.round(1000*avg);
		int n = getNumberSamples();
		if(n == 0)
		{
			return;
		}
		if(n==1)
		{
			multiplySample(0, avg);
		} else {
			// For n = 5 and factors 0 to 1 the step is 0.25, giving 0, 0.25, 0.5, 0.75, 1.
			double delta = (endMultiplyFactor-startMultiplyFactor)/(n-1);
			double factor = startMultiplyFactor;
			for (int k=0;k<n;k++) {
				multiplySample(k, factor);
				factor += delta;
			}
		}
	}

	public void multiplySample(int k, double factor)
	{
		if(TYPE.PCM.equals(this.type))
		{
			int bytesPerSample = getBytesPerSample();
			int i = k*bytesPerSample;
			ByteBuffer bb = ByteBuffer.allocate(2);
			// Samples are little-endian, unlike the big-endian packet header.
			bb.order(ByteOrder.LITTLE_ENDIAN); // if you want little-endian
			bb.put(this.payload[i]);
			bb.put(this.payload[i+1]);
			short shortVal = bb.getShort(0);
			// floor rounds toward negative infinity, so -3.5 becomes -4.
			shortVal = (short) Math.floor(shortVal*factor);
			bb.rewind();
			bb.putShort(shortVal);
			this.payload[i]=bb.get(0);
			this.payload[i+1]=bb.get(1);
			
		} else {
			throw new NotImplementedException("only PCM");
		}
	}
	
	public int getSampleValue(int k)
	{
		if(TYPE.PCM.equals(this.type))
		{
			int bytesPerSample = getBytesPerSample();
			int i = k*bytesPerSample;
			ByteBuffer bb = ByteBuffer.allocate(2);
			bb.order(ByteOrder.LITTLE_ENDIAN); // if you want little-endian
			bb.put(this.payload[i]);
			bb.put(this.payload[i+1]);
			return bb.getShort(0);
		} else if(TYPE.U_LAW.equals(this.type)) {
			// G.711 u-law byte to its 16-bit linear value
			int u = ~this.payload[k] & 0xff;
			int magnitude = ((((u & 0x0f)<<3) + 0x84) << ((u & 0x70)>>4)) - 0x84;
			return (u & 0x80) != 0 ? -magnitude : magnitude;
		} else {
			throw new NotImplementedException("only PCM and u-law");
		}
	}
	
	// for outbound
	public byte[] getPacketBytes()
	{
		// ByteBuffer defaults to big-endian, matching the parsing constructor; an id of 65535 is
		// sent as short -1 and restored on read.
		int n = getPacketSize();
		byte[] b = new byte[n];
		ByteBuffer buf = ByteBuffer.wrap(b);
		buf.putShort((short)this.sid);
		buf.putInt((int) this.sequence);
		buf.putInt((int) this.timestampMsec);
		buf.put(encodeTypeAndRate());
		if (TYPE.SILENCE.equals(this.type) || TYPE.PING.equals(this.type)) {
			buf.putShort(this.silenceLengthInSamples);
		} else {
			buf.putShort((short) this.avgGain);
			buf.putShort((short)this.payload.length);
			buf.put(this.payload);
		}
		return b;
	}

	public int getPacketSize()
	{
		// For example a silence packet is 13 bytes and a PCM packet with a 320-byte payload is
		// 335.
		int n = 2 + 4 + 4 + 1;// SID + sequence + timestamp + type-rate
		if (TYPE.SILENCE.equals(this.type) || TYPE.PING.equals(this.type)) {
			n += 2;// silence-number-of-samples
		} else {
			n += 2;// gain
			n += 2; // payload length
			if (this.payload != null) {
				n += this.payload.length;
			}
		}
		return n;
	}
	
	public int getPayloadLength()
	{
		if(payload != null) {
			return payload.length;
		}
		return 0;
	}
	
	private byte encodeTypeAndRate()
	{
		int typeInt = this.type.ordinal();
		// Rate travels in 2000 Hz steps offset by 8000, so 16000 encodes to 4 and 44100 encodes to
		// 18 and decodes as 44000. The 6 bits reach up to (63+4)*2000 = 134000.
		int encodedRate = this.rateSamplesPerSecond/2000-4;
		// Upper 6 bits hold the rate and lower 2 bits hold the type ordinal.
		int merged = ((encodedRate & 0x3f)<<2) | (typeInt & 0x3);
		return (byte) merged;
	}

	private void decodeTypeAndRate(byte b)
	{
		int typeIndex = b & 0x3;
		TYPE[] types = TYPE.values();
		if (typeIndex >= types.length) {
			throw new IllegalArgumentException("unknown packet type: " + typeIndex);
		}
		this.type = types[typeIndex];
		// Masking with 0xfc before shifting drops the sign extension of the byte, so rate codes 32
		// to 63 decode as positive.
		int encodedRate =  (b&0xfc)>>2;
		this.rateSamplesPerSecond = (encodedRate+4)*2000;
	}
	
	/**
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		return "AudioPacket [sid=" + sid + ", sequence=" + sequence + ", timestampMsec=" + timestampMsec + ", type=" + type
				+ ", rateSamplesPerSecond=" + rateSamplesPerSecond
				+ (payload == null ? ", silence="+silenceLengthInSamples : ", payload.len=" + payload.length) + "]";
	}

	public long getSequence() {
		return sequence;
	}
	
	public long getTimestamp() {
		return timestampMsec;
	}
	
	public TYPE getType() {
		return type;
	}

	public int getRate() {
		return rateSamplesPerSecond;
	}

	public boolean isInPlaceOfLost() {
		return inPlaceOfLost;
	}

	public boolean isAsyncPing() {
		// The ping subtype is carried in the otherwise unused silence count, which asyncPing sets
		// to 1.
		return TYPE.PING.equals(type) && (silenceLengthInSamples != 0);
	}

	public boolean isSyncPing() {
		return TYPE.PING.equals(type) && (silenceLengthInSamples == 0);
	}

}
