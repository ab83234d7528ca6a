/*
 * A node map that stands in the graph under a key for a while: of registers a new node map as the
 * data provider under the key, starting with the values the previous provider gives the graph's
 * nodes, getModel returns it, and dispose releases it and puts back the provider the key had
 * before (or none).
 */
package com.syvoto.geom;

public final class LabelModelHolder {
  private final NodeComparator graph;
  private final Object key;
  private final EdgeMap2 previous;
  private final DataMap model;

  private LabelModelHolder(NodeComparator graph, Object key) {
    this.graph = graph;
    this.key = key;
    this.previous = graph.getDataProvider(key);
    this.model = graph.createNodeMap();
    if (previous != null) {
      for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
        model.set(nc.node(), previous.getObject(nc.node()));
      }
    }
    graph.addDataProvider(key, model);
  }

  public static LabelModelHolder of(NodeComparator graph, Object key) {
    return new LabelModelHolder(graph, key);
  }

  public DataMap getModel() {
    return model;
  }

  public void dispose() {
    if (graph.getDataProvider(key) == model) {
      if (previous != null) {
        graph.addDataProvider(key, previous);
      } else {
        graph.removeDataProvider(key);
      }
    }
    graph.disposeNodeMap(model);
  }
}
