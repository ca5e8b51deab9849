package com.melnero.utility.collections;

import java.util.ArrayDeque;
import java.util.Iterator;

/**
A first-in first-out queue of bounded size: when full, adding drops the oldest element.
Iterates oldest first.
*/
public class BoundedFIFO<E> implements Iterable<E> {

  private final int capacity;
  private final ArrayDeque<E> queue;

  public BoundedFIFO(int aCapacity) {
    capacity = aCapacity;
    queue = new ArrayDeque<>(aCapacity);
  }

  public void add(E aElem) {
    addLast(aElem);
  }

  public void addLast(E aElem) {
    if (queue.size() == capacity) {
      queue.removeFirst();
    }
    queue.addLast(aElem);
  }

  public boolean isFull() {
    return queue.size() == capacity;
  }

  @Override public Iterator<E> iterator() {
    return queue.iterator();
  }

}
