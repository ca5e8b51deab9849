// STAND-IN: not part of the product; a plain audio device for machines that have none.
package stubs.audiodevice;

import javax.sound.sampled.Mixer;
import javax.sound.sampled.spi.MixerProvider;

/**
 * Stand-in audio device, registered in META-INF/services: the capture mixer "stub-capture"
 * (a WAV file, see CaptureLine) and the playback mixer "stub-playback" (a file, see PlaybackLine).
 */
public class StandInMixerProvider extends MixerProvider {

  private static final Mixer CAPTURE = new StandInMixer(new Info("stub-capture",
      "stand-in capture: WAV file of " + CaptureLine.PROPERTY + " / " + CaptureLine.ENV), true);
  private static final Mixer PLAYBACK = new StandInMixer(new Info("stub-playback",
      "stand-in playback: writes to " + PlaybackLine.PROPERTY + " / " + PlaybackLine.ENV), false);

  private static class Info extends Mixer.Info {
    Info(String name, String description) {
      super(name, "stand-in", description, "1.0");
    }
  }

  @Override
  public Mixer.Info[] getMixerInfo() {
    return new Mixer.Info[] { CAPTURE.getMixerInfo(), PLAYBACK.getMixerInfo() };
  }

  @Override
  public Mixer getMixer(Mixer.Info info) {
    if (info == null || info.equals(CAPTURE.getMixerInfo())) {
      return CAPTURE;
    }
    if (info.equals(PLAYBACK.getMixerInfo())) {
      return PLAYBACK;
    }
    throw new IllegalArgumentException("no such mixer: " + info);
  }
}
