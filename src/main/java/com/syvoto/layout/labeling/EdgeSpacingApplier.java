/*
 * Reorders the nodes of the source and the target routing contexts. For each context, layoutEdge
 * records each edge's port index and port offset and seeds an order map from the node data. It
 * then passes these maps to a crossing count and copies the order map back into each node's data.
 * process handles the two contexts one after the other. Each pass creates its maps on the
 * context's graph and disposes them at the end.
 */
package com.syvoto.layout.labeling;

import com.syvoto.geom.DataMap;
import com.syvoto.geom.EdgeCursor;
import com.syvoto.geom.EdgeList;
import com.syvoto.geom.EdgeMap;
import com.syvoto.geom.Node;
import com.syvoto.geom.NodeComparator;
import com.syvoto.geom.NodeCursor;
import com.syvoto.geom.PermutationEvaluator;

/**
 * Refines a routing by optimizing the node order of both routing contexts.
 */
class EdgeSpacingApplier implements PathVisitor<LabelEnvironment>
{
  /**
   * When true, layoutEdge does not run the ConsistencyChecker.
   */
  private boolean skipChecks = false;


  /**
   * @see PathVisitor
   */
  @Override
  public void process( LabelLayoutContext layoutContext,
      LabelEnvironment sourceContext, LabelEnvironment targetContext )
  {
    layoutEdge( sourceContext );
    layoutEdge( targetContext );
  }


  /**
   * Whether the consistency check before the optimization is skipped.
   */
  public void setSkipChecks( boolean skipChecks )
  {
    this.skipChecks = skipChecks;
  }


  /** Layout the edges of each node. */
  public void layoutEdge( LabelEnvironment context )
  {
    NodeComparator graph = context.getGraph( );
    EdgeMap offsets = graph.createEdgeMap( );
    EdgeMap indices = graph.createEdgeMap( );
    DataMap order = graph.createNodeMap( );
    DataMap order2 = graph.createNodeMap( );
    for ( NodeCursor nc = graph.nodes( ); nc.ok( ); nc.next( ) )
    {
      order2.put( nc.current( ), new EdgeList( ) );
    }
    for ( EdgeCursor ec = graph.edges( ); ec.ok( ); ec.next( ) )
    {
      // The port index is narrowed to int before it is stored.
      indices.put( ec.current( ), ( int ) context.getPortIndex( ec.current( ) ) );
      offsets.put( ec.current( ), context.getPortOffset( ec.current( ) ) );
    }
    if ( !skipChecks )
    {
      // The check runs after the edge maps are filled and before the node values are read into the
      // order.
      new ConsistencyChecker( ).check( context );
    }
    for ( NodeCursor nc = graph.nodes( ); nc.ok( ); nc.next( ) )
    {
      order.put( nc.current( ), context.getNodeData( nc.current( ) ).getValue( ) );
    }
    // a node's entry that is registered for the node itself gets a large offset
    for ( NodeCursor nc = graph.nodes( ); nc.ok( ); nc.next( ) )
    {
      Node n = nc.node();
      NodeEntry entry = context.getNodeData( n );
      PointRecord rec = context.getEntry( entry );
      // This applies only when the record for the node's entry points back to that same entry
      // object; the comparison is by reference.
      if ( rec != null && rec.point == entry )
      {
        // 20000 is stored under the record's current edge.
        offsets.put( rec.edges.current( ), 20000 );
      }
    }
    PermutationEvaluator.countCrossingsLimited( graph, order, offsets, indices,
        Long.MAX_VALUE );
    for ( NodeCursor nc = graph.nodes( ); nc.ok( ); nc.next( ) )
    {
      // The order map, as left by the crossing count, becomes the nodes' new values.
      context.getNodeData( nc.current( ) ).setValue( order.get( nc.current( ) ) );
    }
    // All four maps are created on each call and are released on the graph that made them.
    graph.dispose( order );
    graph.dispose( order2 );
    graph.dispose( offsets );
    graph.dispose( indices );
  }
}
