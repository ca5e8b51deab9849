/*
 * Encodes audio into FLAC with the javaflacencoder library, writing to a File, an OutputStream or
 * a caller-supplied ByteBuffer. wav2Flac hands the whole file conversion to FLAC_FileEncoder,
 * while each encodeToFlac overload funnels into encode. encode converts the input to 16-bit signed
 * PCM when needed, configures a FLACEncoder, feeds it the audio in chunks of MAX_BLOCK bytes, then
 * flushes the last block. Two nested FLACOutputStream adapters cover a target that cannot seek (a
 * plain stream) and one that can (a ByteBuffer). Each output stream an overload builds is closed
 * after encode returns.
 */
package com.melnero.audio.flac;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;
import java.util.Arrays;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.UnsupportedAudioFileException;

import net.sourceforge.javaflacencoder.FLACEncoder;
import net.sourceforge.javaflacencoder.FLACFileOutputStream;
import net.sourceforge.javaflacencoder.FLACOutputStream;
import net.sourceforge.javaflacencoder.FLAC_FileEncoder;
import net.sourceforge.javaflacencoder.StreamConfiguration;

import org.apache.commons.lang.NotImplementedException;
import org.apache.log4j.Logger;

public class FlacEncodeUtil {

	
	private static Logger Log = Logger.getLogger(FlacEncodeUtil.class);

    /**
     * Smallest FLAC block size given to StreamConfiguration; encodeToFlac(byte[]) also uses it as
     * the rounding unit when sizing its output buffer.
     */
    private static final int MIN_BLOCK = 256;
    /**
     * Largest FLAC block size, and also the size in bytes of the read buffer in encode, so one
     * full read holds MAX_BLOCK/2 = 512 16-bit samples across all channels.
     */
    private static final int MAX_BLOCK = 1024;

    /**
     * A null input or output file yields GENERAL_ERROR without touching the encoder; otherwise the
     * status is whatever FLAC_FileEncoder.encode reports.
     */
    public static FLAC_FileEncoder.Status  wav2Flac(File wavFile, File flacFile) {
        if (wavFile == null){
            return FLAC_FileEncoder.Status.GENERAL_ERROR;
        }
        if(flacFile == null){
            return FLAC_FileEncoder.Status.GENERAL_ERROR;
        }
        FLAC_FileEncoder ffe = new FLAC_FileEncoder();
        return ffe.encode(wavFile, flacFile);
    }
    
    public static void encodeToFlac(AudioInputStream inputAudioStream, OutputStream outStream) throws IOException {
        Log.debug("encodeToFlac: AudioInputStream, OutputStream");
        // Wraps the stream in an adapter that counts the bytes written and reports that it cannot
        // seek.
        NonSeekableFlacOutputStream nsFlacOutStream = new NonSeekableFlacOutputStream(outStream);
        encode(inputAudioStream, nsFlacOutStream);
        // Closing the adapter also closes the caller's OutputStream.
        nsFlacOutStream.close();
    }

    public static void encodeToFlac(AudioInputStream inputAudioStream, File outputFlacFile) throws IOException {
        Log.debug("encodeToFlac: AudioInputStream, File");
        FLACFileOutputStream flacOutStream = new FLACFileOutputStream(outputFlacFile);
        encode(inputAudioStream, flacOutStream);
        flacOutStream.close();
    }

    /**
     * Will only be big enough to hold the entire result if the input is not already audio/x-flac -- otherwise the encoder will produces a larger file
     * 
     * BE WARNED
     * 
     * @param inputAudioStream   the audio stream to encode
     * @param outputByteBuffer   the (hopefully large enough) byte bufer which is to hold the result
     * 
     * @throws IOException if there is a problem - including outputByteBuffer overflow
     * 
     */
    public static void encodeToFlac(AudioInputStream inputAudioStream, ByteBuffer outputByteBuffer) throws IOException {
        Log.debug("encodeToFlac: AudioInputStream, ByteBuffer");
        SeekableFlacOutputStream flacOutStream = new SeekableFlacOutputStream(outputByteBuffer);
        encode(inputAudioStream, flacOutStream);
        flacOutStream.close();
    }

