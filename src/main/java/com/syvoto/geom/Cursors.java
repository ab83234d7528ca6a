/*
 * Adapters around the CoordinateIterator cursor protocol. fillArray copies a cursor's remaining
 * elements into an array. cursorOf and its typed variants wrap a Collection in a forward-only
 * cursor that fetches lazily. concat chains two cursors into one. The two iterators expose a
 * cursor through java.util.Iterator, reading forwards from the current position or backwards from
 * the end. Every wrapper moves the cursor it was given instead of a copy, so the caller and the
 * wrapper share one position.
 */
package com.syvoto.geom;

import java.util.Collection;
import java.util.Iterator;

/**
 * Utility class that creates cursors over collections, concatenates
 * cursors and adapts cursors to {@link java.util.Iterator}.
 */
public final class Cursors {

  /**
   * Utility class, not instantiable.
   */
  private Cursors() {
  }

  /**
   * Fills the given array with the elements in the cursor
   * beginning at the cursor's location. If the array passed is
   * null, a new array is allocated. If the array is not large enough,
   * an exception is thrown. If the array is larger than the number
   * of elements found, only the corresponding array prefix is filled.
   */
  public static final Object[] fillArray( CoordinateIterator cursor,
      Object[] result ) {
    // Read once at entry. When it is set, the loop does not run and the array comes back unfilled.
    final boolean stopRequested = CoordinateList.stopRequested;
    
    if( result == null ) {
      // A new array is sized by cursor.size(), but filling starts at the cursor's current
      // position. For the collection cursors here, size() counts the whole collection, so an
      // advanced cursor leaves trailing nulls.
      result = new Object[cursor.size()];
    }
    int i = 0;

    // The count i is not returned. An array that is too small fails with
    // ArrayIndexOutOfBoundsException partway through.
    for( ; cursor.ok() && !stopRequested; i++, cursor.next() ) {
      result[i] = cursor.current();
    }

    return result;
  }

  /**
   * Wrap any collection in a cursor.
   */
  public static final <T extends Object> CoordinateIterator cursorOf( Collection<T> collection ) {
    return new CollectionCursor<T>( collection);
  }

  /**
   * Wrap any collection in an edge cursor. No check is made on whether
   * the items are indeed {@link Edge} instances.
   */
  public static final <T extends Object> EdgeCursor edgeCursorOf( Collection<T> collection ) {
    return new CollectionEdgeCursor<T>( collection);
  }

  /**
   * Wrap any collection in a node cursor. No check is made on whether
   * the items are indeed {@link Node} instances.
   */
  public static final <T extends Object> NodeCursor nodeCursorOf( Collection<T> collection ) {
    return new CollectionNodeCursor<T>( collection);
  }

  /**
   * Wrapping a cursor starting at its current location in an iterator.
   */
  static final Iterator forwardIterator( CoordinateIterator cursor) {
    // Not reset first: iteration starts where the cursor stands now and advances the given cursor
    // itself.
    return new ForwardIterator( cursor);
  }
   
    /**
   * Wrapping a cursor starting at its last element in an iterator that
   * moves backwards.
   */
  static final Iterator reverseIterator( CoordinateIterator cursor) {
    return new ReverseIterator( cursor);
  }

  /**
   * This combined cursor will first traverse <code>c0</code> and then
   * continue with <code>c1</code>.
   */
  public static final CoordinateIterator concat( 
    final CoordinateIterator c0, final CoordinateIterator c1) {
    return new ConcatCursor( c0, c1);
  }

  /**
   * current always refers to first or second. Every move goes to that part, and the cursor
   * switches parts when the active part runs past its end.
   */
  private static class ConcatCursor implements CoordinateIterator {
    private final CoordinateIterator first, second;

    private CoordinateIterator current;

    public ConcatCursor( CoordinateIterator _first, CoordinateIterator _second) {
      this.first = _first;
      this.second = _second;
      toFirst();
    }

    /**
     * Both parts are reset, so second is already at its start when first runs out. An empty first
     * makes second current at once.
     */
    public void toFirst() {
      first.toFirst();
      second.toFirst();
      if( first.ok() ) {
        current = first;
      } else {
        current = second;
      }
    }

    public void toLast() {
      first.toLast();
      second.toLast();
      if( second.ok() ) {
        current = second;
      } else {
        current = first;
      }
    }

    /**
     * The switch only goes from first to second. Once second is exhausted, ok stays false.
     * Example: with first [a] and second [b], calling next on a exhausts first and moves to b.
     */
    public void next() {
      current.next();
      if( !current.ok() && current == first) {
        this.current = second;
      }
    }

    /**
     * The mirror of next: running off the start of second falls back to first, which toLast left
     * at its last element.
     */
    public void prev() {
      current.prev();
      if( !current.ok() && current == second) {
        this.current = first;
      }
    }

    public boolean ok() {
      return current.ok();
    }

    /**
     * Moves to the next element and wraps around to the first one at the end.
     */
    public void cyclicNext() {
      // Wraps through toFirst, which resets both parts, not only the active one.
      this.next();
      if (!this.ok())
        this.toFirst();
    }

