package com.melnero.audio.flac;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.junit.jupiter.api.Test;

class FlacRoundTripTest
{
  @Test
  void wavToFlacAndBackKeepsSamples() throws Exception
  {
    AudioFormat pcm = new AudioFormat(16000, 16, 2, true, false);
    byte[] samples = new byte[3000 * pcm.getFrameSize()]; // not a whole number of blocks
    for (int i = 0; i < samples.length / 2; i++)
    {
      short s = (short) (8000 * Math.sin(i * 0.01) + (i % 7) * 300);
      samples[2 * i] = (byte) s;
      samples[2 * i + 1] = (byte) (s >> 8);
    }
    ByteArrayOutputStream wav = new ByteArrayOutputStream();
    AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(samples), pcm, 3000),
        AudioFileFormat.Type.WAVE, wav);

    byte[] flac = FlacEncodeUtil.encodeToFlac(wav.toByteArray());

    AudioInputStream flacStream = FlacDecodeUtil.getFlacStream(new ByteArrayInputStream(flac));
    AudioInputStream decoded = FlacDecodeUtil.getFlacConversionProvider()
        .getAudioInputStream(pcm, flacStream);
    assertArrayEquals(samples, decoded.readAllBytes());
  }
}
