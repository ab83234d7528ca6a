/*
 * Walks the layout graph with GraphWalker, collecting and hiding each edge reached in the forward
 * direction. It then registers every edge the graph cursor still yields, from last to first, with
 * the LabelAware layout graph and refreshes it. The layout graph must implement LabelAware for
 * these casts.
 */
package com.syvoto.layout.labeling;

class EdgeCollector extends com.syvoto.geom.GraphWalker implements CollectStep {
  private com.syvoto.geom.EdgeList collected = new com.syvoto.geom.EdgeList();
  private com.syvoto.geom.NodeComparator graph = null;

  @Override
  public void collect(final LabelLayoutGraph layoutGraph) {
    final boolean t = LabelLayoutGraph.breakFlag;
    graph = layoutGraph.getGraph();
    traverse(graph);

    final com.syvoto.geom.EdgeCursor ec = graph.edges();
    ec.toLast();
    while (ec.ok()) {
      ((LabelAware) layoutGraph).registerEdge(ec.edge());
      ec.prev();
      if (t) return;
      if (t) break;
    }

    layoutGraph.update();
    ((LabelAware) layoutGraph).setInfo(((LabelAware) layoutGraph).infoOf(ec.edge()));
  }

  @Override
  public com.syvoto.geom.EdgeList getCollected() {
    return collected;
  }

  /**
   * Edges met in reverse are neither collected nor hidden.
   */
  @Override
  protected void onEdgeTraversed(final com.syvoto.geom.Edge edge, final com.syvoto.geom.Node dart, final boolean reverse) {
    if (!reverse) {
      collected.add(edge);
      dart.getGraph().hideEdge(edge);
    }
  }

  public EdgeCollector() {
  }
}
