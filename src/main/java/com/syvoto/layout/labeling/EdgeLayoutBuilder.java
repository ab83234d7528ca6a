/*
 * Rebuilds the final geometry of the selected edges from the paths of the edges that stand for
 * them. execute first walks the ordering in post-order with ExtentCalculator, which sizes and
 * places each non-terminal, valid node to the bounding box of its group's path points.
 * assignEdgeBends then joins the point lists of each selected edge's parts and writes the source,
 * target and bend points back. Both passes read and write the same GraphData, taken from the
 * environment in the constructor, and the node pass always runs first.
 */
package com.syvoto.layout.labeling;

import com.syvoto.geom.CoordinateList;
import com.syvoto.geom.Edge;
import com.syvoto.geom.EdgeCursor;
import com.syvoto.geom.EdgeList;
import com.syvoto.geom.Node;
import com.syvoto.geom.Point;
import com.syvoto.geom.TypedPointCursor;
import com.syvoto.layout.core.GraphData;

/**
 * Creates a complete edge layout from local node layouts.
 * <p>
 * It positions the bend, source and target points of each selected edge.
 * </p>
 */
class EdgeLayoutBuilder
{
  private LabelEnvironment graph;
  /**
   * The environment's graph cast to GraphData; the cast fails if the graph is of another type.
   * Node bounds and edge paths are read from it and written to it.
   */
  private GraphData edgeLayout;
  private NodeOrdering dataProvider;
  /**
   * The edges whose layout is rebuilt, in the order they are visited.
   */
  private EdgeList selectedNodes;


  public EdgeLayoutBuilder( LabelEnvironment mainGraph, EdgeList selectedNodes )
  {
    graph = mainGraph;
    edgeLayout = ( GraphData ) graph.getGraph();
    dataProvider = graph.getOrdering();
    this.selectedNodes = selectedNodes;
  }


  /** Build up the complete edge layout from local layouts. */
  public final static void apply( LabelEnvironment mainGraph, EdgeList selectedNodes )
  {
    // Builds a single-use instance and runs both passes on it.
    new EdgeLayoutBuilder( mainGraph, selectedNodes ).execute( );
  }


  /** Get complete edge layout from local layouts. */
  public void execute( )
  {
    // size the nodes by the paths of their groups first, then assign the edge paths
    registerVisitor( );
    assignEdgeBends( );
  }


  /**
   * For each selected edge, builds one point list from source to target, then splits it into end
   * points and bends.
   */
  private void assignEdgeBends( )
  {
    for ( EdgeCursor cursor = selectedNodes.cursor( ); cursor.ok( ); cursor.next( ) )
    {
      EdgeList crossBends = new EdgeList( );
      Edge edge = cursor.edge();
      if ( edgeLayout.getBends( edge ) == null )
      {
        // A path is created when none exists yet, before any position or bend is written to it.
        throw new IllegalStateException( "No edge layout for " + edge );
      }
      crossBends = graph.getCrossBends( edge );
      CoordinateList bends;
      if ( crossBends != null )
      {
        // With cross bends, the list is the points of the first cross edge followed by those of
        // the last. Example: [s, a, t1] and [s2, b, t] give [s, a, t1, s2, b, t]; s and t become
        // the end positions and the inner four points become bends.
        bends = computeBends( crossBends.firstEdge( ) );
        bends.addAll( computeBends( crossBends.lastEdge( ) ) );
      }
      else
      {
        bends = computeBends( edge );
      }
      edgeLayout.setSourcePosition( edge, ( Point ) bends.first( ) );
      edgeLayout.setTargetPosition( edge, ( Point ) bends.last( ) );
      // the end points are set separately, only the bends remain in the path
      bends.removeFirst( );
      bends.removeLast( );
      // For a straight edge the list [s, t] is left empty, so the edge gets no bends.
      edgeLayout.setPathFromSetList( edge, bends );
    }
  }


