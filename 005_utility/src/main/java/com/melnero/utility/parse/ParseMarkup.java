package com.melnero.utility.parse;

import java.util.ArrayList;
import java.util.List;

/**
 * Static helpers that find tags only by scanning for '<' and '>'. They do not track nesting or
 * quoting, so a '>' inside an attribute value ends the tag.
 */
public class ParseMarkup {

    /**
     * These are the characters at which endOfWord stops, besides '<' and whitespace.
     */
    public static final char[] BREAKABLE_PUNCT = { '.', ',', ':', ';', '?', '!' };

    public static boolean isBreakablePunct(char aChar) {
        for (int i = 0; i < BREAKABLE_PUNCT.length; i++) {
            if (aChar == BREAKABLE_PUNCT[i]) {
                return true;
            }
        }

        return false;
    }


    /**
     * @param aChar
     *            character to check.
     * @return true if the supplied character is part of a space.
     */
    public static boolean isSpace(char aChar) {
        return (aChar == ' ' || aChar == '\t'
                || aChar == '\n' || aChar == '\r' || aChar == '\f');
    }

    

    /**
     * Finds the next space on or after aStart.
     * 
     * @param aChars
     *            chars to be searched within.
     * @param aStart
     *            Starting position for search.
     * @return the position of the next space, or -1 if there are no spaces
     *         on or beyond aStart.
     */
    public static int findNextSpace(char[] aChars, int aStart) {
        for (int i = aStart; i < aChars.length; i++) {
            if (isSpace(aChars[i])) {
                return i;
            }
        }
        return -1;
    }


    /**
     * Returns the index of the first '<', whitespace or breakable punctuation at or after aStart,
     * or the length if there is none. endOfWord("ab,c", 0) is 2, and it returns aStart itself when
     * that character already ends the word.
     */
    public static int endOfWord(String aString, int aStart) {
       
        int end = aString.length();

        for (int i = aStart; i < end; i++) {
            
            char c = aString.charAt(i);

            if ((c == '<') ||
                isSpace(c) ||
                isBreakablePunct(c)) {
                return i;
            }
        }

        return end;
    }

    
    
    /**
     * Returns the index just past the first '>' at or after aStart. An unterminated tag runs to
     * the end of the string, so "<b>x" from 0 gives 3 and "<b" gives 2.
     */
    public static int endOfTag(String aString, int aStart) {

        int end = aString.length();

        for (int i = aStart; i < end; i++) { 
            if (aString.charAt(i) == '>') {
                return i+1;
            }
        }

        return end;
    }

    /**
     * Coalesces all spaces in the supplied String into a single space. Treats
     * spaces, tabs, tformfeeds, and newlines as whitespace.
     * 
     * @param aString
     *            String to remove spaces from.
     * @return a new String with spaces coalesced into a single space.
     */
    public static String coalesceSpaces(String aString) {

        StringBuilder buf = new StringBuilder();

        for (int i = 0; i < aString.length(); i++) {
            char c = aString.charAt(i);

            if (isSpace(c)) {

                // Skip over spaces.
                while (i + 1 < aString.length() && isSpace(aString.charAt(i + 1))) {
                    // Leaves i on the last space of the run so the outer i++ lands on the next
                    // non-space. A run of any length becomes one ' ', and leading or trailing runs
                    // are kept as a single space, not trimmed.
                    i++;
                }

                buf.append(' ');

            } else {

                buf.append(c);

            }
        }

        return buf.toString();
    }


    /**
     * Removes all tags, from '<' up to the next '>', from the supplied
     * aString. Runs of white-space are coalesced into a single space, and
     * tabs, formfeeds, carriage returns, and newlines are turned to spaces.
     * 
     * @param aString
     *            String to remove tags from.
     * @return a new String stripped of tags.
     */
    public static String removeTags(String aString) {
        String noTags = removeTagsUncoalesced(aString);
        return coalesceSpaces(noTags);
    }


