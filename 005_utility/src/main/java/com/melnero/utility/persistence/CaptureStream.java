package com.melnero.utility.persistence;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;

/** An output stream that writes to a stream capture system, ideally located on
 * a distributed cluster
 */
public class CaptureStream extends OutputStream {
  /**
   * Never null, because the constructor rejects null, so every method delegates without a check.
   */
  private final StreamCaptureProxy sc;

  /**
   * sc must be non-null
   */
  public  CaptureStream(StreamCaptureProxy sc) { 
    if (sc == null) throw new NullPointerException("StreamCaptureProxy is null");
    this.sc = sc; 
    }
  
  @Override
  public void write(int b) throws IOException {
    // may throw IllegalStateException if stream was closed/discarded
    sc.append(b);
  }

  @Override
  public void write(byte[] b) throws IOException {
    // may throw IllegalStateException if stream was closed/discarded
    sc.append(b);

  }
  
  /**
   * Copies the slice because the proxy only appends whole arrays.
   */
  @Override
  public void write(byte[] b, int off, int len) throws IOException {
    // may throw IllegalStateException if stream was closed/discarded
    sc.append(Arrays.copyOfRange(b, off, off+len));
  }

  /** Returns the id used by the underlying stream capture system to store any bytes
   *  sent to it
   */
  public String getId() { return sc.getId(); }
  
  /** If possible, underlying storage system will free resources associated with 
   * this id
   */
  public void discard() throws IllegalStateException { 
    sc.discard(); 
  }

  /** By closing this stream, the underlying storage system will make available, if possible, 
   * the data stored for this capture under the id
   * and then will free any resources associated with the id in case of 
   * distributed storage.
   * @throws IOException 
   * 
   */
  @Override
  public void close() throws IOException { 
    // OutputStream.close does nothing. The proxy close is what makes the data readable under the
    // id.
    super.close(); 
    sc.close(); 
  }
  
  @Override
  public String toString() {
    return "CaptureStream[" + (sc == null ? "null" : sc.getId()) + "]";
  }
}
