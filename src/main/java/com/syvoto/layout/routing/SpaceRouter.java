/*
 * Routes the graph held by an EdgeEnd with one OrthogonalRouter built without a layout host and
 * keyed to CACHE_KEY; prepare does nothing and the bends map passed to execute is not used.
 */
package com.syvoto.layout.routing;

import com.syvoto.geom.EdgeMap2;
import com.syvoto.layout.core.LayoutHost;

/**
 * Runs an orthogonal router on the graph of the edge end.
 */
class SpaceRouter implements Router {
  private final OrthogonalRouter cache;

  SpaceRouter() {
    cache = new OrthogonalRouter((LayoutHost) null);
    cache.setSelectionKey(Constants.CACHE_KEY);
  }

  @Override
  public void prepare(EdgeEnd end) {
  }

  @Override
  public void execute(EdgeEnd change, EdgeMap2 bends) {
    cache.route(change.getGraph());
  }

  @Override
  public LayoutHost getLayoutHost() {
    return cache;
  }
}