    /**
     * Same as removeTags, but without whitespace coalescing.
     */
    public static String removeTagsUncoalesced(String aString) {
       
        StringBuilder buf = new StringBuilder();

        for (int i = 0; i < aString.length(); i++) {
           
            char c = aString.charAt(i);

            if (aString.charAt(i) == '<') {

                //  Skip over tag
               
                i = endOfTag(aString, i);
                // endOfTag returns one past '>', and the loop's i++ would skip the character after
                // the tag without this. An unterminated '<' drops the rest of the string.
                i--;
            } 
            else {
                buf.append(c);
            }
        }

        return buf.toString();
    }


   

    public static String[] getSingleTags(String aString) {

        List<String> list = new ArrayList<String>();

        for (int i = 0; i < aString.length(); i++) {

            if (aString.charAt(i) == '<') {
                int end = endOfTag(aString, i);

                // end - 2 is the character before the closing '>', so a '/' there marks a
                // self-closing tag such as "<br/>".
                if (aString.charAt(end - 2) == '/') {
                    list.add(aString.substring(i, end));
                }

                // Resumes after the whole tag, so text inside it is never rescanned for '<'.
                i = end - 1;
            }
        }

        return list.toArray(new String[0]);
    }


    /**
     * @param aString
     *            String to search within
     * @return an array of opening tag Strings. No tags are returned for
     *         single tags or closing tags.
     */
    public static String[] getOpenTags(String aString) {

        List<String> list = new ArrayList<String>();

        for (int i = 0; i < aString.length(); i++) {

            if (aString.charAt(i) == '<') {

                // Closing tags are passed over one character at a time rather than skipped as a
                // whole.
                if (aString.charAt(i + 1) != '/') {

                    int end = endOfTag(aString, i);

                    // The '>' check rejects a tag that ran to the end of the string unterminated.
                    // The '/' check excludes self-closing tags.
                    if ((aString.charAt(end - 1) == '>')
                            && (aString.charAt(end - 2) != '/')) {
                        list.add(aString.substring(i, end));
                    }

                    i = end - 1;
                }
            }
        }

        return list.toArray(new String[0]);
    }


    public static String[] getCloseTags(String aString) {

        List<String> list = new ArrayList<String>();

        for (int i = 0; i < aString.length(); i++) {

            if (aString.charAt(i) == '<') {

                if (aString.charAt(i + 1) == '/') {

                    int end = endOfTag(aString, i);

                    // This rejects an unterminated closing tag that endOfTag stretched to the end
                    // of the string.
                    if (aString.charAt(end - 1) == '>') {
                        list.add(aString.substring(i, end));
                    }

                    i = end - 1;
                }
            }
        }

        return list.toArray(new String[0]);
    }


   
    /**
     * Returns the first position, on or after aStart, where a closing tag
     * exists. If there are no close tags in the supplied aChars, the length of
     * aChars is returned.
     * 
     * @param aChars
     *            char Array to search for closing tag.
     * @param aStart
     *            starting position for search.
     * @return the position of the first close tag.
     */
    public static int getNextCloseTag(char[] aChars, int aStart) {
        // The i + 1 bound keeps the two-character lookahead inside the array, so a '<' in the last
        // position never counts.
        for (int i = aStart; i + 1 < aChars.length; i++) {
            if (aChars[i] == '<' && aChars[i + 1] == '/') {
                return i;
            }
        }

        return aChars.length;
    }


