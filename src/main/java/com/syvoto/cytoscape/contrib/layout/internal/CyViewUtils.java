/*
 * Static helpers that read and write visual properties of Cytoscape node and edge views. Selection
 * and visibility checks return a primitive boolean, and node shapes are mapped to NodeShapes
 * constants. Node geometry is read and written as plain doubles, with setNodeBounds turning a
 * top-left corner into the center location the view stores.
 */
package com.syvoto.cytoscape.contrib.layout.internal;

import com.syvoto.layout.core.IntersectionCalculator;

import org.cytoscape.model.CyEdge;
import org.cytoscape.model.CyNode;
import org.cytoscape.view.model.View;
import org.cytoscape.view.model.VisualProperty;
import org.cytoscape.view.presentation.property.BasicVisualLexicon;
import org.cytoscape.view.presentation.property.NodeShapeVisualProperty;

/**
 * Some utility methods for visualized graph access.
 */
class CyViewUtils
{
  private CyViewUtils()
  {
  }

  static boolean isEdgeSelected( View<CyEdge> edge )
  {
    // Boolean.TRUE.equals makes a null or false property value count as not selected without
    // risking a NullPointerException; the other boolean checks follow the same rule.
    return Boolean.TRUE.equals( edge.getVisualProperty( BasicVisualLexicon.EDGE_SELECTED ) );
  }

  static boolean isEdgeVisible( View<CyEdge> edge )
  {
    return Boolean.TRUE.equals( edge.getVisualProperty( BasicVisualLexicon.EDGE_VISIBLE ) );
  }

  static void resetEdgeBend( View<CyEdge> edge )
  {
    edge.setVisualProperty( BasicVisualLexicon.EDGE_BEND, null );
    // Setting null alone may leave a locked bend in effect, since Cytoscape lets a locked value
    // override the set one; clearing the lock as well removes the bend fully.
    edge.clearValueLock( BasicVisualLexicon.EDGE_BEND );
  }

  static void setEdgeBend( View<CyEdge> edge, EdgeBend bend )
  {
    // bend must not be null, because toBend is called on it before the property is set.
    edge.setVisualProperty( BasicVisualLexicon.EDGE_BEND, bend.toBend() );
  }

  static boolean isNodeSelected( final View<CyNode> node )
  {
    return Boolean.TRUE.equals( node.getVisualProperty( BasicVisualLexicon.NODE_SELECTED ) );
  }

  static boolean isNodeVisible( final View<CyNode> node )
  {
    return Boolean.TRUE.equals( node.getVisualProperty( BasicVisualLexicon.NODE_VISIBLE ) );
  }

  static IntersectionCalculator getNodeShape( final View<CyNode> node )
  {
    final Object shape = node.getVisualProperty( BasicVisualLexicon.NODE_SHAPE );
    // Compares by identity with the lexicon constants; any other shape, such as a rectangle, or a
    // null property falls through to null, so callers must handle a null result.
    if ( NodeShapeVisualProperty.ELLIPSE == shape )
    {
      return NodeShapes.ELLIPSE;
    }
    if ( NodeShapeVisualProperty.DIAMOND == shape )
    {
      return NodeShapes.DIAMOND;
    }
    if ( NodeShapeVisualProperty.HEXAGON == shape )
    {
      return NodeShapes.HEXAGON;
    }
    if ( NodeShapeVisualProperty.OCTAGON == shape )
    {
      return NodeShapes.OCTAGON;
    }
    if ( NodeShapeVisualProperty.PARALLELOGRAM == shape )
    {
      return NodeShapes.PARALLELOGRAM;
    }
    if ( NodeShapeVisualProperty.TRIANGLE == shape )
    {
      return NodeShapes.TRIANGLE;
    }
    return null;
  }

  static double getNodeX( final View<CyNode> node )
  {
    return getDoubleProperty( node, BasicVisualLexicon.NODE_X_LOCATION );
  }

  static double getNodeY( final View<CyNode> node )
  {
    return getDoubleProperty( node, BasicVisualLexicon.NODE_Y_LOCATION );
  }

  static void setNodeLocation( final View<CyNode> node, final double x, final double y )
  {
    setDoubleProperty( node, BasicVisualLexicon.NODE_X_LOCATION, x );
    setDoubleProperty( node, BasicVisualLexicon.NODE_Y_LOCATION, y );
  }

  static double getNodeWidth( final View<CyNode> node )
  {
    return getDoubleProperty( node, BasicVisualLexicon.NODE_WIDTH );
  }

  static double getNodeHeight( final View<CyNode> node )
  {
    return getDoubleProperty( node, BasicVisualLexicon.NODE_HEIGHT );
  }

  static void setNodeSize( final View<CyNode> node, final double w, final double h )
  {
    setDoubleProperty( node, BasicVisualLexicon.NODE_WIDTH, w );
    setDoubleProperty( node, BasicVisualLexicon.NODE_HEIGHT, h );
  }

  static void setNodeBounds( final View<CyNode> node, final double x, final double y, final double w, final double h )
  {
    // Example: x=10, y=20, w=30, h=40 sets the size to 30 by 40 and the location to the center
    // (25, 40).
    setNodeSize( node, w, h );
    // the view location denotes the node center
    setNodeLocation( node, x + w * 0.5, y + h * 0.5 );
  }

  private static double getDoubleProperty( final View<CyNode> n, final VisualProperty<Double> prop )
  {
    // Unboxes the result directly, so a null property value would throw a NullPointerException
    // here.
    return n.getVisualProperty( prop ).doubleValue();
  }

  private static void setDoubleProperty( final View<CyNode> n, final VisualProperty<Double> prop, final double value )
  {
    // Boxes the primitive with Double.valueOf, since the property is typed VisualProperty<Double>.
    n.setVisualProperty( prop, Double.valueOf( value ) );
  }
}
