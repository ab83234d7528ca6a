/*
 * A layering that can run as a layout on its own graph, checking a cancellation token and reporting
 * progress.
 */
package com.syvoto.layering.simplex;

import com.syvoto.layout.core.GraphData;

interface LayeringAlgorithm {
  void runCoreLayout(GraphData graph, CancellationToken canceller, ProgressMonitor monitor);
}
