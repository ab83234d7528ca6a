/*
 * Snaps node positions and edge end points to a grid with spacing gridSize, and does nothing when
 * that spacing is zero or negative. alignToGrid and undoGridAlignment work as a pair. The first
 * records, for each selected label or bend node, the original size, the incoming target point and
 * the applied shift in three node maps, then widens the node and moves both edge end points onto
 * the grid. The second reads those maps back to restore the geometry and moves the node center by
 * the stored shift. shouldSnap picks the nodes in both passes, and edgeStyle gives EdgePortSet
 * each node's grid mode.
 */
package com.syvoto.layering.simplex;

import com.syvoto.geom.DataMap;
import com.syvoto.geom.EdgeMap2;
import com.syvoto.geom.Edge;
import com.syvoto.geom.LabelMapFactory;
import com.syvoto.geom.Node;
import com.syvoto.geom.NodeCursor;
import com.syvoto.geom.Point;
import com.syvoto.geom.PortConstraint;
import com.syvoto.layout.core.BoundingBox;
import com.syvoto.layout.core.GraphData;

/**
 * Supports node grid alignment.
 * Snapping is enabled if the grid size is positive.
 */
class GridSnapper {
  private final double gridSize;
  /**
   * direction and index choose which renderer offset labelOffset subtracts.
   */
  private final byte direction;
  private final int index;
  /**
   * Per-node state written by alignToGrid and read by undoGridAlignment: the original size, the
   * original incoming target point and the signed shift.
   */
  private final DataMap edgeLayouts;
  private final DataMap edgeOffsets;
  private final DataMap edgeShifts;

  GridSnapper( double gridSize, byte direction, int index ) {
    this.gridSize = gridSize;
    this.direction = direction;
    this.index = index;
    this.edgeLayouts = LabelMapFactory.newNodeMap();
    this.edgeOffsets = LabelMapFactory.newNodeMap();
    this.edgeShifts = LabelMapFactory.newNodeMap();
  }

  /**
   * Returns the distance between two grid points.
   *
   * @return the distance between two grid points.
   */
  double getGridSize() {
    return gridSize;
  }

  /**
   * Rounds the given value of length to the nearest multiple of
   * the given <code>gridSize</code>, i.e. the next multiple towards positive
   * infinity.
   * If <code>gridSize</code>  not positive, the value is returned unchanged.
   */
  double ceilToGrid( double v ) {
    if ( !isEnabled() ||
        v == Double.MAX_VALUE ||
        v == -Double.MAX_VALUE ) {
      //leave unbounded values unchanged
      return v;
    }

    double gridSize = getGridSize();
    // With gridSize 10, 23 becomes 30 and -23 becomes -20, because Math.ceil rounds toward
    // positive infinity.
    return Math.ceil( v / gridSize ) * gridSize;
  }

  /**
   * Rounds the given value of length to the nearest multiple of
   * the given <code>gridSize</code>, i.e. the previous multiple towards negative
   * infinity.
   * If <code>gridSize</code> is not positive, the value is returned unchanged.
   */
  double floorToGrid( double v ) {
    if ( !isEnabled() ||
        v == Double.MAX_VALUE ||
        v == -Double.MAX_VALUE ) {
      //leave unbounded values unchanged
      return v;
    }
    double gridSize = getGridSize();
    // With gridSize 10, 23 becomes 20 and -23 becomes -30.
    return Math.floor( v / gridSize ) * gridSize;
  }

  /**
   * Relocates the box of the given node relative to the renderer's offset
   * for this direction and index and returns the translation that was applied.
   * Returns the origin if snapping is disabled.
   */
  Point labelOffset( Node n, GraphData gh, NodeLayerInfo info ) {
    if ( isEnabled() ) {
      Point offset = info.getRenderer().getOffset( this.direction, this.index );
      BoundingBox box = gh.getNodeLabelModel( n );
      double oldX = box.getX();
      double oldY = box.getY();
      // The box is centered on the origin and then moved against the renderer offset. A 20 by 10
      // box at (5,5) with offset (2,3) goes to (-12,-8), so (-17,-13) is returned.
      box.setLocation( -box.getWidth() * 0.5d - offset.getX(),
          -box.getHeight() * 0.5d - offset.getY() );

      return new Point( box.getX() - oldX, box.getY() - oldY );
    }
    return Point.ORIGIN;
  }

  /**
   * Returns true if a grid size &gt; zero is given.
   *
   * @return true iff the grid size is positive
   */
  boolean isEnabled() {
    return gridSize > 0;
  }

