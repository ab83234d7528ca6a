/*
 * Stand-in for the Cytoscape API (presentation module): the host service that makes a handle of an
 * edge's bend at an absolute point.
 */
package org.cytoscape.view.presentation.property.values;

import org.cytoscape.model.CyEdge;
import org.cytoscape.view.model.CyNetworkView;
import org.cytoscape.view.model.View;

public class HandleFactory
{
  public Handle createHandle( CyNetworkView networkView, View<CyEdge> edgeView, double x, double y )
  {
    return new Handle( x, y );
  }
}
