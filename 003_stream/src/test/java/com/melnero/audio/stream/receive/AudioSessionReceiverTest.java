package com.melnero.audio.stream.receive;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import com.melnero.audio.stream.udp.AudioPacket;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

import javax.sound.sampled.AudioFormat;

import org.junit.jupiter.api.Test;

class AudioSessionReceiverTest {

  private static final AudioFormat FORMAT = new AudioFormat(16000, 16, 1, true, false);

  // 40 msec of audio, every byte the given value
  private static AudioPacket packet(long sequence, int value) {
    byte[] payload = new byte[1280];
    Arrays.fill(payload, (byte) value);
    return AudioPacket.audio(7, sequence, sequence * 40, FORMAT, payload);
  }

  private static byte[] concat(AudioPacket... packets) {
    ByteArrayOutputStream bos = new ByteArrayOutputStream();
    for (AudioPacket ap : packets) {
      bos.writeBytes(ap.getPayload());
    }
    return bos.toByteArray();
  }

  @Test
  void latePacketIsPutInPlaceAndLostOneIsPaddedWithSilence() throws Exception {
    AudioSessionReceiver asr = new AudioSessionReceiver(7);
    ByteArrayOutputStream received = new ByteArrayOutputStream();
    asr.setOutputStream(received);

    asr.handlePacket(packet(0, 1));
    asr.handlePacket(packet(2, 3));
    asr.handlePacket(packet(1, 2));
    asr.checkLimbo();
    assertArrayEquals(concat(packet(0, 1), packet(1, 2), packet(2, 3)), received.toByteArray());

    received.reset();
    asr.handlePacket(packet(4, 5));
    Thread.sleep(400);
    asr.checkLimbo();
    assertArrayEquals(concat(packet(3, 0), packet(4, 5)), received.toByteArray());
  }
}
