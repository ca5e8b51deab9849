package com.melnero.utility.media;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;

/**
 * An {@link AudioInputStream} that combines a number of input streams into one
 * Stream. The format of the output stream is determined by the target format
 * supplied in the constructor. The input streams can be different but must all
 * return data in the same format
 */
public class CombinedAudioInputStream extends AudioInputStream {
  List<AudioInputStream> streams = new ArrayList<AudioInputStream>();
  /**
   * Index of the stream being read. It only moves forward, so a drained stream is never read
   * again.
   */
  int streamIndex = 0;

  /**
   * Creates an instance
   * 
   * @param targetFormat
   *          Format of the output stream. Range of input streams must be
   *          convertible to this
   * @param streams
   *          One or more {@link AudioInputStream}. Must all produce data with
   *          the same AudioFormat.
   */
  public CombinedAudioInputStream(AudioFormat targetFormat, List<AudioInputStream> streams) {
    // The superclass stream is an empty placeholder, because every read is delegated to the list.
    // Frame length is the sum of the converted lengths.
    super(new ByteArrayInputStream(new byte[0]), targetFormat, calculateFrameLength(targetFormat, streams));
    this.streams = new ArrayList<AudioInputStream>(streams);
  }

  @Override
  public int read() throws IOException {
    while (streamIndex < streams.size()) {
      AudioInputStream stream = getStream(streamIndex);
      int r = stream.read();
      if (r < 0) {
        streamIndex++;
      }
      else {
        return r;
      }
    }
    return -1;
  }

  @Override
  public int read(byte[] b, int off, int len) throws IOException {
    while (streamIndex < streams.size()) {
      AudioInputStream stream = getStream(streamIndex);
      // Returns at most one stream's bytes per call, so a short count is not the end. -1 comes
      // only after the last stream is drained.
      int r = stream.read(b, off, len);
      if (r < 0) {
        streamIndex++;
      }
      else {
        return r;
      }
    }
    return -1;
  }

  @Override
  public void close() throws IOException {
    // Closes every stream in the list, including converters that replaced the originals.
    for (AudioInputStream stream : streams) {
      stream.close();
    }
  }

  private AudioInputStream getStream(int i) throws IOException {
    AudioInputStream s = streams.get(i);
    AudioInputStream converted = MediaUtility.convertStream(getFormat(), s);
    if (converted == null) {
      throw new IOException("cannot convert " + s.getFormat() + " to " + getFormat());
    }
    // keep the converter, with the data it has read ahead, for the next read
    streams.set(i, converted);
    return converted;
  }

  private static int calculateFrameLength(AudioFormat targetFormat, List<AudioInputStream> streams) {
    int length = 0;
    for (AudioInputStream stream : streams) {
      // frames of the stream once converted to the target frame rate
      length += (int) (stream.getFrameLength() * (double) targetFormat.getFrameRate() / stream.getFormat().getFrameRate());
    }
    return length;
  }

}
