/*
 * The routing policy of a grid layout: whether it is on, the style of the groups and the size of a
 * grid cell.
 */
package com.syvoto.layout.labeling;

class GridRouting {
  private boolean enabled;
  private GroupLayoutStyle mode = GroupLayoutStyle.NORMAL;
  private int cellSize = 1;

  public void setEnabled(boolean enabled) {
    this.enabled = enabled;
  }

  public boolean isEnabled() {
    return enabled;
  }

  public void setMode(GroupLayoutStyle mode) {
    this.mode = mode;
  }

  public GroupLayoutStyle getMode() {
    return mode;
  }

  public void setCellSize(int cellSize) {
    this.cellSize = cellSize;
  }

  public int getCellSize() {
    return cellSize;
  }
}
