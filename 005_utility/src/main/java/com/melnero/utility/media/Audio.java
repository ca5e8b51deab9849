/*
 * Holds one audio clip as raw bytes plus a mime string, and serializes with them. The bytes may be
 * a playable audio file or ciphertext. getFormat is the test between the two: getDecryptedBytes
 * decrypts only when the bytes do not parse as audio. getDecryptedBytesForBrowser builds on that
 * and re-encodes the result as a WAVE file. The Base64 and zip methods transform the same field:
 * getZipped and setZipped pass through BlobHelper, and any IOException there becomes a
 * RuntimeException.
 */
package com.melnero.utility.media;

import com.melnero.utility.crypto.AESKeyDecryptionException;
import com.melnero.utility.crypto.MelneroDecryptor;
import com.melnero.utility.crypto.ServerKeyStore;
import com.melnero.utility.translate.BlobHelper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.UnsupportedAudioFileException;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Class to encapsulate a bare audio byte[] along with the mime type (e.g. audio/wav, audio/mp3 etc).
 * Helper methods exist for converting to a base64 representation and for zipping/unzipping.
 */
public class Audio implements Serializable {

  private static final long serialVersionUID = 1L;
  static final Log log = LogFactory.getLog(Audio.class);
  /**
   * 8 kHz, 16-bit, mono, signed, little-endian PCM; the target of the browser conversion.
   */
  public static final AudioFormat BROWSER_AUDIO_FORMAT = new AudioFormat(8000, 16, 1, true, false);
  
  private byte[] bytes;
  private String mime;
  
  public Audio() {
  }
  public Audio(byte[] aBytes, String aMime) {
    bytes = aBytes;
    mime = aMime;
  }
  
  public byte[] getBytes() {
    return bytes;
  }

  /**
   * Null or empty input is returned as is. A null result means the converter found no route to
   * BROWSER_AUDIO_FORMAT. Parse or I/O failures are rethrown as RuntimeException.
   */
  public byte[] getDecryptedBytesForBrowser(ServerKeyStore keyStore) {
    byte[] bytes = getDecryptedBytes(keyStore);
    if (bytes == null || bytes.length == 0) {
      return bytes;
    }
    
    // convert to a browser-friendly format
    ByteArrayOutputStream baos;
    try {
      InputStream byteStream = new ByteArrayInputStream(bytes);
      AudioInputStream ais = AudioSystem.getAudioInputStream(byteStream);
      AudioInputStream resultStream = MediaUtility.convertStream(BROWSER_AUDIO_FORMAT, ais);

      if (resultStream == null) {
        log.error("cannot convert from " + ais.getFormat()+" to "+BROWSER_AUDIO_FORMAT);
        return null;
      }
      if (log.isDebugEnabled()) {
          log.debug("Converted to: "+resultStream.getFormat());
      }
      
      baos = new ByteArrayOutputStream();
      AudioSystem.write(resultStream, AudioFileFormat.Type.WAVE, baos);
      
      return baos.toByteArray();
    } catch (UnsupportedAudioFileException e) {
      throw new RuntimeException("Problem converting audio", e);
    } catch (IOException e) {
      throw new RuntimeException("Problem converting audio", e);
    }
  }
  
  /**
   * Bytes that already parse as an audio file are returned unchanged; only unparseable bytes are
   * treated as ciphertext and passed to the key store's decryptor. Without a key store, or with
   * null bytes, the stored value comes back as is.
   */
  public byte[] getDecryptedBytes(ServerKeyStore keyStore) {
    AudioFileFormat aff = getFormat();
    if (aff != null) {
      if (log.isDebugEnabled()) {
        log.debug("valid audio: " + aff);
      }
      return bytes;
    } 
    if (keyStore == null || bytes == null) {
      log.warn("Not detected valid audio format, but unable to decrypt");
      return bytes;
    }    
    log.debug("decrypting audio");
    MelneroDecryptor decryptor = keyStore.getDecryptor();
    try {
      return decryptor.rsaDecryptBytes(bytes);
    } catch (AESKeyDecryptionException e) {
      log.error("Problem decripting audio", e);
      throw new RuntimeException("Problem decrypting audio", e);
    }
  }
  
  public void setBytes(byte[] aBytes) {
    bytes = aBytes;
  }
  
  /**
   * Encodes the stored bytes as they are, without decrypting them.
   */
  public String getBase64() {
    byte[] b64 = Base64.encodeBase64(getBytes());
    return new String(b64);
  }

  public String getDecryptedBase64(ServerKeyStore keyStore) {
    byte[] b64 = Base64.encodeBase64(getDecryptedBytes(keyStore));
    return new String(b64);
  }

  public byte[] getZipped() {
    try
    {
      return BlobHelper.zipBytes(bytes);
    }
    catch(IOException ex) {
      throw new RuntimeException(ex.getMessage(), ex);
    }
  }

  /**
   * Replaces the stored bytes with the unzipped form of the argument; the mime type is left
   * unchanged.
   */
  public void setZipped(byte[] aBytes) {
    try {
      bytes = BlobHelper.unzipBytes(aBytes);
    }
    catch(IOException ex) {
      throw new RuntimeException(ex.getMessage(), ex);
    }
  }
  
  public String getMime() {
    return mime;
  }
  
  public void setMime(String aMime) {
    mime = aMime;
  }
  
  /**
   * Returns null rather than throwing when the bytes are null or not a recognised audio file,
   * which is what lets getDecryptedBytes use null as its signal to decrypt.
   */
  public AudioFileFormat getFormat() {
    try {
      ByteArrayInputStream stream = new ByteArrayInputStream(bytes);
      return AudioSystem.getAudioFileFormat(stream);
    } catch (Exception e) {
      log.warn("Error getting audio file format: "+e.getMessage());
    }
    return null;
  }
  
  /**
   * Reports only the byte count, never the content.
   */
  public String toString() {
    if (bytes == null) {
      return "[no audio]";
    }
    return bytes.length + " bytes";
  }
}
