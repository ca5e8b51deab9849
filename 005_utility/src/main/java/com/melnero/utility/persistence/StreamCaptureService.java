package com.melnero.utility.persistence;

import java.io.InputStream;
import java.util.UUID;

/** For capturing output stream from any source. All capture streams must be in a 
 * distributed system
 */
public interface StreamCaptureService {
  /** Returns an OutputStream for a new capture session. Data written
   * to the stream is not available until the stream is closed and the id
   * is supplied to the id parameter of the get method of this class to 
   * make it available.
   * 
   * @param id if null, one is generated for it
   */
  CaptureStream getNew(UUID id);
  /** Determines if a stream capture store exists for the id.
   * Either the data may or may not be available for the id.
   * 
   * @throws IllegalArgumentException if the id is not valid
   */
  boolean exists(String id);
  /** An indication of whether stream data can be read from the id
   * if subsequently the get method is called using the id.
   * Ideally
   * either data is being written to it, or
   * it has been generated without problem, or
   * it encountered a problem after an exception thrown after
   * being opened for write to was rendered unavailable by closing it
   * discarding it.
   * @throws IllegalArgumentException if the id is not valid
   */
  boolean canRead(String id);
  /** Returns a stream to read data associated the id.
   * 
   * @throws IllegalStateException if not ready for read
   * @throws IllegalArgumentException if the id does not exist
   */
  InputStream get(String id) throws IllegalStateException, IllegalArgumentException;
  /** Deletes any data associated with the stream data under id
   * 
   * @throws IllegalArgumentException if the id does not exist
   */
  void delete(String id) throws IllegalArgumentException;
  
}
