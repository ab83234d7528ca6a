/*
 * One run of a LayoutType on a network view: builds the library's layout graph from the visible
 * node and edge views (node boxes from their centre and size, the selected nodes marked under
 * SELECTED_NODES_KEY for the selected-nodes layout, the node shapes under the intersection
 * calculator keys of each edge's ends), runs the type's layout on it, clips the edge ends at the
 * node shapes and writes the node boxes and edge bends back, with each edge end that the host, which
 * draws from the node centre, would miss as a bend of its own. Hidden nodes and edges, and edges with
 * a hidden end, are left out and keep their views as they are.
 */
package com.syvoto.cytoscape.contrib.layout.internal;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.syvoto.geom.DataMap;
import com.syvoto.geom.Edge;
import com.syvoto.geom.EdgeMap;
import com.syvoto.geom.Node;
import com.syvoto.geom.Point;
import com.syvoto.geom.TypedKey;
import com.syvoto.layout.core.BendList;
import com.syvoto.layout.core.BoundingBox;
import com.syvoto.layout.core.DefaultGraph;
import com.syvoto.layout.core.IntersectionCalculator;
import com.syvoto.layout.core.IntersectionCalculatorKeys;

import org.cytoscape.model.CyEdge;
import org.cytoscape.model.CyNode;
import org.cytoscape.view.layout.AbstractLayoutTask;
import org.cytoscape.view.model.CyNetworkView;
import org.cytoscape.view.model.View;
import org.cytoscape.view.presentation.property.values.BendFactory;
import org.cytoscape.view.presentation.property.values.HandleFactory;
import org.cytoscape.work.TaskMonitor;
import org.cytoscape.work.undo.UndoSupport;

class LayoutTask extends AbstractLayoutTask
{
  /**
   * Node data on the layout graph: true for the nodes selected in the view.
   */
  static final TypedKey<Boolean> SELECTED_NODES_KEY = new TypedKey<>( LayoutTask.class, "SelectedNodesDpKey" );

  private final LayoutType type;
  private final BendFactory bendFactory;
  private final HandleFactory handleFactory;

  LayoutTask( final String name, final LayoutType type, final CyNetworkView networkView,
      final Set<View<CyNode>> nodesToLayOut, final String layoutAttribute, final UndoSupport undoSupport,
      final BendFactory bendFactory, final HandleFactory handleFactory )
  {
    super( name, networkView, nodesToLayOut, layoutAttribute, undoSupport );
    this.type = type;
    this.bendFactory = bendFactory;
    this.handleFactory = handleFactory;
  }

  @Override
  protected void doLayout( final TaskMonitor taskMonitor )
  {
    final DefaultGraph graph = new DefaultGraph();
    final DataMap selected = graph.createNodeMap();
    final Map<CyNode, Node> nodes = new HashMap<>();
    final Map<Node, View<CyNode>> nodeViews = new LinkedHashMap<>();
    final Map<Node, IntersectionCalculator> shapes = new HashMap<>();
    for ( View<CyNode> nodeView : networkView.getNodeViews() )
    {
      if ( !CyViewUtils.isNodeVisible( nodeView ) )
      {
        continue;
      }
      final Node node = graph.createNode();
      final double w = CyViewUtils.getNodeWidth( nodeView );
      final double h = CyViewUtils.getNodeHeight( nodeView );
      graph.setSize( node, w, h );
      graph.setLocation( node, CyViewUtils.getNodeX( nodeView ) - w * 0.5, CyViewUtils.getNodeY( nodeView ) - h * 0.5 );
      selected.setBool( node, CyViewUtils.isNodeSelected( nodeView ) );
      final IntersectionCalculator shape = CyViewUtils.getNodeShape( nodeView );
      shapes.put( node, shape != null ? shape : NodeShapes.RECTANGLE );
      nodes.put( nodeView.getModel(), node );
      nodeViews.put( node, nodeView );
    }

    final Map<Edge, View<CyEdge>> edgeViews = new LinkedHashMap<>();
    final EdgeMap sourceShapes = graph.createEdgeMap();
    final EdgeMap targetShapes = graph.createEdgeMap();
    for ( View<CyEdge> edgeView : networkView.getEdgeViews() )
    {
      final Node source = nodes.get( edgeView.getModel().getSource() );
      final Node target = nodes.get( edgeView.getModel().getTarget() );
      if ( CyViewUtils.isEdgeVisible( edgeView ) && source != null && target != null )
      {
        final Edge edge = graph.createEdge( source, target );
        sourceShapes.set( edge, shapes.get( source ) );
        targetShapes.set( edge, shapes.get( target ) );
        edgeViews.put( edge, edgeView );
      }
    }

    graph.addDataProvider( SELECTED_NODES_KEY, selected );
    graph.addDataProvider( IntersectionCalculatorKeys.SOURCE_INTERSECTION_CALCULATOR_DP_KEY, sourceShapes );
    graph.addDataProvider( IntersectionCalculatorKeys.TARGET_INTERSECTION_CALCULATOR_DP_KEY, targetShapes );
    type.createLayout().visitGraph( graph );
    for ( Edge edge : edgeViews.keySet() )
    {
      clipEnds( graph, edge );
    }

    for ( Map.Entry<Node, View<CyNode>> entry : nodeViews.entrySet() )
    {
      final BoundingBox box = graph.getLayout( entry.getKey() );
      CyViewUtils.setNodeBounds( entry.getValue(), box.getX(), box.getY(), box.getWidth(), box.getHeight() );
    }
    for ( Map.Entry<Edge, View<CyEdge>> entry : edgeViews.entrySet() )
    {
      final Edge edge = entry.getKey();
      final BendList bends = graph.getBends( edge );
      final List<Point> points = new ArrayList<>( bends.size() + 2 );
      for ( int i = 0; i < bends.size(); i++ )
      {
        points.add( bends.getPoint( i ) );
      }
      // the host draws an edge from its source's centre to its target's: an end off that line
      // becomes a bend of its own
      final Point sourceEnd = graph.getSourcePosition( edge );
      final Point targetEnd = graph.getTargetPosition( edge );
      final boolean sourceOff = isOffLine( graph.getCenter( edge.source() ), sourceEnd,
          points.isEmpty() ? targetEnd : points.get( 0 ) );
      if ( isOffLine( graph.getCenter( edge.target() ), targetEnd,
          points.isEmpty() ? sourceEnd : points.get( points.size() - 1 ) ) )
      {
        points.add( targetEnd );
      }
      if ( sourceOff )
      {
        points.add( 0, sourceEnd );
      }
      if ( points.isEmpty() )
      {
        CyViewUtils.resetEdgeBend( entry.getValue() );
        continue;
      }
      CyViewUtils.setEdgeBend( entry.getValue(), new EdgeBend( points, networkView, entry.getValue(), bendFactory,
          handleFactory ) );
    }
  }

