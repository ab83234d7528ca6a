/*
 * Creates read-only views of collections.
 */
package com.syvoto.annotations;

import java.util.AbstractCollection;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;

/**
 * Makes read-only views: of wraps the items in an unmodifiable collection and returns a local
 * class that forwards iteration and size to it, so later changes to the source show through.
 */
@Internal
public final class CollectionViews {
  private CollectionViews() {
  }

  public static <T> CollectionView<T> of(final Collection<? extends T> items) {
    final Collection<T> view = Collections.unmodifiableCollection(items);
    // AbstractCollection refuses add, and removals fail in the unmodifiable wrapper's iterator.
    class View extends AbstractCollection<T> implements CollectionView<T> {
      @Override
      public Iterator<T> iterator() {
        return view.iterator();
      }

      @Override
      public int size() {
        return view.size();
      }
    }
    return new View();
  }
}
