/*
 * Stores byte values in Redis through a Spring RedisTemplate and supplies the storage primitives
 * and key check that AbstractCache builds on. A positive TTL with a non-null unit sets an expiry
 * after a write, and on a read it pushes the expiry forward, so keys that keep being read stay
 * alive. main wires a pooled Jedis connection factory into a template and builds a cache from it.
 */
package com.melnero.utility.persistence;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;
import org.springframework.data.redis.connection.jedis.JedisConnectionFactory;
import org.springframework.data.redis.core.RedisTemplate;

public class RedisCache extends AbstractCache {
  
  private final Logger logger = Logger.getLogger(RedisCache.class.getSimpleName());
  
  
  private final RedisTemplate<String,byte[]> rt;
  
  public RedisCache(RedisTemplate<String,byte[]> aRedisTemplate, long defaultTTL, TimeUnit aTimeUnit, String encoding) {
    super(defaultTTL, aTimeUnit, encoding);
    this.rt = aRedisTemplate;
    // The template must already have a connection factory. Initialising it here lets a template
    // built outside a Spring container be used directly.
    this.rt.afterPropertiesSet();
  }

  @Override
  public void put(String key, byte[]value, long ttl, TimeUnit ttlUnit) {
    rt.opsForValue().set(key, value);
    if (logger.isInfoEnabled()) {
      logger.info(String.format("value stored with key=%s", key));
    }
    // Redis SET drops any earlier expiry, so a put with ttl <= 0 or a null unit leaves the key
    // with no expiry at all.
    if (ttlUnit == null || ttl <= 0) return;
    rt.expire(key, ttl, ttlUnit);
    if (logger.isInfoEnabled()) {
      logger.info(String.format("set expiration of key %s to %,d %s", key, ttl, ttlUnit.toString()));
    }
  }
  
  @Override
  public byte[] getBytes(String key, long ttl, TimeUnit ttlUnit) {
    byte[] value = rt.opsForValue().get(key);
    // With a TTL of 1 minute, each read makes the key expire one minute after that read. A read
    // with ttl <= 0 leaves the expiry as it was.
    if (ttl <= 0 || ttlUnit == null) return value;
    rt.expire(key, ttl, ttlUnit);
    if (logger.isInfoEnabled()) {
      logger.info(String.format("reset expiration of key %s to %,d %s", key, ttl, ttlUnit.toString()));
    }
    return value;
  }
  
  @Override
  public boolean keyExists(String key) { return rt.hasKey(key); }

  public static void main(String[] args) throws FileNotFoundException, IOException, InterruptedException {
    
    JedisConnectionFactory factory = new JedisConnectionFactory();
    factory.setTimeout(10000);
    factory.setUsePool(true);
    factory.setHostName("node01.cache.example");
    factory.setPort(30844);
    factory.setDatabase(0);
    factory.afterPropertiesSet();
    @SuppressWarnings("rawtypes")
    RedisTemplate<String,byte[]> rt = new RedisTemplate();
    rt.setConnectionFactory(factory);
    new RedisCache(rt, 1L, TimeUnit.MINUTES, "UTF-8");
    String key = null;
    String value = null;
    byte[] data = null;
    InputStream is = null;
    
    System.out.println(Charset.defaultCharset());
  }
}