    public static byte[] encodeToFlac(byte[] inputAudio) throws IOException, UnsupportedAudioFileException {
        Log.debug("encodeToFlac: byte[]");
        AudioInputStream ais = AudioSystem.getAudioInputStream(new ByteArrayInputStream(inputAudio));
        /*
         * this will be too small if the input is already FLAC or MPEG -- the
         * output ill be larger than th input
         */
        int multiplier = 1;
        // A-law, µ-law and 8-bit input are widened to 16 bits inside encode, so the buffer is
        // doubled to allow for the larger PCM data.
        if(ais.getFormat().getEncoding().equals(javax.sound.sampled.AudioFormat.Encoding.ALAW) ||  ais.getFormat().getEncoding().equals(javax.sound.sampled.AudioFormat.Encoding.ULAW) || ais.getFormat().getSampleSizeInBits() == 8){
            multiplier = 2;
        }
        // Rounds the input length up past the next multiple of MIN_BLOCK. For 1000 input bytes
        // this is 256 * (1 + 1000/256) = 256 * 4 = 1024 bytes, or 2048 with a multiplier of 2. A
        // buffer that proves too small makes ByteBuffer.put throw during encoding.
        ByteBuffer bb = ByteBuffer.allocate(multiplier * MIN_BLOCK * (1 + inputAudio.length / MIN_BLOCK));
        encodeToFlac(ais, bb);
        // close in the ByteBuffer overload leaves the position at the furthest byte written, so
        // this copy holds exactly the FLAC output.
        return Arrays.copyOf(bb.array(), bb.position());
    }

    protected static void encode(AudioInputStream inputAudioStream, FLACOutputStream flacOutStream)
            throws IOException {
        AudioFormat format = inputAudioStream.getFormat();
        Log.debug("input format: " + format);
        int channels = format.getChannels();
        int sampleRate = (int) format.getSampleRate();
        /*
         * Add support for non signed 16-bit data (e.g. ULAW encoded data, 8 or 24-bit PCM) by converting it to 16-bit PCM_SIGNED
         */
        int bitsPerSample = format.getSampleSizeInBits();
        boolean bigEndian = format.isBigEndian();
        
        // Anything that is not already 16-bit signed PCM is converted through AudioSystem to
        // 16-bit signed PCM with the same rate, channel count and byte order, using 2 bytes per
        // channel per frame. For example, 8-bit µ-law mono at 8000 Hz becomes 16-bit signed mono
        // at 8000 Hz with 2-byte frames.
        if(!AudioFormat.Encoding.PCM_SIGNED.equals(format.getEncoding()) || bitsPerSample != 16){
            AudioFormat targetFormat = new AudioFormat(AudioFormat.Encoding.PCM_SIGNED, format.getSampleRate(), 16, channels, 2 * channels, format.getSampleRate(), bigEndian);
            Log.debug("converting to PCM_SIGNED");            
            inputAudioStream = AudioSystem.getAudioInputStream(targetFormat, inputAudioStream);
            bitsPerSample = 16;
        }

        // bitsPerSample is 16 at this point, either from the input or from the conversion above.
        StreamConfiguration sc = new StreamConfiguration(channels, MIN_BLOCK, MAX_BLOCK, sampleRate, bitsPerSample);

        FLACEncoder enc = new FLACEncoder();
        enc.setStreamConfiguration(sc);
        enc.setOutputStream(flacOutStream);
        // The configuration and the output stream are both set before openFLACStream starts the
        // stream on flacOutStream.
        enc.openFLACStream();

        byte bytes[] = new byte[MAX_BLOCK];
        // readNBytes keeps reading until MAX_BLOCK bytes arrive or the stream ends, so only the
        // last chunk can be short. The loop stops when a read returns 0 at end of stream.
        for (int bytesRead = inputAudioStream.readNBytes(bytes, 0, MAX_BLOCK); bytesRead > 0; bytesRead = inputAudioStream.readNBytes(bytes, 0, MAX_BLOCK)) {
            Log.debug("bytesRead: " + bytesRead);

            // Only the bytesRead valid bytes are viewed, decoded as shorts in the source byte
            // order. An odd trailing byte is dropped by the ShortBuffer view.
            ShortBuffer shortBuf = ByteBuffer.wrap(bytes, 0, bytesRead).order(bigEndian ? ByteOrder.BIG_ENDIAN : ByteOrder.LITTLE_ENDIAN).asShortBuffer();
            short[] int16Array = new short[shortBuf.remaining()];
            int intArray[] = new int[shortBuf.remaining()];
            shortBuf.get(int16Array);

            // Samples are interleaved, so the count per channel is the total number of shorts
            // divided by channels. For example, 1024 bytes of stereo give 512 shorts and 256
            // samples.
            int nSamples = int16Array.length / channels;
            Log.debug("nSamples: " + nSamples);
            // widen the interleaved 16-bit samples to ints for the encoder
            for (int i = 0; i < int16Array.length; i++) {
                intArray[i] = int16Array[i];
            }
            enc.addSamples(intArray, nSamples);
            // Passing false leaves the stream open; any samples not encoded here stay queued for
            // the final call after the loop.
            int encodedSamples = enc.encodeSamples(nSamples, false);
            Log.debug("\tencoded: " + encodedSamples);
        }
        /* encode whatever is left and finish the FLAC stream */
        int encodedSamples = enc.encodeSamples(enc.samplesAvailableToEncode(), true);
        Log.debug("\tencoded: " + encodedSamples);        
    }

