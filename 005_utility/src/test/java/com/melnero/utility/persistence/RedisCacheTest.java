package com.melnero.utility.persistence;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.IOUtils;
import org.junit.jupiter.api.Test;
import org.springframework.data.redis.connection.jedis.JedisConnectionFactory;
import org.springframework.data.redis.core.RedisTemplate;

/** Runs against a Redis server on 127.0.0.1:6379 (Debian's redis-server). */
class RedisCacheTest {

  @Test
  void valuesByKeyAndByHashExpireAfterTheirTtl() throws Exception {
    JedisConnectionFactory factory = new JedisConnectionFactory();
    factory.setHostName("127.0.0.1");
    factory.setPort(6379);
    // Outside a Spring context nothing else calls afterPropertiesSet, and the factory must be
    // initialised before it hands out connections.
    factory.afterPropertiesSet();
    RedisTemplate<String, byte[]> template = new RedisTemplate<>();
    template.setConnectionFactory(factory);
    RedisCache cache = new RedisCache(template, 1L, TimeUnit.MINUTES, "UTF-8");
    try {
      // The random suffix keeps keys from parallel or earlier runs apart.
      String key = "test-" + UUID.randomUUID();
      // The non-ASCII characters check that the "UTF-8" charset given to the cache is used both
      // ways.
      cache.put(key, "grüße");
      assertEquals("grüße", cache.get(key));
      assertTrue(cache.keyExists(key));
      cache.put(key, "hallo");
      assertEquals("hallo", cache.get(key));

      byte[] data = ("stream " + key).getBytes();
      // A stream is stored under the hash of its content, so the returned key must equal
      // hash(data).
      String hashKey = cache.put(new ByteArrayInputStream(data));
      assertEquals(cache.hash(data), hashKey);
      assertArrayEquals(data, IOUtils.toByteArray(cache.getInputStream(hashKey)));
      String partKey = key + "-part";
      // "stream " is 7 bytes, so offset 7 and length 4 take the first four characters of the key,
      // which is "test".
      cache.put(partKey, data, 7L, 4L);
      assertEquals(key.substring(0, 4), cache.get(partKey));
      // Bytes 7 to 10. Both put overloads must return the hash of just this slice.
      byte[] part = Arrays.copyOfRange(data, 7, 11);
      assertEquals(cache.hash(part), cache.put(data, 7, 4));
      assertEquals(cache.hash(part), cache.put(data, 7L, 4L, 1L, TimeUnit.MINUTES));
      assertArrayEquals(part, cache.getBytes(cache.hash(part)));

      String shortKey = key + "-short";
      cache.put(shortKey, "brief", 1L, TimeUnit.SECONDS);
      // 2.5 s leaves margin over the 1-second TTL. A shorter sleep may still find the key.
      Thread.sleep(2500);
      assertFalse(cache.keyExists(shortKey));
      assertNull(cache.get(shortKey));
    } finally {
      factory.destroy();
    }
  }

  @Test
  void captureStreamHandsBytesToItsProxy() throws Exception {
    List<byte[]> parts = new ArrayList<>();
    // A one-element array, because the anonymous class can only capture effectively final locals.
    boolean[] closed = {false};
    StreamCaptureProxy proxy = new StreamCaptureProxy() {
      @Override public String getId() {
        return "cap-1";
      }

      @Override public void append(int aByte) {
        parts.add(new byte[] {(byte) aByte});
      }

      @Override public void append(byte[] aBytes) {
        parts.add(aBytes);
      }

      @Override public void close() {
        closed[0] = true;
      }

      @Override public void discard() {
      }
    };
    CaptureStream out = new CaptureStream(proxy);
    out.write('a');
    // Only offsets 1 and 2 of "xbcx" may reach the proxy, so the pieces join to "a" + "bc".
    out.write("xbcx".getBytes(), 1, 2);
    out.close();
    ByteArrayOutputStream all = new ByteArrayOutputStream();
    for (byte[] part : parts) {
      all.write(part);
    }
    assertEquals("abc", all.toString());
    assertTrue(closed[0]);
    assertEquals("CaptureStream[cap-1]", out.toString());
  }
}
