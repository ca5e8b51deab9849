package com.melnero.audio.stream.tcp;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.ByteBuffer;
import java.util.Arrays;

import org.apache.commons.lang3.StringUtils;
import org.junit.jupiter.api.Test;

class AudioControlMsgTest {

  @Test
  void controlsWithTextSurviveTheirBuffer() {
    // Each control must decode to an equal control from its own encoded buffer.
    AudioControl[] controls = {
        new AudioControlEcho("Howdy partner!"),
        new AudioControlEnd("4711"),
        new AudioControlErr("not expecting 12"),
        // longer than the base buffer
        new AudioControlInfo(StringUtils.repeat("{\"packetsReceived\":75}", 20)),
        new AudioControlKeepAlive(),
        new AudioControlMute(4711, true),
        new AudioControlNew("request"),
        new AudioControlResendRequest(4711, Arrays.asList(7L, 3L, 5L)) };
    for (AudioControl ac : controls) {
      AudioControl back = AudioControlFactory.fromBuffer(ac.getBuff());
      assertEquals(ac, back, "round trip of " + ac);
    }
    // Equality alone would not show which way the flag went, so the id and a false flag are read
    // back explicitly.
    AudioControlMute mute = (AudioControlMute) AudioControlFactory.fromBuffer(new AudioControlMute(4711, false).getBuff());
    assertEquals(4711, mute.getSid());
    assertEquals(false, mute.isOn());
  }

  @Test
  void controlIsReadUpToItsTerminatorInAPaddedBuffer() {
    // limit at capacity, zeros after the terminator
    ByteBuffer padded = ByteBuffer.allocate(256);
    // After clear(), the limit is 256. The decoder must stop at the terminator and ignore the
    // zeros after it.
    padded.put(new AudioControlEnd("4711").getBuff()).clear();
    assertEquals(4711, ((AudioControlEnd) AudioControlFactory.fromBuffer(padded)).getSid());
  }
}
