/*
 * Normalizes incoming audio for speech processing into signed 16-bit PCM, mono, at either 8000 or
 * 16000 Hz. The input, a byte array or stream, is first identified by AudioSystem from its header.
 * If that fails, the configured default FORMAT and sample rate describe headerless L16, L8, PCMA
 * or PCMU data instead. The stream then passes through up to four AudioSystem conversions in a
 * fixed order (encoding to PCM_SIGNED, channels to mono, sample rate, sample size), each working
 * on the format the previous step produced. Every helper format is little-endian.
 */
package com.melnero.audio.input;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.UnsupportedAudioFileException;

import javazoom.spi.mpeg.sampled.file.MpegEncoding;

import org.apache.log4j.Logger;
import org.jflac.sound.spi.FlacEncoding;

public class AudioConverter {
	private static Logger Log = Logger.getLogger(AudioConverter.class);
	/**
	 * Fallback format, used only when AudioSystem cannot identify the input; UNKNOWN disables the
	 * fallback.
	 */
	private FORMAT inputFormat;
	/**
	 * Fallback sample rate in Hz; null also disables the fallback.
	 */
	private Integer inputSampleRate;
	
	/**
	 * Each constant pairs an encoding with its bits per sample; UNKNOWN has no encoding and a
	 * nominal 16 bits.
	 */
	public static enum FORMAT {
        UNKNOWN(null, 16), 
        PCMA(AudioFormat.Encoding.ALAW, 8),
        PCMU(AudioFormat.Encoding.ULAW, 8), 
        L8(AudioFormat.Encoding.PCM_SIGNED, 8),
        L16(AudioFormat.Encoding.PCM_SIGNED, 16),
        FLAC(FlacEncoding.FLAC, 16),
        MP3(MpegEncoding.MPEG1L3, 16);
        final AudioFormat.Encoding encoding;
        final int bits;
        FORMAT(AudioFormat.Encoding encoding, int bits) {
            this.encoding = encoding;
            this.bits = bits;
        }
        public AudioFormat.Encoding getEncoding() {
            return encoding;
        }
        public int getBits() {
            return bits;
        }
        /**
         * With no encoding (UNKNOWN), a format matches on sample size alone, such as any 16-bit
         * format. Otherwise only the encoding is compared and bit depth is ignored, so L8 and L16
         * both match any PCM_SIGNED format. A null format never matches.
         */
        public boolean matches(AudioFormat aFormat) {
            boolean match = false;
            if(aFormat != null){
                if(encoding == null){
                    match = (getBits() == aFormat.getSampleSizeInBits());
                } else if (aFormat.getEncoding().equals(encoding)) {
                    match = true;
                }
            }
            return match;
        }
	}

	/**
	 * The name must equal a constant exactly, such as "L16". Any other value, including a
	 * different letter case, is logged and falls back to UNKNOWN.
	 */
	public AudioConverter(String defaultFormat, Integer defaultSampleRate) {
	    inputFormat = FORMAT.UNKNOWN;
	    if(defaultFormat != null){
	        try {
	            inputFormat = FORMAT.valueOf(defaultFormat);
	        } catch(Exception e){
	            Log.warn("unrecognized format " + defaultFormat, e);
	            inputFormat = FORMAT.UNKNOWN;
	        }
	    }
		inputSampleRate = defaultSampleRate;
	}
	/**
	 * Unlike the String constructor, the format is stored as given, without a null check.
	 */
	public AudioConverter(FORMAT defaultFormat, Integer defaultSampleRate) {
        inputFormat = defaultFormat;
        inputSampleRate = defaultSampleRate;
    }

	/**
	 * 
	 * @param inputAudioData raw input audio bytes (may include a parseable header)
	 * @return an audio stream which over-wraps the input audio and ensures that it is in the correct format for
	 * 			passing to speech processing classes
	 * @throws UnsupportedAudioFileException
	 */
	public AudioInputStream convert(byte[] inputAudioData) throws UnsupportedAudioFileException {
	    // Null input yields null rather than an exception.
	    if(inputAudioData == null){
	        return null;
	    }
	    int len = inputAudioData.length;
        Log.info(String.format("Convert to audio stream from byte array of lenth %,d", len));
		ByteArrayInputStream bas = new ByteArrayInputStream(inputAudioData);

		try {
            // The array length is passed on so a headerless fallback stream can be given a frame
            // count.
            return convert(bas, len);
        }
        catch (IOException e) { // Should not happen
            Log.error("should not happen", e);
            return null;
        }
	}

