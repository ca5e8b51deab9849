package com.melnero.utility.string;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.list.UnmodifiableList;

/**
 * wordIdxs maps each word to its positions in ascending order, and wholeSentence is the words
 * joined by single spaces; every mutator must rebuild both. equals, hashCode and compareTo use
 * wholeSentence, so mutating an instance held in a hash set changes its hash.
 */
public class WordSequence implements Iterable<String>, Comparable<WordSequence>{
	
	protected String wholeSentence = null;
	
	private ArrayList<String> wordList = null;
	
	private Map<String, List<Integer>> wordIdxs = null; 
	
	

	/**
	 * Used only by getCopy, which fills every field itself.
	 */
	private WordSequence(){}
	
	
	public WordSequence(String sentence){
		// Lowercases all but all-caps words; runs of whitespace give empty tokens, dropped below.
		String[] words = splitPhrase(sentence, true);
		wordList = new ArrayList<String>();
		for (String string : words){
			string = string.trim();
			if (string.length() > 0){
				wordList.add(string);
			}
		}
		initWordIdxs();
		initWholeSentenceStr();
	}
	
	
	public WordSequence(String sentence, boolean conv2lowerCase){
		String[] words = splitPhrase(sentence, conv2lowerCase);
		
		wordList = new ArrayList<String>();
		for (String string : words){
			string = string.trim();
			if (string.length() > 0){
				wordList.add(string);
			}
		}
		initWordIdxs();
		initWholeSentenceStr();
	}
	
	
	/**
	 * Unlike the String constructors, words are neither trimmed nor filtered for emptiness.
	 */
	public WordSequence(Iterable<String> words, boolean conv2lowerCase){
		wordList = new ArrayList<String>();
		for (String w : words){
			if (conv2lowerCase && ! StringUtil.isAllCaps(w)){
				w = w.toLowerCase();
			}
			wordList.add(w);
		}
		initWordIdxs();
		initWholeSentenceStr();
	}
	
	
	
	public WordSequence(Iterable<String> words){
		wordList = new ArrayList<String>();
		for (String w : words){
			wordList.add(w);
		}
		initWordIdxs();
		initWholeSentenceStr();
	}

	
	public WordSequence(String[] words){
		wordList = new ArrayList<String>();
		for (String w : words){
			wordList.add(w);
		}
		initWordIdxs();
		initWholeSentenceStr();
	}

	
	public List<String> getWords(){
		//this is good, as it prevents  this object from having external words list changed
		return UnmodifiableList.decorate(wordList);
	}
	

	public WordSequence getCopy(){
		WordSequence cp = new WordSequence();
		
		cp.wholeSentence = wholeSentence;//immutable string
		// Lists are copied so mutating the copy leaves this instance untouched.
		cp.wordList = new ArrayList<String>(wordList);//all word strings are immutable
		cp.wordIdxs = new HashMap<String, List<Integer>>();
		for (Map.Entry<String, List<Integer>> entry : wordIdxs.entrySet()){
			cp.wordIdxs.put(entry.getKey(), new ArrayList<Integer>(entry.getValue()));
		}
		return cp;
	}
	
	
	private void initWordIdxs() {
		wordIdxs = new HashMap<String, List<Integer>>();
		int i = 0;
		for (String w : wordList){
			List<Integer> idxs = wordIdxs.get(w);
			if (idxs == null){
				idxs = new ArrayList<Integer>();
				wordIdxs.put(w, idxs);
			}
			// Positions are added in order, so each list is ascending; indexOf returns the first
			// match because of this.
			idxs.add(new Integer(i));
			i++;
		}
	}

	
	public int length(){
		return wordList.size();
	}

	
	public boolean contains(WordSequence otherWS){
		int otherLen = otherWS.length();
		if (otherLen > length()){
			return false;
		}
		
		// otherWS must hold at least one word.
		String otherFirstWord = otherWS.wordList.get(0);
		List<Integer> thisMatchingFirstWordIdx = wordIdxs.get(otherFirstWord);
		if (thisMatchingFirstWordIdx == null){
			return false;
		}
		
		//the mere fact that we found match(es) on the first word means that it has to be contained one time or more
		if (otherLen == 1){
			return true;
		}
		
		//the last word must occur somewhere too
		String otherLastWord = otherWS.wordList.get(otherLen - 1);
		List<Integer> thisMatchingLastWordIdx = wordIdxs.get(otherLastWord);
		if (thisMatchingLastWordIdx == null){
			return false;
		}
		
		//special case - first and last words each occur only once, so their distance must fit otherWS exactly
		Iterator<Integer> startIdxIter = thisMatchingFirstWordIdx.iterator();
		Integer startIdx = startIdxIter.next();
		// If first and last words each occur once, the span must equal otherLen: first at 2, last
		// at 5 fits a 4-word sequence.
		if (thisMatchingFirstWordIdx.size() == 1 && thisMatchingLastWordIdx.size() == 1){
			//only place match possible
			Integer endIdx = thisMatchingLastWordIdx.iterator().next();
			if (endIdx - startIdx + 1 != otherLen){
				return false;//can't possibly be match
			}
		}
		
		int remainingOther = otherLen - 1;
		while (true){
			int k = startIdx.intValue() + 1;
			int remainingThis = length() - k;
			// Skips starts too close to the end: with 6 words, a start at 4 leaves 1 word after
			// it, too few for a 3-word sequence.
			if (remainingThis >= remainingOther){
				//check if all words after startIdx match
				boolean match = true;
				for(int i = 1; i < otherWS.length(); i++, k++){
					String otherWord = otherWS.wordList.get(i);
					String thisWord  = this.wordList.get(k);
					if (!otherWord.equals(thisWord)){
						match = false;
						break;
					}
				}
				if (match){
					return true;
				}
			}
			
			//at this point no match started at startIdx, so move on and try again
			if (startIdxIter.hasNext()){
				startIdx = startIdxIter.next();
			}else{
				break;
			}
		}
		
		return false;
	}
	
	
	
