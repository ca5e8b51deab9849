package com.melnero.utility.string;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melnero.utility.translate.BlobHelper;
import com.melnero.utility.translate.Csv;
import com.melnero.utility.velocity.OutputUtils;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

class StringsTest {

  @Test
  void stringEncoderRoundTrip() throws Exception {
    Map<String, Object> map = new HashMap<>();
    map.put("name", "Ann");
    map.put("ids", Arrays.asList(1L, 2L));
    // Equality after decoding needs the list to come back holding Long values, not Integer.
    String code = StringEncoder.encode(map);
    assertEquals(map, StringEncoder.decode(code));
    assertNull(StringEncoder.encode(null));
    assertThrows(IOException.class, () -> BlobHelper.unzipBytes("not gzip".getBytes()));
  }

  @Test
  void escapedDelimitersSurviveJoinAndSplit() {
    List<String> values = Arrays.asList("a,b", "c\\d", "", "e");
    String joined = EscapeString.toEscapedDelimitedString(values, ',', '\\');
    // Each ',' and '\' inside a value gets a preceding '\', and the empty value leaves ",,".
    assertEquals("a\\,b,c\\\\d,,e", joined);
    assertEquals(values, EscapeString.fromEscapedDelimitedString(joined, ',', '\\'));
    // Empty input gives an empty list, not a list with one empty string.
    assertEquals(Collections.emptyList(), EscapeString.fromEscapedDelimitedString("", ',', '\\'));
    assertArrayEquals(new String[] {"a,b", "c\\d", "", "e"}, Csv.escapedCsvToArray(joined));
  }

  @Test
  void translateUsesEscapedCsv() {
    // Both lists are escaped CSV. "\,,&" yields "," and "&", which map by position to ";" and
    // "and".
    assertEquals("1;2 and 3", new OutputUtils().translate("1,2 & 3", "\\,,&", ";,and"));
    // Lists of different lengths (2 and 1) must be rejected.
    assertThrows(IllegalArgumentException.class, () -> new OutputUtils().translate("x", "a,b", "c"));
  }

  @Test
  void sessionIdsCarryACheckSum() {
    String sid = SID.generateSessionId();
    assertTrue(SID.isValidSessionId(sid));
    // flip always changes the character: it writes 'z', or 'y' where 'z' already stands.
    assertFalse(SID.isValidSessionId(flip(sid, 3)));
    assertFalse(SID.isValidSessionId("abc"));
    String uid = SID.mergeSessionAndInteractionIds(sid, 42);
    assertTrue(SID.isValidSessionAndInteractionId(uid));
    assertEquals(sid, SID.extractSessionId(uid));
    assertEquals(42, SID.extractInteractionId(uid));
    assertFalse(SID.isValidSessionAndInteractionId(flip(uid, uid.length() - 8)));
    // A session id alone must not pass as a combined session and interaction id.
    assertFalse(SID.isValidSessionAndInteractionId(sid));

    String kube = KubeSID.generateSessionId();
    assertTrue(KubeSID.isValidSessionId(kube));
    assertFalse(KubeSID.isValidSessionId(flip(kube, kube.length() - 1)));
  }

  private static String flip(String aStr, int aIdx) {
    char c = aStr.charAt(aIdx);
    return aStr.substring(0, aIdx) + (c == 'z' ? 'y' : 'z') + aStr.substring(aIdx + 1);
  }

  @Test
  void keysAndQueryStrings() {
    String key = StringKey.makeKey("here! are some $bad ch@rs and more", 32);
    assertEquals(32, key.length());
    assertTrue(key.matches("[A-Za-z0-9_]+"), key);
    // Input shorter than the length is extended after an underscore.
    assertTrue(StringKey.makeKey("hi", 24).startsWith("hi_"));
    // A length of 19 is rejected, while 24 is accepted.
    assertThrows(IllegalArgumentException.class, () -> StringKey.makeKey("x", 19));

    Map<String, String> params = new LinkedHashMap<>();
    params.put("q", "a b");
    params.put("lang", "en");
    String query = StringUtil.convertMapToQueryString(params, true);
    // The space is encoded as '+', and LinkedHashMap keeps the pair order.
    assertEquals("q=a+b&lang=en", query);
    // Empty pairs and keys with empty values are dropped.
    assertEquals(Collections.singletonMap("k", "v"), StringUtil.convertStringToMap("k=v&&empty="));
    // Only the first '=' splits a pair, so "ab==" survives, and '+' decodes back to a space.
    assertEquals(Map.of("q", "a b", "lang", "en", "sig", "ab=="), StringUtil.convertStringToMap(query + "&sig=ab=="));
    // 7 characters: three from the front, "..", and two from the end.
    assertEquals("abc..yz", StringUtil.midTrunc("abcdefghijklmnopqrstuvwxyz", 7));
    // Both "\n" and "\r\n" end a line.
    assertEquals(Arrays.asList("b1", "b2"), StringUtil.grep("a\nb1\r\nb2", "^b"));
  }

}
