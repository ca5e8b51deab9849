package com.melnero.utility.string;

import com.melnero.utility.collections.Bag;
import com.melnero.utility.collections.BoundedFIFO;

import java.util.ArrayList;
import java.util.List;

/**
 * Generates N-grams from a string. See NGram for details.
 */

public class NGramGenerator {
    
    /**
     * Splits the string into a WordSequence and counts every run of n consecutive words. The
     * returned Bag maps each NGram to how often it occurs.
     */
    public static Bag<NGram> genNGrams(int n, String s) {
        return genNGrams(n, new WordSequence(s));
    }
    
    public static Bag<NGram> genNGrams(int n, WordSequence s) {
        Bag<NGram> bag = new Bag<NGram>();
        genNGramsIntoBag(bag, n, s);
        return bag;
    }
    
    /**
     * All strings feed one shared Bag, so counts add up across strings. Each string gets its own
     * window, so no n-gram spans two strings.
     */
    public static Bag<NGram> genNGramsFromStrings(int n, Iterable<String> strings) {
        Bag<NGram> bag = new Bag<NGram>();
        for(String  s: strings)
            genNGramsIntoBag(bag, n, new WordSequence(s));
        return bag;
    }
    public static Bag<NGram> genNGrams(int n, Iterable<WordSequence> strings) {
        Bag<NGram> bag = new Bag<NGram>();
        for(WordSequence  s: strings)
            genNGramsIntoBag(bag, n, s);
        return bag;
    }
    
    /**
     * Averages the per-level similarity over the longer list. A level present in only one list
     * adds 1 to the divisor and 0 to the sum. Example: 3 bags against 2, with level similarities
     * 1.0 and 0.5, gives 1.5/3 = 0.5. Two empty lists give 0.
     */
    public static float calcSimilarity(List<Bag<NGram>> ngramsA, List<Bag<NGram>> ngramsB) {
        float sum = 0;
        int nA = ngramsA.size();
        int nB = ngramsB.size();
        
        int nMin = Math.min(nA, nB);
        int nMax = Math.max(nA, nB);
        
        int cnt = 0;
        for(int i = 0; i < nMin; i++) {
            // Each level has weight 1, so this is a plain mean.
            int level = 1;// Dummy in case it's used for weighting
            cnt += level;
            Bag<NGram> bagA = ngramsA.get(i);
            Bag<NGram> bagB = ngramsB.get(i);
            
            float bagSim = calcSimilarity(bagA, bagB);
            sum += level * bagSim;
        }
        // Counts the unmatched levels so that missing levels lower the score.
        for(int i = nMin; i < nMax; i++) {
                int level = 1;// Dummy in case it's used for weighting
                cnt += level;
        }

        return cnt == 0 ? 0 : sum/cnt;
    }
    /**
     * Symmetric: the mean of both one-way scores, so swapping the arguments gives the same result.
     */
    public static float calcSimilarity(Bag<NGram> bagA, Bag<NGram> bagB) {
        float simAB = calcOneWaySimilarity(bagA, bagB);
        float simBA = calcOneWaySimilarity(bagB, bagA);
        return 0.5f * (simAB + simBA);
    }
    /**
     * For each distinct n-gram of A, scores min(count)/max(count) if B has it and 0 otherwise,
     * then divides by the number of distinct n-grams in A. Example: counts 2 and 3 score 0.667. An
     * empty A gives 0.
     */
    private static float calcOneWaySimilarity(Bag<NGram> bagA, Bag<NGram> bagB) {
        float sum = 0;
        int nA = bagA.elems().size();
        for(NGram ngA : bagA.elems()) {
            int cntA = bagA.getCount(ngA);
            int cntB = bagB.getCount(ngA);
            if( cntB > 0 ) {
                if( cntA == cntB)
                    sum += 1.0f;
                else if( cntA > cntB ) {
                    sum += (float)cntB/(float)cntA;
                }
                else if( cntB > cntA ) {
                    sum += (float)cntA/(float)cntB;
                }
            }
        }
        return nA == 0 ? 0 : sum/(float)nA;
    }
    
    ///////////////////////////////////////////////////

    public static List<Bag<NGram>> genAllNGrams(String s) {
        return genAllNGrams(new WordSequence(s));
    }
    public static List<Bag<NGram>> genAllNGrams(WordSequence s) {
        List<Bag<NGram>> list = new ArrayList<Bag<NGram>>();
        genNGramsIntoBags(list, s);
        return list;
    }
    public static List<Bag<NGram>> genAllNGramsFromStrings(Iterable<String> strings) {
        List<Bag<NGram>> list = new ArrayList<Bag<NGram>>();
        for(String  s: strings)
            genNGramsIntoBags(list, new WordSequence(s) );
        return list;
    }
    public static List<Bag<NGram>> genAllNGrams(Iterable<WordSequence> strings) {
        List<Bag<NGram>> list = new ArrayList<Bag<NGram>>();
        for(WordSequence  s: strings)
            genNGramsIntoBags(list, s);
        return list;
    }