  /**
   * Prepares the geometry of the snapped nodes for the grid placement.
   * For each such node the size and the target point of its incoming edge are
   * stored, the node is widened so that the x-offset of the edge end points lies
   * on the grid, and the end points of its incoming and outgoing edges are moved
   * to that offset.
   */
  void alignToGrid( GraphData gh, LayerContext context ) {
    if ( !isEnabled() ) {
      return;
    }
    double gridSize = getGridSize();
    NodeCursor nodes = gh.nodes();
    while ( nodes.ok() ) {
      Node node = nodes.node();
      if ( shouldSnap( node, gh, context ) ) {
        // Only the edges returned by getInEdge and getOutEdge are moved; any other edges of the
        // node keep their end points.
        Edge inEdge = node.firstInEdge();
        Edge outEdge = node.firstOutEdge();

        // Size and target point are stored before anything changes, because undoGridAlignment
        // restores exactly these values.
        PortConstraint rect = gh.getSize( node );
        Point targetPoint = gh.getTargetPoint( inEdge );

        this.edgeLayouts.set( node, rect );
        this.edgeOffsets.set( node, targetPoint );
        // The magnitude is rounded up to the next grid multiple and the sign is put back
        // afterwards, so the end point moves away from zero. With gridSize 10 and x = -23: x1 is
        // 23, mod 3, aligned 30, shift 7, and the signed values are -30 and -7.
        double x1 = Math.abs( targetPoint.getX() );
        double mod = x1 % gridSize;
        double x1gridAligned;
        if ( mod != 0 ) {
          x1gridAligned = x1 + gridSize - mod;
        } else {
          x1gridAligned = x1;
        }
        double shift = x1gridAligned - x1;
        double x1gridAlignedButSigned = x1gridAligned;
        double shiftButSigned = shift;
        if ( targetPoint.getX() <= 0 ) {
          shiftButSigned = -shiftButSigned;
          x1gridAlignedButSigned = -x1gridAlignedButSigned;
        }
        // The signed shift is later added to the node center by undoGridAlignment. The width then
        // grows by the unsigned shift on each side, 14 in total in the example above.
        this.edgeShifts.set( node, shiftButSigned );

        //Adjust the modified dummy node's size to align with the grid.
        gh.setSize( node, rect.getWidth() + 2 * shift, rect.getHeight() );

        //Adjust the source point of the outgoing edge to coincide
        //with the target point of the incoming edge.
        gh.setSourcePoint( outEdge, new Point( x1gridAlignedButSigned, gh.getSourcePoint( outEdge ).getY() ) );

        //Adjust the target point of the incoming edge to coincide
        //with the source point of the outgoing edge.
        gh.setTargetPoint( inEdge, new Point( x1gridAlignedButSigned, targetPoint.getY() ) );
      }
      nodes.next();
    }
  }

  /**
   * Reverts {@link #alignToGrid}: restores the stored node sizes and edge end
   * points and shifts the center of each snapped node by the stored offset.
   */
  void undoGridAlignment( GraphData gh, LayerContext context ) {
    if ( !isEnabled() ) {
      return;
    }
    NodeCursor nodes = gh.nodes();
    while ( nodes.ok() ) {
      Node node = nodes.node();
      // Relies on alignToGrid having run on the same graph, with shouldSnap picking the same
      // nodes; a node missing from the maps has no stored target point.
      if ( shouldSnap( node, gh, context ) ) {
        // The center is read before the stored size is set back, and is then moved along x by the
        // stored signed shift, for example -7 in the alignToGrid example.
        Point pt = gh.getCenter( node );
        Point targetPoint = (Point) this.edgeOffsets.get( node );
        Edge inEdge = node.firstInEdge();
        Edge outEdge = node.firstOutEdge();

        //Restore the original width of this dummy node.
        gh.setSizeFromDimension( node, (PortConstraint) this.edgeLayouts.get( node ) );

        //Adjust the source point of the outgoing edge to coincide
        //with the target point of the incoming edge.
        gh.setSourcePoint( outEdge,
            new Point( targetPoint.getX(), gh.getSourcePoint( outEdge ).getY() ) );

        //Adjust the target point of the incoming edge to coincide
        //with the source point of the outgoing edge.
        gh.setTargetPoint( inEdge, targetPoint );

        //Adjust the position of the node.
        double x = edgeShifts.getDouble( node );
        gh.setCenterXY( node, pt.getX() + x, pt.getY() );
      }
      nodes.next();
    }
  }

  private static boolean shouldSnap( Node node, GraphData gh, LayerContext context ) {
    // Label nodes are always snapped; bend nodes are snapped only when wider than 1.0, so bends of
    // unit width or less keep their geometry.
    NodeLayerInfo info = context.getNodeInfo( node );
    byte kind = (byte)info.getKind().getValue();
    return kind == (byte)NodeType.LABEL.getValue() ||
        kind == (byte)NodeType.BEND.getValue() && gh.getWidth( node ) > 1.0d;
  }


  static final GridSnapper forContext( GraphData gd ) {
    // Fetches the snapper stored in the graph's map under GRID_SNAPPER_KEY, using the graph data
    // itself as the lookup key.
    return (GridSnapper) gd.getDataProvider( LayoutFlags.GRID_SNAPPER_KEY ).getObject( gd );
  }

  /**
   * Returns the grid mode for the specified node.
   */
  GridMode edgeStyle( Node n, GraphData gh ) {
    // DEFAULT is returned when snapping is off, when no grid info map is registered, or when the
    // node has no entry; only an explicit EdgeGridInfo yields another mode.
    if ( isEnabled() ) {
      EdgeMap2 edgeGridInfo = gh.getDataProvider( LayoutFlags.EDGE_GRID_INFO_KEY );
      if ( edgeGridInfo != null ) {
        EdgeGridInfo e = (EdgeGridInfo) edgeGridInfo.getObject( n );
        if ( e != null ) {
          return e.getGridMode();
        } else {
          return GridMode.DEFAULT;
        }
      } else {
        return GridMode.DEFAULT;
      }
    } else {
      return GridMode.DEFAULT;
    }
  }
}
