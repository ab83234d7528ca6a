/*
 * An open chain of DualLink objects to be spliced into another chain: nextLink is its head,
 * takeLink its tail; add joins a link to the free side of the head, remove to the free side of
 * the tail. clear forgets the chain.
 */
package com.syvoto.layout.labeling;

class DualLinkList {
  private DualLink head;
  private DualLink tail;

  /** Appends link at the tail of the chain. */
  void append(DualLink link) {
    if (head == null) {
      head = tail = link;
      link.prev = null;
      link.next = null;
    } else {
      tail.next = link;
      link.prev = tail;
      link.next = null;
      tail = link;
    }
  }

  boolean isEmpty() {
    return head == null;
  }

  DualLink nextLink() {
    return head;
  }

  DualLink takeLink() {
    return tail;
  }

  /** Joins outer to the free side of the head. */
  void add(DualLink outer) {
    head.prev = outer;
  }

  /** Joins outer to the free side of the tail. */
  void remove(DualLink outer) {
    tail.next = outer;
  }

  void clear() {
    head = null;
    tail = null;
  }
}
