/*
 * Copies the elements of an Iterable into a new list, or hands back the Iterable itself when it is
 * already a collection.
 */
package com.syvoto.annotations;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

@Internal
@Deprecated
public final class IterableCollections {
  private IterableCollections() {
  }

  public static <T> ArrayList<T> toArrayList(Iterable<? extends T> items) {
    ArrayList<T> list = new ArrayList<>();
    for (T item : items) {
      list.add(item);
    }
    return list;
  }

  public static <T> List<T> toList(Iterable<? extends T> items) {
    return toArrayList(items);
  }

  @SuppressWarnings("unchecked")
  public static <T> Collection<T> toCollection(Iterable<? extends T> items) {
    return items instanceof Collection ? (Collection<T>) items : toArrayList(items);
  }
}
