/*
 * Spreads the label lists of edges onto the edges that replace them in the layout graph, and
 * collects all labels for the cost model. start gathers the labels of every edge into allLabels.
 * prepareForNodes instead walks a bundle and splits each edge's labels by position over its bend
 * edges. Both record the first label style they find, create a fresh owner token, store it in the
 * graph cache under edgeLabelRefKey, and register this model with the layout graph. The map passed
 * to the constructor is changed in place.
 */
package com.syvoto.layout.labeling;

import com.syvoto.geom.EdgeMap2;
import com.syvoto.geom.Edge;
import com.syvoto.geom.EdgeCursor;
import com.syvoto.geom.EdgeList;
import com.syvoto.geom.EdgeMap;
import com.syvoto.layout.core.EdgeInfo;
import com.syvoto.layout.core.EdgeLabel;
import com.syvoto.layout.core.GraphData;
import com.syvoto.layout.core.LabelParams;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;

/**
 * Cost model that distributes the labels of an edge over the edges that
 * replace it in the layout graph.
 */
class LabelCostAdjuster extends EdgeListMerger
{

  public LabelCostAdjuster( EdgeMap labels )
  {
    // The caller's map is kept, not copied, so the puts below change it.
    labelsByEdge = labels;
  }


  /**
   * Collects the labels of all edges and registers this cost model with the
   * given layout graph.
   */
  @Override
  public void start( LabelLayoutGraph layoutLayer, EdgeMap2 bends, int sp )
  {
    layoutContext = layoutLayer;
    spacing = sp;
    graph = ( GraphData ) layoutContext.getGraph( );
    labelOwners = graph.createNodeMap( );
    labelStyle = null;
    graph.addDataProvider( edgeLabelRefKey, labelOwners );
    EdgeMap map = labelsByEdge;
    for ( EdgeCursor cursor = graph.edges( ); cursor.ok( ); cursor.next( ) )
    {
      Edge edge = cursor.edge();
      ArrayList labels = ( ArrayList ) map.get( edge );
      if ( ( labels != null ) && ( labels.size( ) > 0 ) )
      {
        allLabels.addAll( labels );
        // Only the first edge that has both labels and a non-empty label array sets the style.
        if ( labelStyle == null )
        {
          EdgeLabel[] infos = graph.getEdgeLabels( ( Object ) edge );
          if ( ( infos != null ) && ( infos.length > 0 ) )
          {
            labelStyle = infos[0].getRoutingGraph( );
          }
        }
      }
    }
    layoutLayer.addListener( this );
    // The callback is created after this model is registered.
    labelCallback = createCallback( );
  }


  public void prepareForNodes( LabelEnvironment graph,
      LabelLayoutGraph layoutLayer, EdgeMap2 bends, EdgeList bundle )
  {
    layoutContext = layoutLayer;
    this.graph = ( GraphData ) layoutLayer.getGraph( );
    if ( labelOwners != null )
    {
      // The token of an earlier run is released before a new one is created.
      this.graph.disposeNodeMap( labelOwners );
    }
    labelOwners = this.graph.createNodeMap( );
    labelStyle = null;
    this.graph.addDataProvider( edgeLabelRefKey, labelOwners );
    for ( EdgeCursor cursor = bundle.cursor( ); cursor.ok( ); cursor.next( ) )
    {
      Edge edge = cursor.edge();
      ArrayList labels = ( ArrayList ) labelsByEdge.get( edge );
      // Edges without labels are skipped, so their bends and the style are left unchanged.
      if ( labels == null || labels.isEmpty( ) )
      {
        continue;
      }
      EdgeList trace = graph.getBends( edge );
      if ( trace != null )
      {
        // For a hidden edge, locked bend edges are dropped from the trace before the labels are
        // spread.
        if ( graph.isHidden( edge ) )
        {
          removeIgnored( trace, graph );
        }
        distributeEdges( edge, trace.toEdgeArray( ) );
      }
      if ( labelStyle == null )
      {
        EdgeLabel[] infos = this.graph.getEdgeLabels( ( Object ) edge );
        if ( ( infos != null ) && ( infos.length > 0 ) )
        {
          labelStyle = infos[0].getRoutingGraph( );
        }
      }
    }
    layoutLayer.addListener( this );
  }


  private void removeIgnored( EdgeList edges, LabelEnvironment graph )
  {
    for ( EdgeCursor cursor = edges.cursor( ); cursor.ok( ); cursor.next( ) )
    {
      Edge edge = cursor.edge();
      if ( graph.isLocked( edge ) )
      {
        edges.removeAt( cursor );
      }
    }
  }