	/**
	 * 
	 * @param inputAudioStream bytstream of the input audio (may include a parseable 'audio/wave' header)
	 * @return an audio stream which over-wraps the input audio and ensures that it is in the correct format for
	 *          passing to speech processing classes
	 * @throws IOException
	 * @throws UnsupportedAudioFileException
	 */
	public AudioInputStream convert(InputStream inputAudioStream) throws IOException, UnsupportedAudioFileException {
		Log.info("Convert to audio stream from input stream");
		// No length is known for a bare stream, so a headerless fallback stream gets NOT_SPECIFIED
		// frames.
		return convert(inputAudioStream, null);
	}

	private AudioInputStream convert(InputStream inputAudioStream, Integer length) throws IOException, UnsupportedAudioFileException {
        AudioInputStream ais = null;
        AudioFormat af = null;
        AudioFormat newAf = null;
        // An AudioInputStream already carries its format, so header detection is skipped.
        if(inputAudioStream instanceof AudioInputStream){
            ais = (AudioInputStream) inputAudioStream;
        } 
        else {
            BufferedInputStream bis = null;
            if (inputAudioStream instanceof BufferedInputStream) {
                bis = (BufferedInputStream) inputAudioStream;
            }
            else {
                // AudioSystem.getAudioInputStream(InputStream) requires mark/reset support to
                // probe the header, which BufferedInputStream provides. The same wrapper is reset
                // in the fallback path before its bytes are rewrapped.
                bis = new BufferedInputStream(inputAudioStream);
            }
    		try {
    			ais = AudioSystem.getAudioInputStream(bis);
    		}
    		catch (UnsupportedAudioFileException e) {
    			Log.info("Audio Format could not be determined from data OR unsupported format: " + e.getMessage());
    			// The fallback needs both a known format and a sample rate; otherwise the original
    			// UnsupportedAudioFileException is rethrown.
    			if (!inputFormat.equals(FORMAT.UNKNOWN) && inputSampleRate != null) {
    				if(inputFormat.equals(FORMAT.L16)){
    	                af = getFormat(inputFormat, inputSampleRate, 1);
    	                bis.reset();
    	                // Frame length counts frames, not bytes: with 2-byte mono L16 frames,
    	                // 32000 bytes give 16000 frames.
    	                ais = new AudioInputStream(bis, af, length == null ? AudioSystem.NOT_SPECIFIED : length/2);
    				} else if (inputFormat.equals(FORMAT.L8) || inputFormat.equals(FORMAT.PCMA) || inputFormat.equals(FORMAT.PCMU)){
    	                af = getFormat(inputFormat, inputSampleRate, 1);
    	                bis.reset();
    	                // These 8-bit formats use one byte per mono frame, so the byte count
    	                // equals the frame count.
    	                ais = new AudioInputStream(bis, af, length == null ? AudioSystem.NOT_SPECIFIED : length);
    				} else {
    					Log.error("Not implemented yet: " + inputFormat);
    					// FLAC and MP3 have no raw fallback, so the detection failure is rethrown.
    					throw e;
    				}
    			} else {
                    if (inputFormat.equals(FORMAT.UNKNOWN)) {
                        Log.info("Format unknow - unable to construct AudioFormat");
                    }
                    if (inputSampleRate == null) {
                        Log.info("Sample Rate unknow - unable to construct AudioFormat");
                    }
    			    throw e;
    			}
    		}
    		catch (IOException e) {
    		    throw e;
    		}
        }

		af = ais.getFormat();
		Log.info("Input Audio Format: " + af + " encoding: " + af.getEncoding().getClass());

		// Compares by name, so any encoding whose toString is PCM_SIGNED counts as already signed
		// PCM, whatever its sample size.
		if ("PCM_SIGNED".equals(af.getEncoding().toString())) {
		    Log.info("Already a Signed PCM file, no need to convert that");
		}
		else {
            Log.info("Converting to PCM_SIGNED");
			// The target is 16-bit little-endian signed PCM at the same rate and channel count.
			newAf = getPCMSignedFormat(af);
			ais = AudioSystem.getAudioInputStream(newAf, ais);
			af = ais.getFormat();
			Log.info("PCM_SIGNED Audio Format: " + af);
		}

		int ch = af.getChannels();
		if (ch == 1) {
            Log.info("Already a mono file, no need to convert that");
  		}
		else {
			// Multi-channel input is reduced to one channel, keeping the current encoding and
			// sample size.
			newAf = getMonoFormat(af);
			ais = AudioSystem.getAudioInputStream(newAf, ais);
			af = ais.getFormat();
			Log.info("Mono Audio Format: " + af);
		}

		float sampleRate = af.getSampleRate();
		float desiredSampleRate = sampleRate;
		// Rates below 8001 Hz map to 8000 and all others to 16000. For example, 6000 becomes 8000,
		// while 11025 and 44100 both become 16000.
		if (desiredSampleRate < 8001) {
			desiredSampleRate = 8000;
		}
		else {
			desiredSampleRate = 16000;
		}
		if (sampleRate == desiredSampleRate) {
			Log.info("Already a correct rate (" + desiredSampleRate + "), no need to convert that");
  		}
		else {
			newAf = getRateFormat(desiredSampleRate, af);
			ais = AudioSystem.getAudioInputStream(newAf, ais);
			af = ais.getFormat();
			Log.info("Correct Rate Audio Format: " + af);
		}

		// Input converted in the first step is already 16-bit. This step catches input that
		// arrived as PCM_SIGNED at another depth, such as L8.
		int sampleSize = af.getSampleSizeInBits();

		if (sampleSize == 16) {
            Log.info("Already a 16-bit sample, no need to convert that");
		}
		else {
			newAf = get16bitFormat(af);
			ais = AudioSystem.getAudioInputStream(newAf, ais);
			af = ais.getFormat();
			Log.info("Correct Sample Size Format: " + af);
		}
		return ais;
	}
	
	
    private static AudioFormat getFormat(FORMAT format, int rate, int channels) {
        // Frame size is channels times bytes per sample, and the frame rate equals the sample
        // rate; L16 mono at 8000 Hz gives 2-byte frames at 8000 frames per second.
        return new AudioFormat(format.encoding, rate, format.bits, channels, channels * format.bits/8,rate, false);
    }
	
