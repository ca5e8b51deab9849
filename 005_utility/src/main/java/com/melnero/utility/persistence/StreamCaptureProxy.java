package com.melnero.utility.persistence;

import java.io.IOException;

/** A stream capture proxy should be able to work wherever the stream capture it represents
 * is being implemented.
 */
public interface StreamCaptureProxy {
  /** Gets the id used to access the stream capture
   */
  String getId();
  /** To work with simple output stream interface
   * 
   * @throws IllegalStateException
   * @throws IOException
   */
  void append(int b) throws IllegalStateException, IOException;
  /** To work with simple output stream interface
   * 
   * @param b write all bytes
   * @throws IllegalStateException
   * @throws IOException
   */
  void append(byte[] b) throws IllegalStateException, IOException; 
  /** Closes the output stream and makes the data associated 
   * with the stream available for future reads.
   * 
   * @throws IllegalStateException
   * @throws IOException
   */
  void close() throws IllegalStateException, IOException;
  /** discards any data associated with the stream
   * 
   * @throws IllegalStateException
   */
  void discard() throws IllegalStateException;
}
