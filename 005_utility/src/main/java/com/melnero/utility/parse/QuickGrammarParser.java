/*
 * Collects the distinct tag elements of a GRXML or GSL grammar; it does not tag input text.
 * loadGrammar flattens the text, chooses a regex from its leading marker, then clears and refills
 * the shared tag set from every match. getTags copies that set. The File overload reads the text
 * through ResourceLoader and delegates.
 */
package com.melnero.utility.parse;

import com.melnero.utility.file.ResourceLoader;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A simple grammar parser that does NOT keep track of parent/child relationship
 * between tags. It only collects the tags found in a GRXML or GSL grammar.
 */
public class QuickGrammarParser implements GrammarParser {

    /**
     * The reluctant .*? makes each tag element its own match, and spaces are allowed inside the
     * brackets.
     */
    public static final String GRXML_TAG_PATTERN = "<\\s*tag\\s*>.*?<\\s*/tag\\s*>";
    public static final String GSL_TAG_PATTERN = "\\{.*?\\}";

    /**
     * Tag equality compares only the parsed name/value pairs, so tags with different text but the
     * same pairs share one entry.
     */
    private final Set<Tag> tags = new HashSet<Tag>();
    private Pattern tagPattern = null;
    private String grammar = null;


    public QuickGrammarParser() {
    }


    public QuickGrammarParser(String aGrammar) {
        loadGrammar(aGrammar);
    }


    @Override
    public String getGrammarString() {
        return grammar;
    }


    @Override
    public List<Tag> getTags() {
        // The copy follows HashSet iteration order, not the order in the grammar.
        return new ArrayList<Tag>(tags);
    }


    @Override
    public List<Tag> getTags(String aString) {

        // This parser only collects the tags of grammars; it does not tag
        // text.
        
        return new ArrayList<Tag>();
    }


    @Override
    public void loadGrammar(String aGrammar) {

        // Line breaks are dropped because '.' in the patterns does not cross them without DOTALL.
        aGrammar = aGrammar.replaceAll("(\\n|\\r)", "");
        aGrammar = aGrammar.replaceAll("\\t", " ");
        this.grammar = aGrammar;

        // The type is decided only by the prefix: "<?xml" means GRXML, ";GSL" means GSL, and
        // anything else throws.
        if (!grammar.startsWith("<?xml")) {

            if (!grammar.startsWith(";GSL")) {
                throw new RuntimeException("Invalid grammar file.");
            }
            else {
                tagPattern = Pattern.compile(GSL_TAG_PATTERN);
            }
        } else {
            tagPattern = Pattern.compile(GRXML_TAG_PATTERN);
        }

        // Clearing here means each load replaces, rather than adds to, the earlier tags.
        tags.clear();
        Matcher matcher = tagPattern.matcher(aGrammar);

        int end = 0;

        // Each search restarts at the previous match end, so matches never overlap;
        // "<tag>a</tag><tag>b</tag>" yields 0–12, then 12–24.
        while (matcher.find(end)) {

            int start = matcher.start();
            end = matcher.end();

            Tag tag = new Tag(aGrammar.substring(start, end));

            tags.add(tag);
        }
    }


    @Override
    public void loadGrammar(File aGrammar) {

        try {
            // The IOException is wrapped so this override keeps the interface's unchecked
            // signature.
            StringBuilder buf = ResourceLoader.loadTextResource(aGrammar.getAbsolutePath());
            loadGrammar(buf.toString());
        } catch (IOException ex) {
            throw new RuntimeException(ex);
        }

    }


    /**
     * Loads one fixed grammar file and prints every collected tag.
     */
    public static void main(String[] args) {

        File file = new File("C:\\work\\vxml\\GrammarOutput\\test.grammar");

        QuickGrammarParser p = new QuickGrammarParser();

        p.loadGrammar(file);

        for (Tag tag : p.getTags()) {
            System.out.println(tag);
        }
    }
}
