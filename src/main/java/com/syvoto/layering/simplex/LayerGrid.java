/*
 * Evenly spaced grid lines across the layers, numbered from 0, that nodes of a layering can be
 * bound to (NodeLayerInfo.getGridLine). The graph-level Boolean under ALIGN_KEY asks the group edge
 * router to bind the group nodes it inserts to a line between their neighbours' lines.
 */
package com.syvoto.layering.simplex;

import com.syvoto.geom.TypedKey3;

public class LayerGrid {
  public static final TypedKey3<Boolean> ALIGN_KEY = new TypedKey3<>(LayerGrid.class, "GroupNodesOnGridDpKey");

  private final GridLine[] lines;

  public LayerGrid(double origin, double spacing, int count) {
    lines = new GridLine[count];
    for (int i = 0; i < count; i++) {
      lines[i] = new GridLine(i, origin + i * spacing);
    }
  }

  /**
   * The line with the given index, or null if the grid has none.
   */
  public GridLine getLine(int index) {
    return index >= 0 && index < lines.length ? lines[index] : null;
  }
}
