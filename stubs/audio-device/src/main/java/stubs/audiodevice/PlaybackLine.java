// STAND-IN: not part of the product; a plain audio device for machines that have none.
package stubs.audiodevice;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.Control;
import javax.sound.sampled.FloatControl;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.SourceDataLine;

/**
 * Playback line: writes the bytes it is given (raw, in the format it was opened with)
 * to the file named by the system property audiodevice.playback.file (or the
 * environment variable AUDIODEVICE_PLAYBACK_FILE). Its one control, the master gain in dB,
 * keeps the value it is set to.
 */
class PlaybackLine extends StandInDataLine implements SourceDataLine {

  static final String PROPERTY = "audiodevice.playback.file";
  static final String ENV = "AUDIODEVICE_PLAYBACK_FILE";

  private OutputStream out;
  private final FloatControl gain = new FloatControl(FloatControl.Type.MASTER_GAIN, -80f, 6f, 0.1f, -1, 0f, "dB") {
  };

  PlaybackLine(Line.Info info) {
    super(info);
  }

  @Override
  public Control[] getControls() {
    return new Control[] { gain };
  }

  @Override
  public boolean isControlSupported(Control.Type control) {
    return gain.getType().equals(control);
  }

  @Override
  public Control getControl(Control.Type control) {
    return isControlSupported(control) ? gain : super.getControl(control);
  }

  @Override
  public synchronized void open(AudioFormat format) throws LineUnavailableException {
    String name = setting(PROPERTY, ENV);
    if (name == null) {
      throw new LineUnavailableException("no playback file: set " + PROPERTY + " or " + ENV);
    }
    try {
      out = new FileOutputStream(name);
    } catch (IOException e) {
      throw new LineUnavailableException("cannot write " + name + ": " + e);
    }
    this.format = format;
    bytes = 0;
    open = true;
  }

  @Override
  public synchronized int write(byte[] b, int off, int len) {
    if (!open) {
      return 0;
    }
    try {
      out.write(b, off, len);
    } catch (IOException e) {
      throw new IllegalStateException("cannot write playback file", e);
    }
    bytes += len;
    return len;
  }

  @Override
  public int available() {
    return getBufferSize();
  }

  @Override
  public synchronized void drain() {
    try {
      if (out != null) {
        out.flush();
      }
    } catch (IOException e) {
      throw new IllegalStateException("cannot write playback file", e);
    }
  }

  @Override
  public synchronized void close() {
    try {
      if (out != null) {
        out.close();
      }
    } catch (IOException e) {
      throw new IllegalStateException("cannot close playback file", e);
    }
    out = null;
    super.close();
  }
}
