/*
 * Builds speech-grammar rules for a fixed set of canonical utterances, each alternating between
 * the phrases that single it out from the others. Configure the ambiguous, optional and
 * alternative words through the setters first, then call generateGrammarUterances. That method
 * normalizes the utterances, counts their n-grams into bags, and stores one rule per utterance. In
 * each rule, word drops and n-grams that occur only once become alternatives, and numbers gain
 * spoken forms. Optional words then become [w] and words with alternatives become (w|alt).
 */
package com.melnero.utility.string;

import com.melnero.utility.collections.Bag;
import com.melnero.utility.collections.BoundedFIFO;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

public class GrammarUtteranceGenerator {

    /**
     * Keys are normalized utterances, so getGrammarForCanonUtter must normalize before looking up.
     */
    private final Map<String, String> canon2GrammarUtter = new HashMap<>();
    /**
     * Maps a word to its alternatives; each put replaces any alternatives set earlier for that
     * word.
     */
    private final Map<String, String[]> grAltWords = new HashMap<>();
    /**
     * Tokens are lowercased before being compared with this set.
     */
    private final Set<String> optionalWords = new HashSet<>();
    /**
     * Words that are allowed to stand alone as alternatives even though several utterances share
     * them.
     */
    private final Set<String> acceptableAmbiguousWords = new HashSet<>();

    /**
     * Turns commas and semicolons into spaces and collapses double spaces, e.g. "yes, please"
     * becomes "yes  please" and then "yes please".
     */
    private static String normalize(String s) {
    	String n = s.replaceAll(",", " ").replaceAll("  ", " ");
    	n = n.replaceAll(";", " ").replaceAll("  ", " ");
    	return n;
    }
    
    public String getGrammarForCanonUtter(String canonUtter) {
    	return canon2GrammarUtter.get(normalize(canonUtter));
    }
    
    public void setAcceptableAmbiguousWord(String ambig) {
    	acceptableAmbiguousWords.add(ambig);
    }
    
    /**
     * Wraps the single alternative in a one-element array, replacing any earlier alternatives for
     * the same word.
     */
    public void setAltGrammarWord(String original, String alt) {
    	String[] alts = new String[1];
    	alts[0] = alt;
    	grAltWords.put(original, alts);
    }
    	
    public void setAltGrammarWord(String original, String[] alt) {
    	grAltWords.put(original, alt);
    }

    public void setOptionalGrammarWord(String optional) {
    	optionalWords.add(optional);
    }
    
    /**
     * genGrammar reads the setter-filled sets and the bags, so the setters must run before this
     * call and the bags must be built before the loop.
     */
    public void generateGrammarUterances(Set<String> canonicalUtterances) {

    	Set<String> normalized = new HashSet<>();
    	for (String s : canonicalUtterances) {
    		normalized.add(normalize(s));
    	}

        // Replacing the bags here means phrase uniqueness is judged only against this set of
        // utterances.
        nGramWordBags = NGramGenerator.genAllNGramsFromStrings(normalized);
        
        for (String string : normalized) {
			canon2GrammarUtter.put(string, genGrammar(string));
		}
    }

    /**
     * Element n-1 holds the bag of n-word n-grams; it stays null until generateGrammarUterances
     * runs.
     */
    private List<Bag<NGram>> nGramWordBags = null;

    /**
     * Needs generateGrammarUterances to have run, because it walks nGramWordBags.
     */
    public void dump() {
        System.out.println("DUMP BAGS");
        int n = 0;
        for (Bag<NGram> bag : nGramWordBags) {
            n++;
            System.out.println("" + n + "-grams");

            System.out.println("unique");
            Set<NGram> unique = bag.getUniqueElems();
            for (NGram us : unique) {
                us.length();
                System.out.println("\t" + us);
            }

            System.out.println("non-unique");
            Bag<NGram> nonUnique = bag.getNonUniqueElems();
            Collection<NGram> elems = nonUnique.elems();
            for (NGram elem : elems) {
                elem.length();
                int cnt = nonUnique.getCount(elem);
                boolean todo = true;
                System.out.println("\t" + elem + "\t#" + cnt);
            }
        }
    }

