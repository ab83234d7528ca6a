/*
 * Mover of the compact edge label layout: keeps the drawing as it is. It gives every edge a
 * reverse edge (marked in the edge map it shares with the router, so the router counts each pair
 * once), orders the edges around each node clockwise by the direction they leave in (from the
 * node centers of a GraphData), traces the faces and makes the one enclosing the drawing the
 * outer face. cleanup removes the reverse edges again.
 */
package com.syvoto.layout.labeling;

import com.syvoto.geom.Edge;
import com.syvoto.geom.EdgeCursor;
import com.syvoto.geom.EdgeList;
import com.syvoto.geom.EdgeMap;
import com.syvoto.geom.Node;
import com.syvoto.geom.NodeComparator;
import com.syvoto.geom.NodeCursor;
import com.syvoto.layout.core.GraphData;

class SimpleLabelMover implements LabelMover {
  private boolean active = true;
  private EdgeMap edgeMap;
  private LabelLayoutGraph graph;
  private final EdgeList added = new EdgeList();

  public void setActive(boolean active) {
    this.active = active;
  }

  public void setEdgeMap(EdgeMap edgeMap) {
    this.edgeMap = edgeMap;
  }

  @Override
  public void setLayerContext(LabelLayoutGraph graph) {
    this.graph = graph;
  }

  @Override
  public void layout() {
    if (!active || graph == null) {
      return;
    }
    final NodeComparator g = graph.getGraph();
    for (Edge e : g.getEdgeArray()) {
      if (graph.getReverse(e) == null && !e.isSelfLoop()) {
        Edge rev = g.createEdge(e.target(), e.source());
        graph.connect(e, rev);
        graph.addEdge(e);
        graph.addEdge(rev);
        added.add(rev);
        if (edgeMap != null) {
          edgeMap.setBool(rev, true);
        }
      }
    }
    if (g instanceof GraphData) {
      final GraphData data = (GraphData) g;
      for (NodeCursor nc = g.nodes(); nc.ok(); nc.next()) {
        final Node n = nc.node();
        n.sortOutEdges((a, b) -> Double.compare(angle(data, n, (Edge) a), angle(data, n, (Edge) b)));
      }
    }
    graph.update();
    if (g instanceof GraphData) {
      graph.setSentinel(outerFace((GraphData) g));
    }
  }

  /**
   * The face the drawing encloses everything with: with the edges ordered clockwise (y down),
   * inner faces run one way round and the outer face the other, so it is the face of largest
   * positive signed area.
   */
  private DummyNode outerFace(GraphData data) {
    DummyNode outer = null;
    double best = 0;
    for (EdgeRouteCursor fc = graph.routeCursor(); fc.ok(); fc.next()) {
      double area = 0;
      for (EdgeCursor ec = fc.current().edges(); ec.ok(); ec.next()) {
        Edge e = ec.edge();
        area += data.getCenterX(e.source()) * data.getCenterY(e.target())
            - data.getCenterX(e.target()) * data.getCenterY(e.source());
      }
      if (outer == null || area > best) {
        outer = fc.current();
        best = area;
      }
    }
    return outer;
  }

  /** Clockwise angle (y down) from north of the edge's direction at n. */
  private static double angle(GraphData data, Node n, Edge e) {
    double dx = data.getCenterX(e.opposite(n)) - data.getCenterX(n);
    double dy = data.getCenterY(e.opposite(n)) - data.getCenterY(n);
    double a = Math.atan2(dx, -dy);
    return a < 0 ? a + 2 * Math.PI : a;
  }

  @Override
  public void cleanup() {
    if (graph == null) {
      return;
    }
    for (Object o : added) {
      graph.remove((Edge) o);
    }
    added.clear();
    graph.update();
  }
}
