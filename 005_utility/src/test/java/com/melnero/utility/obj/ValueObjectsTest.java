package com.melnero.utility.obj;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melnero.utility.log.TimestampedSysOut;
import com.melnero.utility.parse.Tag;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import org.junit.jupiter.api.Test;

class ValueObjectsTest {

  @Test
  void httpParamEncodesAndKeepsTheOriginal() {
    HttpParam param = new HttpParam("q", "a b&c");
    // The value is stored URL-encoded (space becomes '+', & becomes %26), and getDecoded gives
    // back the original.
    assertEquals("a+b%26c", param.getValue());
    assertEquals(new NameValue("q", "a b&c"), param.getDecoded());
    param.setValue("x=y");
    assertEquals("x%3Dy", param.getValue());
    assertEquals("x=y", param.getOrigValue());
    // Equality and hashCode follow the name and the original value.
    assertEquals(new HttpParam("q", "x=y"), param);
    assertEquals(new HttpParam("q", "x=y").hashCode(), param.hashCode());
    assertNotEquals(new NameValue("q", "x=y"), new NameValue("q", "x=z"));
    assertNotEquals(new NameValue("p", "x=y"), new NameValue("q", "x=y"));
  }

  @Test
  void hashFoldsBytesIntoTwentyHexDigits() {
    // The two input bytes fill the first four hex digits, and the other sixteen stay zero.
    assertEquals("9c050000000000000000", HashUtil.hash(new byte[] {(byte) 0x9c, 5}));
  }

  @Test
  void timestampsGiveTheHourOfTheDay() {
    TimeZone zone = TimeZone.getDefault();
    PrintStream sysOut = System.out;
    ByteArrayOutputStream printed = new ByteArrayOutputStream();
    try {
      // a zone where it is now 13 o'clock (14 if the hour turns meanwhile)
      TimeZone.setDefault(new SimpleTimeZone((13 - ZonedDateTime.now(ZoneOffset.UTC).getHour()) * 3600000, "PM"));
      System.setOut(new PrintStream(printed));
      TimestampedSysOut.println("x");
    } finally {
      // The default zone and System.out are shared by the whole JVM, so both are restored even on
      // failure.
      System.setOut(sysOut);
      TimeZone.setDefault(zone);
    }
    assertTrue(printed.toString().matches("\\S+ 1[34]:\\d\\d:[\\d.]+ x\\s*"), printed.toString());
  }

  @Test
  void tagsWithTheSameValuesAreEqual() {
    Tag tag = new Tag("<slot=\"city\" value=\"Boston\">");
    // Index 1 is the second attribute; the surrounding angle brackets are optional, as the next
    // line shows.
    assertEquals(new NameValue("value", "Boston"), tag.getValues().get(1));
    assertEquals(new Tag("slot=\"city\" value=\"Boston\""), tag);
    assertEquals(new Tag("slot=\"city\" value=\"Boston\"").hashCode(), tag.hashCode());
    assertNotEquals(new Tag("slot=\"city\" value=\"Austin\""), tag);
  }

  @Test
  void flatDataStackLooksUpFromTheTopDown() {
    DataMap app = new DataMap("app");
    app.put("Lang", "en");
    app.put("user", "ann");
    DataMap page = new DataMap("page");
    page.put("lang", "fr");
    DataMap field = new DataMap("field");
    field.put("name", "city");
    DataStack stack = new DataStack(Arrays.asList(app, page, field));

    // Lookup ignores case, and the top map wins: page's "lang" hides app's "Lang". A separate flat
    // stack keeps the put below out of this check.
    assertEquals("fr", new FlatDataStack("flat", stack).get("LANG"));
    FlatDataStack flat = new FlatDataStack("flat", stack);
    flat.put("user", "bob");
    assertEquals("bob", flat.getStr("User"));
    // Keys are lower-cased, and keys shared across maps appear once.
    assertEquals(new java.util.HashSet<>(Arrays.asList("lang", "user", "name")), flat.keySet());
    assertEquals(3, flat.size());
    // getLocals holds only what was put on the flat stack itself.
    assertEquals(Collections.singletonMap("user", "bob"), flat.getLocals());

    assertEquals(page, stack.getLastByType("page", "app"));
    assertEquals(null, stack.getLastByType("app", "page"));
    assertEquals(Arrays.asList(field), stack.getAfterType("page"));
    assertEquals(0, stack.getAfterType("none").size());
    // The position counts from 1.
    assertEquals(app, stack.getNthByType("app", 1));
    // toJson lower-cases keys, sorts them, escapes < and > as entities, and leaves numbers
    // unquoted.
    assertEquals("{\"lang\":\"&lt;en&gt;\", \"n\":2}", jsonOf("Lang", "<en>", "n", 2));
    // Backslash, tab and carriage return are escaped.
    assertEquals("{\"n\":2, \"p\":\"C:\\\\a\\tb\\r\"}", jsonOf("p", "C:\\a\tb\r", "n", 2));
  }

  private static String jsonOf(String aK1, String aV1, String aK2, int aV2) {
    DataMap map = new DataMap();
    map.put(aK1, aV1);
    map.put(aK2, aV2);
    return map.toJson();
  }

  @Test
  void nameCountsSortByCountThenName() {
    List<NameCount> list = new ArrayList<>(Arrays.asList(
        new NameCount("b", 1), new NameCount("a", 1), new NameCount("c", 5)));
    Collections.sort(list);
    // Higher counts come first, ties go by name, and toString prints name, tab, count.
    assertEquals("[c\t5, a\t1, b\t1]", list.toString());
  }

  @Test
  void selectChoiceAndFlagSetCopies() {
    SelectChoice choice = new SelectChoice("NY");
    choice.setName("New York");
    choice.setSelected(true);
    // The DBObject round trip keeps the value, the name and the selected flag.
    SelectChoice back = new SelectChoice(choice.toDBObject());
    assertEquals(choice, back);
    assertEquals(true, back.isSelected());
    // Without setName, the name is the value.
    assertEquals("NY", new SelectChoice("NY").getName());

    FlagSet flags = new FlagSet();
    flags.setFlag("seen", true);
    // The copy is independent of the original, and an unknown flag reads false.
    FlagSet copy = new FlagSet(flags);
    assertEquals(flags, copy);
    copy.setFlag("seen", false);
    assertEquals(true, flags.getFlag("seen"));
    assertEquals(false, copy.getFlag("never"));
  }

}
