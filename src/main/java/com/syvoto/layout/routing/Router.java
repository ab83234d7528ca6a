/*
 * One routing step of the package: prepare readies it for the graph of an edge end, execute routes
 * that graph with the given bends map, and getLayoutHost returns the layouter that does the work.
 */
package com.syvoto.layout.routing;

import com.syvoto.geom.EdgeMap2;
import com.syvoto.layout.core.LayoutHost;

interface Router {
  void prepare(EdgeEnd end);

  void execute(EdgeEnd end, EdgeMap2 bends);

  LayoutHost getLayoutHost();
}
