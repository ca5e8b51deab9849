package com.melnero.utility.string;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melnero.utility.collections.Bag;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.jupiter.api.Test;

class LanguageTest {

  @Test
  void countsNGramsAndComparesTexts() {
    // The four bigrams are "the cat", "cat saw", "saw the" and "the cat", which gives 3 distinct
    // ones with "the cat" twice.
    Bag<NGram> bigrams = NGramGenerator.genNGrams(2, "the cat saw the cat");
    assertEquals(3, bigrams.elems().size());
    assertEquals(2, bigrams.getCount(new NGram("the cat")));
    assertEquals(1, bigrams.getCount(new NGram("cat saw")));
    assertEquals(0, bigrams.getCount(new NGram("cat the")));
    // Non-unique means a count above 1, and the count is kept. Unique elements are those seen
    // once.
    assertEquals(Collections.singleton(new NGram("the cat")), bigrams.getNonUniqueElems().elems());
    assertEquals(2, bigrams.getNonUniqueElems().getCount(new NGram("the cat")));
    assertEquals(new HashSet<>(Arrays.asList(new NGram("saw the"), new NGram("cat saw"))), bigrams.getUniqueElems());

    // Identical texts must score 1 and texts with no words in common 0.
    assertEquals(1.0f, NGramGenerator.calcSimilarity(NGramGenerator.genAllNGrams("the cat sat"),
        NGramGenerator.genAllNGrams("the cat sat")), 1e-6);
    assertEquals(0.0f, NGramGenerator.calcSimilarity(NGramGenerator.genAllNGrams("the cat sat"),
        NGramGenerator.genAllNGrams("a dog ran")), 1e-6);
    float some = NGramGenerator.calcSimilarity(NGramGenerator.genAllNGrams("the cat sat"),
        NGramGenerator.genAllNGrams("the cat ran"));
    assertTrue(some > 0 && some < 1);
    // Leading, trailing and doubled spaces must not count as words.
    assertEquals(2, WordSequence.wordCount(" the  cat "));
    assertEquals(0, WordSequence.wordCount(""));
  }

  @Test
  void grammarAlternativesForCanonicalUtterances() {
    GrammarUtteranceGenerator gen = new GrammarUtteranceGenerator();
    // Set before generating, so "bill" comes out as (bill|invoice) wherever it occurs.
    gen.setAltGrammarWord("bill", "invoice");
    gen.generateGrammarUterances(new HashSet<>(Arrays.asList("pay my bill", "check my balance", "call 411")));

    assertEquals("((bill|invoice)|my (bill|invoice)|pay (bill|invoice)|pay my|pay my (bill|invoice))",
        gen.getGrammarForCanonUtter("pay my bill"));
    assertTrue(gen.getGrammarForCanonUtter("call 411").contains("(411|4_1_1|4 [hundred [and]] 11)"));
    // "my" occurs in both "pay my bill" and "check my balance".
    assertEquals(Collections.singleton("my"), gen.getAmbiguousPhrases());
    assertFalse(CanonicalUtteranceGenerator.isNumber("4 1 1"));
    // Each digit is spoken separately, and zero may also be said as "O".
    assertEquals("1 (O|0) (O|0) 1", GrammarUtteranceGenerator.numAsDigits(1001));
  }

  @Test
  void bagCanBeReadWhileAnotherThreadAdds() throws Exception {
    Bag<Integer> sizes = new Bag<>();
    AtomicReference<Throwable> failure = new AtomicReference<>();
    Thread adder = new Thread(() -> {
      // 200000 adds over 500 values give each value 400 occurrences.
      for (int i = 0; i < 200000; ++i) {
        sizes.add(i % 500);
      }
    });
    adder.start();
    try {
      // Reads race with the adder. Any exception is kept and checked only after join, so the adder
      // always finishes first.
      while (adder.isAlive()) {
        for (Integer size : sizes.elems()) {
          sizes.getCount(size);
        }
      }
    } catch (Throwable t) {
      failure.set(t);
    }
    adder.join();
    assertEquals(null, failure.get());
    assertEquals(400, sizes.getCount(7));
  }

}
