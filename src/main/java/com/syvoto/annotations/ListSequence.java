/*
 * A Sequence over a java.util.List: reads and iterates the list itself, without copying it.
 */
package com.syvoto.annotations;

import java.util.Iterator;
import java.util.List;

@Internal
@Deprecated
public final class ListSequence<T> implements Sequence<T> {
  private final List<T> list;

  public ListSequence(List<T> list) {
    this.list = list;
  }

  @Override
  public T get(int index) {
    return list.get(index);
  }

  @Override
  public int size() {
    return list.size();
  }

  @Override
  public Iterator<T> iterator() {
    return list.iterator();
  }
}
