// STAND-IN: not part of the product; a plain audio device for machines that have none.
package stubs.audiodevice;

import javax.sound.sampled.Control;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.LineUnavailableException;

/** The parts of a line the stand-in mixers and lines share: no controls, no listeners. */
abstract class StandInLine implements Line {

  private final Line.Info info;
  protected volatile boolean open;

  StandInLine(Line.Info info) {
    this.info = info;
  }

  /** A setting: the system property, or else the environment variable. */
  static String setting(String property, String env) {
    String value = System.getProperty(property);
    return value != null ? value : System.getenv(env);
  }

  @Override
  public Line.Info getLineInfo() {
    return info;
  }

  @Override
  public void open() throws LineUnavailableException {
    open = true;
  }

  @Override
  public void close() {
    open = false;
  }

  @Override
  public boolean isOpen() {
    return open;
  }

  @Override
  public Control[] getControls() {
    return new Control[0];
  }

  @Override
  public boolean isControlSupported(Control.Type control) {
    return false;
  }

  @Override
  public Control getControl(Control.Type control) {
    throw new IllegalArgumentException("no controls: " + control);
  }

  @Override
  public void addLineListener(LineListener listener) {
  }

  @Override
  public void removeLineListener(LineListener listener) {
  }
}
