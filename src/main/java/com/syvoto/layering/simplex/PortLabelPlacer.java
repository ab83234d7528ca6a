/*
 * Places edge labels beside a node's ports and checks them against neighbouring ports. PortSlots
 * gathers, for one node, the x coordinates of ports on its south and north sides, from the
 * node's own edges and from the edges listed in its layer info. It stores a PortSlot per edge and
 * keeps both coordinate arrays sorted. A PortLabelPlacer holds one label, its PortSlot and how far
 * the label extends left and right of the port. overlaps binary-searches the slot among the ports
 * on the same side and tests the neighbours against those extents, and placeLabel positions the
 * label relative to the node center.
 */
package com.syvoto.layering.simplex;

import com.syvoto.geom.Bounds;
import com.syvoto.geom.Edge;
import com.syvoto.geom.EdgeCursor;
import com.syvoto.geom.EdgeMap;
import com.syvoto.geom.LabelMapFactory;
import com.syvoto.geom.Node;
import com.syvoto.geom.Point;
import com.syvoto.layout.core.EdgeInfo;
import com.syvoto.layout.core.GraphData;
import com.syvoto.layout.core.LabelParams;
import com.syvoto.layout.core.PortLocation;
import com.syvoto.layout.core.PortSide2;

import java.util.Arrays;

class PortLabelPlacer {

  /**
   * Port record: the node it belongs to, whether it is on the north side, and the coordinate taken
   * from the edge's port point.
   */
  static class PortSlot {
    private final Node node;
    private final boolean north;
    private final double coordinate;

    PortSlot(Node node, boolean north, double coordinate) {
      this.node = node;
      this.north = north;
      this.coordinate = coordinate;
    }

    public Node getNode() {
      return node;
    }

    public boolean isNorth() {
      return north;
    }

    public double getCoordinate() {
      return coordinate;
    }
  }

  private final EdgeInfo edgeInfo;
  private final PortSlot data;
  private final GraphData graphData;
  private final double position;
  private final double width;
  private final double leftExtent;
  private final double rightExtent;
  private double offset;

  /**
   * Unless centered, the label extends to one side only: when flipped differs from the label's own
   * flip, height plus spacing goes right, otherwise left. e.g. height 10, spacing 2, flips
   * differing gives rightExtent 12 and leftExtent 0; centered gives 5 and 5.
   */
  PortLabelPlacer(EdgeInfo edgeInfo, boolean flipped, PortSlot data, double offset, GraphData graphData) {
    this.edgeInfo = edgeInfo;
    this.data = data;
    this.graphData = graphData;
    // The offset argument becomes position; the offset field starts at 0 and changes only through
    // setOffset.
    this.position = offset;
    this.width = edgeInfo.getWidth();
    final LabelParams params = edgeInfo.getParams();
    if (params.isCentered()) {
      rightExtent = leftExtent = edgeInfo.getHeight() / 2.0;
    } else if (params.isRight() ^ flipped) {
      rightExtent = edgeInfo.getHeight() + LabelSpacing.offsetOf(edgeInfo);
      leftExtent = 0.0;
    } else {
      rightExtent = 0.0;
      leftExtent = edgeInfo.getHeight() + LabelSpacing.offsetOf(edgeInfo);
    }
  }

  public void placeLabel() {
    final Point point = graphData.getCenter(data.getNode());
    final double deltaX;
    // With a left extent, the label starts leftExtent before the port; otherwise its far side ends
    // rightExtent past it. e.g. port 5, rightExtent 12, height 10 gives 7, relative to the
    // center's x.
    if (leftExtent > 0) {
      deltaX = point.getX() + data.getCoordinate() - leftExtent;
    } else {
      deltaX = point.getX() + data.getCoordinate() + rightExtent - edgeInfo.getHeight();
    }
    // The second coordinate centres the label's width on the center's y plus offset.
    getEdgeInfo().setLocation(deltaX, point.getY() + offset - getWidth() * 0.5);
  }

  public PortSlot getData() {
    return data;
  }

  public double getPosition() {
    return position;
  }

  public EdgeInfo getEdgeInfo() {
    return edgeInfo;
  }

  public double getOffset() {
    return offset;
  }

  public void setOffset(double offset) {
    this.offset = offset;
  }

  public double getExtent() {
    return leftExtent + rightExtent;
  }

  public double getWidth() {
    return width;
  }

  public double getLeftExtent() {
    return leftExtent;
  }

  public double getRightExtent() {
    return rightExtent;
  }

  static class PortSlots {
    private final Node node;
    private final EdgeMap edgeMap;
    private double[] southCoords;
    private double[] northCoords;
    private final double minSpacing;