    /**
     * Removes N-grams that are subsumed by an equally counted N-gram of the next level.
     * N-grams marked to be recorded are always kept. The highest level is not included in the result.
     */
    public static List<Bag<NGram>> removeSubsumed(List<Bag<NGram>> nGramsBags) {
        // Returns n-1 bags, so a list of 0 or 1 bags gives an empty list. The input bags are not
        // modified.
        int n = nGramsBags.size();
        List<Bag<NGram>> list = new ArrayList<Bag<NGram>>(n);
        
        // Go through all but the highest level and copy over the non-subsumed N-grams
        for(int i=0; i<n-1; i++) {
            long start = System.currentTimeMillis();
            System.out.println("Evaluating subsumption at level " + i);
            Bag<NGram> newBag = new Bag<NGram>();
            
            Bag<NGram> bag = nGramsBags.get(i);
            
            Bag<NGram> higherBag = nGramsBags.get(i+1);

            int subsumedCount = 0;
            int toRecordCount = 0;
            
            // Copy over non-subsumed
            for(NGram ngram : bag.elems()) {
                int count = bag.getCount(ngram);
                if (ngram.getToRecord()) {
                	newBag.add(ngram, count);
                	toRecordCount++;
                } else {
                	boolean subsumed = isSubsumed(ngram, count, higherBag);
                    if( subsumed ) {
                            subsumedCount++;
                    }
                    else {
                            newBag.add(ngram, count);
                    }
                }
            }
            list.add(newBag);
            long end = System.currentTimeMillis();
            System.out.println("\tDone after "+(end-start)+" msec. # subsumed="+subsumedCount + " out of "+bag.elems().size()
                    +"   #to record="+toRecordCount);
        }

        return list;
    }
    /**
     * A scan of the whole next level for each n-gram. Only a longer n-gram with exactly the same
     * count subsumes, meaning the shorter one never occurs outside it.
     */
    private static boolean isSubsumed(NGram nGram, int count, Bag<NGram> higherBag) {
        boolean subsumed = false;
        // Check if any N-gram of the next level with the same count contains this one.
        for(NGram higherNgram : higherBag.elems()) {
            if( count == higherBag.getCount(higherNgram)) {
                if( higherNgram.contains(nGram))
                    return true;
            }
        }
        return subsumed;
    }
    ///////////////////////////////////////////////////
    public static void processContainment(List<Bag<NGram>> nGramsBags) {
        // Copy counts from the Bag of N-grams to the N-grams themselves
        for(Bag<NGram> bag : nGramsBags) {
            // Processing uses each NGram's own count as a "not yet handled" marker and sets it to
            // 0. The bag counts stay untouched so they can be restored afterwards.
            for(NGram ngram : bag.elems()) {
                ngram.setCount(bag.getCount(ngram));
            }
        }

        // Process the N-grams for containment and count allocation
        int n = nGramsBags.size();
        // Runs from the longest n-grams down. Containees claimed by a longer n-gram are zeroed and
        // then skipped when their own level comes up.
        for(int level=n-1; level>=0; level--) {
            processContainmentAtLevel(level, nGramsBags);
        }

        // Restore the counts of the N-grams from the Bag of N-grams
        for(Bag<NGram> bag : nGramsBags) {
            // Every count is 0 after processing. This puts the bag counts back on the NGram
            // objects.
            for(NGram ngram : bag.elems()) {
                ngram.setCount(bag.getCount(ngram));
            }
        }
    }
    private static void processContainmentAtLevel(int level, List<Bag<NGram>> nGramsBags) {
        System.out.println("Evaluating containment at level " + level);
        long start = System.currentTimeMillis();
        Bag<NGram> bag = nGramsBags.get(level);
        for(NGram ngram : bag.elems()) {
            int count = ngram.getCount(); // N.B. This does not come from the bag but is modified as we process the ngrams
            // Zero means this n-gram was already processed as a containee of a longer one.
            if( count == 0 )
                continue;
            processContainmentForNgram(ngram, level, nGramsBags );
        }
        long end = System.currentTimeMillis();
        System.out.println("\tdone after "+(end-start)+" msec");
    }

    private static void processContainmentForNgram(NGram ngram, int level, List<Bag<NGram>> nGramsBags) {
        // Level 0 has nothing below it, and a zero count means the n-gram was already handled.
        // Either way it is only marked as done.
        if( level == 0 || ngram.getCount() == 0 ) {
            // Move the count off of this ngram - because it's no longer an ngram that needs processing.
            ngram.setCount(0);
            return;
        }

        // Checks every lower level, not just the next one. The recursion then walks the containees
        // of each newly added n-gram.
        for(int i = level-1; i >= 0; i--) {
            Bag<NGram> bag = nGramsBags.get(i);
            for(NGram lowerNgram : bag.elems()) {
                if( ngram.contains(lowerNgram) ) {
                    // Only record a lower N-gram that hasn't been contained by this one already.
                    if( !ngram.containedContains(lowerNgram)) {
                        ngram.addContained(lowerNgram);
                                                
                        // Once it's been added as a containee, then process the containees of the contained as well.
                        processContainmentForNgram(lowerNgram, i, nGramsBags);
                    }
                }
            }
        }
        // Move the count off of this ngram - because it's no longer an ngram that needs processing.
        ngram.setCount(0);
    }
    
    ///////////////////////////////////////////////////

    private static void genNGramsIntoBags(List<Bag<NGram>> list, WordSequence s) {
        // Bag index i holds n-grams of length i+1, up to the word count of this sequence. Longer
        // sequences extend the list. Shorter ones leave the higher bags unchanged.
        int maxN = s.length();
        for(int i = 0; i<maxN; i++) {
            int n = i+1;
            // Earlier iterations guarantee the size is exactly i here, so add() puts the new bag
            // at index i.
            if( list.size() <= i ) {
                list.add(genNGrams(n, s));
            }
            else {
                Bag<NGram> bag = list.get(i);
                genNGramsIntoBag(bag, n, s);
            }
        }
    }
    
    private static void genNGramsIntoBag(Bag<NGram> bag, int n, WordSequence words) {
        // The window holds at most n words. An n-gram is recorded after each added word while the
        // window is full.
        BoundedFIFO<String> window = new BoundedFIFO<String>(n);
        for(String w : words) {
            window.addLast(w);
            if( window.isFull() ) {
                bag.add(new NGram(window));
            }
        }
    }

}
