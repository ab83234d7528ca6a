/*
 * Static query helpers over Iterable: conversions to arrays, lists, sets and maps, element
 * lookups, filters, projections and folds. Almost all of them run eagerly, walking the source once
 * at call time and returning a fresh ArrayList or other collection. The exceptions are where,
 * which returns a lazy view whose iterators pull from the source on demand, and cast, which
 * returns the source itself. Lookups that find nothing either return null or throw
 * NoSuchElementException, depending on the method.
 */
package com.syvoto.annotations;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.function.Predicate;

@Internal
@Deprecated
public class Enumerables {
  private Enumerables() {
  }

  /**
   * Copies all elements of `items` into a new array of the given component type.
   *
   * @param componentType component type of the new array
   * @param items   the elements
   * @param <T> type of the elements in the array and iterable
   * @return the new array
   */
  public static <T> T[] toArray(Class<T> componentType, Iterable<? extends T> items) {
    // A Collection reports its size up front, so the array is filled directly; any other Iterable
    // is first gathered into an ArrayList to learn its length. The cast holds because
    // Array.newInstance builds an array of componentType.
    if (items instanceof Collection){
      T[] array = (T[]) Array.newInstance(componentType, ((Collection<?>) items).size());
      int offset = 0;
      for (T item : items) {
        array[offset++] = item;
      }
      return array;
    }
    else{
      ArrayList<T> list = IterableCollections.toArrayList(items);
      return list.toArray((T[]) Array.newInstance(componentType, list.size()));
    }
  }

  /**
   *
   * @param iterable some object that is iterable
   * @return array
   */
  public static double[] toDoubleArray(Iterable<? extends Double> iterable) {
    if (iterable instanceof Collection){
      double[] array = new double[((Collection<?>) iterable).size()];
      int offset = 0;
      // Each Double is unboxed here, so a null element throws NullPointerException.
      for (double item : iterable) {
        array[offset++] = item;
      }
      return array;
    }
    else {
      // The ArrayList is a Collection, so this recursion ends after one step.
      return toDoubleArray(IterableCollections.toArrayList(iterable));
    }
  }

  public static <T> ArrayList<T> toArrayList(Iterable<? extends T> items) {
    ArrayList<T> list = new ArrayList<>();
    for (T item : items) {
      list.add(item);
    }
    return list;
  }

  public static <T> T findFirst(Iterable<T> source, Function<T, Boolean> predicate) {
    for (T current : source) {
      // The Boolean result is unboxed, so a predicate that returns null throws
      // NullPointerException; the null returned below cannot be told apart from a matching null
      // element.
      if (predicate.apply(current)) {
        return current;
      }
    }

    return null;
  }

  /**
   * Gets the first element that matches the predicate
   * @throws NoSuchElementException If there is no element that matches the predicate
   */
  public static <T> T firstWhere(Iterable<T> source, Function<T, Boolean> predicate) {
    for (T current : source) {
      if (predicate.apply(current)) {
        return current;
      }
    }

    //throw an exception in case the predicate didn't have any hit:
    throw new NoSuchElementException();
  }

  public static <T> T firstOrNull(final Iterable<T> source) {
    Iterator<T> it = source.iterator();
    if (it.hasNext()) {
      return it.next();
    }
    return null;
  }

  /**
   * @throws NoSuchElementException if the iterable is empty.
   */
  public static <T> T first(final Iterable<T> source) {
    // Unlike firstOrNull, an empty source throws here, so a null first element is distinguishable
    // from an empty source.
    Iterator<T> it = source.iterator();
    if (it.hasNext()) {
      return it.next();
    }
    throw new NoSuchElementException();
  }

  public static <T> int count(Iterable<T> source) {
    int count = 0;
    for (T current : source) {
      ++count;
    }
    return count;
  }

  public static <T> List<T> toList(Iterable<T> lineEdges) {
    return IterableCollections.toArrayList(lineEdges);
  }

  /**
   * @return
   * An enumerator that contains just the elements of type TTarget.
   */
  public static <TTarget> Iterable<TTarget> ofType(Class<TTarget> componentType, Iterable<? super TTarget> source) {

    List<TTarget> result = new ArrayList<>();

    for (Object o : source) {
      // isInstance is false for null, so null elements are always dropped; the result is a
      // snapshot list, not a live view.
      if (componentType.isInstance(o)) {
        result.add((TTarget) o);
      }
    }

    return result;
  }

