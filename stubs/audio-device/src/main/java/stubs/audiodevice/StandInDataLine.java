// STAND-IN: not part of the product; a plain audio device for machines that have none.
package stubs.audiodevice;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineUnavailableException;

/** A data line of the stand-in device: format, start/stop and position in bytes. */
abstract class StandInDataLine extends StandInLine implements DataLine {

  protected volatile AudioFormat format = new AudioFormat(16000, 16, 1, true, false);
  protected volatile boolean started;
  // bytes read from or written to the line
  protected volatile long bytes;

  StandInDataLine(Line.Info info) {
    super(info);
  }

  public abstract void open(AudioFormat format) throws LineUnavailableException;

  public void open(AudioFormat format, int bufferSize) throws LineUnavailableException {
    open(format);
  }

  @Override
  public void open() throws LineUnavailableException {
    open(format);
  }

  @Override
  public void close() {
    started = false;
    super.close();
  }

  @Override
  public void drain() {
  }

  @Override
  public void flush() {
  }

  @Override
  public void start() {
    started = true;
  }

  @Override
  public void stop() {
    started = false;
  }

  @Override
  public boolean isRunning() {
    return isActive();
  }

  @Override
  public boolean isActive() {
    return open && started;
  }

  @Override
  public AudioFormat getFormat() {
    return format;
  }

  @Override
  public int getBufferSize() {
    return (int) (format.getFrameSize() * format.getFrameRate());
  }

  @Override
  public int getFramePosition() {
    return (int) getLongFramePosition();
  }

  @Override
  public long getLongFramePosition() {
    return bytes / format.getFrameSize();
  }

  @Override
  public long getMicrosecondPosition() {
    return (long) (getLongFramePosition() * 1000000L / format.getFrameRate());
  }

  @Override
  public float getLevel() {
    return AudioSystem.NOT_SPECIFIED;
  }
}
