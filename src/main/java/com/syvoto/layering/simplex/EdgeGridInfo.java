/*
 * The grid mode of one node's ports, as stored under LayoutFlags.EDGE_GRID_INFO_KEY.
 */
package com.syvoto.layering.simplex;

final class EdgeGridInfo {
  private final GridMode gridMode;

  EdgeGridInfo(GridMode gridMode) {
    this.gridMode = gridMode;
  }

  GridMode getGridMode() {
    return gridMode;
  }
}
