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
  private static final AudioFormat PCM = new AudioFormat(16000, 16, 2, true, false);

  private static byte[] samples()
  {
    byte[] samples = new byte[3000 * PCM.getFrameSize()]; // not a whole number of blocks
    for (int i = 0; i < samples.length / 2; i++)
    {
      short s = (short) (8000 * Math.sin(i * 0.01) + (i % 7) * 300);
      samples[2 * i] = (byte) s;
      samples[2 * i + 1] = (byte) (s >> 8);
    }
    return samples;
  }

  private static byte[] decode(byte[] flac) throws Exception
  {
    AudioInputStream flacStream = FlacDecodeUtil.getFlacStream(new ByteArrayInputStream(flac));
    return FlacDecodeUtil.getFlacConversionProvider().getAudioInputStream(PCM, flacStream).readAllBytes();
  }

  @Test
  void wavToFlacAndBackKeepsSamples() throws Exception
  {
    byte[] samples = samples();
    ByteArrayOutputStream wav = new ByteArrayOutputStream();
    AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(samples), PCM, 3000),
        AudioFileFormat.Type.WAVE, wav);

    assertArrayEquals(samples, decode(FlacEncodeUtil.encodeToFlac(wav.toByteArray())));
  }

  @Test
  void streamOfShortReadsKeepsSamples() throws Exception
  {
    byte[] samples = samples();
    ByteArrayInputStream pipe = new ByteArrayInputStream(samples)
    {
      @Override
      public synchronized int read(byte[] b, int off, int len)
      {
        return super.read(b, off, Math.min(len, 100));
      }
    };
    ByteArrayOutputStream flac = new ByteArrayOutputStream();

    FlacEncodeUtil.encodeToFlac(new AudioInputStream(pipe, PCM, 3000), flac);

    assertArrayEquals(samples, decode(flac.toByteArray()));
  }

  @Test
  void eightAnd24BitWavIsEncodedAs16BitSamples() throws Exception
  {
    for (AudioFormat format : new AudioFormat[] { new AudioFormat(16000, 8, 2, false, false), new AudioFormat(16000, 24, 2, true, false) })
    {
      ByteArrayOutputStream wav = new ByteArrayOutputStream();
      AudioSystem.write(AudioSystem.getAudioInputStream(format, new AudioInputStream(new ByteArrayInputStream(samples()), PCM, 3000)),
          AudioFileFormat.Type.WAVE, wav);
      byte[] expected = AudioSystem.getAudioInputStream(PCM, AudioSystem.getAudioInputStream(new ByteArrayInputStream(wav.toByteArray()))).readAllBytes();

      assertArrayEquals(expected, decode(FlacEncodeUtil.encodeToFlac(wav.toByteArray())), format.toString());
    }
  }

  @Test
  void flacSourceIsEncodedAgain() throws Exception
  {
    ByteArrayOutputStream flac = new ByteArrayOutputStream();
    FlacEncodeUtil.encodeToFlac(new AudioInputStream(new ByteArrayInputStream(samples()), PCM, 3000), flac);
    ByteArrayOutputStream again = new ByteArrayOutputStream();

    FlacEncodeUtil.encodeToFlac(FlacDecodeUtil.getFlacStream(new ByteArrayInputStream(flac.toByteArray())), again);

    assertArrayEquals(samples(), decode(again.toByteArray()));
  }
}