    PortSlots(final Node node, LayerContext layerContext, GraphData graphData, final double minSpacing) {
      this.node = node;
      this.minSpacing = minSpacing;
      edgeMap = LabelMapFactory.newEdgeMap();

      NodeLayerInfo layerInfo = layerContext.getNodeInfo(node);
      int xc = 0;
      // Capacity is the out-degree plus the layer-info count, so every candidate fits; only matching
      // edges are stored and the array is trimmed later.
      double[] sx = new double[node.outDegree() + layerInfo.getCount()];
      // create array of southern coordinates...
      for (EdgeCursor ec = node.outEdges(); ec.ok(); ec.next()) {
        Edge e = ec.edge();
        final PortLocation location = layerContext.getEdgeInfo(e).getTargetPath();
        // matchesSide also accepts a missing or unconstrained location, so such edges count as
        // south ports here.
        if (matchesSide(location, (byte) PortSide2.SOUTH.getCode())) {
          final double coordinate = graphData.getSourcePoint(e).getX();
          edgeMap.set(e, new PortSlot(node, false, coordinate));
          sx[xc++] = coordinate;
        }
      }
      int nc = 0;
      double[] nx = new double[node.inDegree() + layerInfo.getCount()];
      // create array of northern coordinates...
      for (EdgeCursor ec = node.inEdges(); ec.ok(); ec.next()) {
        Edge e = ec.edge();
        final PortLocation location = layerContext.getEdgeInfo(e).getSourcePath();
        // As above, missing or unconstrained locations count as north ports.
        if (matchesSide(location, (byte) PortSide2.NORTH.getCode())) {
          final double coordinate = graphData.getTargetPoint(e).getX();
          edgeMap.set(e, new PortSlot(node, true, coordinate));
          nx[nc++] = coordinate;
        }
      }

      // Layer-info edges are added only when one of their ends is this node and a location exists;
      // as in the first loop, a source end pairs the target path with the source point.
      for (Bounds cursor = layerInfo.getNodeList(); cursor != null; cursor = cursor.next()) {
        final Edge e = (Edge) cursor.value();
        PortSideInfo sides = layerContext.getEdgeInfo(e);
        final boolean isSource = e.source() == node;
        if (!isSource && e.target() != node) continue;
        final PortLocation location = isSource ? sides.getTargetPath() : sides.getSourcePath();
        if (location == null) continue;
        final double coordinate = isSource ? graphData.getSourcePoint(e).getX() : graphData.getTargetPoint(e).getX();
        if (location.isBottom()) {
          edgeMap.set(e, new PortSlot(node, false, coordinate));
          sx[xc++] = coordinate;
        } else if (location.isTop()) {
          edgeMap.set(e, new PortSlot(node, true, coordinate));
          nx[nc++] = coordinate;
        }
      }
      // Trimmed copies are sorted so overlaps can binary-search them.
      southCoords = new double[xc];
      System.arraycopy(sx, 0, southCoords, 0, xc);
      northCoords = new double[nc];
      System.arraycopy(nx, 0, northCoords, 0, nc);
      Arrays.sort(southCoords);
      Arrays.sort(northCoords);
    }


    /**
     * Overlaps when the slot's coordinate is absent from its side's array, when the previous port
     * plus minSpacing passes the label's left side, or when the next port minus minSpacing falls
     * before its right side. e.g. coords {0,10,30}, slot 10, minSpacing 2, extents 0 and 12: 2 ≤
     * 10 and 28 ≥ 22, so no overlap.
     */
    public boolean overlaps(final PortLabelPlacer position) {
      final PortSlot data = position.getData();
      final double[] coords;
      if (data.isNorth()) {
        coords = getNorthCoords();
      } else {
        coords = getSouthCoords();
      }
      int index = Arrays.binarySearch(coords, data.getCoordinate());
      if (index < 0) return true;
      if (index > 0) {
        if (coords[index - 1] + minSpacing > data.getCoordinate() - position.getLeftExtent())
          return true;
      }
      if ((index + 1 < coords.length) && (coords[index + 1] - minSpacing < data.getCoordinate() + position.getRightExtent())) {
        return true;
      }
      return false;
    }

    public PortSlot getDataFor(Edge edge) {
      return (PortSlot) edgeMap.getObject(edge);
    }

    public double[] getSouthCoords() {
      return southCoords;
    }

    public Node getNode() {
      return node;
    }

    public double[] getNorthCoords() {
      return northCoords;
    }
  }

  static final PortSlots newCandidate(Node node, LayerContext layerContext, GraphData data, double minSpacing) {
    return new PortSlots(node, layerContext, data, minSpacing);
  }


  /**
   * True for a null or unconstrained location, or when the side code equals side compared as
   * bytes.
   */
  static final boolean matchesSide(PortLocation location, byte side) {
    return location == null || location.isAnySide() || (byte) location.getSide().getCode() == side;
  }
}
