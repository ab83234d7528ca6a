package com.syvoto.layering.simplex;

import com.syvoto.geom.DataMap;
import com.syvoto.geom.EdgeList;
import com.syvoto.layout.core.GraphData;

/**
 * Interface for classes that assign each node of the graph to a layer.
 *
 */
public interface LayerCounter {
  /**
   * Assigns each node of the input <code>graph</code> to a layer.
   * @param graph the graph data structure to be analyzed.
   */
  int countLayers(final GraphData graph, DataMap dmLayers, EdgeList reversedEdges);
}
