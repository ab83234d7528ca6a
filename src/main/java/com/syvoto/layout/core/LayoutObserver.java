/*
 * Listens to the stages of a layout run. An observer registered on a graph under KEY is told when
 * a stage starts and finishes its work on that graph.
 */
package com.syvoto.layout.core;

import com.syvoto.geom.EdgeMap2;
import com.syvoto.geom.TypedKey3;

public interface LayoutObserver {
  /** Graph-level key of the observer. */
  TypedKey3<LayoutObserver> KEY = new TypedKey3<>(LayoutObserver.class, "LayoutObserverDpKey");

  void stageStarted(Object stage);

  void stageFinished(Object stage);

  /**
   * Returns the observer registered on the graph, or null.
   */
  static LayoutObserver forGraph(GraphData graph) {
    EdgeMap2 provider = graph.getDataProvider(KEY);
    return provider == null ? null : (LayoutObserver) provider.getObject(graph);
  }
}
