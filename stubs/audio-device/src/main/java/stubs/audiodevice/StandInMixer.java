// STAND-IN: not part of the product; a plain audio device for machines that have none.
package stubs.audiodevice;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.TargetDataLine;

/** A mixer with either capture lines (TargetDataLine) or playback lines (SourceDataLine and Clip) of PCM audio. */
class StandInMixer extends StandInLine implements Mixer {

  private static final AudioFormat[] ANY_PCM = {
      new AudioFormat(AudioFormat.Encoding.PCM_SIGNED, AudioSystem.NOT_SPECIFIED, AudioSystem.NOT_SPECIFIED,
          AudioSystem.NOT_SPECIFIED, AudioSystem.NOT_SPECIFIED, AudioSystem.NOT_SPECIFIED, false),
      new AudioFormat(AudioFormat.Encoding.PCM_SIGNED, AudioSystem.NOT_SPECIFIED, AudioSystem.NOT_SPECIFIED,
          AudioSystem.NOT_SPECIFIED, AudioSystem.NOT_SPECIFIED, AudioSystem.NOT_SPECIFIED, true) };

  private final Mixer.Info mixerInfo;
  private final boolean capture;
  private final DataLine.Info lineInfo;
  private final DataLine.Info clipInfo = new DataLine.Info(Clip.class, ANY_PCM, AudioSystem.NOT_SPECIFIED,
      AudioSystem.NOT_SPECIFIED);

  StandInMixer(Mixer.Info mixerInfo, boolean capture) {
    super(new Line.Info(Mixer.class));
    this.mixerInfo = mixerInfo;
    this.capture = capture;
    this.lineInfo = new DataLine.Info(capture ? TargetDataLine.class : SourceDataLine.class, ANY_PCM,
        AudioSystem.NOT_SPECIFIED, AudioSystem.NOT_SPECIFIED);
  }

  @Override
  public Mixer.Info getMixerInfo() {
    return mixerInfo;
  }

  @Override
  public Line.Info[] getSourceLineInfo() {
    return capture ? new Line.Info[0] : new Line.Info[] { lineInfo, clipInfo };
  }

  @Override
  public Line.Info[] getTargetLineInfo() {
    return capture ? new Line.Info[] { lineInfo } : new Line.Info[0];
  }

  @Override
  public Line.Info[] getSourceLineInfo(Line.Info info) {
    if (capture || !isLineSupported(info)) {
      return new Line.Info[0];
    }
    return info.matches(lineInfo) ? new Line.Info[] { lineInfo } : new Line.Info[] { clipInfo };
  }

  @Override
  public Line.Info[] getTargetLineInfo(Line.Info info) {
    return capture && isLineSupported(info) ? new Line.Info[] { lineInfo } : new Line.Info[0];
  }

  @Override
  public boolean isLineSupported(Line.Info info) {
    return info.matches(lineInfo) || !capture && info.matches(clipInfo);
  }

  @Override
  public Line getLine(Line.Info info) {
    if (!isLineSupported(info)) {
      throw new IllegalArgumentException("not supported by " + mixerInfo.getName() + ": " + info);
    }
    if (capture) {
      return new CaptureLine(lineInfo);
    }
    return info.matches(lineInfo) ? new PlaybackLine(lineInfo) : new ClipLine(clipInfo);
  }

  @Override
  public int getMaxLines(Line.Info info) {
    return isLineSupported(info) ? AudioSystem.NOT_SPECIFIED : 0;
  }

  @Override
  public Line[] getSourceLines() {
    return new Line[0];
  }

  @Override
  public Line[] getTargetLines() {
    return new Line[0];
  }

  @Override
  public void synchronize(Line[] lines, boolean maintainSync) {
    throw new IllegalArgumentException("synchronization not supported");
  }

  @Override
  public void unsynchronize(Line[] lines) {
  }

  @Override
  public boolean isSynchronizationSupported(Line[] lines, boolean maintainSync) {
    return false;
  }
}
