package com.melnero.utility.persistence;

import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.TimeUnit;

/** To support implicit conversion between strings and byte arrays and InputStreams
 */
public interface Cache {
  /**
   * In AbstractCache, overloads without a ttl use the default ttl and unit given at construction.
   */
  void put(String key, String value);
  void put(String key, byte[]value);
  void put(String key, byte[]value, long offset, long length);
  void put(String key, InputStream input) throws IOException;
  /**
   * In RedisCache, a ttl of zero or less, or a null unit, stores the value with no expiry.
   */
  void put(String key, String value, long ttl, TimeUnit ttlUnit);
  void put(String key, byte[]value, long ttl, TimeUnit ttlUnit);
  void put(String key, byte[]value, long offset, long length, long ttl, TimeUnit ttlUnit);
  void put(String key, InputStream input, long ttl, TimeUnit ttlUnit) throws IOException;
  // hash of value is the key
  String put(String value);
  // hash of value is the key
  String put(byte[]value);
  // hash of value is the key
  String put(byte[]value, int offset, int length);
  // hash of value is the key
  String put(InputStream input) throws IOException;
  // hash of value is the key
  String put(String value, long ttl, TimeUnit ttlUnit);
  // hash of value is the key
  String put(byte[]value, long ttl, TimeUnit ttlUnit);
  // hash of value is the key
  String put(byte[]value, long offset, long length, long ttl, TimeUnit ttlUnit);
  // hash of value is the key
  String put(InputStream input, long ttl, TimeUnit ttlUnit) throws IOException;
  
  // returns null if not exists
  String get(String key);
  // returns null if not exists
  byte[] getBytes(String key);
  // returns null if not exists
  InputStream getInputStream(String key);
  // returns null if not exists
  String get(String key, long ttl, TimeUnit ttlUnit);
  // returns null if not exists
  byte[] getBytes(String key, long ttl, TimeUnit ttlUnit);
  // returns null if not exists
  InputStream getInputStream(String key, long ttl, TimeUnit ttlUnit);
  
  /**
   * Must give the same result for the same content. The keyless puts return it as the key, so a
   * caller can recompute a key from the data.
   */
  String hash(String data);
  String hash(byte[]data);
  String hash(InputStream input) throws IOException;
  
  boolean keyExists(String key);
}