  /**
   * Sorts the labels by side into first, middle and last lists. A single part gets the whole list.
   * With more parts, the first and last parts get the first and last labels and a middle part gets
   * the middle ones. The original edge's entry is left in place.
   */
  private void distributeEdges( Edge edge, Edge[] featlist )
  {
    ArrayList labels = ( ArrayList ) labelsByEdge.get( edge );
    if ( labels == null || labels.isEmpty( ) )
    {
      return;
    }
    if ( featlist.length == 0 )
    {
      return;
    }
    if ( featlist.length == 1 )
    {
      // The same list object is stored under the part, so the edge and the part share it.
      labelsByEdge.put( featlist[0], labels );
      return;
    }
    ArrayList first = new ArrayList( );
    ArrayList middle = new ArrayList( );
    ArrayList last = new ArrayList( );
    Iterator it = labels.iterator( );
    byte part;
    while ( it.hasNext( ) )
    {
      EdgeInfo element = ( EdgeInfo ) it.next( );
      part = ( byte ) ( element.getParams( ).isAtCenter( ) ? LabelParams.AT_CENTER : element.getParams( ).isAtSource( ) ? LabelParams.AT_SOURCE : LabelParams.AT_TARGET );
      // Sides are compared as byte-cast codes. Any code other than FIRST or LAST counts as middle.
      if ( part == ( byte ) LabelParams.AT_SOURCE )
      {
        first.add( element );
      }
      else if ( part == ( byte ) LabelParams.AT_TARGET )
      {
        last.add( element );
      }
      else
      {
        middle.add( element );
      }
    }
    // With two parts there is no middle part, so the second part's list holds the middle labels
    // followed by the last ones.
    if ( featlist.length == 2 )
    {
      labelsByEdge.put( featlist[0], first );
      middle.addAll( last );
      labelsByEdge.put( featlist[1], middle );
      return;
    }
    Edge firstEdge = featlist[0];
    Edge lastEdge = featlist[featlist.length - 1];
    // Example: 3 parts give index 1, 4 give 1 and 5 give 2, so an even count picks the lower
    // middle. Parts other than first, middle and last keep their earlier entries.
    Edge middleEdge = featlist[( featlist.length + 1 ) / 2 - 1]; // floor( n/2 - 1/2 )
    labelsByEdge.put( firstEdge, first );
    labelsByEdge.put( lastEdge, last );
    labelsByEdge.put( middleEdge, middle );
  }


  /**
   * Orders labels by their position category: first, middle, last.
   */
  static class EdgeTypeComparator implements Comparator<Object>
  {
    /**
     * Sorts FIRST labels before middle ones and middle before LAST. Labels in the same category
     * compare equal, so a stable sort keeps their order.
     */
    private static final int CATEGORY_FIRST = 0;
    private static final int CATEGORY_MIDDLE = 1;
    private static final int CATEGORY_LAST = 2;


    @Override
    public int compare( Object o1, Object o2 )
    {
      EdgeInfo e1 = ( EdgeInfo ) o1;
      EdgeInfo e2 = ( EdgeInfo ) o2;
      int cat1, cat2;
      {
        byte side1 = ( byte ) ( e1.getParams( ).isAtCenter( ) ? LabelParams.AT_CENTER : e1.getParams( ).isAtSource( ) ? LabelParams.AT_SOURCE : LabelParams.AT_TARGET );
        cat1 = categoryOf( side1 );
      }
      {
        byte side2 = ( byte ) ( e2.getParams( ).isAtCenter( ) ? LabelParams.AT_CENTER : e2.getParams( ).isAtSource( ) ? LabelParams.AT_SOURCE : LabelParams.AT_TARGET );
        cat2 = categoryOf( side2 );
      }
      if ( cat1 < cat2 )
      {
        return -1;
      }
      if ( cat1 > cat2 )
      {
        return 1;
      }
      return 0;
    }


    /**
     * The int argument is compared with byte-cast codes, the same way compare casts the sides.
     */
    private int categoryOf( int label )
    {
      if ( label == ( byte ) LabelParams.AT_SOURCE )
      {
        return CATEGORY_FIRST;
      }
      if ( label == ( byte ) LabelParams.AT_TARGET )
      {
        return CATEGORY_LAST;
      }
      return CATEGORY_MIDDLE;
    }

  }

}