    private FlacEncodeUtil() {};
    
    /**
     * Adapts a plain OutputStream to FLACOutputStream. Every write adds to countBytesWritten,
     * which size and getPos both return, and seek throws NotImplementedException.
     */
    private static class NonSeekableFlacOutputStream implements FLACOutputStream {

        private final OutputStream os;
        private int countBytesWritten;

        private NonSeekableFlacOutputStream(OutputStream os) {
            this.os = os;
            countBytesWritten = 0;
        }

        public long seek(long pos) throws IOException {
            throw new NotImplementedException("seek is not supported");
        }
        public synchronized int write(byte[] data, int offset, int count) throws IOException {
            os.write(data, offset, count);
            countBytesWritten += count;
            return count;
        }

        public synchronized long size() {
            return countBytesWritten;
        }

        public synchronized void write(byte data) throws IOException {
            os.write(data);
            countBytesWritten++;
        }

        public boolean canSeek() {
            return false;
        }

        public synchronized long getPos() {
            return countBytesWritten;
        }

        /**
         * Private, but reachable from the enclosing class, which calls it once encoding ends; it
         * closes the wrapped stream.
         */
        private synchronized void close() throws IOException {
            os.close();
        }
    }

    /**
     * Lets the encoder write and seek inside a caller's ByteBuffer. maxPos records the furthest
     * position reached by any write or seek, so moving back to rewrite earlier bytes does not lose
     * track of where the data ends.
     */
    private static class SeekableFlacOutputStream implements FLACOutputStream {

        private final ByteBuffer bb;
        private int maxPos;

        private SeekableFlacOutputStream(ByteBuffer bb) {
            this.bb = bb;
            maxPos = 0;
        }

        public synchronized long seek(long pos) throws IOException {
            // Negative positions, or positions beyond the buffer's limit, make ByteBuffer.position
            // throw IllegalArgumentException.
            bb.position((int) pos);
            if (bb.position() > maxPos) {
                maxPos = bb.position();
            }
            return pos;
        }

        public synchronized int write(byte[] data, int offset, int count) throws IOException {
            bb.put(data, offset, count);
            if (bb.position() > maxPos) {
                maxPos = bb.position();
            }
            return count;
        }

        /**
         * Reports the buffer's capacity, not the number of bytes written so far.
         */
        public synchronized long size() {
            return bb.capacity();
        }

        public synchronized void write(byte data) throws IOException {
            bb.put(data);
            if (bb.position() > maxPos) {
                maxPos = bb.position();
            }
        }

        public boolean canSeek() {
            return true;
        }

        public synchronized long getPos() {
            return bb.position();
        }

        /**
         * Restores the position to the end of the furthest data written, which
         * encodeToFlac(byte[]) then uses as the output length.
         */
        private synchronized void close() {
            bb.position(maxPos);
        }
    }

}
