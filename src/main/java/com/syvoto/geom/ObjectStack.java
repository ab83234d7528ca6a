/*
 * Fixed-capacity array stack in which top indexes the last pushed slot and is -1 when the stack is
 * empty. The array is never replaced, so pushing past the capacity given to the constructor throws
 * ArrayIndexOutOfBoundsException. peek and pop on an empty stack read index -1 and throw likewise.
 */
package com.syvoto.geom;

import com.syvoto.annotations.Internal;

/**
 * A generic stack for objects.
 */
@Deprecated
@Internal
public class ObjectStack {
  private Object[] items;
  private int top;

  /**
   * Initializes a new instance with the specified size.
   */
  public ObjectStack(int initialSize) {
    this.items = new Object[initialSize];
    // -1 marks the empty stack, which is why size is top + 1.
    this.top = -1;
  }

  /**
   * Gets the object on top of the stack without removing it.
   */
  public Object peek() {
    return this.items[top];
  }

  /**
   * Gets the latest pushed object from the stack.
   *
   * @return the pushed object.
   */
  public Object pop() {
    // The post-decrement returns the top element and then moves top down. The slot keeps its
    // reference until a later push overwrites it.
    return this.items[top--];
  }

  /**
   * Pushes the specified object on the stack.
   */
  public void push(Object value) {
    this.items[++this.top] = value;
  }

  /**
   * Removes all elements from the stack.
   */
  public void clear() {
    // Only the index is reset; the stored references stay in the array.
    top = -1;
  }

  /**
   * Returns the size of the stack.
   */
  public int size() {
    return this.top + 1;
  }

  /**
   * Returns the capacity of the stack that is how many objects can be added
   * to the stack without allocating another array for the storage of the objects.
   */
  public int capacity() {
    return this.items.length;
  }

  /**
   * Returns whether the stack is empty.
   */
  public boolean isEmpty() {
    return top < 0;
  }
}
