/*
 * Represents a word n-gram that carries an occurrence count, a flag for being recorded, and the
 * smaller n-grams it contains. canComposeFromRecorded decides whether the n-gram is recorded
 * itself or can be tiled, left to right, from recorded contained n-grams found anywhere in its
 * containment tree. The answer is cached on first use. printContainment walks the same tree to
 * print counts and strengths.
 */
package com.melnero.utility.string;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class NGram extends WordSequence {

    /**
     * Sub-n-grams linked through addContained; they form the tree searched by the composition and
     * containment methods.
     */
    private ArrayList<NGram> containedNGrams = null;
    /**
     * Set by callers through setCount; it is printed and used in the strength.
     */
    private int count = 0;
    private boolean toRecord = false;
    /**
     * Null until canComposeFromRecorded first runs; after that, changes to toRecord or the
     * contained list no longer affect the result.
     */
    private Boolean canCompose = null;

    public NGram(String sentence) {
        super(sentence);
        containedNGrams = new ArrayList<NGram>();
    }

    public NGram(Iterable<String> words) {
        super(words);
        containedNGrams = new ArrayList<NGram>();
    }

    public NGram(Iterable<String> words, boolean conv2lowerCase) {
        super(words, conv2lowerCase);
        containedNGrams = new ArrayList<>();

    }

    public int getN() {
        return super.length();
    }

    public List<NGram> getContainedNGrams() {
        return containedNGrams;
    }

    public void addContained(NGram ng) {
        containedNGrams.add(ng);
    }

    public void setCount(int cnt) {
        this.count = cnt;
    }

    public int getCount() {
        return this.count;
    }

    public void setToRecord(boolean b) {
        this.toRecord = b;
    }

    public boolean getToRecord() {
        return toRecord;
    }

    /**
     * Recorded n-grams are composable by definition, and ones without contained n-grams are not.
     * Otherwise the result depends on whether the composable descendants can tile the words
     * exactly.
     */
    public boolean canComposeFromRecorded() {

        if (canCompose == null) {
            if (toRecord)
                canCompose = new Boolean(toRecord);
            else if (containedNGrams == null || containedNGrams.isEmpty()) {
                canCompose = Boolean.FALSE;
            } else {

                Set<NGram> containedRecorded = getAllRecordedSubNgrams();

                if (containedRecorded.isEmpty())
                    canCompose = Boolean.FALSE;
                else
                    canCompose = new Boolean(canFindCombination(0, containedRecorded));
            }
        }

        return canCompose;
    }

    /**
     * Backtracking search: each candidate that matches at currIdx advances the index by its
     * length, and reaching the end succeeds. E.g. "turn on the light" with "turn on" and "the
     * light" goes from 0 to 2 to 4.
     */
    private boolean canFindCombination(int currIdx, Set<NGram> candidates) {
        if (currIdx >= length())
            return true;
        for (NGram candidate : candidates) {
            if (matchesRegion(currIdx, candidate)) {
                if (canFindCombination(currIdx + candidate.length(), candidates)) return true;
            }
        }

        return false;
    }

    /**
     * True only when every word of ws matches from idx on and ws ends inside this n-gram; an empty
     * ws or one that runs past the end gives false.
     */
    private boolean matchesRegion(int idx, WordSequence ws) {

        for (int i = idx, j = 0; i < this.length() && j < ws.length(); i++, j++) {

            if (!this.get(i).equals(ws.get(j)))
                return false;

            if (j == ws.length() - 1)
                return true;
        }

        return false;
    }

    /**
     * Descends the whole tree, so a composable grandchild is added even when its parent is not.
     */
    private Set<NGram> getAllRecordedSubNgrams() {
        Set<NGram> set = new HashSet<>();
        for (NGram ng : containedNGrams) {
            if (ng.canComposeFromRecorded()) {
                set.add(ng);
            }
            set.addAll(ng.getAllRecordedSubNgrams());
        }
        return set;
    }

    /**
     * Searches every level of the tree depth first, using WordSequence.contains.
     */
    public boolean containedContains(NGram ngram) {
        for (NGram contained : containedNGrams) {
            if (contained.contains(ngram))
                return true;
            if (contained.containedContains(ngram))
                return true;
        }

        return false;
    }

    public void printContainment(int level) {
        // Beyond the second level, single words are skipped.
        if (level > 2 && this.length() < 2)
            return;

        String tab = StringUtil.padToLength("" + level, 2) + ":  " + StringUtil.multiplyStr(level, "  ");
        String thisOne = this.toString();
        // "*x*" marks n-grams that are not recorded but can be built from recorded parts.
        if (!toRecord && canComposeFromRecorded())
            thisOne = "*x*" + thisOne + "*x*";
        System.out.println(tab + thisOne + " [#" + count + "] {" + calcStrength(this.length(), this.count) + "}");
        if (this.length() > 2)
            for (NGram ng : containedNGrams)
                ng.printContainment(level + 1);
    }

    /**
     * grows with the length of the n-gram and is a multiple of how often it occurs
     * 
     * @param len number of words
     * @param count number of occurrences
     * @return strength, rounded up
     */
    public static int calcStrength(int len, int count) {
        // E.g. 4 words seen 3 times: 1.2^1.7 ≈ 1.36, times 3 ≈ 4.09, rounded up to 5.
        return (int) Math.ceil(Math.pow(len * 0.3, 1.7) * count);
    }

    @Override
    public String toString() {
        // N-grams of more than 25 words get a "LONG:" prefix, and recorded ones are wrapped in
        // "**".
        boolean isLong = this.length() > 25;
        if (toRecord)
            return (isLong ? "LONG:" : "") + "**" + super.toString() + "**";
        else
            return (isLong ? "LONG:" : "") + super.toString();
    }
}
