/*
 * Stand-in for the Cytoscape API (presentation module): the node shapes a view can show.
 */
package org.cytoscape.view.presentation.property;

import org.cytoscape.view.presentation.property.values.NodeShape;

/**
 * Holds only seven shapes, whereas Cytoscape also defines others such as ROUND_RECTANGLE and VEE.
 */
public final class NodeShapeVisualProperty
{
  public static final NodeShape RECTANGLE = new NodeShape( "rectangle" );
  public static final NodeShape ELLIPSE = new NodeShape( "ellipse" );
  public static final NodeShape DIAMOND = new NodeShape( "diamond" );
  public static final NodeShape HEXAGON = new NodeShape( "hexagon" );
  public static final NodeShape OCTAGON = new NodeShape( "octagon" );
  public static final NodeShape PARALLELOGRAM = new NodeShape( "parallelogram" );
  public static final NodeShape TRIANGLE = new NodeShape( "triangle" );

  private NodeShapeVisualProperty()
  {
  }
}
