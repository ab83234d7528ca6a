/*
 * Circular FIFO of objects over an array with one more slot than the capacity: add and addLast
 * write at tail, removeFirst and take read at head, and both indices wrap from limit back to base.
 * Keeping one slot unused lets head == tail mean empty. No operation checks for a full or an empty
 * buffer, so callers must keep the count between 0 and capacity. The bulk constructors fill the
 * buffer in source order through add.
 */
package com.syvoto.geom;

import java.util.Collection;
import java.util.Iterator;
import com.syvoto.annotations.Internal;

/**
 * Implementation of a fixed size ring buffer.
 */
@Deprecated
@Internal
public class RingBuffer {
  private Object[] items;

  /**
   * base is always 0 and limit equals items.length; indices run in [base, limit).
   */
  private int base, limit;

  /**
   * head is the next slot to read, tail the next slot to write.
   */
  private int head, tail;

  private final static boolean ENABLED = true;

  /**
   * Constructor.
   *
   * @param capacity the capacity.
   */
  public RingBuffer(int capacity) {
    // For capacity 3 the array has 4 slots and limit is 4.
    this.items = new Object[capacity + 1];
    this.base = 0;
    this.limit = this.base + capacity + 1;
    this.head = this.tail = this.base;
  }

  /**
   * Constructor.
   * @param elements the input array.
   * @param capacity the capacity.
   */
  public RingBuffer(Object[] elements, int capacity) {
    this(capacity);
    // When stopRequested is already set, only the first element is added.
    boolean stop = CoordinateList.stopRequested;
    for (int i = 0; i < elements.length; ++i) {
      add(elements[i]);
      if(stop) {
        break;
      }
    }
  }

  /**
   * Constructor.
   * @param collection the elements of the ring buffer.
   * @param capacity the capacity.
   */
  public RingBuffer(Collection<Object> collection, int capacity) {
    this(collection.iterator(), capacity);
  }

  /**
   * Constructor.
   * @param iterator iterator over the elements of the ring buffer.
   * @param capacity the capacity.
   */
  RingBuffer(Iterator iterator, int capacity) {
    this(capacity);
    boolean stop = CoordinateList.stopRequested;
    while (iterator.hasNext()) {
      add(iterator.next());
      if(stop) {
        break;
      }
    }
  }

  /**
   * Constructor.
   * @param list the elements of the ring buffer.
   * @param capacity the capacity.
   */
  public RingBuffer(CoordinateList list, int capacity) {
    this(capacity);
    boolean stop = CoordinateList.stopRequested;
    for (Bounds c = list.firstCell(); c != null; c = c.next()) {
      add(c.value());
      if(stop) {
        break;
      }
    }
  }

  /**
   * Constructor.
   * @param it iterator over the elements of the ring buffer.
   * @param capacity the capacity.
   */
  public RingBuffer(CoordinateIterator it, int capacity) {
    this(capacity);
    boolean stop = CoordinateList.stopRequested;
    while (it.ok()) {
      add(it.current());
      // next() supplies the element and advance() then moves the iterator on; both calls happen on
      // every step.
      it.next();
      if(stop) {
        break;
      }
    }
  }

  /**
   * Retrieves the first buffer element without removing it.
   * @return the first element.
   */
  public Object peek() {
    // Reads the head slot without checks; on an empty buffer it returns whatever that slot holds,
    // null if it was never written.
    return this.items[this.head];
  }

  /**
   * Removes and retrieves the first buffer element.
   * @return the first element.
   */
  public Object removeFirst() {
    // Post-increment reads the head slot, then the wrap sends head from limit back to base.
    Object res = this.items[this.head++];
    if (this.head == this.limit) {
      this.head = this.base;
    }
    return res;
  }

  /**
   * Removes and retrieves the first buffer element.
   * @return the first element.
   */
  public Object take() {
    Object res = this.items[this.head++];
    if (this.head == this.limit) {
      this.head = this.base;
    }
    return res;
  }

  /**
   * Adds a new element to the end of the buffer.
   * @param o the object to be added.
   */
  public void addLast(Object o) {
    // No full check: with capacity 3, a fourth add makes tail equal head, and the buffer then
    // reports size 0.
    this.items[this.tail++] = o;
    if (this.tail == this.limit) {
      this.tail = this.base;
    }
  }

  /**
   * Adds a new element to the end of the buffer.
   * @param o the object to be added.
   */
  public void add(Object o) {
    this.items[this.tail++] = o;
    if (this.tail == this.limit) {
      this.tail = this.base;
    }
  }

  /**
   * Clears the buffer.
   */
  public void clear() {
    // Only resets the indices; the array keeps its old references.
    this.head = this.tail = this.base;
  }

  /**
   * Retrieves the number of elements in this buffer.
   * @return the number of elements.
   */
  public int size() {
    int res = this.tail - this.head;
    // A negative difference means tail has wrapped: with limit 4, head 3 and tail 1 give -2, then
    // 4 - 2 = 2.
    return res < 0 ? this.limit - this.base + res : res;
  }

  /**
   * Retrieves the buffer's capacity.
   * @return the maximum number of elements that can be stored in this buffer.
   */
  public int capacity() {
    return this.items.length - 1;
  }

  /**
   * Determines whether this buffer is empty.
   * @return <code>true</code> if this buffer is empty; <code>false</code> otherwise.
   */
  public boolean isEmpty() {
    return this.head == this.tail;
  }

  /**
   * Retrieves a textual representation of this buffer.
   * @return the textual representation of the buffer.
   */
  @Override
  public String toString() {
    boolean stop = CoordinateList.stopRequested;
    String res = "size=[" + size() + ']';
    // elements from head up to tail, or up to the array end if the buffer wraps around
    for (int i = this.head; (i < this.tail || this.tail < this.head) && i < this.limit; ++i) {
      res = res + ' ' + this.items[i].toString();
      if(stop) {
        break;
      }
    }
    if (this.tail < this.head) {
      for (int j = this.base; j < this.tail; ++j) {
        res = res + ' ' + this.items[j].toString();
        if(stop) {
          break;
        }
      }
    }
    return res;
  }
}