	public String get(int index){
		return wordList.get(index);
	}
	
	@Override
	public Iterator<String> iterator() {
		return wordList.iterator();
	}


	public int indexOf(WordSequence words) {
		String firstWord = words.wordList.get(0);
		
		List<Integer> idxs = wordIdxs.get(firstWord);
		if (idxs == null){
			return -1;
		}else{
			//a single word matches at its first occurrence
			if (words.length() == 1){
				return idxs.get(0).intValue();
			}
			for (Integer startIdx : idxs){
				int i = startIdx.intValue() + 1;
				// Stops at the end of this sequence, so a partial match at the tail is not
				// reported.
				for (int j = 1; i < length() && j < words.length(); i++, j++){
					String thisWord = wordList.get(i);
					String otherWord = words.wordList.get(j);
					if (thisWord.equals(otherWord)){
						if (j == words.length() - 1){
							return startIdx.intValue();
						}
					}else{
						break;
					}
				}
			}
			//first word found at some start idx, but none matched further on
			return -1;
		}
	}
	
	
	public List<Integer> indexesOf(String word){
		return wordIdxs.get(word);
	}
	
	
	/**
	 * Check if this word sequence contains the word sequence $selectWords and if
	 * so, join those words together into one word (using the $joiner character to concatenate 
	 * them).  
	 */
	public void mergeSelectWords(WordSequence selectWords, char joiner) {
		// Only the first occurrence is merged: "new york city" with "new york" and '_' becomes
		// "new_york city".
		int pos = indexOf(selectWords);
		if (pos < 0){
			return;
		}
		String mergedWord = selectWords.concatenatedWords(joiner);
		wordList.set(pos, mergedWord);
		for (int i = 1; i < selectWords.length(); i++){
			// Each removal shifts later words down, so pos+1 always holds the next word to drop.
			wordList.remove(pos+1);
		}
		initWordIdxs();
		initWholeSentenceStr();
	}


	public void replace(WordSequence selectWordSequence, String newWord) {
		int pos = indexOf(selectWordSequence);
		if (pos < 0){
			return;
		}
		wordList.set(pos, newWord);
		for (int i = 1; i < selectWordSequence.length(); i++){
			wordList.remove(pos+1);
		}
		initWordIdxs();
		initWholeSentenceStr();
	}

	public void replace (int pos, String newWord){
		// Negative positions are ignored; too large a position makes ArrayList.set throw.
		if (pos < 0){
			return;
		}else{
			wordList.set(pos, newWord);
			initWordIdxs();
			initWholeSentenceStr();
		}
	}
	
	
	public void replace (int[] pos, String newWord){
		for (int i : pos){
			if (i >= 0){
				wordList.set(i, newWord);
			}
		}
		initWordIdxs();
		initWholeSentenceStr();
	}
	
	
	public void replace (List<Integer> pos, String newWord){
		for (Integer i : pos){
			if (i.intValue() >= 0){
				wordList.set(i, newWord);
			}
		}
		initWordIdxs();
		initWholeSentenceStr();
	}
	

