package com.syvoto.graph.mapping;

import com.syvoto.geom.Edge;
import com.syvoto.geom.Node;
import com.syvoto.layout.core.Anchorable;
import com.syvoto.layout.core.EdgeLabel;

/**
 * Provides descriptors and data for the elements of the mapped graph.
 */
public interface RouteFactoryProvider
{

  /**
   * Returns the descriptor for the given node.
   */
  NodeDescriptor getNodeDescriptor( Node node );

  /**
   * Returns the descriptor for the given edge.
   */
  EdgeInfo getEdgeInfo( Edge edge );

  /**
   * Returns the data provider for a bend key.
   */
  DataProvider getDataProvider( Anchorable bend );

  /**
   * Returns the value provider for the given label.
   */
  ValueProvider getValueProvider( EdgeLabel incidence );
}