    /**
     * Collects the whole text of every n-gram counted more than once in any bag, sorted by the
     * TreeSet.
     */
    public Set<String> getAmbiguousPhrases() {
        Set<String> res = new TreeSet<>();
        for (Bag<NGram> bag : nGramWordBags) {
            Bag<NGram> nonUnique = bag.getNonUniqueElems();
            Collection<NGram> elems = nonUnique.elems();
            for (NGram elem : elems) {
                res.add(elem.getWholeSentence());
            }
        }
        return res;
    }

    /**
     * Starts the rule with any acceptable ambiguous words, then adds distinguishing phrases for
     * each n up to the number of bags. For example, unique phrases "play red" and "red song" for
     * "play red song" give "(play red|play red song|red song)" in TreeSet order. Number expansion,
     * optional words and alternative words are applied afterwards.
     */
    private String genGrammar(String baseCanonUtter) {

        Set<String> ambig = new HashSet<>();
        String[] cuWords = baseCanonUtter.split(" ");
        for (String w : cuWords) {
        	if (acceptableAmbiguousWords.contains(w)) {
        		ambig.add(w);
        	}
        }

        StringBuilder gr = new StringBuilder();
        
        // The group is left open without ")" so that the phrases below can continue it after
        // further "|".
        if (!ambig.isEmpty()) {
        	for (String a : ambig) {
	    		if (gr.length()==0) { 
	    			gr.append("("+a); 
	    			continue; 
				}
	    		gr.append("|"+a);
	    	}        	
        }
        
        Set<String> grammarReadyPhrases = new TreeSet<>();

        for (int n = 1; n <= nGramWordBags.size(); n++) {

            String[] phrases = getUniqueNGrams(n, baseCanonUtter);

            if (phrases != null) {
                // When the only distinguishing phrase is the utterance itself, there are no
                // shorter alternatives to add.
                if (phrases.length == 1 && baseCanonUtter.equals(phrases[0])) {
                    // no action
                } else {
                    
                	// The full utterance is kept as an alternative only when no ambiguous word has
                	// opened the group.
                	if (gr.length()==0) { 
                    	grammarReadyPhrases.add(altsForNumIfApplicable(baseCanonUtter)); 
                	}
                    
                    for (String w : phrases) {
                        grammarReadyPhrases.add(altsForNumIfApplicable(w));
                    }
                }
            }
        }

        for (String ph : grammarReadyPhrases) {
            if (gr.length()==0) { 
            	gr.append("("+ph); 
            	continue; 
        	}
            gr.append("|"+ph);
        }
        
        // no alternatives found: use the utterance itself
        if (gr.length()==0) {
        	gr.append(altsForNumIfApplicable(baseCanonUtter));
       	} else {
        	// Closes the group that was opened by either the ambiguous words or the first phrase.
        	gr.append(')');
        }
        
        String strGr = gr.toString();

        // Optional words are bracketed before alternative words are expanded.
        strGr = processOptionalWords(strGr);
        strGr = processAltWords(strGr);

        return strGr;
    }

    // unique phrases (in bag n) of the utterance with one word omitted, or null if there are none
    private String[] getUniqueNGrams(int n, String canonUtter) {

        Set<String> result = getSetOfUniqueNGramsWithOmmisions(n, canonUtter);
        // Returning null lets genGrammar skip this n.
        if (result.isEmpty()) {
            return null;
        } else {
            return result.toArray(new String[] {});
        }

    }

