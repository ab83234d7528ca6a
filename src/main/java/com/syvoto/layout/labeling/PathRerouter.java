/*
 * Routes an edge of a label layout graph anew across the edges a dual path crosses: each crossed
 * edge (with its reverse) is split at a new crossing node, keeping its place in the cyclic order
 * at both ends; the routed edge becomes a chain of pieces (each with its reverse) from its source
 * through the crossing nodes to its target. Around a crossing node the order is: on to the
 * crossed edge's target, on along the route, back to the crossed edge's source, back along the
 * route. The first piece follows sourceInsert around the source, the last piece's reverse follows
 * targetInsert around the target. Listeners hear of every replaced edge; the old edges go.
 */
package com.syvoto.layout.labeling;

import com.syvoto.geom.Edge;
import com.syvoto.geom.EdgeCursor;
import com.syvoto.geom.EdgeList;
import com.syvoto.geom.Node;
import com.syvoto.geom.NodeComparator;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class PathRerouter {
  private final LabelLayoutGraph graph;

  PathRerouter(LabelLayoutGraph graph) {
    this.graph = graph;
  }

  /** Returns the pieces of edge from its source to its target. */
  EdgeList reroute(EdgeList crossed, Edge sourceInsert, Edge targetInsert, Edge edge) {
    NodeComparator g = graph.getGraph();
    Node source = edge.source();
    Node target = edge.target();
    List<Node> points = new ArrayList<Node>();
    List<Edge[]> splits = new ArrayList<Edge[]>();
    points.add(source);
    for (EdgeCursor ec = crossed.cursor(); ec.ok(); ec.next()) {
      Edge c = ec.edge();
      Edge cr = graph.getReverse(c);
      Node d = g.createNode();
      Edge c1 = g.createEdge(c.source(), d);
      Edge c2 = g.createEdge(d, c.target());
      place(c.source(), c1, c, 0);
      Edge r1 = null;
      Edge r2 = null;
      if (cr != null) {
        r1 = g.createEdge(c.target(), d);
        r2 = g.createEdge(d, c.source());
        place(c.target(), r1, cr, 0);
        graph.connect(c1, r2);
        graph.connect(c2, r1);
      }
      splits.add(new Edge[] {c, cr, c1, c2, r1, r2});
      points.add(d);
    }
    points.add(target);
    EdgeList pieces = new EdgeList();
    List<Edge> backs = new ArrayList<Edge>();
    for (int i = 0; i + 1 < points.size(); i++) {
      Edge p = g.createEdge(points.get(i), points.get(i + 1));
      Edge q = g.createEdge(points.get(i + 1), points.get(i));
      graph.connect(p, q);
      graph.addEdge(p);
      graph.addEdge(q);
      pieces.add(p);
      backs.add(q);
    }
    if (sourceInsert != null && sourceInsert.source() == source) {
      place(source, pieces.firstEdge(), sourceInsert, 1);
    }
    if (targetInsert != null && targetInsert.source() == target) {
      place(target, backs.get(backs.size() - 1), targetInsert, 1);
    }
    for (int i = 0; i < splits.size(); i++) {
      Edge[] s = splits.get(i);
      Node d = points.get(i + 1);
      final Map<Edge, Integer> order = new HashMap<Edge, Integer>();
      order.put(s[3], Integer.valueOf(0));
      order.put((Edge) pieces.get(i + 1), Integer.valueOf(1));
      if (s[5] != null) {
        order.put(s[5], Integer.valueOf(2));
      }
      order.put(backs.get(i), Integer.valueOf(3));
      d.sortOutEdges((a, b) -> Integer.compare(rank(order, a), rank(order, b)));
      for (int k = 2; k < 6; k++) {
        if (s[k] != null) {
          graph.addEdge(s[k]);
        }
      }
      graph.fireRoute(s[0], new Edge[] {s[2], s[3]});
      if (s[1] != null) {
        graph.fireRoute(s[1], new Edge[] {s[4], s[5]});
      }
      graph.remove(s[0]);
      if (s[1] != null && g.contains(s[1])) {
        graph.remove(s[1]);
      }
    }
    Edge[] route = new Edge[pieces.size()];
    pieces.toArray(route);
    graph.fireRoute(edge, route);
    Edge rev = graph.getReverse(edge);
    graph.remove(edge);
    if (rev != null && g.contains(rev)) {
      graph.remove(rev);
    }
    return pieces;
  }

  private static int rank(Map<Edge, Integer> order, Object e) {
    Integer r = order.get(e);
    return r == null ? 4 : r.intValue();
  }

  /** Moves edge among n's out-edges to ref's place (offset 0) or right after ref (offset 1). */
  private static void place(Node n, final Edge edge, Edge ref, int offset) {
    final Map<Edge, Integer> pos = new HashMap<Edge, Integer>();
    int i = 0;
    for (EdgeCursor ec = n.outEdges(); ec.ok(); ec.next()) {
      if (ec.edge() != edge) {
        pos.put(ec.edge(), Integer.valueOf(2 * i++));
      }
    }
    Integer at = pos.get(ref);
    pos.put(edge, Integer.valueOf(at == null ? 2 * i : at.intValue() + (offset == 0 ? -1 : 1)));
    n.sortOutEdges((a, b) -> Integer.compare(pos.get(a).intValue(), pos.get(b).intValue()));
  }
}
