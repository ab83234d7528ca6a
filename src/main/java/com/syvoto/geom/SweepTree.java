/*
 * The ordered sequence of Comparable entries that a sweep line keeps: add inserts an entry at its
 * place, find returns the last node whose entry is not greater than a given one, insertAfter and
 * removeRange edit the sequence at known nodes (the caller keeps it ordered). The nodes are linked
 * both ways, and searches start from the node last used, so a sweep that works near one spot
 * moves only a few steps.
 */
package com.syvoto.geom;

public class SweepTree {
  private SweepTreeNode first;
  private SweepTreeNode finger;

  public SweepTree() {
  }

  /**
   * A node of the sequence.
   */
  public static final class SweepTreeNode {
    private final Object value;
    private SweepTreeNode next;
    private SweepTreeNode prev;

    SweepTreeNode(Object value) {
      this.value = value;
    }

    public Object getValue() {
      return value;
    }

    public SweepTreeNode next() {
      return next;
    }

    public SweepTreeNode prev() {
      return prev;
    }
  }

  /**
   * Inserts value after the last entry not greater than it and returns its node.
   */
  public SweepTreeNode add(Object value) {
    SweepTreeNode before = find(value);
    if (before != null) {
      return insertAfter(before, value);
    }
    SweepTreeNode n = new SweepTreeNode(value);
    n.next = first;
    if (first != null) {
      first.prev = n;
    }
    first = n;
    finger = n;
    return n;
  }

  /**
   * The last node whose entry compares less than or equal to value, or null if there is none.
   */
  @SuppressWarnings("unchecked")
  public SweepTreeNode find(Object value) {
    SweepTreeNode n = finger != null ? finger : first;
    if (n == null) {
      return null;
    }
    Comparable<Object> v = (Comparable<Object>) value;
    while (n != null && v.compareTo(n.value) < 0) {
      n = n.prev;
    }
    if (n == null) {
      return null;
    }
    while (n.next != null && v.compareTo(n.next.value) >= 0) {
      n = n.next;
    }
    finger = n;
    return n;
  }

  /**
   * Inserts value right after node and returns its node.
   */
  public SweepTreeNode insertAfter(SweepTreeNode node, Object value) {
    SweepTreeNode n = new SweepTreeNode(value);
    n.prev = node;
    n.next = node.next;
    if (node.next != null) {
      node.next.prev = n;
    }
    node.next = n;
    finger = n;
    return n;
  }

  /**
   * Removes the nodes from from to to, both included.
   */
  public void removeRange(SweepTreeNode from, SweepTreeNode to) {
    SweepTreeNode before = from.prev;
    SweepTreeNode after = to.next;
    if (before != null) {
      before.next = after;
    } else {
      first = after;
    }
    if (after != null) {
      after.prev = before;
    }
    finger = before != null ? before : after;
  }
}
