/*
 * Checks the list rules the layouts rest on: cells keep their elements and links, removing a
 * cell or removing through a cursor keeps the rest in order, cyclic next/prev wrap around, and
 * sort reorders the cells themselves, so cells held by callers stay valid.
 */
package com.syvoto.geom;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.util.Arrays;
import java.util.Comparator;
import org.junit.jupiter.api.Test;

class CoordinateListTest {

  /**
   * Builds the list from the arguments in their given order, so the expected lists below can be
   * read off directly.
   */
  private static CoordinateList listOf(Object... values) {
    return new CoordinateList(values);
  }

  @Test
  void cellsAreLinkedInListOrder() {
    CoordinateList list = listOf("a", "b");
    Bounds c = list.addLast("c");
    // addLast and addFirst return the new cells, which the asserts compare by identity with the
    // list's ends.
    Bounds first = list.addFirst("start");
    assertSame(first, list.firstCell());
    assertSame(c, list.lastCell());
    assertNull(first.prev());
    assertNull(c.next());
    assertEquals("b", c.prev().value());
    assertEquals(Arrays.asList("start", "a", "b", "c"), list);
    // The list's own next and prev wrap around, the last cell leading to the first, while a cell's
    // next and prev stop with null at the ends.
    assertSame(first, list.next(c));
    assertSame(c, list.prev(first));
  }

  @Test
  void removeCellAndInsertKeepOrder() {
    CoordinateList list = listOf("a", "b", "c");
    Bounds b = list.firstCell().next();
    assertEquals("b", list.removeCell(b));
    assertEquals(2, list.size());
    // insertAfter returns the new cell; inserting y before it gives a, y, x, c.
    Bounds x = list.insertAfter("x", list.firstCell());
    list.insertBefore("y", x);
    assertEquals(Arrays.asList("a", "y", "x", "c"), list);
    // The cell b removed above is linked in again at the end, the same object as before.
    list.appendCell(b);
    assertEquals(Arrays.asList("a", "y", "x", "c", "b"), list);
    assertEquals("a", list.pop());
    assertEquals("b", list.removeLast());
  }

  @Test
  void cursorWalksBothWaysAndRemoves() {
    CoordinateList list = listOf(1, 2, 3, 4);
    CoordinateIterator it = list.cursor();
    assertEquals(4, it.size());
    int sum = 0;
    for (; it.ok(); it.next()) {
      sum += (Integer) it.current();
    }
    assertEquals(10, sum);
    it.toLast();
    it.prev();
    assertEquals(3, it.current());
    // After remove the cursor stands on the element that followed, here 4.
    it.remove();
    assertEquals(4, it.current());
    assertEquals(Arrays.asList(1, 2, 4), list);
    it.next();
    assertFalse(it.ok());
  }

  @Test
  void sortMovesCellsStably() {
    CoordinateList list = listOf("pear", "fig", "apple", "kiwi");
    Bounds fig = list.firstCell().next();
    // Lengths are pear 4, fig 3, apple 5, kiwi 4; pear stays before kiwi because the sort is
    // stable.
    list.sort(Comparator.comparing(s -> ((String) s).length()));
    assertEquals(Arrays.asList("fig", "pear", "kiwi", "apple"), list);
    assertSame(fig, list.firstCell());
    list.sort();
    assertEquals(Arrays.asList("apple", "fig", "kiwi", "pear"), list);
    // Natural order puts fig second and pear last, two steps after fig, and the cells are still
    // the same objects.
    assertSame(fig, list.firstCell().next());
    assertSame(list.lastCell(), fig.next().next());
  }
}
