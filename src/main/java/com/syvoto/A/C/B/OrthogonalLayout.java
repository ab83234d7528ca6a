/*
 * The orthogonal layout. Each component is planarized (dummy nodes where edges must cross),
 * embedded, given its bends and angles (a minimum number of bends) and put on the grid with the
 * distances of getDistances(); then the original nodes and edges come back with their new boxes
 * and axis-parallel paths (layout.labeling.OrthogonalDrawingRun drives these steps). Node boxes
 * keep their sizes (style NORMAL).
 */
package com.syvoto.A.C.B;

import com.syvoto.layout.core.AbstractLayoutStage;
import com.syvoto.layout.core.GraphData;
import com.syvoto.layout.labeling.GroupLayoutStyle;
import com.syvoto.layout.labeling.OrthogonalDrawingRun;

public class OrthogonalLayout extends AbstractLayoutStage {
  private final OrthogonalDistances distances = new OrthogonalDistances();
  private GroupLayoutStyle style = GroupLayoutStyle.NORMAL;
  private int gridSize = 25;

  /**
   * The ten options LayoutType sets (Á Â ª À º true; ¤ £ T ¥ µ false). What each one switches is
   * not known from the code, so they are kept here and do not change the run.
   */
  private final boolean[] options = new boolean[10];

  public void setStyle(GroupLayoutStyle style) {
    if (style == null) {
      throw new IllegalArgumentException("No style");
    }
    this.style = style;
  }

  public GroupLayoutStyle getStyle() {
    return style;
  }

  /** The distances of the drawing; changes to it apply to the next run. */
  public OrthogonalDistances getDistances() {
    return distances;
  }

  /** The grid size: node centers and bends lie on multiples of it. */
  public void setGridSize(int gridSize) {
    if (gridSize < 1) {
      throw new IllegalArgumentException("Illegal grid size: " + gridSize);
    }
    this.gridSize = gridSize;
  }

  public int getGridSize() {
    return gridSize;
  }

  public void Á(boolean value) {
    options[0] = value;
  }

  public void Â(boolean value) {
    options[1] = value;
  }

  public void ª(boolean value) {
    options[2] = value;
  }

  public void À(boolean value) {
    options[3] = value;
  }

  public void º(boolean value) {
    options[4] = value;
  }

  public void ¤(boolean value) {
    options[5] = value;
  }

  public void £(boolean value) {
    options[6] = value;
  }

  public void T(boolean value) {
    options[7] = value;
  }

  public void ¥(boolean value) {
    options[8] = value;
  }

  public void µ(boolean value) {
    options[9] = value;
  }

  @Override
  public void doLayoutCore(GraphData graph) {
    if (graph.nodeCount() == 0) {
      return;
    }
    new OrthogonalDrawingRun(gridSize, distances.nodeDistance, distances.nodeEdgeDistance,
        distances.edgeDistance).run(graph);
  }
}
