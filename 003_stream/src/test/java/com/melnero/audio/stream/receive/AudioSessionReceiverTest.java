package com.melnero.audio.stream.receive;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.melnero.audio.stream.udp.AudioPacket;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.Arrays;

import javax.sound.sampled.AudioFormat;

import org.junit.jupiter.api.Test;

class AudioSessionReceiverTest {

  /**
   * 16 kHz, 16-bit, mono is 32000 bytes a second, so the 1280-byte payloads below are 40 ms each.
   */
  private static final AudioFormat FORMAT = new AudioFormat(16000, 16, 1, true, false);

  // 40 msec of audio, every byte the given value
  private static AudioPacket packet(long sequence, int value) {
    byte[] payload = new byte[1280];
    Arrays.fill(payload, (byte) value);
    // The session id must match the 7 the receiver is built with. The timestamp of sequence*40
    // keeps time in step with the 40 ms payloads.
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
    // Sequence 2 arrives before 1. After 1 arrives, checkLimbo must write all three in sequence
    // order.
    asr.handlePacket(packet(2, 3));
    asr.handlePacket(packet(1, 2));
    asr.checkLimbo();
    assertArrayEquals(concat(packet(0, 1), packet(1, 2), packet(2, 3)), received.toByteArray());

    received.reset();
    asr.handlePacket(packet(4, 5));
    // Sequence 3 never arrives. After the wait it is given up, and 1280 zero bytes stand in for it
    // ahead of packet 4.
    Thread.sleep(400);
    asr.checkLimbo();
    assertArrayEquals(concat(packet(3, 0), packet(4, 5)), received.toByteArray());
  }

  @Test
  void packetArrivesWithTheTypeAndRateItWasSentWith() {
    for (int rate : new int[] { 8000, 12000, 16000, 48000 }) {
      AudioPacket sent = AudioPacket.audio(7, 0, 0, new AudioFormat(rate, 16, 1, true, false), new byte[320]);
      // Decodes from the raw packet bytes alone, so type and rate must be carried in the packet
      // itself.
      AudioPacket arrived = new AudioPacket(null, ByteBuffer.wrap(sent.getPacketBytes()));
      assertEquals(AudioPacket.TYPE.PCM, arrived.getType(), "type at " + rate);
      assertEquals(rate, arrived.getRate());
      // silence is padded with as many samples as it stands for
      AudioPacket silence = AudioPacket.audioList(7, 0, 0, new AudioFormat(rate, 16, 1, true, false),
          ByteBuffer.wrap(new byte[1280]), 10).get(0);
      // 1280 zero bytes become one silence packet that pads back to 1280 bytes (640 samples) at
      // every rate.
      assertEquals(1280, AudioPacket.gapPadding(AudioPacket.TYPE.PCM, silence).getPayloadLength(), "silence at " + rate);
    }
  }

  @Test
  void uLawAudioIsPacketizedAndItsSilenceFound() {
    AudioFormat ulaw = new AudioFormat(AudioFormat.Encoding.ULAW, 8000, 8, 1, 1, 8000, false);
    byte[] silence = new byte[320];
    Arrays.fill(silence, (byte) 0xff); // u-law zero
    byte[] loud = new byte[320]; // u-law 0x00: the loudest negative sample
    assertEquals(AudioPacket.TYPE.SILENCE,
        AudioPacket.audioList(7, 0, 0, ulaw, ByteBuffer.wrap(silence), 10).get(0).getType());
    assertEquals(AudioPacket.TYPE.U_LAW,
        AudioPacket.audioList(7, 0, 0, ulaw, ByteBuffer.wrap(loud), 10).get(0).getType());
  }
}
