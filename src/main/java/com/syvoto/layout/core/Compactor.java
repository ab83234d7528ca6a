/*
 * Closes empty strips of a finished layout: along each axis, every gap between the spans of node
 * boxes and edge points that is wider than the spacing is shrunk to the spacing by moving all
 * nodes and points beyond it towards the origin.
 */
package com.syvoto.layout.core;

import com.syvoto.geom.Edge;
import com.syvoto.geom.EdgeCursor;
import com.syvoto.geom.Node;
import com.syvoto.geom.NodeCursor;
import com.syvoto.geom.Point;

import java.util.ArrayList;
import java.util.List;

public class Compactor {
  private double spacing = 20.0;

  public Compactor() {
  }

  public double getSpacing() {
    return spacing;
  }

  public void setSpacing(double spacing) {
    this.spacing = spacing;
  }

  /**
   * Compacts along x first, then along y, so the vertical pass collects its spans from the
   * positions the horizontal pass left behind.
   */
  public void compact(GraphData graph) {
    compact(graph, true);
    compact(graph, false);
  }

  /**
   * Each node adds its box extent along the axis and each bend adds a zero-length span; edge end
   * positions are neither collected nor moved by this method.
   */
  private void compact(GraphData graph, boolean horizontal) {
    List<double[]> spans = new ArrayList<>();
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      Node n = nc.node();
      double min = horizontal ? graph.getX(n) : graph.getY(n);
      spans.add(new double[] {min, min + (horizontal ? graph.getWidth(n) : graph.getHeight(n))});
    }
    for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
      BendList bends = graph.getBends(ec.edge());
      for (int i = 0; i < bends.size(); i++) {
        double v = coordinate(bends.getPoint(i), horizontal);
        spans.add(new double[] {v, v});
      }
    }
    if (spans.isEmpty()) {
      return;
    }
    // Sorting by start lets one sweep track reach, the farthest end seen so far, so a gap counts
    // only where the next start lies beyond every earlier end.
    spans.sort((a, b) -> Double.compare(a[0], b[0]));
    // gaps[i] = {position after which everything moves, distance}
    List<double[]> gaps = new ArrayList<>();
    double reach = spans.get(0)[1];
    for (double[] span : spans) {
      // With spacing 20, spans [0,10] and [50,60] leave reach at 10 and a 40-wide gap, so {10, 20}
      // is recorded; the second node then moves from 50 to 30, leaving exactly 20.
      if (span[0] - reach > spacing) {
        gaps.add(new double[] {reach, span[0] - reach - spacing});
      }
      reach = Math.max(reach, span[1]);
    }
    if (gaps.isEmpty()) {
      return;
    }
    // All gaps are found before anything moves, so every shift is taken from the original
    // coordinates.
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      Node n = nc.node();
      double shift = shift(gaps, horizontal ? graph.getX(n) : graph.getY(n));
      graph.moveNode(n, horizontal ? -shift : 0, horizontal ? 0 : -shift);
    }
    for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
      Edge e = ec.edge();
      BendList bends = graph.getBends(e);
      for (int i = 0; i < bends.size(); i++) {
        Point p = bends.getPoint(i);
        double shift = shift(gaps, coordinate(p, horizontal));
        bends.setPoint(i, horizontal ? p.getX() - shift : p.getX(), horizontal ? p.getY() : p.getY() - shift);
      }
    }
  }

  private static double coordinate(Point p, boolean horizontal) {
    return horizontal ? p.getX() : p.getY();
  }

  /**
   * Adds the distance of every gap whose start lies strictly below the position; a point exactly
   * at a gap's start stays put.
   */
  private static double shift(List<double[]> gaps, double position) {
    double shift = 0;
    for (double[] gap : gaps) {
      if (position > gap[0]) {
        shift += gap[1];
      }
    }
    return shift;
  }
}
