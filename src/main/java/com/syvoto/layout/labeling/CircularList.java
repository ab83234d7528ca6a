/*
 * The sentinel link holds a null element, and both ends of the ring point at it, so an empty list
 * is a sentinel linked to itself, and the first and last elements are the sentinel's next and
 * prev. Single elements are added at either end, whole lists are spliced in after the sentinel or
 * after the last link, and the iterator walks next links from the sentinel until it returns to it.
 */
package com.syvoto.layout.labeling;

import java.util.Iterator;

/**
 * A doubly linked circular list with a single sentinel link. The order of the
 * links can be reversed in place with {@link #reverse()}.
 */
class CircularList {

	Link sentinel;

	CircularList() {
		sentinel = new Link(null, null, null);
		sentinel.setNext(sentinel);
		sentinel.setPrev(sentinel);
	}

	boolean isEmpty() {
		return sentinel.getNext() == sentinel;
	}

	/**
	 * Returns an iterator over the elements of this list from first to last.
	 */
	public Iterator iterator() {
		return new CircularListIterator(this);
	}

	/**
	 * Appends o after the current last link; addBefore, in turn, puts o at the front.
	 */
	Link addAfter(ListItem o) {
		return sentinel.prev.addAfter(o);
	}

	void linkAtEnd(Link link) {
		sentinel.prev.insertAfter(link);
	}

	Link addBefore(ListItem o) {
		return sentinel.addAfter(o);
	}

	void linkAtStart(Link link) {
		sentinel.insertAfter(link);
	}

	void appendAll(CircularList list) {
		getLastLink().spliceAfter(list);
	}

	void prependAll(CircularList list) {
		sentinel.spliceAfter(list);
	}

	/**
	 * Reverses the given list and appends its elements to this list.
	 */
	void moveToEnd(CircularList list) {
		// The given list itself is left reversed, since reverse rewires its links in place.
		list.reverse();
		appendAll(list);
	}

	/**
	 * Reverses the given list and puts its elements in front of this list.
	 */
	void moveToFront(CircularList list) {
		list.reverse();
		prependAll(list);
	}

	Link getFirstLink() {
		return sentinel.next;
	}

	Link getLastLink() {
		return sentinel.prev;
	}

	ListItem removeFirst() {
		Link first = sentinel.next;
		if (first != sentinel) {
			ListItem o = first.getElement();
			first.unlink();
			return o;
		}
		// An empty list throws here instead of returning null, whereas getFirst and getLast return
		// the sentinel's null element when the list is empty.
		throw new RuntimeException(
				"List is empty! Cannot remove any elements!");
	}

	ListItem removeLast() {
		Link last = sentinel.prev;
		if (last != sentinel) {
			ListItem o = last.getElement();
			last.unlink();
			return o;
		}
		throw new RuntimeException(
				"List is empty! Cannot remove any elements!");
	}

	ListItem getFirst() {
		return sentinel.next.getElement();
	}

	ListItem getLast() {
		return sentinel.prev.getElement();
	}

	void reverse() {
		// Swaps next and prev on every link including the sentinel, stepping along the new prev,
		// which is the old next; for a, b the sentinel's next becomes b. On an empty list only the
		// sentinel is touched.
		Link current = sentinel;
		do {
			Link tmp = current.getNext();
			current.setNext(current.getPrev());
			current.setPrev(tmp);
			current = current.getPrev();
		} while (current != sentinel);
	}

	@Override
	public String toString() {
		boolean LB = LabelLayoutGraph.enabled;
		String result = "[";
		for (Iterator i = this.iterator(); i.hasNext();) {
			if (LB)
				return "[";
			if (!result.equals("["))
				result += ", ";
			// Elements are wrapped in parentheses and separated by commas, giving [(a), (b)] for
			// two elements and [] for none.
			result += "(" + i.next().toString() + ")";
			if (LB)
				break;
		}

		result += "]";
		return result;
	}

	private static final class CircularListIterator implements Iterator {
		Link current;
		private final CircularList list;

		public CircularListIterator(CircularList list) {
			this.list = list;
			current = this.list.sentinel;
		}

		@Override
		public final boolean hasNext() {
			return current.next != list.sentinel;
		}

		@Override
		public final Object next() {
			// next does not check hasNext; past the last element it lands on the sentinel and
			// returns null.
			current = current.next;
			return current.getElement();
		}

		@Override
		public final void remove() {
			// Stepping back to the previous link lets the following next call continue with the
			// element after the removed one.
			Link prev = current.prev;
			current.unlink();
			current = prev;
		}
	}
}
