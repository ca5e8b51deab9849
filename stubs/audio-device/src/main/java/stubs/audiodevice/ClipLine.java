// STAND-IN: not part of the product; a plain audio device for machines that have none.
package stubs.audiodevice;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineEvent;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.LineUnavailableException;

/**
 * Clip of the playback mixer: takes all of its audio when opened; start plays it into the
 * playback file (see PlaybackLine) at the pace of its format and tells its listeners when it
 * stops and closes. No positioning or looping.
 */
class ClipLine extends PlaybackLine implements Clip {

  private final List<LineListener> listeners = new CopyOnWriteArrayList<>();
  private byte[] audio = new byte[0];

  ClipLine(Line.Info info) {
    super(info);
  }

  @Override
  public void open(AudioInputStream stream) throws LineUnavailableException, IOException {
    audio = stream.readAllBytes();
    open(stream.getFormat());
  }

  @Override
  public void open(AudioFormat format, byte[] data, int offset, int bufferSize) throws LineUnavailableException {
    throw new LineUnavailableException("the stand-in clip opens an AudioInputStream only");
  }

  @Override
  public int getFrameLength() {
    return audio.length / format.getFrameSize();
  }

  @Override
  public long getMicrosecondLength() {
    return AudioSystem.NOT_SPECIFIED;
  }

  @Override
  public void setFramePosition(int frames) {
  }

  @Override
  public void setMicrosecondPosition(long microseconds) {
  }

  @Override
  public void setLoopPoints(int start, int end) {
  }

  @Override
  public void loop(int count) {
    throw new IllegalArgumentException("looping not supported");
  }

  @Override
  public synchronized void start() {
    if (open && !started) {
      super.start();
      Thread player = new Thread(this::play, "stub-clip");
      player.setDaemon(true);
      player.start();
    }
  }

  // a tenth of a second of audio at a time
  private void play() {
    int chunk = Math.max(1, (int) (format.getFrameRate() / 10)) * format.getFrameSize();
    try {
      while (started && open && bytes < audio.length) {
        write(audio, (int) bytes, Math.min(chunk, audio.length - (int) bytes));
        Thread.sleep(100);
      }
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
    }
    stop();
  }

  @Override
  public synchronized void stop() {
    if (started) {
      super.stop();
      send(LineEvent.Type.STOP);
    }
  }

  @Override
  public synchronized void close() {
    stop();
    super.close();
    send(LineEvent.Type.CLOSE);
  }

  private void send(LineEvent.Type type) {
    LineEvent event = new LineEvent(this, type, getLongFramePosition());
    for (LineListener listener : listeners) {
      listener.update(event);
    }
  }

  @Override
  public void addLineListener(LineListener listener) {
    listeners.add(listener);
  }

  @Override
  public void removeLineListener(LineListener listener) {
    listeners.remove(listener);
  }
}
