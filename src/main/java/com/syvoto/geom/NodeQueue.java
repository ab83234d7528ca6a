/*
 * Min-priority queue of graph nodes built on an IndexedHeap. A handle array indexed by node index
 * lets the queue find a node's heap entry for key changes, membership tests and removal. insert
 * records the handle; removeFirst and remove clear it, and clear walks the graph's nodes to clear
 * them all. Every per-node operation except insert expects the node to have a handle.
 */
package com.syvoto.geom;

import com.syvoto.annotations.Internal;

/**
 * A priority queue implementation for {@link Node}. The ordering of the priority queue is determined by the rank for each node, i.e. elements with lower cost value are moved to the front of the queue.
 * <p/>
 *
 **/
@Deprecated
@Internal
public class NodeQueue {
  private IndexedHeap heap;
  private IndexedHeap.HeapNode[] handles;
  private NodeComparator graph;

  /**
   * Create a new NodeQueue instance.
   */
  public NodeQueue(NodeComparator g) {
    this.graph = g;
    this.heap = new IndexedHeap(g.nodeCount());
    // Sized to the node count at construction; insert grows it for larger indices.
    this.handles = new IndexedHeap.HeapNode[g.nodeCount()];
  }

  /**
   * Inserts a node with the given cost into the queue.
   */
  public void insert(Node node, double cost) {
    IndexedHeap.HeapNode h = this.heap.add(cost, node);
    // Grows the array to at least double its size: with 10 slots, inserting node index 25 gives
    // max(20, 26) = 26 slots.
    if (node.index() < this.handles.length) {
      this.handles[node.index()] = h;
      return;
    }
    IndexedHeap.HeapNode[] buffer = new IndexedHeap.HeapNode[Math.max(2 * this.handles.length, node.index() + 1)];
    System.arraycopy(this.handles, 0, buffer, 0, this.handles.length);
    this.handles = buffer;
    this.handles[node.index()] = h;
  }

  /**
   * Decreases the cost of the given node.
   */
  public void decreaseKey(Node node, double cost) {
    // Expects the node to still be in the queue; its handle is passed to the heap as it is.
    IndexedHeap.HeapNode h = this.handles[node.index()];
    this.heap.decrease(h, cost);
  }

  /**
   * Increases the cost of the given node.
   */
  public void increaseKey(Node node, double cost) {
    IndexedHeap.HeapNode h = this.handles[node.index()];
    this.heap.increase(h, cost);
  }

  /**
   * Sets the cost of the given node, i.e. decrease or increase depending on the value of cost.
   */
  public void adjustKey(Node node, double cost) {
    this.heap.adjust(this.handles[node.index()], cost);
  }

  /**
   * Returns the node having the lowest cost value.
   */
  public Node removeFirst() {
    IndexedHeap.HeapNode h = this.heap.min();
    this.heap.removeNode(h);
    Node n = (Node) h.node;
    // Clearing the handle makes contains return false for the removed node.
    this.handles[n.index()] = null;
    return n;
  }

  /**
   * Returns the node having the lowest cost value without removing the node from the queue.
   */
  public Node peek() {
    // Reads the minimum without removing it; the handles stay unchanged.
    return (Node) this.heap.min().node;
  }

  /**
   * Returns the lowest cost value of the queue without removing the node from the queue.
   */
  public double peekKey() {
    return this.heap.min().key;
  }

  /**
   * Returns true if the node is present in the queue.
   */
  public boolean contains(Node n) {
    // True only between insert and the node's removal by removeFirst, remove or clear.
    return this.handles[n.index()] != null;
  }

  /**
   * Returns true if the queue is empty.
   */
  public boolean isEmpty() {
    return this.heap.isEmpty();
  }

  /**
   * Returns the current size of the queue.
   */
  public int size() {
    return this.heap.size();
  }

  /**
   * Returns the cost of the node in the queue.
   */
  public double keyOf(Node n) {
    return this.handles[n.index()].key;
  }

  /**
   * Removes the given node from the queue.
   */
  public void remove(Node n) {
    this.heap.removeNode(this.handles[n.index()]);
    this.handles[n.index()] = null;
  }

  /**
   * Removes all mapped nodes from the queue.
   */
  public void clear() {
  boolean stopRequested = CoordinateList.stopRequested;
    // Only the handles of nodes currently in the graph are cleared; the heap is emptied
    // afterwards.
    for (NodeCursor ni = this.graph.nodes(); ni.ok(); ni.next()) {
      if (this.contains(ni.node())) {
        this.handles[ni.node().index()] = null;
      }
      if (stopRequested)
        break;
    }
    this.heap.clear();
  }

  /**
   * Does nothing.
   */
  public void reset() {
  }
}
