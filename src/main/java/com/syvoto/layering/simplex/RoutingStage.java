/*
 * Runs a LayerCounter to give every node a layer number, creates that many layers in the layout
 * context and files each node into its layer. It then deletes the edges the counter reported and
 * stores the layer map back on the graph.
 */
package com.syvoto.layering.simplex;

import com.syvoto.geom.Bounds;
import com.syvoto.geom.DataMap;
import com.syvoto.geom.Edge;
import com.syvoto.geom.EdgeList;
import com.syvoto.geom.Node;
import com.syvoto.geom.NodeCursor;
import com.syvoto.layout.core.GraphData;

/**
 * Assigns the nodes of the graph to the layers computed by a {@link LayerCounter}
 * and removes the edges that the counter reports.
 */
public class RoutingStage implements StageLayouter {
  private LayerCounter delegate;

  /**
   * Creates a new RoutingStage with the specified layer counter.
   *
   * @param delegate the delegate that computes the layers.
   */
  public RoutingStage( LayerCounter delegate ) {
    // A null counter is rejected here and in setDelegate, so route can call it without a check.
    if ( delegate == null ) {
      throw new IllegalArgumentException();
    }
    this.delegate = delegate;
  }

  @Override
   public void route( GraphData graphData, LayoutContext layoutContext, LayerContext layerContext ) {
    EdgeList els = new EdgeList();
    DataMap layerMap = graphData.createNodeMap();
    // The counter fills layerMap with each node's layer index and els with the edges to drop;
    // every index must lie in 0..lc-1 for getLayer below.
    int lc = this.delegate.countLayers( graphData, layerMap, els );
    for ( int i = 0; i < lc; ++i ) {
      layoutContext.insertLayer( PlacementMode.NORMAL, i );
    }

    NodeCursor nc = graphData.nodes();
    while ( nc.ok() ) {
      Node n = nc.node();
      layoutContext.getLayer( layerMap.getInt( n ) ).addNodeToLayer( n );
      nc.next();
    }

    // Edges are removed only after all nodes are placed, walking the list through its Bounds
    // cells.
    Bounds nb = els.firstCell();
    while ( nb != null ) {
      graphData.removeEdge( (Edge) nb.value() );
      nb = nb.next();
    }
    graphData.disposeNodeMap( layerMap );
  }

  /**
   * Returns the layer counter used by this stage.
   *
   * @return The layer counter used by this stage.
   */
  public LayerCounter getDelegate() {
    return this.delegate;
  }

  /**
   * Sets the layer counter used by this stage.
   * @param delegate The new value.
   */
  public void setDelegate( LayerCounter delegate ) {
    if ( delegate == null ) {
      throw new IllegalArgumentException();
    }
    this.delegate = delegate;
  }
}