    /**
     * Returns the value of an attribute within the supplied aTag. Only the
     * first occurrence of aAttribute in the supplied aTag is examined.
     * 
     * @param aTag
     *            markup tag, starting with '<' and ending with '>'.
     * @param aAttribute
     *            name of the attribute as it occurs in aTag (case sensitive).
     * @return the value of the specified attribute, or null if no attribute
     *         exists. If the attribute does exist, and its value is empty,
     *         an empty string shall be returned.
     */
    public static String getAttributeVal(String aTag, String aAttribute) {

        // Only the first occurrence is tried. If that occurrence is inside a longer name or a
        // value, null is returned even when a proper match comes later.
        int idx = aTag.indexOf(aAttribute);

        // Found attribute name?
        
        if (idx > 0 && isSpace(aTag.charAt(idx - 1))) {

            // end is just past the name. Requiring '=' or whitespace there stops "id" from
            // matching "idx".
            int end = idx + aAttribute.length();

            // Attribute in name/value pair?
           
            if (aTag.charAt(end) == '=' || isSpace(aTag.charAt(end))) {

                // Find starting quotation mark.
               
                int open = aTag.indexOf('"', end + 1);

                // The value must be double-quoted. A single-quoted or unquoted value gives null.
                if (open > 0) {

                    // Find ending quotation mark.
                   
                    int close = aTag.indexOf('"', open + 1);

                    // Adjacent quotes give an empty string, not null.
                    return aTag.substring(open + 1, close);
                }
            }
        }

        return null;
    }

    /**
     * @param aString
     *            String containing the name of a tag.
     * @return the name of the supplied tag; e.g. "<name><blah></name>" or
     *         "<name>blah</name>" or "<name/>" returns "name" without the
     *         braces.
     */
    public static String tagName(String aString) {

        String str = aString;

        // The leading '<' and then '/' are stripped, so "</b>" and "<br/>" give "b" and "br".
        if (str.length() > 0 && str.charAt(0) == '<') {
            str = str.substring(1);
        }

        if (str.length() > 0 && str.charAt(0) == '/') {
            str = str.substring(1);
        }

        int end = 0;

        while (end < str.length() && !isSpace(str.charAt(end)) && str.charAt(end) != '>' && str.charAt(end) != '/') {
            end++;
        }

        // With no name characters the stripped remainder is returned as is, so "<>" gives ">".
        if (end > 0) {
            return str.substring(0, end);
        }

        return str;
    }


    /**
     * Replaces every matching tag pair with a new String, starting with the
     * last open tag in aString.
     * 
     * @param aString
     *            String to search within.
     * @param aTag
     *            tag pair that should occur within aString.
     * @return a new String with aTag and it's contents replaced by aReplacement
     */
    public static String replaceTagPair(String aString, String aTag,
            String aReplacement) {
        // Both the tag and the text are lowercased, so matching ignores case. The open prefix has
        // no '>', so tags with attributes still match.
        String tagName = aTag.toLowerCase();
        String open = "<" + tagName;
        String close = "</" + tagName + ">";
        String prior = aString;
        String current = replaceLastTagPair(prior, open, close, aReplacement);

        // Each pass replaces one pair. Looping until nothing changes clears every pair, so
        // "<b><b>x</b></b>" with "X" becomes "<b>X</b>" and then "X".
        while (!current.equals(prior)) {
            prior = current;
            current = replaceLastTagPair(prior, open, close, aReplacement);
        }

        return current;
    }


    private static String replaceLastTagPair(String aString, String aOpen,
            String aClose, String aReplacement) {

        String lower = aString.toLowerCase();
        // "<b" also hits "<br". The following loop walks backwards until the full tag name equals
        // the wanted name.
        int open = lower.lastIndexOf(aOpen);

        // Find open tag, not one whose name only starts with the tag name
        while (open != -1 && !tagName(lower.substring(open)).equals(aOpen.substring(1))) {
            open = lower.lastIndexOf(aOpen, open - 1);
        }

        if (open != -1) {

            // Find the matching close tag

            int close = lower.indexOf(aClose, open);

            if (close != -1) {

                // Replace entire open/close tag pair with aReplacement

                int end = close + aClose.length();

                // Indices from the lowercased copy cut the original, so text outside the pair
                // keeps its case.
                return aString.substring(0, open) + aReplacement
                        + aString.substring(end, aString.length());
            }
        }

        return aString;
    }


}
