/*
 * Objects kept in order of an int value each (ties in order of arrival): add returns the entry of
 * an object, first gives the entry of least value, setIndex changes an entry's value, remove takes
 * an entry out. The capacity is only the expected number of entries.
 */
package com.syvoto.geom;

import java.util.TreeSet;

public class IndexedList {
  private final TreeSet<Entry> entries = new TreeSet<Entry>((a, b) -> a.value != b.value
      ? Integer.compare(a.value, b.value) : Long.compare(a.order, b.order));
  private long arrivals;

  public IndexedList(int capacity) {
  }

  /**
   * An object with its value.
   */
  public static final class Entry {
    public final Object data;
    public int value;
    long order;

    Entry(Object data, int value) {
      this.data = data;
      this.value = value;
    }
  }

  public Entry add(int value, Object data) {
    Entry e = new Entry(data, value);
    e.order = arrivals++;
    entries.add(e);
    return e;
  }

  /**
   * The entry of least value, or null if the list is empty.
   */
  public Entry first() {
    return entries.isEmpty() ? null : entries.first();
  }

  /**
   * Gives the entry the new value, behind the entries that already have it.
   */
  public void setIndex(Entry e, int value) {
    if (entries.remove(e)) {
      e.value = value;
      e.order = arrivals++;
      entries.add(e);
    }
  }

  public void remove(Entry e) {
    entries.remove(e);
  }

  public boolean isEmpty() {
    return entries.isEmpty();
  }

  public int size() {
    return entries.size();
  }

  public void clear() {
    entries.clear();
  }
}
