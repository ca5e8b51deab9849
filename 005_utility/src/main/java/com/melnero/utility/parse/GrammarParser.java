package com.melnero.utility.parse;

import java.io.File;
import java.util.List;

/**
 * An interface for parsing of different types of grammars.
 */
public interface GrammarParser {

	/**
	 * @return the grammar that was loaded.
	 */
	public String getGrammarString();
	
	/**
	 * @return the set of tags that exist in the currently loaded grammar. Not
	 *         the tags that a particular string is tagged with!
	 */
	public List<Tag> getTags();

	/**
	 * Tags the supplied aString according to the currently loaded grammar.
	 * 
	 * @param aString
	 *            String to have tagged.
	 * @return a List of tags, one for each tag found in aString. If no tags are
	 *         found, an empty List shall be returned. NEVER return null!
	 */
	public List<Tag> getTags(String aString);

	/**
	 * Loads a grammar from a String.
	 */
	public void loadGrammar(String aGrammar);

	/**
	 * Loads a grammar from a File.
	 */
	public void loadGrammar(File aGrammar);
	
}
