package com.melnero.utility.velocity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

class VelocityTemplatesTest {

  @Test
  void templateStringsWithReferences() throws Exception {
    Map<String, Object> values = new HashMap<>();
    values.put("name", "Ann");
    values.put("greeting", "Hello $name");
    values.put("amount", 1234.5);
    // 1234.5 is spoken as "1 thousand 200 34 dollars and 50 cents".
    assertEquals("Dear Ann, you owe 1 thousand 200 34 dollars and 50 cents.",
        StringProcessor.process("Dear $name, you owe $utils.asCurrency($amount).", withUtils(values)));
    // A value holding a reference is evaluated too: $greeting gives "Hello $name", which gives
    // "Hello Ann".
    assertEquals("Hello Ann!", new OutputUtils(values).eval("$greeting!"));
    assertEquals("Hello Ann &amp; co", new OutputUtils(values).escapeXml("$greeting & co"));
    assertEquals("3 dollars and 5 cents", new OutputUtils().asCurrency("3.05"));
    assertEquals("200 mil dólares y 1 centavo", new OutputUtils().asUsCurrencyInEsp(200000.01));
    // The pattern "10-2" spaces out 10 digits, then "-", then 2. The last digit of each group is
    // wrapped in res:int.
    assertEquals("1 2 3 4 5 6 7 8 9 <res:int value=\"fi\">0</res:int>- 1 <res:int value=\"fi\">2</res:int>",
        new OutputUtils().spacedGrouped("123456789012", "10-2"));

    assertTrue(StringProcessor.needsReplacement("Hi ${name}"));
    assertFalse(StringProcessor.needsReplacement("Hi there"));
    assertTrue(StringProcessor.hasMacros("#if($a) x #end"));
    // The #set line is dropped, and every reference, quiet or with a call, becomes "X".
    assertEquals("Hi X, X", StringProcessor.replaceRefs("#set($a = 1)\nHi $name, $!x.y(2)", "X"));
  }

  private static Map<String, Object> withUtils(Map<String, Object> aValues) {
    Map<String, Object> map = new HashMap<>(aValues);
    map.put("utils", new OutputUtils());
    return map;
  }
}
