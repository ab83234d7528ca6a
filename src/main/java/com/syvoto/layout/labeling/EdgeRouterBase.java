/*
 * Base of the edge sources that keep a planar part of a graph: route takes the nodes in the order
 * the component layouter gives, adds the edges between each node and the ones before it one at a
 * time, and hides every edge that would make the graph non-planar (the result edges); then it
 * embeds what is left into the label layout graph.
 */
package com.syvoto.layout.labeling;

import com.syvoto.geom.Edge;
import com.syvoto.geom.EdgeCursor;
import com.syvoto.geom.EdgeList;
import com.syvoto.geom.ElementBuffer;
import com.syvoto.geom.Node;
import com.syvoto.geom.NodeComparator;
import com.syvoto.geom.NodeCursor;
import com.syvoto.geom.NodeStack;
import java.util.HashMap;
import java.util.Map;

abstract class EdgeRouterBase implements EdgeSource {
  protected BaseLayouter componentLayouter = new BaseLayouter();
  private EdgeList resultEdges = new EdgeList();

  public EdgeList getResultEdges() {
    return resultEdges;
  }

  protected void route(LabelLayoutGraph layoutGraph) {
    NodeComparator graph = layoutGraph.getGraph();
    LayoutFacade planarity = new LayoutFacade();
    resultEdges = new EdgeList();
    NodeStack order = new NodeStack();
    componentLayouter.layoutComponent(order);
    Map<Node, Integer> rank = new HashMap<Node, Integer>();
    for (NodeCursor nc = order.cursor(); nc.ok(); nc.next()) {
      rank.put(nc.node(), Integer.valueOf(rank.size()));
    }
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      if (!rank.containsKey(nc.node())) {
        rank.put(nc.node(), Integer.valueOf(rank.size()));
      }
    }
    Edge[] edges = graph.getEdgeArray();
    ElementBuffer pending = new ElementBuffer(graph);
    for (Edge e : edges) {
      pending.add(e);
    }
    java.util.Arrays.sort(edges, (a, b) -> Integer.compare(
        Math.max(rank.get(a.source()), rank.get(a.target())),
        Math.max(rank.get(b.source()), rank.get(b.target()))));
    for (Edge e : edges) {
      pending.remove(e);
      if (!planarity.layout(graph)) {
        graph.hideEdge(e);
        resultEdges.add(e);
      }
    }
    planarity.layout(layoutGraph);
  }
}
