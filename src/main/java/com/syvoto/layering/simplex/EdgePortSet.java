/*
 * Holds twelve PortCost objects for one node, three for each side, and answers per-side queries on
 * them through NodeDataAccess. The constructor picks one implementation for all twelve. It uses
 * DirectPortCost when grid snapping is on and the node's grid mode is ON_GRID, EdgeCostPath when
 * some edge of the node has a port length above zero, and BasicPortCost otherwise. Each accessor
 * folds its direction into 0..3 and reads the slots of that side. Edges passed to setListener are
 * collected in a list created on first use.
 */
package com.syvoto.layering.simplex;

import com.syvoto.geom.Bounds;
import com.syvoto.geom.Edge;
import com.syvoto.geom.EdgeCursor;
import com.syvoto.geom.EdgeList;
import com.syvoto.geom.Node;
import com.syvoto.layout.core.BoundingBox;
import com.syvoto.layout.core.GraphData;

/**
 * This class holds the port costs of a node for each of its four sides.
 */
class EdgePortSet implements NodeDataAccess {
  /**
   * Label model box of the node; every PortCost shares it, and getNodeX reads its width or height.
   */
  private BoundingBox node;
  /**
   * Slot 3*side holds the node cost, 3*side+1 the edge cost and 3*side+2 the group cost; the group
   * cost is the one created with the flag set to true.
   */
  private PortCost[] ports;
  /**
   * Null until setListener is first called.
   */
  private EdgeList edges;

  /**
   * Creates a node port set with the specified node.
   *
   * @param n the node to handle
   * @param graphData the graph data to operate on.
   */
  public EdgePortSet( Node n, GraphData graphData, GridSnapper snapper, LayerContext context ) {
    this.node = graphData.getNodeLabelModel( n );
    this.ports = new PortCost[ 12 ];
    if ( snapper.isEnabled() &&
        ( byte ) snapper.edgeStyle( n, graphData ).getValue() == ( byte ) GridMode.ON_GRID.getValue() ) {
      this.ports[ 0 ] = new DirectPortCost( this.node, 0, false );
      this.ports[ 1 ] = new DirectPortCost( this.node, 0, false );
      this.ports[ 2 ] = new DirectPortCost( this.node, 0, true );
      this.ports[ 3 ] = new DirectPortCost( this.node, 1, false );
      this.ports[ 4 ] = new DirectPortCost( this.node, 1, false );
      this.ports[ 5 ] = new DirectPortCost( this.node, 1, true );
      this.ports[ 6 ] = new DirectPortCost( this.node, 2, false );
      this.ports[ 7 ] = new DirectPortCost( this.node, 2, false );
      this.ports[ 8 ] = new DirectPortCost( this.node, 2, true );
      this.ports[ 9 ] = new DirectPortCost( this.node, 3, false );
      this.ports[ 10 ] = new DirectPortCost( this.node, 3, false );
      this.ports[ 11 ] = new DirectPortCost( this.node, 3, true );
    } else {
      if ( hasPositiveEdgeOffset( n, context ) ) {
        this.ports[ 0 ] = new EdgeCostPath( this.node, 0, false, context );
        this.ports[ 1 ] = new EdgeCostPath( this.node, 0, false, context );
        this.ports[ 2 ] = new EdgeCostPath( this.node, 0, true, context );
        this.ports[ 3 ] = new EdgeCostPath( this.node, 1, false, context );
        this.ports[ 4 ] = new EdgeCostPath( this.node, 1, false, context );
        this.ports[ 5 ] = new EdgeCostPath( this.node, 1, true, context );
        this.ports[ 6 ] = new EdgeCostPath( this.node, 2, false, context );
        this.ports[ 7 ] = new EdgeCostPath( this.node, 2, false, context );
        this.ports[ 8 ] = new EdgeCostPath( this.node, 2, true, context );
        this.ports[ 9 ] = new EdgeCostPath( this.node, 3, false, context );
        this.ports[ 10 ] = new EdgeCostPath( this.node, 3, false, context );
        this.ports[ 11 ] = new EdgeCostPath( this.node, 3, true, context );
      } else {
        this.ports[ 0 ] = new BasicPortCost( this.node, 0, false );
        this.ports[ 1 ] = new BasicPortCost( this.node, 0, false );
        this.ports[ 2 ] = new BasicPortCost( this.node, 0, true );
        this.ports[ 3 ] = new BasicPortCost( this.node, 1, false );
        this.ports[ 4 ] = new BasicPortCost( this.node, 1, false );
        this.ports[ 5 ] = new BasicPortCost( this.node, 1, true );
        this.ports[ 6 ] = new BasicPortCost( this.node, 2, false );
        this.ports[ 7 ] = new BasicPortCost( this.node, 2, false );
        this.ports[ 8 ] = new BasicPortCost( this.node, 2, true );
        this.ports[ 9 ] = new BasicPortCost( this.node, 3, false );
        this.ports[ 10 ] = new BasicPortCost( this.node, 3, false );
        this.ports[ 11 ] = new BasicPortCost( this.node, 3, true );
      }
    }
  }

