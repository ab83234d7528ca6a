/*
 * Lets one OrthogonalHelper work with the bends map passed to execute by registering it under
 * HELPER_KEY for the duration of apply. Any map registered there before is read first and put back
 * afterwards; with none, the key is left unset. prepare does nothing.
 */
package com.syvoto.layout.routing;

import com.syvoto.geom.EdgeMap2;
import com.syvoto.layout.core.GraphData;
import com.syvoto.layout.core.LayoutHost;

/**
 * Runs an orthogonal helper with the given map registered, restoring a previously registered map
 * afterwards.
 */
class CachedRouter implements Router {
  CachedRouter() {
  }

  @Override
  public void prepare(EdgeEnd change) {
  }

  @Override
  public void execute(EdgeEnd change, EdgeMap2 bends) {
    final GraphData graph = change.getGraph();
    final EdgeMap2 nbends = graph.getDataProvider(OrthogonalHelper.HELPER_KEY);
    graph.addDataProvider(OrthogonalHelper.HELPER_KEY, bends);
    helper.apply(graph);
    graph.removeDataProvider(OrthogonalHelper.HELPER_KEY);
    if (nbends != null) {
      graph.addDataProvider(OrthogonalHelper.HELPER_KEY, nbends);
    }
  }

  @Override
  public LayoutHost getLayoutHost() {
    return helper;
  }

  private final OrthogonalHelper helper = new OrthogonalHelper();
}
