/*
 * A link of a CircularList: the element it holds and its neighbours in the ring.
 */
package com.syvoto.layout.labeling;

class Link {
  Link prev;
  Link next;
  private final ListItem element;

  Link(ListItem element, Link prev, Link next) {
    this.element = element;
    this.prev = prev;
    this.next = next;
  }

  ListItem getElement() {
    return element;
  }

  Link getNext() {
    return next;
  }

  Link getPrev() {
    return prev;
  }

  void setNext(Link next) {
    this.next = next;
  }

  void setPrev(Link prev) {
    this.prev = prev;
  }

  /** Takes this link out of its ring. */
  void unlink() {
    prev.next = next;
    next.prev = prev;
    prev = this;
    next = this;
  }

  /** Puts link right after this one. */
  void insertAfter(Link link) {
    link.prev = this;
    link.next = next;
    next.prev = link;
    next = link;
  }

  /** Puts a new link for o right after this one and returns it. */
  Link addAfter(ListItem o) {
    Link link = new Link(o, null, null);
    insertAfter(link);
    return link;
  }

  /** Moves all links of list, in order, right after this one; list is left empty. */
  void spliceAfter(CircularList list) {
    Link first = list.getFirstLink();
    Link last = list.getLastLink();
    if (first == list.sentinel) {
      return;
    }
    Link after = next;
    next = first;
    first.prev = this;
    last.next = after;
    after.prev = last;
    list.sentinel.next = list.sentinel;
    list.sentinel.prev = list.sentinel;
  }
}