  /**
   * @return
   * A lazy enumerable that contains just the elements matching the predicate.
   */
  @Internal
  public static <T> Iterable<T> where(final Iterable<T> source, final Function<T, Boolean> predicate) {

    return new Iterable<T>() {
      @Override
      public Iterator<T> iterator() {
        // Each iterator() call opens a fresh source iterator, so the view can be walked again as
        // often as the source allows, and it reflects the source's contents at the time of
        // iteration.
        final Iterator<T> sourceIterator = source.iterator();

        return new Iterator<T>() {
          private T current;
          // started means a look-ahead has run, and found says whether current holds the match it
          // produced; hasNext and next pass this state between each other.
          private boolean started, found;

          @Override
          public boolean hasNext() {
            // Repeated hasNext calls reuse the pending look-ahead instead of skipping elements.
            if (started) {
              return found;
            }
            started = true;
            for (found = sourceIterator.hasNext(); found; found = sourceIterator.hasNext()) {
              current = sourceIterator.next();
              // Boolean.TRUE.equals treats a null predicate result as no match, unlike the
              // unboxing in findFirst.
              if (Boolean.TRUE.equals(predicate.apply(current))) {
                found = true; // the loop ends here
                break;
              }
            }
            return found;
          }

          @Override
          public T next() {
            if (!started) {
              hasNext();
            }
            if (!found) {
              throw new NoSuchElementException();
            }
            // Clearing started makes the next hasNext resume the search: for [1, 2, 3, 4] and an
            // even test, the first next returns 2, and the following hasNext skips 3 and stops at
            // 4.
            started = false;
            return current;
          }

          @Override
          public void remove() {
            throw new UnsupportedOperationException();
          }
        };
      }
    };

  }

  /**
   * @param values sequence of elements to enumerate
   */
  public static <T> boolean contains(Iterable<T> values, T element) {
    for (T item : values) {
      // equals is called on the element taken from values, so a null in values throws
      // NullPointerException even when element is null.
      if (item.equals(element)) {
        return true;
      }
    }
    return false;
  }

  public static <T> boolean isNotEmpty(Iterable<T> iterable) {
    return iterable.iterator().hasNext();
  }

  /**
   *
   * @param iterable list
   * @param keySelector key
   * @param valueSelector values
   * @param <T> element type
   * @param <K> key type
   * @param <V> value type
   * @return map view
   */
  public static <T, K, V> Map<K, V> toMap(Iterable<T> iterable, Function<T, K> keySelector, Function<T, V> valueSelector) {
    Map<K, V> map = new HashMap<>();
    for (T item : iterable) {
      // A later item with an equal key overwrites the earlier entry: items "ab" and "ac" keyed by
      // their first letter leave 'a' mapped only to the value of "ac".
      map.put(keySelector.apply(item), valueSelector.apply(item));
    }
    return map;
  }

  /**
   * Convert the enumerable into a map.
   *
   * @param keySelector Lambda returning the key.
   * @param iterable
   *        Enumerable of values stored as values in the map.
   * @return a map view of the enumerable.
   */
  public static <T, K> Map<K, T> toMapByKey(Iterable<? extends T> iterable, Function<T, K> keySelector) {
    Map<K, T> map = new HashMap<>();
    for (T item : iterable) {
      map.put(keySelector.apply(item), item);
    }
    return map;
  }

  /**
   * Extracts the last element from the iterable.
   * @param iterable The iterable
   * @return The last element or <code>null</code>, if the iterable is empty.
   */
  public static <T> T lastOrNull(Iterable<? extends T> iterable) {
    T result = null;
    for (T item : iterable) {
      result = item;
    }
    return result;
  }

  public static <T, K> K aggregate(Iterable<? extends T> source, K seed, BiFunction<K, T, K> func) {
    // Folds from the left starting at seed: summing [1, 2, 3] from seed 0 yields 6, and an empty
    // source returns seed unchanged.
    K accumulator = seed;
    for (T current : source) {
      accumulator = func.apply(accumulator, current);
    }
    return accumulator;
  }

  public static <TSource> double sum(Iterable<? extends TSource> source, Function<TSource, Double> selector) {
    double sum = 0;
    for (TSource current : source) {
      // An empty source sums to 0; a null selector result throws NullPointerException when it is
      // unboxed.
      sum += selector.apply(current);
    }
    return sum;
  }

  public static <TSource> Iterable<TSource> reverse(Iterable<? extends TSource> source) {
    List<TSource> result = new ArrayList<>();

    for (TSource current : source) {
      // Inserting each element at the front reverses the order, so [a, b, c] becomes [c, b, a].
      result.add(0, current);
    }

    return result;
  }