  private boolean hasPositiveEdgeOffset( Node n, LayerContext context ) {
    EdgeCursor c = n.edges();
    while ( c.ok() ) {
      PortSideInfo portInfo = context.getEdgeInfo( c.edge() );

      double len = portInfo.getLength();
      // Returns on the first edge with a positive length; a node with no edges yields false.
      if ( len > 0 ) {
        return true;
      }
      c.next();
    }
    return false;
  }

  /**
   * @inheritDoc
   */
  @Override
  public PortCost getNodeWrapper( int direction ) {
    // (direction + 4) & 3 maps -1 to 3 and 5 to 1, so any direction from -4 upward selects one of
    // the four sides; direction -1 reads slot 9.
    return this.ports[ ( ( direction + 4 ) & 0x03 ) * 3 ];
  }

  /**
   * @inheritDoc
   */
  @Override
  public PortCost getGroupWrapper( int direction ) {
    return this.ports[ 2 + ( ( direction + 4 ) & 0x03 ) * 3 ];
  }

  /**
   * @inheritDoc
   */
  @Override
  public PortCost getEdgeWrapper( int direction ) {
    return this.ports[ 1 + ( ( direction + 4 ) & 0x03 ) * 3 ];
  }

  /**
   * @inheritDoc
   */
  @Override
  public double getNodeX( int direction ) {
    // Odd sides (1 and 3) report the box height and even sides the width, so direction -1 gives
    // the height.
    return ( ( ( direction + 4 ) & 0x01 ) == 1 ) ? this.node.getHeight() : this.node.getWidth();

  }

  /**
   * @inheritDoc
   */
  @Override
  public double getNodeY( int direction ) {
    throw new UnsupportedOperationException();
  }

  /**
   * @inheritDoc
   */
  @Override
  public int getNodeIndex( int direction ) {
    direction = ( ( direction + 4 ) & 0x03 ) * 3;
    // Sums the counts of the side's node, edge and group slots, moving the index on after each
    // read.
    return ( this.ports[ direction++ ].getCount() +
        this.ports[ direction++ ].getCount() +
        this.ports[ direction++ ].getCount() );
  }

  /**
   * @inheritDoc
   */
  @Override
  public double getNodeWidth( int direction ) {
    direction = ( ( direction + 4 ) & 0x03 ) * 3;
    // Returns the widest of the side's three costs.
    return Math.max( this.ports[ direction ].getWidth(),
        Math.max( this.ports[ direction + 1 ].getWidth(),
            this.ports[ direction + 2 ].getWidth() ) );
  }

  /**
   * @inheritDoc
   */
  @Override
  public EdgeList getGraphBounds() {
    return this.edges;
  }

  /**
   * @inheritDoc
   */
  @Override
  public Bounds getRootGraph() {
    // Null until an edge has been registered.
    return ( this.edges == null ) ? null : this.edges.firstCell();
  }

  /**
   * @inheritDoc
   */
  @Override
  public void setListener( Edge e ) {
    if ( this.edges == null ) {
      this.edges = new EdgeList();
    }
    this.edges.add( e );
  }
}
