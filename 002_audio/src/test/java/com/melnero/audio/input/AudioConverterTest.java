package com.melnero.audio.input;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.junit.jupiter.api.Test;

class AudioConverterTest
{
  private static short[] assert16BitMono(AudioInputStream ais, float rate) throws Exception
  {
    AudioFormat f = ais.getFormat();
    assertEquals(AudioFormat.Encoding.PCM_SIGNED, f.getEncoding());
    assertEquals(16, f.getSampleSizeInBits());
    assertEquals(1, f.getChannels());
    assertEquals(rate, f.getSampleRate());
    ShortBuffer sb = ByteBuffer.wrap(ais.readAllBytes())
        .order(f.isBigEndian() ? ByteOrder.BIG_ENDIAN : ByteOrder.LITTLE_ENDIAN).asShortBuffer();
    short[] out = new short[sb.remaining()];
    sb.get(out);
    return out;
  }

  @Test
  void stereoWavAt44100BecomesMono16k() throws Exception
  {
    int frames = 44100;
    AudioFormat stereo = new AudioFormat(44100, 16, 2, true, false);
    ByteBuffer bb = ByteBuffer.allocate(frames * 4).order(ByteOrder.LITTLE_ENDIAN);
    for (int i = 0; i < frames; i++)
    {
      short s = (short) (10000 * Math.sin(2 * Math.PI * 440 * i / 44100.0));
      bb.putShort(s).putShort(s);
    }
    ByteArrayOutputStream wav = new ByteArrayOutputStream();
    AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(bb.array()), stereo, frames),
        AudioFileFormat.Type.WAVE, wav);

    short[] out = assert16BitMono(new AudioConverter("UNKNOWN", null).convert(wav.toByteArray()), 16000);
    assertTrue(Math.abs(out.length - 16000) < 100, "frames: " + out.length);
    int peak = 0;
    for (short s : out)
    {
      peak = Math.max(peak, Math.abs(s));
    }
    assertTrue(peak > 9000 && peak < 11000, "peak: " + peak);
  }

  @Test
  void eightBitStereoAiffAt22050BecomesMono16Bit16k() throws Exception
  {
    byte[] pcm = new byte[22050 * 2];
    for (int i = 0; i < pcm.length; i++)
    {
      pcm[i] = (byte) (100 * Math.sin(2 * Math.PI * 440 * (i / 2) / 22050.0));
    }
    ByteArrayOutputStream aiff = new ByteArrayOutputStream();
    AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(pcm), new AudioFormat(22050, 8, 2, true, true), 22050),
        AudioFileFormat.Type.AIFF, aiff);

    short[] out = assert16BitMono(new AudioConverter("UNKNOWN", null).convert(aiff.toByteArray()), 16000);
    assertTrue(Math.abs(out.length - 16000) < 100, "frames: " + out.length);
  }

  @Test
  void rawPcmuWithDefaultFormatBecomes16Bit8k() throws Exception
  {
    // u-law 0xFF is silence, 0x80 the largest positive and 0x00 the largest negative sample
    byte[] pcmu = new byte[800];
    for (int i = 0; i < pcmu.length; i++)
    {
      pcmu[i] = (byte) (i % 3 == 0 ? 0xFF : i % 3 == 1 ? 0x80 : 0x00);
    }
    short[] out = assert16BitMono(new AudioConverter(AudioConverter.FORMAT.PCMU, 8000).convert(pcmu), 8000);
    assertEquals(pcmu.length, out.length);
    assertEquals(0, out[0]);
    assertEquals(32124, out[1]);
    assertEquals(-32124, out[2]);
  }
}
