/*
 * Pairs a Tag with an utterance; equality still uses only the inherited name/value pairs, not the
 * utterance.
 */
package com.melnero.utility.parse;

public class TagWithUtterance extends Tag {

    private static final long serialVersionUID = 1L;
    
    private final String utterance;

    public TagWithUtterance(String tagText, String utterance) {
        super(tagText);
        this.utterance = utterance;
    }
    
    public String getUtterance() {
        return utterance;
    }
}