  /**
   * Clips the edge's path at the shapes of its end nodes, read under the intersection calculator
   * keys: bends inside an end node's outline are dropped and each end point is moved to where the
   * path's first or last segment leaves the outline.
   */
  private static void clipEnds( final DefaultGraph graph, final Edge edge )
  {
    final IntersectionCalculator sourceShape = ( IntersectionCalculator ) graph.getDataProvider(
        IntersectionCalculatorKeys.SOURCE_INTERSECTION_CALCULATOR_DP_KEY ).getObject( edge );
    final IntersectionCalculator targetShape = ( IntersectionCalculator ) graph.getDataProvider(
        IntersectionCalculatorKeys.TARGET_INTERSECTION_CALCULATOR_DP_KEY ).getObject( edge );
    final BendList path = graph.getBends( edge );
    final List<Point> points = new ArrayList<>();
    for ( int i = 0; i < path.size(); i++ )
    {
      points.add( path.getPoint( i ) );
    }
    final Node s = edge.source();
    final Node t = edge.target();
    while ( !points.isEmpty() && isInside( graph, s, sourceShape, points.get( 0 ) ) )
    {
      points.remove( 0 );
    }
    while ( !points.isEmpty() && isInside( graph, t, targetShape, points.get( points.size() - 1 ) ) )
    {
      points.remove( points.size() - 1 );
    }
    if ( points.size() < path.size() )
    {
      path.clear();
      for ( Point p : points )
      {
        path.addPoint( p.getX(), p.getY() );
      }
    }
    final Point sourceEnd = clip( graph, s, sourceShape, graph.getSourcePosition( edge ),
        points.isEmpty() ? graph.getTargetPosition( edge ) : points.get( 0 ) );
    final Point targetEnd = clip( graph, t, targetShape, graph.getTargetPosition( edge ),
        points.isEmpty() ? graph.getSourcePosition( edge ) : points.get( points.size() - 1 ) );
    if ( sourceEnd != null )
    {
      path.addPointObject( sourceEnd );
    }
    if ( targetEnd != null )
    {
      path.insertPoint( targetEnd );
    }
  }

  /**
   * Where the line from end (absolute) towards next leaves the node's outline, relative to the node
   * centre, or null.
   */
  private static Point clip( final DefaultGraph graph, final Node node, final IntersectionCalculator shape,
      final Point end, final Point next )
  {
    if ( shape == null )
    {
      return null;
    }
    final double x = end.getX() - graph.getCenterX( node );
    final double y = end.getY() - graph.getCenterY( node );
    return shape.calculateIntersectionPoint( graph.getLayout( node ), x, y, next.getX() - end.getX(),
        next.getY() - end.getY() );
  }

  /**
   * True where end does not lie on the straight line from centre to next.
   */
  private static boolean isOffLine( final Point centre, final Point end, final Point next )
  {
    final double ex = end.getX() - centre.getX();
    final double ey = end.getY() - centre.getY();
    final double nx = next.getX() - centre.getX();
    final double ny = next.getY() - centre.getY();
    return Math.abs( ex * ny - ey * nx ) > 1e-6 * ( Math.abs( ex ) + Math.abs( ey ) ) * ( Math.abs( nx ) + Math.abs( ny ) );
  }

  private static boolean isInside( final DefaultGraph graph, final Node node, final IntersectionCalculator shape,
      final Point p )
  {
    if ( shape == null )
    {
      return false;
    }
    final double x = p.getX() - graph.getCenterX( node );
    final double y = p.getY() - graph.getCenterY( node );
    final Point border = shape.calculateIntersectionPoint( graph.getLayout( node ), 0, 0, x, y );
    return border == null || x * x + y * y < border.getX() * border.getX() + border.getY() * border.getY();
  }
}
