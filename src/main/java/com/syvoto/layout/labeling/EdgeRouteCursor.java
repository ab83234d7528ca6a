/*
 * A cursor over a list of faces (DummyNode).
 */
package com.syvoto.layout.labeling;

import com.syvoto.geom.Bounds;
import com.syvoto.geom.CoordinateList;
import com.syvoto.geom.Cursor;

class EdgeRouteCursor implements Cursor {
  private final CoordinateList faces;
  private Bounds cell;

  EdgeRouteCursor(CoordinateList faces) {
    this.faces = faces;
    this.cell = faces.firstCell();
  }

  public boolean ok() {
    return cell != null;
  }

  /**
   * Once the cursor has run past either end, cell stays null, so ok() stays false until toFirst or
   * toLast restarts the walk.
   */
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
    cell = faces.firstCell();
  }

  public void toLast() {
    cell = faces.lastCell();
  }

  /**
   * Counts every face in the list, not only the ones left after the cursor.
   */
  public int size() {
    return faces.size();
  }

  public DummyNode current() {
    // Gives null past either end; the list must hold only DummyNode values, or the cast fails.
    return cell == null ? null : (DummyNode) cell.value();
  }
}
