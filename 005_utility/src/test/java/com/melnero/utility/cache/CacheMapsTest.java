package com.melnero.utility.cache;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.junit.jupiter.api.Test;

class CacheMapsTest {

  @Test
  void leastRecentlyUsedEntriesLeave() {
    CacheMap<String, Integer> cache = new CacheMap<>(2);
    cache.put("a", 1);
    cache.put("b", 2);
    // Reading "a" makes it the most recently used entry, so adding "c" evicts "b" instead.
    cache.get("a");
    cache.put("c", 3);
    assertTrue(cache.containsKey("a"));
    assertFalse(cache.containsKey("b"));
    // The report names each cache by its generic types along with its current size.
    assertTrue(CacheMap.getCacheSizeReport().contains("CacheMap<String,Integer> 2 elements"));

    BiDirCacheMap<String, String> bidir = new BiDirCacheMap<>(2);
    bidir.put("1", "one");
    bidir.put("2", "two");
    // The third put exceeds capacity 2 and evicts "1", which also removes "one" from the reverse
    // direction.
    bidir.put("3", "three");
    assertEquals("3", bidir.getReverse("three"));
    assertNull(bidir.getReverse("one"));
    bidir.remove("2");
    assertNull(bidir.getReverse("two"));
    // Putting key "3" again drops its old reverse mapping. The putAll below must do the same for
    // "drei".
    bidir.put("3", "drei");
    assertNull(bidir.getReverse("three"));
    bidir.putAll(Map.of("3", "tres"));
    assertNull(bidir.getReverse("drei"));
  }

  @Test
  void timedOutEntriesLeaveAndMethodsAreCached() throws Exception {
    LRUCacheWithTimeout<String, String> lru = new LRUCacheWithTimeout<>(3, 1);
    lru.put("a", "A");
    lru.put("b", "B");
    assertEquals("A", lru.get("a"));
    // 1300 ms outlasts the timeout of 1 given above, so "a" and "b" have expired by the next put.
    Thread.sleep(1300);
    lru.put("c", "C");
    assertEquals(1, lru.size());
    assertNull(lru.get("a"));
    lru.put("d", "D");
    lru.put("e", "E");
    // The fourth live entry goes over capacity 3 and evicts the oldest one, "c".
    lru.put("f", "F");
    assertEquals(3, lru.size());
    assertFalse(lru.contains("c"));
    // put returns the previous value, as Map.put does.
    assertEquals("F", lru.put("f", "F2"));
    assertTrue(lru.contains("d"));

    MethodCache cache = MethodCache.getInstance();
    assertSame(String.class, cache.getClass("java.lang.String"));
    // Both calls return the same Method instance, so the second one is served from the cache.
    assertSame(cache.getMethod(String.class, "substring", new Class[] {int.class}),
        cache.getMethod(String.class, "substring", new Class[] {int.class}));
    // An unknown class name comes out as IllegalArgumentException.
    assertThrows(IllegalArgumentException.class, () -> cache.getClass("no.such.Type"));
  }
}
