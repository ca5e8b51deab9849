// STAND-IN: not part of the product; a plain audio device for machines that have none.
package stubs.audiodevice;

import java.io.File;
import java.util.Arrays;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.TargetDataLine;

/**
 * Capture line: delivers the audio of the WAV file named by the system property
 * audiodevice.capture.file (or the environment variable AUDIODEVICE_CAPTURE_FILE),
 * converted to the format the line is opened with (in whole 10 ms blocks), at real-time pace while started;
 * when all of it has been read the line is no longer active.
 */
class CaptureLine extends StandInDataLine implements TargetDataLine {

  static final String PROPERTY = "audiodevice.capture.file";
  static final String ENV = "AUDIODEVICE_CAPTURE_FILE";

  private byte[] data = new byte[0];
  // bytes due when the line was last started, and when
  private long dueAtStart;
  private long startNanos;

  CaptureLine(Line.Info info) {
    super(info);
  }

  @Override
  public synchronized void open(AudioFormat format) throws LineUnavailableException {
    String name = setting(PROPERTY, ENV);
    if (name == null) {
      throw new LineUnavailableException("no capture file: set " + PROPERTY + " or " + ENV);
    }
    try (AudioInputStream wav = AudioSystem.getAudioInputStream(new File(name));
        AudioInputStream converted = AudioSystem.getAudioInputStream(format, wav)) {
      // whole blocks of 10 ms, as a device delivers them
      byte[] all = converted.readAllBytes();
      this.format = format;
      data = Arrays.copyOf(all, all.length - all.length % block());
    } catch (Exception e) {
      LineUnavailableException lue = new LineUnavailableException("cannot read " + name + " as " + format + ": " + e);
      lue.initCause(e);
      throw lue;
    }
    bytes = 0;
    dueAtStart = 0;
    open = true;
  }

  // bytes of 10 ms
  private int block() {
    return Math.max(1, (int) (format.getFrameRate() / 100)) * format.getFrameSize();
  }

  // bytes the real-time clock has produced so far, in whole blocks
  private synchronized long due() {
    long due = dueAtStart;
    if (started) {
      due += (System.nanoTime() - startNanos) / 10000000L * block();
    }
    return Math.min(due, data.length);
  }

  @Override
  public synchronized void start() {
    if (!started) {
      startNanos = System.nanoTime();
      started = true;
    }
  }

  @Override
  public synchronized void stop() {
    dueAtStart = due();
    started = false;
  }

  @Override
  public boolean isActive() {
    return super.isActive() && bytes < data.length;
  }

  @Override
  public int available() {
    return open ? (int) (due() - bytes) : 0;
  }

  @Override
  public int read(byte[] b, int off, int len) {
    len -= len % format.getFrameSize();
    while (available() < len && isActive()) {
      try {
        Thread.sleep(5);
      } catch (InterruptedException e) {
        break;
      }
    }
    int n = Math.min(len, available());
    System.arraycopy(data, (int) bytes, b, off, n);
    bytes += n;
    return n;
  }
}
