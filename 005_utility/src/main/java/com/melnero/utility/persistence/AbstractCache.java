/*
 * Implements every Cache overload on top of three abstract operations: storing bytes under a key
 * with a TTL, reading bytes by key with a TTL, and testing a key. Overloads without a TTL pass
 * defaultTTL and defaultTimeUnit, strings go through charset in both directions, and streams are
 * first read fully into arrays. Puts without a key use the SHA-256 hex digest of the value as the
 * key and return it, so equal values map to the same key.
 */
package com.melnero.utility.persistence;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.IOUtils;

public abstract class AbstractCache implements Cache {
  protected final Charset charset;
  protected final long defaultTTL;
  protected final TimeUnit defaultTimeUnit;
  
  public AbstractCache(long defaultTTL, TimeUnit aTimeUnit, String encoding) {
    this.defaultTTL = defaultTTL;
    this.defaultTimeUnit = aTimeUnit;
    // Charset.forName throws for an unknown or unsupported encoding name, so a bad encoding fails
    // here rather than on the first put or get.
    charset = Charset.forName(encoding);
  }
  @Override
  public String put(String value, long ttl, TimeUnit ttlUnit) {
    // hash(String) digests the string's UTF-8 bytes whatever charset is, while the stored bytes
    // come from charset in put(key, String, ...).
    String key = hash(value);
    put(key, value, ttl, ttlUnit);
    return key;
  }

  @Override
  public String put(String value) {
    String key = hash(value);
    put(key, value, defaultTTL, defaultTimeUnit);
    return key;
  }
  @Override
  abstract public void put(String key, byte[] value, long ttl, TimeUnit ttlUnit);
  @Override
  public String put(byte[] value, long ttl, TimeUnit ttlUnit) {
    String key = hash(value);
    put(key, value, ttl, ttlUnit);
    return key;
  }
  @Override
  public String put(byte[] value) {
    String key = hash(value);
    put(key, value, defaultTTL, defaultTimeUnit);
    return key;
  }

  @Override
  public String put(byte[] value, int offset, int length) {
    return put(value, offset, length, defaultTTL, defaultTimeUnit);
  }
  
  @Override
  public String put(InputStream input) throws IOException {
    return put(input, defaultTTL, defaultTimeUnit);
  }
  @Override
  public String put(InputStream input, long ttl, TimeUnit ttlUnit) throws IOException {
    // The stream is read to its end so that the same bytes are hashed and stored. It is not closed
    // here, so the caller still owns it.
    byte[]data = IOUtils.toByteArray(input);
    String key = hash(data);
    put(key, data, ttl, ttlUnit);
    return key;
  }

  @Override
  public void put(String key, InputStream input, long ttl, TimeUnit ttlUnit) throws IOException {
    byte[]value = IOUtils.toByteArray(input);
    put(key, value, ttl, ttlUnit);
  }

  @Override
  abstract public byte[] getBytes(String key, long ttl, TimeUnit ttlUnit);
  @Override
  public void put(String key, String value) {
    put(key, value, defaultTTL, defaultTimeUnit);
  }
  @Override
  public void put(String key, byte[] value) {
    put(key, value, defaultTTL, defaultTimeUnit);
  }
  @Override
  public void put(String key, InputStream input) throws IOException {
    put(key, input, defaultTTL, defaultTimeUnit);
  }
  @Override
  public String get(String key) {
    return get(key, defaultTTL, defaultTimeUnit);
  }
  @Override
  public byte[] getBytes(String key) {
    return getBytes(key, defaultTTL, defaultTimeUnit);
  }
  @Override
  public InputStream getInputStream(String key) {
    return getInputStream(key, defaultTTL, defaultTimeUnit);
  }

  @Override
  public String hash(String data) { return DigestUtils.sha256Hex(data); }
  
  @Override
  public String hash(byte[] data) { return DigestUtils.sha256Hex(data); }

  @Override
  public String hash(InputStream input) throws IOException { return DigestUtils.sha256Hex(input); }

  @Override
  abstract public boolean keyExists(String key);

  @Override
  public void put(String key, byte[] value, long offset, long length) {
    this.put(key, value, offset, length, defaultTTL, defaultTimeUnit);
  }
  
  @Override
  public void put(String key, byte[] value, long offset, long length, long ttl,
      TimeUnit ttlUnit) {
    // The interface method declares no checked exception, so any IOException is wrapped in a
    // RuntimeException.
    try (ByteArrayInputStream bais = new ByteArrayInputStream(value)) {
      try (ByteArrayOutputStream baos = new ByteArrayOutputStream()) {
        // copyLarge skips offset bytes, then copies at most length bytes and stops at the end of
        // value. With a 10-byte value, offset 8 and length 4, only 2 bytes are stored.
        IOUtils.copyLarge(bais, baos, offset, length);
        this.put(key, baos.toByteArray(), ttl, ttlUnit);
      }
    } catch (IOException e) {
      throw new RuntimeException(e);
    }
  }
  
  @Override
  public String put(byte[] value, long offset, long length, long ttl,
      TimeUnit ttlUnit) {
    // Arrays.copyOfRange pads with zeros past the end of value. With 10 bytes, offset 8 and length
    // 4, the copy is 2 data bytes plus 2 zeros, and that copy is hashed and stored. An offset
    // beyond the array throws.
    byte[] data = Arrays.copyOfRange(value, (int) offset, (int) (offset + length));
    String key = hash(data);
    put(key, data, ttl, ttlUnit);
    return key;
  }

  @Override
  public void put(String key, String value, long ttl, TimeUnit ttlUnit) {
    put(key, value.getBytes(charset), ttl, ttlUnit);
  }
  @Override
  public String get(String key, long ttl, TimeUnit ttlUnit) {
    byte[] value = getBytes(key, ttl, ttlUnit);
    // A null from getBytes means the key is absent, and it is returned as null rather than
    // decoded.
    return value == null ? null : new String(value, charset);
  }
  @Override
  public InputStream getInputStream(String key, long ttl, TimeUnit ttlUnit) {
    byte[] value = getBytes(key, ttl, ttlUnit);
    return value == null ? null : new ByteArrayInputStream(value);
  }
}
