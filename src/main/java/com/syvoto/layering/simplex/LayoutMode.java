/*
 * Whether SimplexLayouter lays out the graph from scratch or incrementally: in INCREMENTAL mode the
 * unmarked nodes keep the layers and the left-to-right order they have in the drawing, and the nodes
 * marked under SimplexLayouter.INCREMENTAL_HINTS_KEY are inserted.
 */
package com.syvoto.layering.simplex;

public enum LayoutMode {
  FROM_SCRATCH,
  INCREMENTAL
}
