/*
 * Before the label counts are updated, moves the label list of each marked edge onto its partner
 * edge. The partner is found through the layout context's lookup, and both lists are merged when
 * both exist. updateLabelCounts runs the merge, then the base update, then clears updatingCounts.
 */
package com.syvoto.layout.labeling;

import com.syvoto.geom.Edge;
import com.syvoto.geom.EdgeCursor;
import java.util.ArrayList;

/**
 * Adds the labels of edges that merge/split together into a single list.
 */
class EdgeListMerger extends LabelCostModel
{

  /**
   * @see LabelCostModel#updateLabelCounts()
   */
  @Override
  public void updateLabelCounts( )
  {
    mergeEdgeLists( );
    super.updateLabelCounts( );
    updatingCounts = false;
  }


  /** Merge label lists of edges which split/merge together. */
  protected void mergeEdgeLists( )
  {
    // Indexed by edge index; only marked edges take part in a merge.
    boolean[] hasMerge = labelContext.markers( );
    for ( EdgeCursor cursor = graph.edges( ); cursor.ok( ); cursor.next( ) )
    {
      Edge edge = cursor.edge();
      if ( hasMerge[edge.index( )] )
      {
        Edge partner = layoutContext.getReverse( labelContext
            .resolve( edge ) );
        // The partner and the edge are each replaced by their resolved edge when merged, so the
        // lists are read under the resolved keys.
        if ( labelContext.isMerged( partner ) )
        {
          partner = labelContext.resolve( partner );
        }
        if ( labelContext.isMerged( edge ) )
        {
          edge = labelContext.resolve( edge );
        }
        ArrayList reflist = ( ArrayList ) labelsByEdge.get( edge );
        ArrayList layoutlist = ( ArrayList ) labelsByEdge.get( partner );
        // The edge's entry is cleared first, so its labels end up only under the partner.
        labelsByEdge.put( edge, null );
        if ( ( reflist != null ) && ( layoutlist != null ) )
        {
          // The merged state of the original cursor edge, not the resolved one, decides which list
          // absorbs the other. If it is not merged, the partner's labels go after the edge's;
          // otherwise the edge's labels go after the partner's.
          if ( !labelContext.isMerged( cursor.edge() ) )
          {
            reflist.addAll( layoutlist );
            labelsByEdge.put( partner, reflist );
          }
          else
          {
            layoutlist.addAll( reflist );
            labelsByEdge.put( partner, layoutlist );
          }
        }
        else if ( layoutlist != null )
        {
          labelsByEdge.put( partner, layoutlist );
        }
        else if ( reflist != null )
        {
          labelsByEdge.put( partner, reflist );
        }
      }
    }
  }

}
