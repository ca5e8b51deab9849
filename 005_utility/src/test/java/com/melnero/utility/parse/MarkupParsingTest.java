package com.melnero.utility.parse;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melnero.utility.obj.NameValue;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

class MarkupParsingTest {

  @Test
  void markupTagsAndAttributes() {
    String ssml = "<speak>Hello,\n  <break time=\"2s\"/> <emphasis level=\"strong\">world</emphasis></speak>";
    // Tags are dropped and runs of whitespace, newline included, become one space.
    assertEquals("Hello, world", ParseMarkup.removeTags(ssml));
    assertArrayEquals(new String[] {"<break time=\"2s\"/>"}, ParseMarkup.getSingleTags(ssml));
    assertArrayEquals(new String[] {"<speak>", "<emphasis level=\"strong\">"}, ParseMarkup.getOpenTags(ssml));
    // Each list keeps document order.
    assertArrayEquals(new String[] {"</emphasis>", "</speak>"}, ParseMarkup.getCloseTags(ssml));
    assertEquals("strong", ParseMarkup.getAttributeVal("<emphasis level=\"strong\">", "level"));
    assertNull(ParseMarkup.getAttributeVal("<emphasis level=\"strong\">", "pitch"));
    assertEquals("emphasis", ParseMarkup.tagName("</emphasis>"));
    assertEquals("break", ParseMarkup.tagName("<break/>"));
    // The whole pair and its content are replaced, and other tags stay.
    assertEquals("* line<br/>", ParseMarkup.replaceTagPair("<b>bold</b> line<br/>", "b", "*"));
    // Tag names match regardless of case, and coalesceSpaces folds the newline and indentation
    // into one space.
    assertEquals("<speak>Hello, <break time=\"2s\"/> *</speak>",
        ParseMarkup.replaceTagPair(ParseMarkup.coalesceSpaces(ssml), "EMPHASIS", "*"));
  }

  @Test
  void grammarTagsWithValuesAndReferences() {
    String grxml = "<?xml version=\"1.0\"?>\n<grammar><rule id=\"yes\"><item>yes<tag>answer=\"yes\" conf=\"high\"</tag></item>"
        + "<item>sure<tag>answer=\"yes\" conf=\"high\"</tag></item><item>no<tag>answer=\"no\"</tag></item></rule></grammar>";
    QuickGrammarParser parser = new QuickGrammarParser(grxml);
    // Two of the three tags hold equal values, so they count once.
    assertEquals(2, parser.getTags().size());
    assertTrue(parser.getTags().contains(new Tag("<tag>answer=\"no\"</tag>")));
    assertEquals(Arrays.asList(new NameValue("answer", "yes"), new NameValue("conf", "high")),
        new Tag("answer=\"yes\" conf=\"high\"").getValues());

    // GSL text with braced tags is parsed too.
    QuickGrammarParser gsl = new QuickGrammarParser(";GSL2.0\n.Main [ (yes) {<answer \"yes\">} (no) {<answer \"no\">} ]");
    assertEquals(2, gsl.getTags().size());
    // Text that is neither grammar form is rejected.
    assertThrows(RuntimeException.class, () -> new QuickGrammarParser("plain text"));

    RefAwareTag ref = new RefAwareTag("<tag>city=place.city; state=\"TX\"</tag>");
    assertTrue(ref.containsRefs());
    // A reference splits at the dot into name and value, and a quoted value is not a reference.
    assertEquals(new NameValue("place", "city"), RefAwareTag.parseRef(ref.getValues().get(0)));
    assertFalse(RefAwareTag.isRef(ref.getValues().get(1)));
    assertEquals("sure", new TagWithUtterance("<tag>answer=\"yes\"</tag>", "sure").getUtterance());
  }
}
