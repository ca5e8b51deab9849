package com.melnero.utility.collections;

import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
A multiset: counts how often each element was added. One thread may add while others read.
*/
public class Bag<E> {

  private final Map<E, Integer> counts = new ConcurrentHashMap<>();

  public void add(E aElem) {
    add(aElem, 1);
  }

  public void add(E aElem, int aCount) {
    counts.merge(aElem, aCount, Integer::sum);
  }

  /** Returns 0 for an element never added. */
  public int getCount(E aElem) {
    Integer count = counts.get(aElem);
    return count == null ? 0 : count;
  }

  /** The distinct elements. */
  public Set<E> elems() {
    return Collections.unmodifiableSet(counts.keySet());
  }

  /** The elements added once. */
  public Set<E> getUniqueElems() {
    Set<E> set = new HashSet<>();
    for (Map.Entry<E, Integer> e : counts.entrySet()) {
      if (e.getValue() == 1) {
        set.add(e.getKey());
      }
    }
    return set;
  }

  /** The elements added more than once, with their counts. */
  public Bag<E> getNonUniqueElems() {
    Bag<E> bag = new Bag<>();
    for (Map.Entry<E, Integer> e : counts.entrySet()) {
      if (e.getValue() > 1) {
        bag.add(e.getKey(), e.getValue());
      }
    }
    return bag;
  }

}
