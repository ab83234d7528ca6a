/*
 * Runs an OrthogonalEdgeRouter as the pre-router of ChannelEdgeRouter in bulk mode: EdgeDataBackup
 * checks the router's selection providers, switches it to ROUTE_AFFECTED_EDGES with a filter for
 * its original mode, and after the run restores the mode and providers. A
 * ChannelEdgeRouter.ChannelRouterConfig chooses its mode itself on each run and runs as it is.
 */
package com.syvoto.routing.orthogonal;

import com.syvoto.layout.core.GraphData;
import com.syvoto.layout.core.LayoutHost;

class PreRouterWrapper implements LayoutHost {
  private final LayoutHost router;

  PreRouterWrapper(LayoutHost router) {
    this.router = router;
  }

  @Override
  public void visitGraph(GraphData graph) {
    if (!(router instanceof OrthogonalEdgeRouter)
        || router instanceof ChannelEdgeRouter.ChannelRouterConfig) {
      router.visitGraph(graph);
      return;
    }
    EdgeDataBackup backup = new EdgeDataBackup(graph, (OrthogonalEdgeRouter) router);
    backup.validate();
    backup.prepare();
    try {
      router.visitGraph(graph);
    } finally {
      backup.restore();
    }
  }
}
