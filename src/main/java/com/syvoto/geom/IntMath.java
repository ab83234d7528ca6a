/*
 * Supplies comparators that pull int, double or Comparable keys through an EdgeMap2, plus sort
 * entry points that choose a sorting routine. Primary comparators key an edge by its source node
 * and Secondary ones by its target node; key comparators pass the compared objects straight to the
 * map. The sort methods hand the work to ArraySorter when the comparator carries NaturalOrderTag,
 * or when the comparator is null and the first element carries it; otherwise they use
 * Collections.sort or Arrays.sort. After ArraySorter runs, they sort again with the library
 * routine if CoordinateList.stopRequested is set.
 */
package com.syvoto.geom;

import com.syvoto.annotations.Internal;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public final class IntMath {
  private IntMath() {
  }

  /**
   * Returns a comparator that compares edges based on the {@code int} values of key
   * source nodes.
   * @param map the edge map for fetching {@code int} values of source nodes
   * @return a comparator comparing edges based on the {@code int} values of key
   *   source nodes
   */
  public static final Comparator<Object> comparingPrimaryInt(EdgeMap2 map) {
    return new IntMath.PrimaryIntComparator(map);
  }

  /**
   * Returns a comparator that compares edges based on the {@code int} values of key
   * target nodes.
   * @param map the edge map for fetching {@code int} values of target nodes
   * @return a comparator comparing edges based on the {@code int} values of key
   *   target nodes
   */
  public static final Comparator<Object> comparingSecondaryInt(EdgeMap2 map) {
    return new IntMath.SecondaryIntComparator(map);
  }

  /**
   * Returns a comparator that compares edges based on the {@code double} values of key
   * source nodes.
   * @see #comparingPrimaryInt(EdgeMap2)
   * @param map the edge map for fetching {@code double} values of source nodes
   * @return a comparator comparing edges based on the {@code double} values of key
   *   source nodes
   */
  public static final Comparator<Object> comparingPrimaryDouble(EdgeMap2 map) {
    return new IntMath.PrimaryDoubleComparator(map);
  }

  /**
   * Returns a comparator that compares edges based on the {@code double} values of key
   * target nodes.
   * @param map the edge map for fetching {@code double} values of target nodes
   * @return a comparator comparing edges based on the {@code double} values of key
   *   target nodes
   */
  public static final Comparator<Object> comparingSecondaryDouble(EdgeMap2 map) {
    return new IntMath.SecondaryDoubleComparator(map);
  }

  /**
   * Returns a comparator that compares values based on the {@code int} keys represented
   * by the given {@code EdgeMap}.
   * @param map the edge map representing the {@code int} keys for the objects to compare
   * @return a comparator comparing objects based on the {@code int} keys represented by
   *   the given {@code EdgeMap}
   */
  public static final Comparator<Object> comparingIntKey(EdgeMap2 map) {
    return new IntMath.IntKeyComparator(map);
  }

  /**
   * Returns a comparator that compares values based on the {@code double} keys represented
   * by the given {@code EdgeMap}.
   * @param map the edge map representing the {@code double} keys for the objects to
   *   compare
   * @return a comparator comparing objects based on the {@code double} keys represented by
   *   the given {@code EdgeMap}
   */
  public static final Comparator<Object> comparingDoubleKey(EdgeMap2 map) {
    return new IntMath.DoubleKeyComparator(map);
  }

  /**
   * Returns a comparator that uses the natural ordering of comparable elements.
   *
   * The returned comparator implements the {@link NaturalOrderTag} interface, which the
   * sort methods in this class check to choose a separate sorting routine.
   *
   * @return a comparator using the natural ordering of comparable elements
   */
  public static final Comparator<Object> naturalOrder() {
    return new IntMath.NaturalComparator();
  }

  /**
   * Returns a comparator for comparable keys that are accessed based on the edge map.
   * See also {@link #naturalOrder()}.
   * @param map the edge map for fetching comparable keys
   * @return a comparator for comparable objects
   */
  public static final Comparator<Object> comparingComparableKey(EdgeMap2 map) {
    return new IntMath.ComparableKeyComparator(map);
  }

  /**
   * Internal use.
   */
  @Internal
  @Deprecated
  public static final int compareInts(int first, int second) {
      if (first < second) {
          return -1;
      } else {
          return first > second ? 1 : 0;
      }
  }

  /**
   * Compares the two specified {@code double} values. See also
   * {@link Double#compare(double, double)}.
   * @param first the first {@code double} to compare
   * @param second the second {@code double} to compare
   * @return {@code -1} if {@code first} is less than {@code second}; {@code 1} if
   *     {@code first} is greater than {@code second}; {@code 0} otherwise
   */
  public static final int compareDoubles(double first, double second) {
      if (first < second) {
          return -1;
      } else {
          return first > second ? 1 : 0;
      }
  }

  /**
   * Compares two ints: -1, 0 or 1.
   */
  public static final int compare(int first, int second) {
    return compareInts(first, second);
  }

  /**
   * Compares two doubles: -1, 0 or 1 (0 also when either is NaN).
   */
  public static final int compare(double first, double second) {
    return compareDoubles(first, second);
  }

  /**
   * Sorts array[fromIndex..toIndex) with comparator, as sortRange.
   */
  public static final void sort(Object[] array, int fromIndex, int toIndex, Comparator comparator) {
    sortRange(array, fromIndex, toIndex, comparator);
  }

  /**
   * Marker interface; the sort methods in this class hand comparators or elements
   * bearing it to a separate sorting routine.
   */
  @Internal
  @Deprecated
  public interface NaturalOrderTag {
  }

  /**
   * Internal use.
   */
  @Internal
  @Deprecated
  public static final void sort(List list) {
      sort(list, (Comparator)null);
  }

  /**
   * Internal use.
   */
  @Internal
  @Deprecated
  public static final void sort(List list, Comparator comparator) {
    try {
      if (list.size() < 2) {
        return;
      }
    } catch (IllegalArgumentException ex) {
        throw ex;
    }

    try {
      // ComparableKeyComparator and NaturalComparator both carry NaturalOrderTag, so comparators
      // from naturalOrder() and comparingComparableKey go to ArraySorter; comparators from the
      // other factories never do.
      if ((comparator instanceof NaturalOrderTag) || comparator == null && list.get(0) instanceof NaturalOrderTag) {
        ArraySorter.sortList(list, comparator);
        if (CoordinateList.stopRequested) {
          Collections.sort(list, comparator);
        }

        return;
      }
    } catch (IllegalArgumentException ex) {
        throw ex;
    }

    Collections.sort(list, comparator);
  }

  /**
   * Internal use.
   */
  @Internal
  @Deprecated
  public static final void sort(Object[] array, Comparator comparator) {
    try {
      if (array.length < 2) {
        return;
      }
    } catch (IllegalArgumentException ex) {
        throw ex;
    }

    try {
      if ((comparator instanceof NaturalOrderTag) || comparator == null && array[0] instanceof NaturalOrderTag) {
        ArraySorter.sortArray(array, comparator);
        if (CoordinateList.stopRequested) {
          Arrays.sort(array, comparator);
        }

        return;
      }
    } catch (IllegalArgumentException ex) {
        throw ex;
    }

    Arrays.sort(array, comparator);
  }

  /**
   * Internal use.
   */
  @Internal
  @Deprecated
  public static final void sortRange(Object[] array, int fromIndex, int toIndex, Comparator comparator) {
    try {
      if (fromIndex > toIndex) {
        throw new IllegalArgumentException("fromIndex(" + fromIndex + ") > toIndex(" + toIndex + ")");
      }
    } catch (IllegalArgumentException ex) {
        throw ex;
    }

    try {
      if (fromIndex < 0) {
        throw indexOutOfBounds(fromIndex);
      }
    } catch (IllegalArgumentException ex) {
        throw ex;
    }

    try {
      if (toIndex > array.length) {
        throw indexOutOfBounds(toIndex);
      }
    } catch (IllegalArgumentException ex) {
        throw ex;
    }

    try {
      if (fromIndex == toIndex) {
        return;
      }
    } catch (IllegalArgumentException ex) {
        throw ex;
    }

    try {
      if ((comparator instanceof NaturalOrderTag) || comparator == null && array[fromIndex] instanceof NaturalOrderTag) {
        ArraySorter.sortSlice(array, fromIndex, toIndex, comparator);
        if (CoordinateList.stopRequested) {
          Arrays.sort(array, fromIndex, toIndex, comparator);
        }

        return;
      }
    } catch (IllegalArgumentException ex) {
        throw ex;
    }

    Arrays.sort(array, fromIndex, toIndex, comparator);
  }

  /**
   * Builds the exception but does not throw it; the callers throw it, and the message carries the
   * offending index.
   */
  private static IndexOutOfBoundsException indexOutOfBounds(int index) {
    return new IndexOutOfBoundsException("Array index out of range: " + index);
  }

  /**
   * Casts each extracted key to Comparable, so the map must yield keys that can be compared with
   * one another. It also carries NaturalOrderTag, which routes sorts that use it to ArraySorter.
   */
  private static class ComparableKeyComparator implements Comparator<Object>, NaturalOrderTag {
    EdgeMap2 extractor;

    public ComparableKeyComparator(EdgeMap2 extractor) {
      this.extractor = extractor;
    }

    @Override
    public int compare(Object first, Object second) {
        return ((Comparable)this.extractor.getObject(first)).compareTo((Comparable)this.extractor.getObject(second));
    }
  }

  /**
   * Casts the first argument to Comparable and compares it to the second directly, so every
   * element must be comparable with the others.
   */
  private static final class NaturalComparator implements IntMath.NaturalOrderComparator {
    public NaturalComparator() {
    }

    @Override
    public final int compare(Object first, Object second) {
        return ((Comparable)first).compareTo(second);
    }
  }

  /**
   * Combines Comparator and NaturalOrderTag into one type, so NaturalComparator passes the
   * instanceof test in the sort methods.
   */
  private interface NaturalOrderComparator extends Comparator<Object>, NaturalOrderTag {
  }

  /**
   * Both arguments must be Edge instances; the int key is read from each edge's source node and
   * compared with compareInts.
   */
  private static class PrimaryIntComparator implements Comparator<Object> {
    EdgeMap2 extractor;

    public PrimaryIntComparator(EdgeMap2 extractor) {
      this.extractor = extractor;
    }

    @Override
    public int compare(Object first, Object second) {
        Node firstNode = ((Edge)first).source();
        Node secondNode = ((Edge)second).source();
        return IntMath.compareInts(this.extractor.asInt(firstNode), this.extractor.asInt(secondNode));
    }
  }

  /**
   * Reads double keys from source nodes; through compareDoubles, a NaN key compares as equal to
   * any other key.
   */
  private static class PrimaryDoubleComparator implements Comparator<Object> {
    EdgeMap2 extractor;

    public PrimaryDoubleComparator(EdgeMap2 extractor) {
      this.extractor = extractor;
    }

    @Override
    public int compare(Object first, Object second) {
        Node firstNode = ((Edge)first).source();
        Node secondNode = ((Edge)second).source();
        return IntMath.compareDoubles(this.extractor.asDouble(firstNode), this.extractor.asDouble(secondNode));
    }
  }

  /**
   * Target-node counterpart of PrimaryDoubleComparator.
   */
  private static class SecondaryDoubleComparator implements Comparator<Object> {
    EdgeMap2 extractor;

    public SecondaryDoubleComparator(EdgeMap2 extractor) {
      this.extractor = extractor;
    }

    @Override
    public int compare(Object first, Object second) {
        Node firstNode = ((Edge)first).target();
        Node secondNode = ((Edge)second).target();
        return IntMath.compareDoubles(this.extractor.asDouble(firstNode), this.extractor.asDouble(secondNode));
    }
  }

  /**
   * Applies the map to the compared objects themselves rather than to edge endpoints.
   */
  private static class DoubleKeyComparator implements Comparator<Object> {
    EdgeMap2 extractor;

    public DoubleKeyComparator(EdgeMap2 extractor) {
      this.extractor = extractor;
    }

    @Override
    public int compare(Object first, Object second) {
        return IntMath.compareDoubles(this.extractor.asDouble(first), this.extractor.asDouble(second));
    }
  }

  /**
   * Reads int keys directly from the compared objects; there is no Edge cast, so any object the
   * map accepts can be sorted.
   */
  private static class IntKeyComparator implements Comparator<Object> {
    EdgeMap2 extractor;

    public IntKeyComparator(EdgeMap2 extractor) {
      this.extractor = extractor;
    }

    @Override
    public int compare(Object first, Object second) {
        return IntMath.compareInts(this.extractor.asInt(first), this.extractor.asInt(second));
    }
  }

  /**
   * Target-node counterpart of PrimaryIntComparator; two edges into the same node always compare
   * as 0.
   */
  private static class SecondaryIntComparator implements Comparator<Object> {
    EdgeMap2 extractor;

    public SecondaryIntComparator(EdgeMap2 extractor) {
      this.extractor = extractor;
    }

    @Override
    public int compare(Object first, Object second) {
        Node firstNode = ((Edge)first).target();
        Node secondNode = ((Edge)second).target();
        return IntMath.compareInts(this.extractor.asInt(firstNode), this.extractor.asInt(secondNode));
    }
  }
}
