/*
 * Stand-in for the Cytoscape API (presentation module): the node and edge visual properties the
 * plug-in reads and writes. A node's location is its centre.
 */
package org.cytoscape.view.presentation.property;

import org.cytoscape.view.model.VisualProperty;
import org.cytoscape.view.presentation.property.values.Bend;
import org.cytoscape.view.presentation.property.values.NodeShape;

public final class BasicVisualLexicon
{
  public static final VisualProperty<Double> NODE_X_LOCATION = new VisualProperty<>( 0.0 );
  public static final VisualProperty<Double> NODE_Y_LOCATION = new VisualProperty<>( 0.0 );
  public static final VisualProperty<Double> NODE_WIDTH = new VisualProperty<>( 30.0 );
  public static final VisualProperty<Double> NODE_HEIGHT = new VisualProperty<>( 30.0 );
  public static final VisualProperty<NodeShape> NODE_SHAPE = new VisualProperty<>( NodeShapeVisualProperty.RECTANGLE );
  public static final VisualProperty<Boolean> NODE_SELECTED = new VisualProperty<>( Boolean.FALSE );
  public static final VisualProperty<Boolean> NODE_VISIBLE = new VisualProperty<>( Boolean.TRUE );
  public static final VisualProperty<Boolean> EDGE_SELECTED = new VisualProperty<>( Boolean.FALSE );
  public static final VisualProperty<Boolean> EDGE_VISIBLE = new VisualProperty<>( Boolean.TRUE );
  /**
   * An edge with no bend set gives null in this stub, whereas Cytoscape's EDGE_BEND defaults to an
   * empty bend.
   */
  public static final VisualProperty<Bend> EDGE_BEND = new VisualProperty<>( null );

  private BasicVisualLexicon()
  {
  }
}
