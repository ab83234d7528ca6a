/*
 * An element that carries its own two links, so LinkedNodeList can chain it without allocating a
 * cell. Graph nodes and edges are such elements: the graph keeps them in LinkedNodeLists.
 * LinkedNodeList writes the links from the neighbour's side: setNext(n) records n as the element
 * before this one (towards the head) and setPrevious(n) records n as the element after it.
 */
package com.syvoto.geom;

public class LinkedNode {
  /**
   * The element after this one, towards the tail; read directly by LinkedNodeList's cursor.
   */
  LinkedNode next;

  /**
   * The element before this one, towards the head.
   */
  LinkedNode prev;

  /**
   * Returns the element after this one, or null at the tail.
   */
  LinkedNode getNext() {
    return next;
  }

  /**
   * Returns the element before this one, or null at the head.
   */
  LinkedNode getPrevious() {
    return prev;
  }

  /**
   * Links n as the element before this one.
   */
  void setNext(LinkedNode n) {
    this.prev = n;
  }

  /**
   * Links n as the element after this one.
   */
  void setPrevious(LinkedNode n) {
    this.next = n;
  }
}
