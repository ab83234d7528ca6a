/*
 * Places a node's first child below it and then the remaining children in pairs. Each pair has one
 * child stacked below the previous route and, when one exists, a second child placed to its right,
 * each with its own edge segment. Three intervals carry shared state: source is the parent's
 * baseline, target accumulates the outline of placed children, and overall grows with every child.
 * min and max track extreme connector X values, which set the parent connector together with the
 * first edge's origin. placePorts then finishes the incoming path on the requested side.
 */
package com.syvoto.tree.layout;

import com.syvoto.geom.Edge;
import com.syvoto.geom.Interval;
import com.syvoto.geom.Node;
import com.syvoto.layout.core.PortLocation;

/**
 * Layout strategy that arranges the children of a node in pairs, the second child of each pair
 * being placed beside the first one.
 */
public class CompactRowLayouter extends AbstractPathRouter {
  /**
   * Multiplied by SPACING to give the gap above each stacked child; with the default 0.33 and a
   * SPACING of 20 that is 6.6.
   */
  private double ratio;
  /**
   * Used only when ROUTING_KEY is not set on the node.
   */
  private Alignment edgeStyle;

  public CompactRowLayouter() {
    this(RouterOption.DEFAULT);
  }

  public CompactRowLayouter(final RouterOption context) {
    super(context);
    this.ratio = 0.33d;
    this.edgeStyle = Alignment.COMPACT_DEFAULT;
  }

  @Override
  protected PortSide sideOf(final Node node) {
    return PortSide.NORTH;
  }

  @Override
  protected EdgeRoute layoutNode(final Node node, final PortSide requestedSide) {
    EdgeRoute route = createRoute(node);

    // handle singular nodes
    if (node.outDegree() == 0) {
      this.placePorts(node, requestedSide, route);
      return route;
    }

    // setup outgoing edges and rows
    Interval source = new Interval(0.0d);
    Interval target = new Interval(0.0d);
    Interval overall = new Interval(source.getValue());
    route.placeAbove(source, 0.d);
    route.updateBounds();

    // globally for all edges
    double min = Double.MAX_VALUE;
    double max = -Double.MAX_VALUE;

    // the first outgoing edge
    Edge tail = node.firstOutEdge();

    // arrange the first edge and its target
    EdgeRoute child = this.getRoute(tail.target());
    child.updateConnector();
    child.placeBelow(source, SPACING);
    child.placeRightOf(target, SPACING / 2.d);

    PortPathFactory.SegmentBuilder sb = this.createSegmentBuilder(tail, child);
    sb.addSegment(0);
    sb.build();

    min = Math.min(min, child.getConnectorX());
    max = Math.max(max, child.getConnectorX());
    // The first edge's origin X later becomes the parent connector's coordinate.
    double firstEdgeOriginX = sb.getOrigin().getX();

    child.updateConnector();
    // Merging into target makes later routes be placed clear of this child.
    child.mergeInto(target);
    child.extend(overall);

    // the route placed in the previous step
    EdgeRoute serial = child;
    // Shadows the field: the stacking gap is SPACING times getRatio().
    double ratio = SPACING * this.getRatio();

    // arrange the remaining edges two at a time
    for (Edge nextTail = node.firstOutEdge(); nextTail != null;) {
      Edge nextNextTail = nextTail.nextOutEdge();
      if (nextNextTail != null) {
        // the edge after that, which may not exist
        Edge twoNextTail = nextNextTail.nextOutEdge();

        EdgeRoute next = getRoute(nextNextTail.target());
        EdgeRoute parallel = null;

        Interval revans;
        if (twoNextTail != null) {
          parallel = this.getRoute(twoNextTail.target());
          parallel.placeBelow(source, SPACING);
          // revans is the lower of the two bottoms, so the stacked child clears both the previous
          // route and the parallel one.
          revans = new Interval(Math.max(serial.getMaxY(), parallel.getMaxY()));
        } else {
          revans = new Interval(serial.getMaxY());
        }
        // fit the edge bounds
        next.placeBelow(revans, ratio);
        // Shifts next sideways by the smaller of two distances measured from target, less half
        // SPACING. For example, distances 40 and 25 with a SPACING of 20 give a shift of 15.
        double dh = Math.min(
            target.distanceTo(next.getBorderLine(3)),
            target.distanceTo(new Interval(source.getValue(), revans.getValue(), next.getConnectorX())))
            - (SPACING / 2.d);
        next.moveX(dh);
        // Adds the vertical stretch from source down to revans at next's connector, so the
        // parallel route is placed right of it.
        target.add(source.getValue(), revans.getValue(), next.getConnectorX());

        // place the second route of the pair beside the stacked bounds
        if (parallel != null) {

          // fit the edge bounds
          parallel.placeRightOf(target, SPACING / 2.d);

          sb = createSegmentBuilder(twoNextTail, parallel);
          sb.addSegment(0);
          sb.build();

          min = Math.min(min, parallel.getConnectorX());
          max = Math.max(max, parallel.getConnectorX());

          parallel.updateConnector();
          parallel.mergeInto(target);
          parallel.extend(overall);

          // child gathers every later route and is merged into the parent route at the end.
          child.mergeWith(parallel);
        }

        // fill the target route
        sb = createSegmentBuilder(nextNextTail, next);
        sb.addSegment(0);
        sb.build();

        min = Math.min(min, next.getConnectorX());
        max = Math.max(max, next.getConnectorX());

        next.updateConnector();
        next.extend(overall);
        next.mergeInto(target);

        child.mergeWith(next);

        // The next pair's stacked child must clear this parallel route; when it is null, nextTail
        // is null too and the loop ends.
        serial = parallel;
        nextTail = twoNextTail;
      } else {
        // no further edge available
        nextTail = null;
      }
    }

    // A node with ROUTING_KEY set uses the routing alignment with full SPACING; otherwise
    // edgeStyle uses half of it.
    if (RoutingStrategy.isSet(node, ROUTING_KEY)) {
      Alignment.ROUTING_DEFAULT.apply(route, MARGIN, SPACING);
    } else {
      edgeStyle.apply(route, MARGIN, SPACING / 2.d);
    }

    // The connector spans all child connectors and the route bounds.
    min = Math.min(min, route.getMinX());
    max = Math.max(max, route.getMaxX());
    route.setConnector(new Interval(min, max, firstEdgeOriginX));

    route.mergeWith(child);

    this.placePorts(node, requestedSide, route);
    return route;
  }

