package com.melnero.event;

import java.util.Collections;
import java.util.Iterator;
import java.util.Set;

import com.google.common.collect.MapMaker;

/**
 * Set holding its members through weak references, compared by identity.
 * Iteration yields only live members and is safe while other threads add or
 * remove members.
 */
public class WeakSet<E> implements Iterable<E>
{
  private final Set<E> members =
      Collections.newSetFromMap(new MapMaker().weakKeys().<E, Boolean>makeMap());

  public boolean add(E e)
  {
    return members.add(e);
  }

  public boolean remove(Object o)
  {
    return members.remove(o);
  }

  public void addAll(WeakSet<? extends E> other)
  {
    members.addAll(other.members);
  }

  @Override
  public Iterator<E> iterator()
  {
    return members.iterator();
  }

  @Override
  public String toString()
  {
    return members.toString();
  }
}