    // if 1 word is omitted, is there a phrase that is
    // not a member of ambiguous phrases and has one occurrence (in bag n)
    private Set<String> getSetOfUniqueNGramsWithOmmisions(int n, String canonUtter) {

        // Recomputed from all bags on every call.
        Set<String> ambiguous = getAmbiguousPhrases();

        Set<String> result = new HashSet<>();

        String[] words = canonUtter.split(" ");

        // A single word cannot lose a word, so its own unique n-grams are used.
        if (words.length < 2) {
            result = getSetOfUniqueNGrams(n, canonUtter);
        } else {

            // Drops each word in turn, e.g. "turn on light" yields "on light", "turn light" and
            // "turn on".
            for (int i = 0; i < words.length; i++) {

                StringBuffer sb = new StringBuffer();
                for (int j = 0; j < words.length; j++) {
                    if (j != i) {
                        if (sb.length() > 0)
                            sb.append(' ');
                        sb.append(words[j]);
                    }

                }

                String phraseWithOmmisions = sb.toString();
                Set<String> thisRes = getSetOfUniqueNGrams(n, phraseWithOmmisions);

                // With no unique n-gram inside, the shortened phrase itself is kept unless some
                // n-gram shared between utterances has the same text.
                if (thisRes.isEmpty()) {
                    if (!ambiguous.contains(phraseWithOmmisions)) {
                        result.add(phraseWithOmmisions);
                    }
                } else {
                    result.addAll(thisRes);
                }
            }

        }

        return result;
    }

    private Set<String> getSetOfUniqueNGrams(int n, String canonUtter) {

        // Bag n-1 counts the n-word n-grams.
        Bag<NGram> bag = nGramWordBags.get(n - 1);

        String[] words = canonUtter.split(" ");

        Set<String> result = new HashSet<>();

        // Words are pushed one at a time, and an NGram is built from the FIFO's contents each time
        // isFull reports true.
        BoundedFIFO<String> fifo = new BoundedFIFO<>(n);
        for (String w : words) {
            fifo.add(w);
            // If the text has fewer than n words the FIFO never fills, so the result is empty.
            if (!fifo.isFull())
                continue;

            NGram ng = new NGram(fifo, true);

            int wc = bag.getCount(ng);
            // A count of exactly 1 means only one utterance contains this n-gram.
            if (wc == 1) {
                String phrase = ng.getWholeSentence();
                // Phrases that smallWord accepts are too weak to identify an utterance and are
                // dropped.
                if (!smallWord(phrase)) {
                    result.add(phrase);
                }
            }
        }

        return result;
    }

    // Replaces words that have alternatives with (word|alt...), keeping a leading '?'
    public String processAltWords(String str) {

        // Padding "|", "(" and ")" with spaces makes each of them a separate token for split.
        str = str.replace("|", " | ").replace("(", " ( ").replace(")", " ) ").replace("  ", " ");
        StringBuilder sb = new StringBuilder();
        String[] words = str.split(" ");

        for (String w : words) {
            w = w.trim();

            // The '?' prefix is written out first, and the remaining word is what gets looked up.
            boolean optional = w.startsWith("?");
            if (optional) {
                sb.append('?');
                w = w.substring(1);
            }
            // E.g. with tv mapped to {"television"}, "(turn on tv|tv on)" becomes "(turn on
            // (tv|television)|(tv|television) on)" once the cleanup below has run.
            if (grAltWords.containsKey(w)) {
                String[] alternatives = grAltWords.get(w);

                sb.append("(" + w);
                for (String alt : alternatives) {
                    sb.append("|" + alt);
                }
                sb.append(") ");

            } else {
                sb.append(w + " ");
            }
        }
        str = sb.toString().trim();

        // Removes the padding added above so that the grouping characters sit directly against the
        // words.
        str = str.replace("  ", " ");
        str = str.replace("  ", " ");

        str = str.replace(" )", ")");
        str = str.replace("( ", "(");
        str = str.replace("| ", "|");
        str = str.replace(" |", "|");
        return str.trim();
    }

    public String processOptionalWords(String str) {

        str = str.replace("|", " | ").replace("(", " ( ").replace(")", " ) ").replace("  ", " ");
        StringBuilder sb = new StringBuilder();
        String[] words = str.split(" ");

        int countOptionalized = 0;
        for (String w : words) {
            w = w.trim();

            // Comparison uses the lowercased token, so "Please" matches an entry "please".
            if (optionalWords.contains(w.toLowerCase())) {
                sb.append("[" + w + "] ");
                countOptionalized++;
            } else {
                sb.append(w + " ");
            }

        }

        // If every token is optional the input is kept, e.g. "please" with "please" optional stays
        // "please" instead of "[please]".
        if (countOptionalized < words.length) {
            str = sb.toString().trim();
        }

        str = str.replace("  ", " ");
        str = str.replace("  ", " ");

        str = str.replace(" )", ")");
        str = str.replace("( ", "(");
        str = str.replace("| ", "|");
        str = str.replace(" |", "|");

        return str.trim();
    }