  /**
   * The builder and connector update run even for a root, before the early return. Every requested
   * side ends its path with the matching end call after the turns chosen by the port side.
   */
  private void placePorts(final Node parent, final PortSide requestedSide, final EdgeRoute route) {
    PortPathFactory.OrientedPathBuilder pathBuilder = createBuilder(parent, route);
    route.updateConnector();

    if (parent.firstInEdge() == null) {
      return;
    }

    final PortLocation source = getPortLocation(parent);

    switch (requestedSide) {
    case NORTH:
      switch (source.getSide()) {
      case EAST:
        pathBuilder.turnEast(0, true);
        break;
      case WEST:
        pathBuilder.turnWest(0, true);
        break;
      case SOUTH:
        pathBuilder.turnSouth(0, true);
        pathBuilder.turnEast(0, true);
        break;
      default:
        break;
      }
      pathBuilder.endNorth(1);
      break;
    case EAST:
      switch (source.getSide()) {
      case EAST:
        pathBuilder.turnEast(0, true);
        pathBuilder.turnNorth(0, true);
        break;
      case WEST:
        pathBuilder.turnWest(0, true);
        pathBuilder.turnNorth(0, true);
        break;
      case SOUTH:
        pathBuilder.turnSouth(0, true);
        pathBuilder.turnEast(0, true);
        pathBuilder.turnNorth(0, true);
        break;
      default:
        pathBuilder.turnNorth(0, true);
        break;
      }
      pathBuilder.endEast(1);
      break;
    case SOUTH:
      switch (source.getSide()) {
      case EAST:
        pathBuilder.turnEast(0, true);
        pathBuilder.turnNorth(0, true);
        pathBuilder.turnEast(1, true);
        break;
      case WEST:
        pathBuilder.turnWest(0, true);
        pathBuilder.turnNorth(0, true);
        pathBuilder.turnWest(1, true);
        break;
      case SOUTH:
        pathBuilder.turnSouth(0, true);
        pathBuilder.turnEast(0, true);
        pathBuilder.turnNorth(0, true);
        pathBuilder.turnEast(1, true);
        break;
      default:
        pathBuilder.turnNorth(0, true);
        pathBuilder.turnWest(1, true);
        break;
      }
      pathBuilder.endSouth(1);
      break;
    case WEST:
      switch (source.getSide()) {
      case NORTH:
        pathBuilder.turnNorth(0, true);
        break;
      case EAST:
        pathBuilder.turnEast(0, true);
        pathBuilder.turnNorth(0, true);
        break;
      case SOUTH:
        pathBuilder.turnSouth(0, true);
        pathBuilder.turnWest(0, true);
        pathBuilder.turnNorth(0, true);
        break;
      default:
        pathBuilder.turnWest(0, true);
        pathBuilder.turnNorth(0, true);
        break;
      }
      pathBuilder.endWest(1);
      break;
    default:
      break;
    }
    route.updateConnector();
  }

  public Alignment getEdgeStyle() {
    return this.edgeStyle;
  }

  public void setEdgeStyle(final Alignment edgeStyle) {
    this.edgeStyle = edgeStyle;
  }

  public double getRatio() {
    return this.ratio;
  }

  /**
   * Stored as given; it takes effect on the next layoutNode call.
   */
  public void setRatio(final double ratio) {
    this.ratio = ratio;
  }
}