  /**
   * Returns the source position of the first part, then every path point of each part in order,
   * then the target position of the last part. The parts are the bends of the edge's link, with
   * locked parts left out, or else the edge's own bends.
   */
  private CoordinateList computeBends( Edge edge )
  {
    CoordinateList result = new CoordinateList( );
    EdgeCursor cursor;
    EdgeList bendEdges = null;
    Edge link = graph.getLink( edge );
    if ( link != null )
    {
      bendEdges = graph.getBends( link );
      for ( cursor = bendEdges.cursor( ); cursor.ok( ); cursor.next( ) )
      {
        Edge part = cursor.edge();
        if ( graph.isLocked( part ) )
        {
          bendEdges.remove( part );
        }
      }
    }
    else
    {
      bendEdges = graph.getBends( edge );
    }
    if ( bendEdges == null )
    {
      // With no bend list at all, the edge itself is the only part, so a straight edge still
      // yields its two end points.
      bendEdges = new EdgeList( edge );
    }
    cursor = bendEdges.cursor( );
    cursor.toFirst( );
    // The source position is added before the loop so that it heads the list.
    result.add( edgeLayout.getSourcePosition( cursor.edge() ) );
    for ( ; cursor.ok( ); cursor.next( ) )
    {
      Edge part = cursor.edge();
      result.addAll( edgeLayout.getPathPointSet( part ) );
    }
    cursor.toLast( );
    // The target position goes after all part points, closing the list.
    result.add( edgeLayout.getTargetPosition( cursor.edge() ) );
    return result;
  }


  private void registerVisitor( )
  {
    // In post-order, each node is handled after the nodes visited beneath it.
    TraversalUtils.visitPostOrder( new ExtentCalculator( this ), dataProvider );
  }


  /** Visitor to calculate the extents for each node. */
  private static class ExtentCalculator implements RouteVisitor
  {
    private final EdgeLayoutBuilder owner;


    ExtentCalculator( EdgeLayoutBuilder owner )
    {
      this.owner = owner;
    }


    /** Sets the bounds of the visited node to the extent of its group's path points. */
    @Override
    public void visit( GraphView view )
    {
      // Terminal and invalid views are skipped, so their nodes keep their current bounds.
      if ( view.isEmpty( ) )
      {
        return;
      }
      if ( ( ( TreeNodeItem ) view ).isSkipped( ) )
      {
        return;
      }
      Node node = ( ( TreeNodeItem ) view ).node( );
      owner.edgeLayout.setSize( node, 0, 0 );
      // The bounds start at opposite extremes so that the first point sets all four.
      // -Double.MAX_VALUE is used because Double.MIN_VALUE is positive.
      double minX = Double.MAX_VALUE;
      double maxX = -Double.MAX_VALUE;
      double minY = Double.MAX_VALUE;
      double maxY = -Double.MAX_VALUE;
      for ( EdgeCursor cursor = owner.graph.getGroupBends( node ).cursor( ); cursor
          .ok( ); cursor.next( ) )
      {
        Edge edge = cursor.edge();
        TypedPointCursor points = owner.edgeLayout.getPathPoints( edge ).typedIterator( );
        while ( points.ok( ) )
        {
          double x = points.point( ).getX( );
          double y = points.point( ).getY( );
          if ( x < minX )
          {
            minX = x;
          }
          if ( x > maxX )
          {
            maxX = x;
          }
          if ( y < minY )
          {
            minY = y;
          }
          if ( y > maxY )
          {
            maxY = y;
          }
          points.next( );
        }
      }
      // Example: points (2,5) and (10,1) give size 8 by 4 at location (2,1). If the group has no
      // points, the bounds keep their start values and the size computes to negative infinity.
      owner.edgeLayout.setSize( node, maxX - minX, maxY - minY );
      owner.edgeLayout.setLocation( node, minX, minY );
    }

  }

}
