/*
 * Runs a SimplexLayouter in incremental mode on the selected nodes: the nodes the layout task marks
 * under LayoutTask.SELECTED_NODES_KEY are handed to the layouter as the ones to insert (a new layer
 * and a new place), all others keep their layers and order; the marks are removed afterwards.
 */
package com.syvoto.cytoscape.contrib.layout.internal;

import com.syvoto.geom.DataMap;
import com.syvoto.geom.EdgeMap2;
import com.syvoto.geom.NodeCursor;
import com.syvoto.layering.simplex.IncrementalHint;
import com.syvoto.layering.simplex.SimplexLayouter;
import com.syvoto.layout.core.GraphData;
import com.syvoto.layout.core.LayoutHost;

class IncrementalSelectionLayout implements LayoutHost
{
  private final SimplexLayouter layouter;

  IncrementalSelectionLayout( final SimplexLayouter layouter )
  {
    this.layouter = layouter;
  }

  @Override
  public void visitGraph( final GraphData graph )
  {
    final EdgeMap2 selected = graph.getDataProvider( LayoutTask.SELECTED_NODES_KEY );
    final DataMap hints = graph.createNodeMap();
    for ( NodeCursor nc = graph.nodes(); nc.ok(); nc.next() )
    {
      if ( selected != null && selected.asBoolean( nc.node() ) )
      {
        hints.set( nc.node(), IncrementalHint.LAYER_INCREMENTALLY );
      }
    }
    graph.addDataProvider( SimplexLayouter.INCREMENTAL_HINTS_KEY, hints );
    try
    {
      this.layouter.visitGraph( graph );
    }
    finally
    {
      graph.removeDataProvider( SimplexLayouter.INCREMENTAL_HINTS_KEY );
      graph.disposeNodeMap( hints );
    }
  }
}
