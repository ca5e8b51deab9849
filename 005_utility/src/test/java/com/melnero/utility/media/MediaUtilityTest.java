package com.melnero.utility.media;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melnero.utility.gui.CommonGuiMethods;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MediaUtilityTest {

  @TempDir
  Path dir;

  /** 8 kHz 16-bit mono PCM, every sample the given value. */
  private File wav(String aName, int aFrames, short aSample) throws Exception {
    return wav(aName, MediaUtility.SUPPORTED_FORMAT, aFrames, aSample);
  }

  /** 16-bit little-endian PCM of the given rate and channels, every sample the given value. */
  private File wav(String aName, AudioFormat aFormat, int aFrames, short aSample) throws Exception {
    // At 16 bits, each sample takes two bytes, written low byte first; in stereo, both channels
    // get the same value.
    byte[] pcm = new byte[aFrames * aFormat.getFrameSize()];
    for (int i = 0; i < pcm.length; i += 2) {
      pcm[i] = (byte) aSample;
      pcm[i + 1] = (byte) (aSample >> 8);
    }
    File file = dir.resolve(aName).toFile();
    AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(pcm), aFormat, aFrames),
        AudioFileFormat.Type.WAVE, file);
    return file;
  }

  @Test
  void mergesTwoWavFilesWithSilenceBetween() throws Exception {
    File a = wav("a.wav", 800, (short) 1000);
    File b = wav("b.wav", 400, (short) -1000);
    File merged = dir.resolve("merged.wav").toFile();
    // At 8 kHz, 250 ms of silence is 2000 frames, or 4000 bytes at 2 bytes per frame.
    try (AudioInputStream in = MediaUtility.mergeFiles(Arrays.asList(a, b), 250)) {
      AudioSystem.write(in, AudioFileFormat.Type.WAVE, merged);
    }
    try (AudioInputStream in = AudioSystem.getAudioInputStream(merged)) {
      assertEquals(MediaUtility.SUPPORTED_FORMAT.toString(), in.getFormat().toString());
      assertEquals(800 + 2000 + 400, in.getFrameLength());
      byte[] pcm = in.readAllBytes();
      // Byte 1598 is the low byte of frame 799, the last frame of a; silence fills bytes 1600 to
      // 5599, and b starts at 5600.
      assertEquals((byte) (1000 & 0xff), pcm[1598]);
      assertArrayEquals(new byte[4000], Arrays.copyOfRange(pcm, 1600, 5600));
      assertEquals((byte) (-1000 & 0xff), pcm[5600]);
    }
    File copy = dir.resolve("copy.wav").toFile();
    MediaUtility.saveAudioFromFile(a, copy);
    assertEquals(800, AudioSystem.getAudioInputStream(copy).getFrameLength());
    assertTrue(new Audio(Files.readAllBytes(a.toPath()), "audio/wav").getFormat() != null);
    // An Audio built with no arguments gives null for a null argument.
    assertNull(new Audio().getDecryptedBytesForBrowser(null));
  }

  @Test
  void mergesFilesOfOtherRatesAndChannelsInTheTargetFormat() throws Exception {
    File a = wav("a.wav", 800, (short) 1000);
    // 1600 frames at 16 kHz last 0.1 s, which is 800 frames at 8 kHz.
    File b = wav("b.wav", new AudioFormat(16000, 16, 1, true, false), 1600, (short) -1000);
    // Stereo frames are mixed down to mono, so c stays at 400 frames.
    File c = wav("c.wav", new AudioFormat(8000, 16, 2, true, false), 400, (short) 2000);
    File merged = dir.resolve("merged.wav").toFile();
    try (AudioInputStream in = MediaUtility.mergeFiles(Arrays.asList(a, b, c), 0)) {
      AudioSystem.write(in, AudioFileFormat.Type.WAVE, merged);
    }
    try (AudioInputStream in = AudioSystem.getAudioInputStream(merged)) {
      // Frames 0 to 799 are a, 800 to 1599 are b, and 1600 to 1999 are c.
      assertEquals(800 + 800 + 400, in.getFrameLength());
      short[] samples = new short[(int) in.getFrameLength()];
      ByteBuffer.wrap(in.readAllBytes()).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(samples);
      // the rate converter starts from one interpolated frame, so the middles of b and c are checked
      assertEquals(1000, samples[799]);
      assertEquals(-1000, samples[1200]);
      assertEquals(2000, samples[1800]);
    }
  }

  /** The stand-in device (stubs/audio-device) plays into this file. */
  private File playbackFile() {
    File played = dir.resolve("played.raw").toFile();
    // The property has to be set before playback starts, since the played bytes are read from this
    // file.
    System.setProperty("audiodevice.playback.file", played.getPath());
    return played;
  }

  @Test
  void playsAWavOnTheAudioDevice() throws Exception {
    File wav = wav("tone.wav", 2000, (short) 1000);
    File played = playbackFile();

    // The assertion requires the written bytes to equal the decoded PCM even at volume 0.5.
    MediaUtility.playAudio(wav.toURI().toString(), 0.5);

    assertArrayEquals(AudioSystem.getAudioInputStream(wav).readAllBytes(), Files.readAllBytes(played.toPath()));
  }

  @Test
  void clipPlayerOfTheGuiPlaysAndReportsNoErrors() throws Exception {
    File wav = wav("tone.wav", 2000, (short) -1000);
    File played = playbackFile();
    CompletableFuture<List<Object>> reported = new CompletableFuture<>();

    // The callback's error list is null when playback succeeds; the timed get fails the test
    // instead of hanging.
    CommonGuiMethods.playAudio((token, results, errors) -> reported.complete(errors), null,
        AudioSystem.getAudioInputStream(wav), 0.5, "Playing", "tone");

    assertNull(reported.get(30, TimeUnit.SECONDS));
    assertArrayEquals(AudioSystem.getAudioInputStream(wav).readAllBytes(), Files.readAllBytes(played.toPath()));
  }

  @Test
  void patternCountComparesEveryByteOfThePattern() throws Exception {
    File file = dir.resolve("calls.raw").toFile();
    // The first 1, 2 is followed by 9, so only two full matches count; matching on the first bytes
    // alone would count three.
    Files.write(file.toPath(), new byte[] {1, 2, 9, 0, 1, 2, 3, 0, 1, 2, 3});
    assertEquals(2, MediaUtility.patternCount(file, new byte[] {1, 2, 3}));
  }
}
