/*
 * The overlap removal stage of the organic layout: layout.force.OverlapRemover built with the
 * minimum distance the nodes must keep from each other (with 0 it only removes overlaps). A layout in
 * which no two nodes come closer than that distance is left exactly as it is, since the remover
 * would otherwise shift every node by its rounding to whole units.
 */
package com.syvoto.A.C.A;

import com.syvoto.geom.BoxIntersection;
import com.syvoto.geom.Bounds2;
import com.syvoto.geom.NodeCursor;
import com.syvoto.layout.core.GraphData;
import com.syvoto.layout.core.LayoutHost;
import com.syvoto.layout.force.OverlapRemover;

import java.util.ArrayList;
import java.util.List;

public class OverlapRemovalStage extends OverlapRemover {
  public OverlapRemovalStage(double minimumDistance) {
    setMinimumDistance(minimumDistance);
  }

  @Override
  public void visitGraph(GraphData graph) {
    LayoutHost next = getNext();
    if (next != null) {
      next.visitGraph(graph);
    }
    if (tooClose(graph)) {
      // the successor has run already
      setNext(null);
      try {
        super.visitGraph(graph);
      } finally {
        setNext(next);
      }
    }
  }

  /**
   * True if the boxes of two nodes, each grown by half the minimum distance, overlap.
   */
  private boolean tooClose(GraphData graph) {
    final double half = getMinimumDistance() / 2;
    List<Bounds2> boxes = new ArrayList<Bounds2>(graph.nodeCount());
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      Bounds2 b = graph.getBounds(nc.node());
      boxes.add(new Bounds2(b.getX() - half, b.getY() - half, b.getWidth() + 2 * half, b.getHeight() + 2 * half));
    }
    final boolean[] found = new boolean[1];
    BoxIntersection.findIntersections(boxes, new BoxIntersection.PairHandler() {
      @Override
      public void handle(Object first, Object second) {
        Bounds2 a = (Bounds2) first;
        Bounds2 b = (Bounds2) second;
        // touching boxes keep the distance exactly
        if (a.getX() < b.getX() + b.getWidth() && b.getX() < a.getX() + a.getWidth()
            && a.getY() < b.getY() + b.getHeight() && b.getY() < a.getY() + a.getHeight()) {
          found[0] = true;
        }
      }
    });
    return found[0];
  }
}
