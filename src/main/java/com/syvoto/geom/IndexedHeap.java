/*
 * Binary min-heap of (key, object) entries. add returns the entry as a handle; each HeapNode knows
 * its slot in the heap array, so decrease, increase, adjust and removeNode reach it in O(log n)
 * without searching. The array grows when it is full; the constructor's capacity is only the
 * starting size.
 */
package com.syvoto.geom;

/**
 * A min-heap whose entries can be changed and removed through their handles.
 */
public class IndexedHeap {
  /**
   * Entry of the heap: the object, its key and its current slot.
   */
  public static final class HeapNode {
    public final Object node;
    public double key;
    int slot;

    HeapNode(Object node, double key) {
      this.node = node;
      this.key = key;
    }
  }

  private HeapNode[] heap;
  private int size;

  public IndexedHeap(int capacity) {
    this.heap = new HeapNode[Math.max(capacity, 1)];
  }

  /**
   * Adds the object with the given key and returns its handle.
   */
  public HeapNode add(double key, Object node) {
    if (size == heap.length) {
      final HeapNode[] grown = new HeapNode[2 * heap.length];
      System.arraycopy(heap, 0, grown, 0, size);
      heap = grown;
    }
    final HeapNode h = new HeapNode(node, key);
    h.slot = size;
    heap[size++] = h;
    up(h.slot);
    return h;
  }

  /**
   * Returns the entry with the smallest key, or null if the heap is empty.
   */
  public HeapNode min() {
    return size == 0 ? null : heap[0];
  }

  /**
   * Lowers the key of the entry.
   */
  public void decrease(HeapNode h, double key) {
    h.key = key;
    up(h.slot);
  }

  /**
   * Raises the key of the entry.
   */
  public void increase(HeapNode h, double key) {
    h.key = key;
    down(h.slot);
  }

  /**
   * Sets the key of the entry to any new value.
   */
  public void adjust(HeapNode h, double key) {
    if (key < h.key) {
      decrease(h, key);
    } else {
      increase(h, key);
    }
  }

  /**
   * Removes the entry from the heap.
   */
  public void removeNode(HeapNode h) {
    final int slot = h.slot;
    final HeapNode last = heap[--size];
    heap[size] = null;
    if (last != h) {
      put(last, slot);
      up(slot);
      down(last.slot);
    }
    h.slot = -1;
  }

  public boolean isEmpty() {
    return size == 0;
  }

  public int size() {
    return size;
  }

  public void clear() {
    for (int i = 0; i < size; i++) {
      heap[i] = null;
    }
    size = 0;
  }

  private void put(HeapNode h, int slot) {
    heap[slot] = h;
    h.slot = slot;
  }

  private void up(int slot) {
    final HeapNode h = heap[slot];
    while (slot > 0) {
      final int parent = (slot - 1) / 2;
      if (heap[parent].key <= h.key) {
        break;
      }
      put(heap[parent], slot);
      slot = parent;
    }
    put(h, slot);
  }

  private void down(int slot) {
    final HeapNode h = heap[slot];
    while (true) {
      int child = 2 * slot + 1;
      if (child >= size) {
        break;
      }
      if (child + 1 < size && heap[child + 1].key < heap[child].key) {
        child++;
      }
      if (heap[child].key >= h.key) {
        break;
      }
      put(heap[child], slot);
      slot = child;
    }
    put(h, slot);
  }
}
