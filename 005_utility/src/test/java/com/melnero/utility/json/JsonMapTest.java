package com.melnero.utility.json;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.json.simple.JSONObject;
import org.junit.jupiter.api.Test;

class JsonMapTest {

  /**
   * A minimal JsonSerializable for the list conversions below.
   */
  static final class Point implements JsonSerializable {
    final int x;

    Point(int aX) {
      x = aX;
    }

    @Override
    public DBObject toDBObject() {
      return new BasicDBObject("x", x);
    }
  }

  @Test
  void pathsConversionsAndTruncation() throws Exception {
    JSONMap map = new JSONMap("{\"a\":\"2011-06-15 23:10\",\"b1\":{\"c1\":2},\"b2\":[{\"c2\":\"v\"}]}");
    // Dotted paths walk nested objects, and numbers come back as strings.
    assertEquals("2", map.getValue("b1.c1"));
    assertNull(map.getValue("b1.c9"));
    // Paths do not descend into arrays; elements are reached through getArray and the static
    // getValue.
    assertNull(map.getValue("b2.c2"));
    assertEquals("v", JSONMap.getValue((JSONObject) map.getArray("b2").get(0), "c2"));
    assertEquals(2011, map.getDateTime("a", "yyyy-MM-dd HH:mm").getYear());

    assertEquals(Integer.valueOf(12), JsonUtils.asInteger("12"));
    // Leading spaces and zeros are accepted.
    assertEquals(Double.valueOf(7.5), JsonUtils.asDouble(" 007.5"));
    assertTrue(JsonUtils.asBoolean("yes"));
    Map<String, Object> nested = new LinkedHashMap<>();
    nested.put("in", Map.of("k", 1));
    // Nested maps are converted to DBObject as well.
    assertEquals(1, ((DBObject) JsonUtils.mapToDBObject(nested).get("in")).get("k"));
    List<Point> points = Arrays.asList(new Point(1), new Point(2));
    assertEquals(2, JsonUtils.convertToDBList(points).size());
    List<DBObject> back = JsonUtils.convertToList(JsonUtils.convertToDBList(points));
    assertEquals(2, back.get(1).get("x"));

    Date date = JsonUtils.convertUtcStringToDate("2020-01-02T03:04:05.006Z");
    // The round trip keeps the milliseconds and the Z suffix.
    assertEquals("2020-01-02T03:04:05.006Z", JsonUtils.convertDateToUtcString(date));

    String longJson = "{\"id\":\"abc\",\"text\":\"" + "x".repeat(300) + "\"}";
    String cut = JsonUtils.truncateJson(longJson, 100);
    // The result may run slightly past the limit (10 characters of slack), but it stays parseable
    // and keeps short fields like id.
    assertTrue(cut.length() <= 110, cut);
    assertEquals("abc", BasicDBObject.parse(cut).get("id"));
  }

  @Test
  void mapsSurviveSerializationAndParseConcurrently() throws Exception {
    String json = "{\"a\":{\"b\":[1,2,3],\"c\":\"x y z\"},\"d\":true}";
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
      // JSONMap must be Serializable and still answer path lookups after being read back.
      out.writeObject(new JSONMap(json));
    }
    JSONMap back = (JSONMap) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
    assertEquals("x y z", back.getValue("a.c"));

    ExecutorService pool = Executors.newFixedThreadPool(4);
    try {
      List<Future<?>> runs = new ArrayList<>();
      // Four threads each parse 2000 times to expose parsing state shared between instances;
      // run.get rethrows any assertion failure from a worker.
      for (int t = 0; t < 4; t++) {
        runs.add(pool.submit(() -> {
          for (int i = 0; i < 2000; i++) {
            assertEquals("x y z", new JSONMap(json).getValue("a.c"));
          }
          return null;
        }));
      }
      for (Future<?> run : runs) {
        run.get();
      }
    } finally {
      pool.shutdown();
    }
  }
}
