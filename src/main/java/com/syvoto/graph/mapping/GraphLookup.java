/*
 * Answers, for the elements of a mapped graph, the descriptor of a node or an edge and the data
 * held for a node label or an edge label.
 */
package com.syvoto.graph.mapping;

import com.syvoto.geom.Edge;
import com.syvoto.geom.Node;
import com.syvoto.layout.core.Anchorable;
import com.syvoto.layout.core.EdgeLabel;

public interface GraphLookup
{
  NodeDescriptor getNodeStyle(Node node);

  EdgeInfo getEdgeStyle(Edge edge);

  DataProvider getNodeLabelProvider(Anchorable label);

  ValueProvider getEdgeLabelProvider(EdgeLabel label);
}
