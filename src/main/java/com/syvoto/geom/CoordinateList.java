/*
 * General doubly linked list of objects; NodeStack and EdgeList build on it. Each element sits in
 * a Bounds cell, which callers may hold on to: removeCell, insertBefore and insertAfter work on a
 * cell in constant time, and sort relinks the cells instead of moving the elements between them.
 * The list is a java.util.List, so it can be handed to code that takes a Collection; cursor()
 * gives the library's own CoordinateIterator over the cells.
 */
package com.syvoto.geom;

import java.util.AbstractSequentialList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.ConcurrentModificationException;
import java.util.Iterator;
import java.util.ListIterator;
import java.util.NoSuchElementException;

/**
 * A doubly linked list whose cells are {@link Bounds}.
 */
public class CoordinateList extends AbstractSequentialList<Object> {
  /**
   * Shared flag that long loops of the library read once on entry; when it is set they stop
   * after their first pass. It is never set by the library itself.
   */
  public static boolean stopRequested;

  private Bounds head;
  private Bounds tail;
  private int size;

  /**
   * Creates an empty list.
   */
  public CoordinateList() {
  }

  /**
   * Creates a list holding the elements from the cursor's current position to its end.
   */
  public CoordinateList(Cursor c) {
    for (; c.ok(); c.next()) {
      addLast(c.current());
    }
  }

  /**
   * Creates a list holding those elements from the cursor's current position to its end for which
   * the given map answers true.
   */
  public CoordinateList(Cursor c, EdgeMap2 filter) {
    for (; c.ok(); c.next()) {
      if (filter.asBoolean(c.current())) {
        addLast(c.current());
      }
    }
  }

  /**
   * Creates a list holding the remaining elements of the iterator.
   */
  public CoordinateList(Iterator<?> it) {
    while (it.hasNext()) {
      addLast(it.next());
    }
  }

  /**
   * Creates a list holding the elements of the collection in its iteration order.
   */
  public CoordinateList(Collection<?> c) {
    this(c.iterator());
  }

  /**
   * Creates a list holding the elements of the array in array order.
   */
  public CoordinateList(Object[] a) {
    for (int i = 0; i < a.length; i++) {
      addLast(a[i]);
    }
  }

  @Override
  public int size() {
    return size;
  }

  @Override
  public boolean isEmpty() {
    return size == 0;
  }

  @Override
  public boolean add(Object o) {
    addLast(o);
    return true;
  }

  /**
   * Appends the element and returns its new cell.
   */
  public Bounds addLast(Object o) {
    Bounds c = new Bounds(o);
    appendCell(c);
    return c;
  }

  /**
   * Prepends the element and returns its new cell.
   */
  public Bounds addFirst(Object o) {
    return head == null ? addLast(o) : insertBefore(o, head);
  }

  /**
   * Pushes the element onto the front of the list, so pop returns it first.
   */
  public Bounds push(Object o) {
    return addFirst(o);
  }

  /**
   * Links a cell that belongs to no list at the end of this list.
   */
  public void appendCell(Bounds c) {
    c.next = null;
    c.prev = tail;
    if (tail == null) {
      head = c;
    } else {
      tail.next = c;
    }
    tail = c;
    size++;
    modCount++;
  }

  /**
   * Inserts the element in front of the given cell of this list and returns its new cell.
   */
  public Bounds insertBefore(Object o, Bounds ref) {
    Bounds c = new Bounds(o);
    c.next = ref;
    c.prev = ref.prev;
    if (ref.prev == null) {
      head = c;
    } else {
      ref.prev.next = c;
    }
    ref.prev = c;
    size++;
    modCount++;
    return c;
  }

  /**
   * Inserts the element after the given cell of this list and returns its new cell.
   */
  public Bounds insertAfter(Object o, Bounds ref) {
    if (ref.next == null) {
      return addLast(o);
    }
    return insertBefore(o, ref.next);
  }

  /**
   * Unlinks the given cell of this list and returns its element.
   */
  public Object removeCell(Bounds c) {
    if (c.prev == null) {
      head = c.next;
    } else {
      c.prev.next = c.next;
    }
    if (c.next == null) {
      tail = c.prev;
    } else {
      c.next.prev = c.prev;
    }
    c.next = c.prev = null;
    size--;
    modCount++;
    return c.value;
  }

  /**
   * Removes the element the cursor stands on; the cursor must come from {@link #cursor()} of
   * this list. The cursor moves on to the following element.
   */
  public void removeAt(CoordinateIterator c) {
    c.remove();
  }

  /**
   * Returns the first cell, or null if the list is empty.
   */
  /**
   * The first cell holding o (compared by equals), or null.
   */
  public Bounds cellOf(Object o) {
    for (Bounds c = firstCell(); c != null; c = c.next) {
      if (o == null ? c.value() == null : o.equals(c.value())) {
        return c;
      }
    }
    return null;
  }

  public Bounds firstCell() {
    return head;
  }

  /**
   * Returns the last cell, or null if the list is empty.
   */
  public Bounds lastCell() {
    return tail;
  }

  /**
   * Returns the first element, or null if the list is empty.
   */
  public Object first() {
    return head == null ? null : head.value;
  }

  /**
   * Returns the last element, or null if the list is empty.
   */
  public Object last() {
    return tail == null ? null : tail.value;
  }

  /**
   * Returns the cell after the given one, wrapping from the last cell to the first.
   */
  public Bounds next(Bounds c) {
    return c.next == null ? head : c.next;
  }