	private static AudioFormat getPCMSignedFormat(AudioFormat inFormat) {
		AudioFormat.Encoding enc = AudioFormat.Encoding.PCM_SIGNED;
        int ch = inFormat.getChannels();
        float rate = inFormat.getSampleRate();
        int sampleSizeBits = 16;
        return new AudioFormat(enc, rate, sampleSizeBits, ch, ch * 2, rate, false);
	}
	
	private static AudioFormat get16bitFormat(AudioFormat inFormat) {
		AudioFormat.Encoding enc = inFormat.getEncoding();
        int ch = inFormat.getChannels();
        float rate = inFormat.getSampleRate();
        int sampleSizeBits = 16;
        return new AudioFormat(enc, rate, sampleSizeBits, ch, ch * 2, rate, false);
	}
	/**
	 * With a single channel, the frame size is just the bytes per sample, for example 16 / 8 = 2.
	 */
	private static AudioFormat getMonoFormat(AudioFormat inFormat) {
		AudioFormat.Encoding enc = inFormat.getEncoding();
        int ch = 1;
        float rate = inFormat.getSampleRate();
        int sampleSizeBits = inFormat.getSampleSizeInBits();
        return new AudioFormat(enc, rate, sampleSizeBits, ch, sampleSizeBits / 8, rate, false);
	}
	private static AudioFormat getRateFormat(float rate, AudioFormat inFormat) {
		AudioFormat.Encoding enc = inFormat.getEncoding();
        int ch = inFormat.getChannels();
        int sampleSizeBits = inFormat.getSampleSizeInBits();
		// An unspecified sample size is taken as 16 so the frame size can be computed; for 2
		// channels that is 2 * 16 / 8 = 4 bytes.
		if (AudioSystem.NOT_SPECIFIED == sampleSizeBits){
            sampleSizeBits = 16;
		}
		return new AudioFormat(enc, rate, sampleSizeBits, ch, ch * sampleSizeBits / 8, rate, false);
	}
}