    /**
     * @param str : an integer that can be numbers to be spoken or numbers with spaces to
     *        be spoken as digits
     * @return a grammar rule section (& text) that covers the matching number phrases
     */
    public static String altsForNumIfApplicable(String str) {
        // Single number words are expanded and other words are kept, e.g. "room 12" becomes "room
        // (12|1_2)".
        if (CanonicalUtteranceGenerator.isNumber(str))
            return altsForNum(Integer.parseInt(str));

        String[] words = str.split(" ");
        if (words.length < 2)
            return str;

        StringBuffer sb = new StringBuffer();
        for (String word : words) {
            if (sb.length() > 0)
                sb.append(' ');
            sb.append(altsForNumIfApplicable(word));
        }

        return sb.toString();
    }

    /**
     * Single digits are returned unchanged. E.g. 105 gives "(105|1 (O|0) 5|1 (hundred [and])
     * [(O|0)] 5)"; the hundreds form is added only when numAsHundredSth returns non-null.
     */
    public static String altsForNum(int n) {

        String s = Integer.toString(n);

        if (s.length() < 2)
            return s;

        StringBuilder sb = new StringBuilder("(" + s + "|" + numAsDigits(n));
        String hundredsPhrase = numAsHundredSth(n);
        if (hundredsPhrase != null) {
            sb.append("|" + hundredsPhrase);
        }

        sb.append(")");

        return sb.toString().trim();
    }

    /**
     * Joins the digits with "_" and lets each zero be spoken as "O" or "0", e.g. 12 gives "1_2",
     * 20 gives "2 (O|0)" and 100 gives "1 (O|0) (O|0)".
     */
    public static String numAsDigits(int n) {

        if (n == 10) {
            System.out.println("");
        }

        String s = Integer.toString(n);

        if (s.length() < 2)
            return s;

        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (i > 0)
                sb.append("_");
            sb.append(c);
        }

        String res = sb.toString();
        // A zero between digits is split off into its own "(O|0)" token; the ifs below handle a
        // trailing zero.
        res = res.replaceAll("_0(?=_)", " (O|0)").replace("(O|0)_", "(O|0) ");

        if (res.endsWith("_0"))
            res = res.substring(0, res.length() - 2) + " (O|0)";
        else if (res.endsWith("0"))
            res = res.substring(0, res.length() - 1) + "(O|0)";

        return res;
    }

    /**
     * Covers 100 to 9999 as "<hundreds> hundred <rest>", e.g. 1234 gives "12 [hundred [and]] 34"
     * and 305 gives "3 (hundred [and]) [(O|0)] 5".
     */
    public static String numAsHundredSth(int n) {

        if (!(n >= 100 && n <= 9999)) {
            return null;
        }

        int h = n / 100;
        int r = n % 100;

        StringBuilder sb = new StringBuilder();
        sb.append(h);

        // Exact multiples of 100 have no remainder to speak, so they get no hundreds form.
        if (r == 0) {
            return null;
        } else if (r >= 10) {
            sb.append(" [hundred [and]] ");
            sb.append(r);

        } else {

            sb.append(" (hundred [and]) ");
            sb.append("[(O|0)] " + r);
        }

        return sb.toString();
    }

    /**
     * E.g. "yes" and "THE" count as small, while "Yes" (length 3 with an uppercase letter) does
     * not.
     */
    public static boolean smallWord(String word) {
        return word.length() <= 2
                || (word.length() <= 3 && word.equals(word.toLowerCase()))
                || "the".equalsIgnoreCase(word)
                || "by".equalsIgnoreCase(word)
                || "and".equalsIgnoreCase(word)
                || "too".equalsIgnoreCase(word);
    }

}
