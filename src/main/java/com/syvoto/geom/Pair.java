/*
 * Immutable two-slot value with null-aware equality and hashing. The static helpers build triples
 * and longer tuples as pairs nested to the right, so any tuple is a Pair whose second slot may
 * hold another Pair.
 */
package com.syvoto.geom;

import com.syvoto.annotations.Internal;

/**
 * An immutable pair of two objects.
 *
 */
@Internal
@Deprecated
public final class Pair {
  
  /**
   * The first component of the pair.
   */
  public final Object first;

  /**
   * The second component of the pair.
   */
  public final Object second;

  /**
   * Creates a new pair from the two elements to combine.
   * @param first the first ("left") object contained in the pair.
   * @param second the second ("right") object contained in the pair.
   */
  public Pair(Object first, Object second) {
    this.first = first;
    this.second = second;
  }

  /**
   * Generic equality implementation.
   */
  public final boolean equals(Object rhs) {
    if (rhs == this) return true;
    if (rhs instanceof Pair) {
      Pair pair = (Pair)rhs;
      // Each component is compared with equals, and two null components count as equal, so
      // [null:x] equals [null:x].
      return (first != null ? first.equals(pair.first) : pair.first == null)
          && (second != null ? second.equals(pair.second) : pair.second == null);
    }
    return false;
  }

  public final int hashCode() {
    // The second hash is shifted right one place, unsigned, so swapping the components usually
    // changes the hash. A single null component falls back to the other component's hash, and two
    // nulls give a fixed constant, which keeps the hash consistent with equals.
    if (first != null)
      if (second != null)
        return first.hashCode() ^ (second.hashCode() >>> 1);
      else
        return first.hashCode();
    else
      if (second != null)
        return second.hashCode() >>> 1;
      else
        return 666;
  }

  public String toString() {
    StringBuilder s = new StringBuilder(50);
    s.append('[');
    s.append(first);
    s.append(':');
    s.append(second);
    s.append(']');
    return s.toString();
  }
  
  /**
   * This utility function returns a pair of the two given objects.
   */
  public static final Object pair(Object a, Object b) { 
    return new Pair(a, b);
  }

  /**
   * This utility function returns a triple of the three given objects.
   */
  public static final Object triple(Object a, Object b, Object c) { 
    // Nesting goes to the right: triple(a, b, c) prints as [a:[b:c]], so the third element is read
    // as ((Pair) p.second).second.
    return new Pair(a, new Pair(b, c));
  }

  /**
   * This utility function returns a quadruple of the four given objects.
   */
  public static final Object quadruple(Object a, Object b, Object c, Object d) {
      return new Pair(a, new Pair(b, new Pair(c, d)));
  }

  /**
   * This utility function returns nested pairs of the five given objects.
   */
  public static final Object quintuple(Object a, Object b, Object c, Object d, Object e) {
      // The same pattern continues: the fifth element sits in the second slot of the innermost,
      // fourth-level pair.
      return new Pair(a, new Pair(b, new Pair(c, new Pair(d, e))));
  }
}