  /**
   * Returns the cell before the given one, wrapping from the first cell to the last.
   */
  public Bounds prev(Bounds c) {
    return c.prev == null ? tail : c.prev;
  }

  /**
   * Removes and returns the first element.
   * @throws NoSuchElementException if the list is empty
   */
  public Object removeFirst() {
    if (head == null) {
      throw new NoSuchElementException();
    }
    return removeCell(head);
  }

  /**
   * Removes and returns the last element.
   * @throws NoSuchElementException if the list is empty
   */
  public Object removeLast() {
    if (tail == null) {
      throw new NoSuchElementException();
    }
    return removeCell(tail);
  }

  /**
   * Removes and returns the element pushed last, i.e. the first one.
   * @throws NoSuchElementException if the list is empty
   */
  public Object pop() {
    return removeFirst();
  }

  /**
   * Removes and returns the first element, or returns null if the list is empty.
   */
  public Object poll() {
    return head == null ? null : removeCell(head);
  }

  @Override
  public Object get(int index) {
    return cellAt(index).value;
  }

  @Override
  public void clear() {
    head = tail = null;
    size = 0;
    modCount++;
  }

  private Bounds cellAt(int index) {
    if (index < 0 || index >= size) {
      throw new IndexOutOfBoundsException("index " + index + ", size " + size);
    }
    Bounds c = head;
    for (int i = 0; i < index; i++) {
      c = c.next;
    }
    return c;
  }

  /**
   * Sorts the list by the natural order of its elements.
   */
  public void sort() {
    sort(null);
  }

  /**
   * Sorts the list stably by the given order (natural order for null). The cells move with their
   * elements, so cells held by callers stay valid.
   */
  @Override
  public void sort(Comparator<? super Object> order) {
    if (size < 2) {
      return;
    }
    final Bounds[] cells = new Bounds[size];
    int i = 0;
    for (Bounds c = head; c != null; c = c.next) {
      cells[i++] = c;
    }
    final Comparator<Object> cmp = order != null ? order : new Comparator<Object>() {
      public int compare(Object a, Object b) {
        return ((Comparable<Object>) a).compareTo(b);
      }
    };
    Arrays.sort(cells, new Comparator<Bounds>() {
      public int compare(Bounds a, Bounds b) {
        return cmp.compare(a.value, b.value);
      }
    });
    head = cells[0];
    tail = cells[cells.length - 1];
    Bounds prev = null;
    for (i = 0; i < cells.length; i++) {
      cells[i].prev = prev;
      cells[i].next = null;
      if (prev != null) {
        prev.next = cells[i];
      }
      prev = cells[i];
    }
    modCount++;
  }

  /**
   * Returns a cursor that starts at the first element.
   */
  public CoordinateIterator cursor() {
    return new ListCursor(this);
  }

  @Override
  public ListIterator<Object> listIterator(final int index) {
    if (index < 0 || index > size) {
      throw new IndexOutOfBoundsException("index " + index + ", size " + size);
    }
    return new ListIterator<Object>() {
      // the cell next() returns, null at the end
      Bounds nextCell = index == size ? null : cellAt(index);
      Bounds lastReturned;
      int nextIndex = index;
      int expected = modCount;

      public boolean hasNext() {
        return nextIndex < size;
      }

      public Object next() {
        check();
        if (nextCell == null) {
          throw new NoSuchElementException();
        }
        lastReturned = nextCell;
        nextCell = nextCell.next;
        nextIndex++;
        return lastReturned.value;
      }

      public boolean hasPrevious() {
        return nextIndex > 0;
      }

      public Object previous() {
        check();
        if (nextIndex == 0) {
          throw new NoSuchElementException();
        }
        nextCell = nextCell == null ? tail : nextCell.prev;
        lastReturned = nextCell;
        nextIndex--;
        return lastReturned.value;
      }

      public int nextIndex() {
        return nextIndex;
      }

      public int previousIndex() {
        return nextIndex - 1;
      }

      public void remove() {
        check();
        if (lastReturned == null) {
          throw new IllegalStateException();
        }
        if (lastReturned == nextCell) {
          nextCell = nextCell.next;
        } else {
          nextIndex--;
        }
        removeCell(lastReturned);
        lastReturned = null;
        expected = modCount;
      }

      public void set(Object o) {
        if (lastReturned == null) {
          throw new IllegalStateException();
        }
        lastReturned.value = o;
      }

      public void add(Object o) {
        check();
        if (nextCell == null) {
          addLast(o);
        } else {
          insertBefore(o, nextCell);
        }
        nextIndex++;
        lastReturned = null;
        expected = modCount;
      }

      private void check() {
        if (expected != modCount) {
          throw new ConcurrentModificationException();
        }
      }
    };
  }

  /**
   * Cursor over the cells of a list. Removing the current element moves the cursor to the next
   * one.
   */
  static class ListCursor implements CoordinateIterator {
    private final CoordinateList list;
    private Bounds cell;

    ListCursor(CoordinateList list) {
      this.list = list;
      this.cell = list.head;
    }

    public boolean ok() {
      return cell != null;
    }

    public void next() {
      if (cell != null) {
        cell = cell.next;
      }
    }

    public void prev() {
      if (cell != null) {
        cell = cell.prev;
      }
    }

    public void toFirst() {
      cell = list.head;
    }

    public void toLast() {
      cell = list.tail;
    }

    public int size() {
      return list.size;
    }

    public Object current() {
      return cell.value;
    }

    /**
     * Removes the current element from the list and moves on to the next one.
     */
    public void remove() {
      Bounds c = cell;
      cell = c.next;
      list.removeCell(c);
    }
  }
}
