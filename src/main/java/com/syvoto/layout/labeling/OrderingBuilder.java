/*
 * Turns a top-down node ordering into ranks (1 for the first node up to the node count) and
 * splits the edges by them: an upward edge leaves the lower-ranked end, a downward edge the
 * higher-ranked one (an edge between equal ranks, a self-loop, counts as upward). The result
 * edges are all edges, ordered by the rank of their lower end and then by weight.
 */
package com.syvoto.layout.labeling;

import com.syvoto.geom.Edge;
import com.syvoto.geom.EdgeCursor;
import com.syvoto.geom.EdgeList;
import com.syvoto.geom.EdgeMap2;
import com.syvoto.geom.NodeComparator;
import com.syvoto.geom.NodeCursor;
import com.syvoto.geom.NodeStack;

class OrderingBuilder {
  private final NodeComparator graph;
  private final EdgeMap2 weigher;
  private EdgeList resultEdges = new EdgeList();
  private EdgeList upwardEdges = new EdgeList();
  private EdgeList downwardEdges = new EdgeList();

  OrderingBuilder(NodeComparator graph, EdgeMap2 weigher) {
    this.graph = graph;
    this.weigher = weigher;
  }

  /** Writes each node's rank into index (by node index) and splits the edges. */
  public void assignRanks(NodeStack ordering, final int[] index) {
    int rank = 1;
    for (NodeCursor nc = ordering.cursor(); nc.ok(); nc.next()) {
      index[nc.node().index()] = rank++;
    }
    resultEdges = new EdgeList();
    upwardEdges = new EdgeList();
    downwardEdges = new EdgeList();
    for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
      Edge e = ec.edge();
      resultEdges.add(e);
      if (index[e.source().index()] <= index[e.target().index()]) {
        upwardEdges.add(e);
      } else {
        downwardEdges.add(e);
      }
    }
    resultEdges.sort((a, b) -> {
      Edge e = (Edge) a;
      Edge f = (Edge) b;
      int c = Integer.compare(Math.min(index[e.source().index()], index[e.target().index()]),
          Math.min(index[f.source().index()], index[f.target().index()]));
      return c != 0 ? c : Integer.compare(weigher.asInt(e), weigher.asInt(f));
    });
  }

  public EdgeList getResultEdges() {
    return resultEdges;
  }

  public EdgeList getUpwardEdges() {
    return upwardEdges;
  }

  public EdgeList getDownwardEdges() {
    return downwardEdges;
  }
}
