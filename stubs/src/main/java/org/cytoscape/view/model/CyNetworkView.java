/*
 * Stand-in for the Cytoscape API (viewmodel module): the view of a network, holding one view per
 * node and per edge in the order they were added.
 */
package org.cytoscape.view.model;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.cytoscape.model.CyEdge;
import org.cytoscape.model.CyNode;

public final class CyNetworkView
{
  private final List<View<CyNode>> nodeViews = new ArrayList<>();
  private final List<View<CyEdge>> edgeViews = new ArrayList<>();

  public View<CyNode> addNodeView( CyNode node )
  {
    final View<CyNode> view = new View<>( node );
    nodeViews.add( view );
    return view;
  }

  public View<CyEdge> addEdgeView( CyEdge edge )
  {
    final View<CyEdge> view = new View<>( edge );
    edgeViews.add( view );
    return view;
  }

  public Collection<View<CyNode>> getNodeViews()
  {
    return nodeViews;
  }

  public Collection<View<CyEdge>> getEdgeViews()
  {
    return edgeViews;
  }
}