	/**
	 * Find every instance of the exact $oldWord (may be multiple instances) 
	 * and replace it with $newWord 
	 * @param oldWord
	 * @param newWord
	 */
	public void replace(String oldWord, String newWord) {
		List<Integer> idxs = wordIdxs.get(oldWord);
		if (idxs == null){
			return;
		}
		for (Integer pos : idxs){
			wordList.set(pos, newWord);
		}
		initWordIdxs();
		initWholeSentenceStr();
	}


	public void remove(int idx) {
		wordList.remove(idx);
		initWordIdxs();
		initWholeSentenceStr();
	}
	
	
	public void setWord(int index, String word){
		wordList.set(index, word);
		initWordIdxs();
		initWholeSentenceStr();
	}
	

	public String getWholeSentence(){
		return wholeSentence;
	}

	
	public String toString(){
		return wholeSentence;
	}
	

	private void initWholeSentenceStr(){
		wholeSentence = concatenatedWords(' ');
	}
	
	
	private String concatenatedWords(char separator){
		StringBuilder sb = new StringBuilder();
		for (String s : wordList){
			if (sb.length() > 0){
				sb.append(separator);
			}
			sb.append(s);
		}
		return sb.toString();
	}
	
	
	@Override
	public int hashCode(){
		if (wholeSentence == null){
			return 0;
		}else{
			return wholeSentence.hashCode();
		}
	}

	
	@Override
	public boolean equals(Object aObj) {
		if (this == aObj){
			return true;
		}
		
		if (aObj == null){
			return false;
		}
		
		// Exact class match, so subclass instances never equal a WordSequence.
		if (getClass() != aObj.getClass()){
			return false;
		}
		
		WordSequence other = (WordSequence) aObj;
		if (wholeSentence == null && other.wholeSentence != null){
			return false;
		}
		
		return wholeSentence.equals(other.wholeSentence);
	}

	
	@Override
	public int compareTo(WordSequence aO) {
		return wholeSentence.compareTo(aO.wholeSentence);
	}
	
	
	public static int wordCount(String phrase) {
		String[] words = phrase.trim().split("[\\s]+"); 
		// Splitting "" yields one empty element, hence the check: "" gives 0, " a  b " gives 2.
		return words[0].isEmpty() ? 0 : words.length;
	}
	
	
	public static String[] splitPhrase(String phrase, boolean conv2lowerCase) {
		//split by whitespace, but keep case
		String[] words = phrase.trim().split("[\\s]");
		
		//make all lower case EXCEPT for all caps words (Acronyms, not case sensitive!), so as to match lexicon entries
		if (conv2lowerCase){
			for (int i = 0; i <words.length; i++){
				if (StringUtil.isAllCaps(words[i])){
					//obviously the acronyms stay all caps!!
				}else{
					words[i] = words[i].toLowerCase();
				}
			}
		}
		return words;
	}
	
	
	/**
	 * Say we turned $containerSentence into a WordSequence and $testSentence into a WordSequence (punctuation removed and organized into words
	 * joined by single spaces), what percentage (expressed as a fraction from 0.0 to 1.0) of the words in test match words in containerSentence
	 * (note that container words are treated as unique types, as in a Java Set). 
	 * 
	 *  e.g.
	 * 		containerSentence="this car is very expensive" and testSentence="this car" yields 1
	 *  		containerSentence="this car" and testSentence="this car very expensive" yields 0.5
	 */
	public static float measureContainment(String testSentence, String containerSentence){
		// The test null check comes first, so two nulls give 1.
		if (testSentence == null){
			return 1;
		}
		if (containerSentence == null){
			return 0;
		}
		// Only these punctuation marks are stripped; hyphens and other symbols stay inside words.
		WordSequence testSeq = new WordSequence(testSentence.replaceAll("[,.;:'\"?!]", ""), true);
		WordSequence containerSeq = new WordSequence(containerSentence.replaceAll("[,.;:'\"?!]", ""), true);
		return measureContainment(testSeq, containerSeq);
	}
	
	
	public static float measureContainment(WordSequence testSeq, WordSequence containerSeq){
		if (testSeq == null || testSeq.length() == 0){
			return 1;
		}
		if (containerSeq == null || containerSeq.length() == 0){
			return 0;
		}
		int numTestWords = 0;
		int numContainedWords = 0;
		// Repeated test words each count: "this car very expensive" against "this car" gives 2/4 =
		// 0.5.
		for (int i = 0; i < testSeq.length(); i++){
			String w = testSeq.get(i);
			numTestWords += 1;
			if (containerSeq.wordIdxs.containsKey(w)){
				numContainedWords += 1;
			}
		}
		
		if (numTestWords == 0){
			return 1;
		}else{
			return (float) numContainedWords / (float) numTestWords;
		}
	}


}
