/*
 * Cursor over the cells of a CoordinateList, the base of the typed cursors of NodeStack and
 * EdgeList. Removing the current element moves the cursor on to the next one.
 */
package com.syvoto.geom;

abstract class AbstractNodeCursor implements CoordinateIterator {
  private final CoordinateList list;
  private Bounds cell;

  AbstractNodeCursor(CoordinateList list) {
    this.list = list;
    this.cell = list.firstCell();
  }

  public boolean ok() {
    return cell != null;
  }

  public void next() {
    if (cell != null) {
      cell = cell.next();
    }
  }

  public void prev() {
    if (cell != null) {
      cell = cell.prev();
    }
  }

  public void toFirst() {
    cell = list.firstCell();
  }

  public void toLast() {
    cell = list.lastCell();
  }

  public int size() {
    return list.size();
  }

  public Object current() {
    return cell.value();
  }

  public void remove() {
    Bounds c = cell;
    cell = c.next();
    list.removeCell(c);
  }
}