    /**
     * Moves to the previous element and wraps around to the last one at the start.
     */
    public void cyclicPrev() {
      this.prev();
      if (!this.ok())
        this.toLast();
    }

    public Object current() {
      return current.current();
    }

    /**
     * The sum of both sizes, regardless of the current position.
     */
    public int size() {
      return first.size() + second.size();
    }
  }

  private static final class ReverseIterator implements Iterator {
    private final CoordinateIterator cursor;

    /**
     * Moves the cursor to its end during construction. A cursor without toLast support, such as
     * the collection cursors here, throws at this point.
     */
    public ReverseIterator( CoordinateIterator _cursor) {
      this.cursor = _cursor;
      this.cursor.toLast();
    }

    public final boolean hasNext() {
      return cursor.ok();
    }

    /**
     * Returns the current element and then steps back. An exhausted cursor throws
     * IllegalStateException.
     */
    public final Object next() {
      if( cursor.ok() ) {
        Object item = cursor.current();
        this.cursor.prev();
        return item;
      }
      throw new IllegalStateException();
    }

    public final void remove() {
      throw new UnsupportedOperationException(
          "Removal not supported in Cursors!");
    }
  }

  private static final class ForwardIterator implements Iterator {
    private final CoordinateIterator cursor;

    public ForwardIterator( CoordinateIterator _cursor ) {
      this.cursor = _cursor;
    }

    public final boolean hasNext() {
      return this.cursor.ok();
    }

    public final Object next() {
      if( this.cursor.ok() ) {
        Object item = this.cursor.current();
        this.cursor.next();
        return item;
      }
      throw new IllegalStateException();
    }

    public final void remove() {
      throw new UnsupportedOperationException(
          "Removal not supported in Cursors!");
    }
  }

  
  private static final class CollectionNodeCursor<T> extends CollectionCursor<T>
      implements NodeCursor {
    public CollectionNodeCursor( Collection<T> container ) {
      super( container);
    }

    /**
     * The cast happens on access, so an element that is not a Node fails here with
     * ClassCastException, not when the collection is wrapped.
     */
    public final Node node() {
      return (Node) current();
    }
  }

  private static final class CollectionEdgeCursor<T> extends CollectionCursor<T>
      implements EdgeCursor {
    public CollectionEdgeCursor( Collection<T> container ) {
      super( container);
    }

    public final Edge edge() {
      return (Edge) current();
    }
  }

  /**
   * Wrap any collection in a cursor.
   */
  private static class CollectionCursor<T extends Object> implements
      CoordinateIterator {
    private Collection<T> source;

    private Iterator iterator;

    /**
     * True while currentValue holds the element already taken from iterator for the current
     * position.
     */
    private boolean fetched;

    private Object currentValue;

    /**
     * Creates a cursor over the given collection, positioned at its
     * first element.
     * @param container
     */
    public CollectionCursor( Collection<T> container ) {
      this.source = container;
      toFirst();
    }

    /**
     * Returns the current element. It is taken from the underlying
     * iterator on first access and cached until the cursor moves on.
     */
    private Object fetchCurrent() {
      // Trace for [a, b]: current takes a; next clears fetched; current takes b; next clears
      // fetched; ok then sees hasNext false.
      if( !fetched ) {
        fetched = true;
        currentValue = iterator.next();
      }
      return currentValue;
    }

    /**
     * Returns the current element.
     */
    public Object current() {
      return fetchCurrent();
    }

    public void next() {
      // Taking the element first moves the iterator past it even if current was never called. On
      // an exhausted cursor, iterator.next throws NoSuchElementException.
      fetchCurrent(); // consume the current element of the underlying iterator
      fetched = false;
    }

    public boolean ok() {
      // An element that was fetched but not yet passed still counts as available.
      return fetched || iterator.hasNext();
    }

    public void prev() {
      throw new UnsupportedOperationException( "Not supported (Iterator-backed!)");
    }

    /**
     * The size of the whole collection, not the number of elements left.
     */
    public int size() {
      return source.size();
    }

    /**
     * Resets this cursor to the beginning of the underlying collection.
     */
    public void toFirst() {
      // A fresh iterator on each reset. This is the only way back, since prev and toLast are
      // unsupported.
      this.iterator = source.iterator();
      fetched = false;
    }

    /**
     * Not supported by iterator-backed cursors.
     */
    public void toLast() {
      throw new UnsupportedOperationException(
          "Not supported (Iterator-backed)!");
    }

    /**
     * Moves to the next element and starts from the beginning
     * once the collection is exhausted.
     */
    public void advanceSafely() {
      // On an empty collection, next already throws NoSuchElementException before the wrap is
      // reached.
      next();
      if( !ok() ) {
        toFirst(); // start from the beginning if the collection is exhausted
      }
    }

    /**
     * Not supported by iterator-backed cursors.
     */
    public void rejectModification() {
      throw new UnsupportedOperationException( "Not supported (Iterator-backed!)");
    }
  }
}
