/*
 * The routing partition: a grid of cells cut by the borders of every node box grown by the margin,
 * framed by a border around all boxes. Each cell knows its column and row (GRID_X, GRID_Y). For a
 * graph node it gives the cells that touch its grown box from outside and face the node's own box,
 * which are the cells a path may leave or enter the node by.
 */
package com.syvoto.layout.portgroups;

import com.syvoto.geom.Bounds2;
import com.syvoto.geom.NodeCursor;
import com.syvoto.layout.core.GraphData;
import com.syvoto.layout.core.LabelSide;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Grid partition of the plane into routing cells.
 */
public class Partition {

  private static final double EPSILON = 1.0E-6;

  private final GraphData graph;
  private final double margin;
  private final double[] xs;
  private final double[] ys;
  private final Node[][] cells;
  private final Bounds2 bounds;

  public Partition(GraphData graph, double margin, double minDistance) {
    this.graph = graph;
    this.margin = margin;
    double frame = Math.max(2 * margin, 20);
    double minX = Double.MAX_VALUE;
    double minY = Double.MAX_VALUE;
    double maxX = -Double.MAX_VALUE;
    double maxY = -Double.MAX_VALUE;
    List<Double> xl = new ArrayList<>();
    List<Double> yl = new ArrayList<>();
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      Bounds2 b = graph.getBounds(nc.node());
      xl.add(b.getX() - margin);
      xl.add(b.getX() + b.getWidth() + margin);
      yl.add(b.getY() - margin);
      yl.add(b.getY() + b.getHeight() + margin);
      minX = Math.min(minX, b.getX());
      minY = Math.min(minY, b.getY());
      maxX = Math.max(maxX, b.getX() + b.getWidth());
      maxY = Math.max(maxY, b.getY() + b.getHeight());
    }
    if (xl.isEmpty()) {
      minX = minY = maxX = maxY = 0;
    }
    xl.add(minX - margin - frame);
    xl.add(maxX + margin + frame);
    yl.add(minY - margin - frame);
    yl.add(maxY + margin + frame);
    xs = lines(xl);
    ys = lines(yl);
    bounds = new Bounds2(xs[0], ys[0], xs[xs.length - 1] - xs[0], ys[ys.length - 1] - ys[0]);
    cells = new Node[xs.length - 1][ys.length - 1];
    for (int i = 0; i < xs.length - 1; i++) {
      for (int j = 0; j < ys.length - 1; j++) {
        Node cell = new Node(new Bounds2(xs[i], ys[j], xs[i + 1] - xs[i], ys[j + 1] - ys[j]), minDistance);
        cell.setData(PenaltyKeys.GRID_X, i);
        cell.setData(PenaltyKeys.GRID_Y, j);
        cells[i][j] = cell;
      }
    }
  }

  private static double[] lines(List<Double> values) {
    double[] sorted = new double[values.size()];
    for (int i = 0; i < sorted.length; i++) {
      sorted[i] = values.get(i);
    }
    Arrays.sort(sorted);
    int n = 0;
    for (double v : sorted) {
      if (n == 0 || v - sorted[n - 1] > EPSILON) {
        sorted[n++] = v;
      }
    }
    return Arrays.copyOf(sorted, n);
  }

  /**
   * The bounds of the whole partition.
   */
  public Bounds2 getBounds() {
    return bounds;
  }

  public List<Node> getCells() {
    List<Node> result = new ArrayList<>();
    for (Node[] column : cells) {
      result.addAll(Arrays.asList(column));
    }
    return result;
  }

  /**
   * The cell next to the given one in the given direction, or null at the frame.
   */
  public Node getNeighbor(Node cell, LabelSide direction) {
    int i = (Integer) cell.getData(PenaltyKeys.GRID_X);
    int j = (Integer) cell.getData(PenaltyKeys.GRID_Y);
    if (direction == LabelSide.right) {
      i++;
    } else if (direction == LabelSide.left) {
      i--;
    } else if (direction == LabelSide.down) {
      j++;
    } else {
      j--;
    }
    return i >= 0 && j >= 0 && i < cells.length && j < cells[i].length ? cells[i][j] : null;
  }

  /**
   * The cells that touch the node's box grown by the margin from outside and face its own box.
   */
  public List<Object> getAdjacentNodes(com.syvoto.geom.Node node) {
    List<Object> result = new ArrayList<>();
    for (Node[] column : cells) {
      for (Node cell : column) {
        if (sideOf(cell, node) != null) {
          result.add(cell);
        }
      }
    }
    return result;
  }

  /**
   * The direction from the node towards the cell when the cell is adjacent to the node, else null.
   */
  public LabelSide sideOf(Node cell, com.syvoto.geom.Node node) {
    Bounds2 b = graph.getBounds(node);
    double ccx = (cell.getMinX() + cell.getMaxX()) / 2;
    double ccy = (cell.getMinY() + cell.getMaxY()) / 2;
    boolean facesY = ccy > b.getY() - EPSILON && ccy < b.getY() + b.getHeight() + EPSILON;
    boolean facesX = ccx > b.getX() - EPSILON && ccx < b.getX() + b.getWidth() + EPSILON;
    if (facesY && Math.abs(cell.getMinX() - (b.getX() + b.getWidth() + margin)) < EPSILON) {
      return LabelSide.right;
    }
    if (facesY && Math.abs(cell.getMaxX() - (b.getX() - margin)) < EPSILON) {
      return LabelSide.left;
    }
    if (facesX && Math.abs(cell.getMinY() - (b.getY() + b.getHeight() + margin)) < EPSILON) {
      return LabelSide.down;
    }
    if (facesX && Math.abs(cell.getMaxY() - (b.getY() - margin)) < EPSILON) {
      return LabelSide.up;
    }
    return null;
  }
}