  public static <TResult> Iterable<TResult> cast(Iterable source) {
    // Empty implementation - relies on type erasure.
    return source;
  }

  public static <TSource> boolean anyMatch(Iterable<? extends TSource> source, Function<TSource, Boolean> predicate) {
    for (TSource current : source) {
      if (predicate.apply(current)) {
        return true;
      }
    }
    return false;
  }

  public static <TSource, TResult> Iterable<TResult> select(Iterable<? extends TSource> source, Function<TSource, TResult> func) {
    List<TResult> result = new ArrayList<>();
    for (TSource current : source) {
      result.add(func.apply(current));
    }
    return result;
  }

  public static <TSource, TResult> Iterable<TResult> selectIndexed(Iterable<? extends TSource> source, BiFunction<TSource, Integer, TResult> func) {
    List<TResult> result = new ArrayList<>();
    int i = 0;
    for (TSource current : source) {
      result.add(func.apply(current, i++));
    }
    return result;
  }

  public static <T> HashSet<T> toHashSet(Iterable<? extends T> lineEdges) {
    if (lineEdges instanceof Collection) {
      // Duplicates collapse by equals and hashCode, so the set can be smaller than the source.
      return new HashSet<>((Collection<? extends T>) lineEdges);
    }
    HashSet<T> list = new HashSet<>();
    for (T edge : lineEdges) {
      list.add(edge);
    }
    return list;
  }

  public static <TSource> TSource last(Iterable<? extends TSource> source) {
    if (source instanceof List) {
      final int size = ((List) source).size();
      // A List is read by index; an empty one gives null, the same result an empty non-list gets
      // from the walk below.
      return size > 0 ? ((List<TSource>) source).get(size - 1) : null;
    }
    TSource result = null;
    for (TSource s : source) {
      result = s;
    }
    return result;
  }

  public static <TSource> Iterable<TSource> takeWhile(Iterable<? extends TSource> source, Function<TSource, Boolean> predicate) {
    List<TSource> result = new ArrayList<>();

    for (TSource current : source) {
      if (predicate.apply(current)) {
        result.add(current);
      } else {
        // Stops at the first failure even if later elements would pass: for [1, 2, 5, 1] and x < 3
        // the result is [1, 2].
        break;
      }
    }

    return result;
  }

  public static <TSource> TSource elementAt(Iterable<? extends TSource> source, int index) throws IllegalArgumentException {
    if (source == null) {
      throw new IllegalArgumentException("iterable cannot be null");
    }

    if (index < 0) {
      throw new IndexOutOfBoundsException("index must not be negative.");
    }
    // optimization
    if (source instanceof List) {
      if (index < ((List) source).size()) {
        return ((List<TSource>) source).get(index);
      }

      throw new IndexOutOfBoundsException("index " + index + " is out of range (max.)" + ((List) source).size());
    }
    int counter = 0;
    for (TSource current : source) {
      // counter is incremented after the comparison, so index 0 matches the first element; when
      // the loop ends, counter holds the element count that the message below reports.
      if (counter++ == index) {
        return current;
      }
    }
    throw new IndexOutOfBoundsException("index " + index + " is out of range (max.)" + counter);
  }

  public static <T> int indexWhere(Iterable<T> source, Predicate<T> predicate) {
    int i = 0;
    for (T current : source) {
      if (predicate.test(current)) {
        return i;
      }
      ++i;
    }
    //throw an exception in case the predicate didn't have any hit:
    throw new NoSuchElementException();
  }

  /**
   * @param a
   * @param b
   * @return the elements of the first iterable that are not part of the other one, in their original order.
   */
  public static <T> Iterable<T> except(Iterable<T> a, Iterable<T> b) {
    List<T> list = new ArrayList<>();
    Iterator<T> iterator = a.iterator();

    // b is copied into a HashSet once, so each lookup goes through hashCode and equals; duplicates
    // in a are kept, so a = [1, 2, 2, 3] and b = [2] give [1, 3].
    HashSet<T> bEdges = toHashSet(b);

    while (iterator.hasNext()) {
      T edge = iterator.next();
      if (!bEdges.contains(edge)) {
        list.add(edge);
      }
    }

    return list;
  }

  public static <T, R> Sequence<R> selectMany(Source<T> source, Function<T, Iterable<R>> selector) {
    final List<R> result = new ArrayList<>();
    // The results from each item's Iterable are appended in visiting order into one list, which is
    // then wrapped in a ListSequence.
    source.forEach(item -> {
      for (R r : selector.apply(item)) {
        result.add(r);
      }
    });

    return new ListSequence<>(result);
  }
}
