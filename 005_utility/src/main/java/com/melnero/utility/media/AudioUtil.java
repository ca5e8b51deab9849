/*
 * Normalises the loudness of a WAVE-style clip and trims quiet lead-in and lead-out, returning the
 * input array unchanged when anything fails or does not apply. The whole stream is first read
 * frame by frame into a buffer while the peak absolute sample is tracked. If the peak is under the
 * target level, every sample is scaled in place and the first and last loud samples are noted. The
 * buffer is then cut to that span plus a margin and written out as a new WAVE file. getSample and
 * setSample decode and encode 16-bit samples in the format's byte order.
 */
package com.melnero.utility.media;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Arrays;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class AudioUtil {
  private static final Log log = LogFactory.getLog(AudioUtil.class);

  public static byte[] normalizeAndTrimAudio(byte[] audio) {
    int desiredLevel = 72; // Percentage of maximum possible amplitude to raise su
                           // sample to.
    int lowLevel = 4; // Percentage at which sample viewed as low
    int msecAroundTrim = 400; // Minimum silence left either side of trimmed audio, in
                              // milliseconds
    ByteArrayInputStream stream = new ByteArrayInputStream(audio);
    try {
      AudioInputStream audioStream = AudioSystem.getAudioInputStream(stream);
      AudioFormat format = audioStream.getFormat();
      // Only signed 16-bit mono PCM is handled; any other format falls through and the input array
      // is returned unchanged.
      if (format.getEncoding() == AudioFormat.Encoding.PCM_SIGNED) {
        int bytesPerFrame = format.getFrameSize();
        if (bytesPerFrame == 2 && format.getChannels() == 1) {
          long numFrames = audioStream.getFrameLength();
          int framesPerSecond = (int) format.getFrameRate();
          if (log.isDebugEnabled()) {
            log.debug("frames per second = " + framesPerSecond);
            log.debug("  bytes per frame = " + bytesPerFrame);
          }
          long numBytes = numFrames * bytesPerFrame;
          log.info("Will attempt to normalise and trim audio, number frames: " + numFrames + ", number bytes: " + numBytes);
          // The frame count from the stream header sizes the buffer for the whole clip.
          byte[] buffer = new byte[(int) numBytes];
          int offset = 0;

          int maxAbs = 0;
          while (true) {
            // Reads one frame per call. The loop ends when read returns 0 or -1, and all
            // processing happens in that branch.
            int bytesRead = audioStream.read(buffer, offset, bytesPerFrame);
            if (bytesRead <= 0) {
              // Peak as a whole percentage of full scale, rounded down: a peak of 3000 gives
              // 300000/32767 = 9. A peak of zero makes the multiplier division throw, and the
              // catch then returns the original audio.
              int percMax = (100 * maxAbs) / Short.MAX_VALUE;
              log.info("Max sample is " + percMax + "% of audio range");
              // Boosted samples at or above 1310 (4% of 32767) count as signal. At 8000 frames per
              // second the margin is 8000*400*2/1000 = 6400 bytes, which is 400 ms.
              int lowSampleTh = (Short.MAX_VALUE * lowLevel) / 100;
              int borderBytes = (framesPerSecond * msecAroundTrim * bytesPerFrame) / 1000;
              log.debug("border bytes: " + borderBytes);
              int firstAbove = -1;
              int lastAbove = -1;
              // A clip already at or above 72% is returned untouched, so trimming happens only
              // when boosting does.
              if (percMax < desiredLevel) { // Is it worth bothering to attempt to
                                            // boost?
                int multiplier = (desiredLevel * 100) / percMax;
                log.info("Boosting samples by " + multiplier + "/100ths");
                for (offset = 0; offset < numBytes; offset += bytesPerFrame) {
                  int sample = getSample(format, buffer, offset);
                  int boostSample = (sample * multiplier) / 100;
                  // The signed value is compared directly, so only positive samples count.
                  // firstAbove fixes on the first such frame; lastAbove follows the latest one.
                  if (firstAbove < 0 && boostSample >= lowSampleTh) {
                    firstAbove = offset;
                  }
                  if (firstAbove >= 0 && boostSample >= lowSampleTh) {
                    lastAbove = offset;
                  }
                  setSample((short) boostSample, format, buffer, offset);
                }
                stream.close();
                // With one or no signal frames nothing is rewritten, and the original input is
                // returned even though the buffer was boosted.
                if (lastAbove > firstAbove) { // Found an audio signal within the waveform
                  // to trim to.
                  firstAbove = firstAbove - borderBytes; // Just keep a minimum amount of
                                                         // lead-in
                  if (firstAbove < 0) {
                    firstAbove = 0;
                  }
                  lastAbove = lastAbove + borderBytes; // ... and a minimum amount of
                                                       // lead-out.
                  if ((lastAbove + bytesPerFrame) > numBytes) {
                    lastAbove = (int) numBytes - bytesPerFrame;
                  }
                  log.info("Trim buffer [0-" + (numBytes - 1) + "] to  [" + firstAbove + "-" + (lastAbove + bytesPerFrame - 1) + "]");
                  if (firstAbove > 0 || (lastAbove + bytesPerFrame) < numBytes) {
                    buffer = Arrays.copyOfRange(buffer, firstAbove, lastAbove + bytesPerFrame);
                  }
                  else {
                    log.info("nothing to trim");
                  }
                  // Recounts frames from the trimmed length so the WAVE header matches the copied
                  // data.
                  numFrames = (buffer.length / bytesPerFrame);
                  ByteArrayInputStream bais = new ByteArrayInputStream(buffer);
                  AudioInputStream ais = new AudioInputStream(bais, format, numFrames);
                  if (log.isDebugEnabled()) {
                    log.debug("AudioInputStream: " + ais);
                  }
                  ByteArrayOutputStream baos = new ByteArrayOutputStream();
                  int bytesWritten = AudioSystem.write(ais, AudioFileFormat.Type.WAVE, baos);
                  log.info("Wrote sample audio: " + bytesWritten + "bytes");
                  baos.flush();
                  audio = baos.toByteArray();
                }
              }
              break;
            }
            int sample = getSample(format, buffer, offset);
            offset += bytesPerFrame;
            int absSample = Math.abs(sample);
            if (absSample > maxAbs) {
              maxAbs = absSample;
            }
          }
        }
      }
    }
    catch (Exception e) { // Catch everything to avoid undermining the actual saving of audio.
      log.warn("Error normalizing and trimming: " + e.getMessage() + " - Will retain original audio.");
    }
    return audio;
  }

  /**
   * Joins two bytes into a signed value: the high byte keeps its sign and the low byte is masked.
   * Little-endian 0x00, 0xFF gives -256.
   */
  private static int getSample(AudioFormat format, byte[] buffer, int offset) {
    int sample;
    if (format.isBigEndian()) {
      sample = buffer[offset + 0] << 8 | (buffer[offset + 1] & 0xFF);
    }

    else {
      sample = buffer[offset + 1] << 8 | (buffer[offset + 0] & 0xFF);
    }
    return sample;
  }

  /**
   * Inverse of getSample: writes the value's two bytes in the format's byte order.
   */
  private static void setSample(short sample, AudioFormat format, byte[] buffer, int offset) {
    if (format.isBigEndian()) {
      buffer[offset + 0] = (byte) ((sample >> 8) & 0xFF);
      buffer[offset + 1] = (byte) (sample & 0xFF);
    }

    else {
      buffer[offset + 0] = (byte) (sample & 0xFF);
      buffer[offset + 1] = (byte) ((sample >> 8) & 0xFF);
    }
  }
}
