/*
 * Holds the graph's nodes in an array and iterates that array when it is set. For each node, its
 * level is the largest edge count of any dummy that holds one of the node's outgoing edges. The
 * constructor sorts the nodes into buckets by level, then writes the buckets back from the end of
 * the array, so the highest level comes first. Without the array, iteration falls back to the base
 * class.
 */
package com.syvoto.layout.labeling;

import com.syvoto.geom.CoordinateList;
import com.syvoto.geom.Edge;
import com.syvoto.geom.EdgeCursor;
import com.syvoto.geom.Node;
import com.syvoto.geom.NodeComparator;
import java.util.Iterator;

/**
 * Edge set that iterates the graph's nodes in descending order of the largest
 * dummy edge group their outgoing edges belong to.
 */
class LayerOrderedEdges extends EdgeSetBase
{
  /**
   * Leaves edges null, so iteration uses the base class.
   */
  public LayerOrderedEdges( )
  {
  }


  /** Sort the nodes by the size of the largest dummy group of their edges */
  public LayerOrderedEdges( LabelLayoutGraph layoutGraph )
  {
    super( layoutGraph.getGraph( ) );
    // Indexed by node index. A node with no outgoing edge in any dummy stays at level 0.
    int[] maxlevels = new int[graph.nodeCount( )];
    for ( EdgeRouteCursor dummyCursor = layoutGraph.routeCursor( ); dummyCursor.ok( ); dummyCursor.next( ) )
    {
      DummyNode dummy = dummyCursor.current( );
      // The level is this dummy's edge count.
      int level = dummy.edges( ).size( );
      for ( EdgeCursor edgeCursor = dummy.edges( ); edgeCursor.ok( ); edgeCursor.next( ) )
      {
        Edge edge = edgeCursor.edge();
        // Each edge's source node keeps the largest level seen so far.
        maxlevels[edge.source( ).index( )] = Math.max( maxlevels[edge
            .source( ).index( )], level );
      }
    }
    // The bucketing pairs edges[i] with maxlevels[i], so the node at position i here must have
    // index i.
    this.edges = graph.getNodeArray( );
    // One bucket per level, indexed by the level value.
    CoordinateList[] lists = new CoordinateList[graph.edgeCount( ) * 2 + 1];
    for ( int i = 0; i < maxlevels.length; ++i )
    {
      if ( lists[maxlevels[i]] == null )
      {
        lists[maxlevels[i]] = new CoordinateList( );
      }
      lists[maxlevels[i]].add( this.edges[i] );
    }
    // Example: nodes A, B, C at levels 0, 2, 0 give bucket 0 = [A, C] and bucket 2 = [B]. Writing
    // from the end yields [B, C, A], so order within a bucket is reversed.
    int index = edges.length - 1;
    for ( int i = 0; i < lists.length; ++i )
    {
      if ( lists[i] != null )
      {
        for ( Iterator it = lists[i].iterator( ); it.hasNext( ); )
        {
          this.edges[index--] = ( Node ) it.next( );
        }
      }
    }
  }


  /**
   * Null unless the layoutGraph constructor filled it; it decides how iteration works.
   */
  Node[] edges = null;
  LabelLayoutGraph context;


  public LayerOrderedEdges( NodeComparator graph )
  {
    super( graph );
  }


  /** Does nothing. */
  @Override
  protected void reset( )
  {
  }


  @Override
  Iterator iterator2( )
  {
    if ( edges == null )
    {
      return super.iterator2( );
    }
    return new IndexedEdgeIterator( this );
  }

  /** Allows iteration over an array.<br> */
  private static final class IndexedEdgeIterator implements Iterator
  {
    private final LayerOrderedEdges owner;
    int index;


    public IndexedEdgeIterator( LayerOrderedEdges owner )
    {
      this.owner = owner;
      index = 0;
    }


    @Override
    public final boolean hasNext( )
    {
      // Walks the owner's array live, so a replaced array is seen by later calls.
      return index < owner.edges.length;
    }


    @Override
    public final Object next( )
    {
      // ++index - 1 returns the current slot and then moves past it.
      return owner.edges[++index - 1];
    }


    @Override
    public final void remove( )
    {
      // do nothing
    }

  }

}
