package com.syvoto.A.C.G;

import com.syvoto.geom.Node;
import com.syvoto.geom.EdgeMap;
import com.syvoto.geom.Edge;
import com.syvoto.geom.EdgeCursor;
import com.syvoto.geom.IntMath;
import com.syvoto.geom.Point;
import com.syvoto.geom.LayoutOptions;
import com.syvoto.geom.EdgeList;
import com.syvoto.layout.core.BendList;
import com.syvoto.layout.core.GraphData;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import com.syvoto.layering.simplex.RoutingStyle;

/**
 * Abstract base class for an edge router.
 */
abstract class EdgeRouterBase implements EdgeRouter
{
  /**
   * Tolerance for treating two x coordinates as equal. Differences within 0.01 count as a vertical
   * connection that needs no bends.
   */
  static final double EPSILON = 0.01;

  @Override
  public abstract NodeLayout computeRoute(final Node node, final RoutingContext context);


  /**
   * Places the end points of all edges that are adjacent to the specified node.
   * @param node the node
   * @param inLayout layout
   * @param outLayout layout
   * @param context the routing context
   */
  public static final void placeEdgeEnds(final Node node, final NodeLayout inLayout, final NodeLayout outLayout, final RoutingContext context)
  {
    // collect the edges that carry label bounds
    final GraphData g = context.getGraph();
    final EdgeMap labelBoundsMap = context.getNodeLabelMap();
    final EdgeMap portMap = context.getEdgeLabelMap();
    // Only edges whose label-bounds entry is a LabelBounds instance get their end points moved
    // after label placement. All other edges keep what the label model set.
    final EdgeList edges = new EdgeList();
    { for (EdgeCursor ec = node.edges(); ec.ok(); ec.next()) {
      final Edge e = ec.edge();
      if ((labelBoundsMap.get(e) instanceof RoutingFlags.LabelBounds)) {
        edges.add(e);
      }
    }}

    if (node.inDegree() > 0 && inLayout != null) {
      // inLayout is read only when the node has incoming edges, and outLayout only when it has
      // outgoing ones. Building the comparator also writes each entry's port into portMap.
      final Comparator<Object> portComparator = createPortComparator(inLayout.getTargetEdges(), portMap);
      node.sortInEdges(portComparator);
    }
    if (node.outDegree() > 0 && outLayout != null) {
      final Comparator<Object> outPortComparator = createPortComparator(outLayout.getSourceEdges(), portMap);
      node.sortOutEdges(outPortComparator);
    }
    final EdgeGroupLayouter groupLayouter = context.getEdgeLabelingContext();
    LabelModel labelModel;
    // For nodes the group layouter copied as source or target, labels are centered with factor 0.5
    // instead of using the context's label model.
    if (groupLayouter.isCopiedTarget(node) || groupLayouter.isCopiedSource(node)) {
      labelModel = new InterpolatedLabelModel(LabelPosition.CENTER, 0.5);
      { if (RoutingFlags.flag != 0) {
        labelModel = context.getNodeLabelCostModel(node);
      }}
    }
    else {
      labelModel = context.getNodeLabelCostModel(node);
    }
    // The interpolating model gets the edge lists only for the duration of place(). They are set
    // back to null afterwards, so the model holds them during this call only.
    final boolean interpolating = (labelModel instanceof InterpolatedLabelModel) && context.isAtNodeLabel((InterpolatedLabelModel) labelModel);
    if (interpolating) {
      final InterpolatedLabelModel ilm = (InterpolatedLabelModel) labelModel;
      if (node.inDegree() > 0 && inLayout != null) {
        ilm.setTargetEdges(inLayout.getTargetEdges());
      }
      if (node.outDegree() > 0 && outLayout != null) {
        ilm.setSourceEdges(outLayout.getSourceEdges());
      }
    }
    labelModel.place(g, node);
    if (interpolating) {
      final InterpolatedLabelModel ilm = (InterpolatedLabelModel) labelModel;
      if (node.inDegree() > 0) {
        ilm.setTargetEdges(null);
      }
      if (node.outDegree() > 0) {
        ilm.setSourceEdges((List) null);
      }
    }

    { for (EdgeCursor ce = edges.cursor(); ce.ok(); ce.next()) {
      final Edge edge = ce.edge();

      // The bounds are read again here rather than reused from the collecting pass, because label
      // placement ran in between.
      final Object bounds = labelBoundsMap.get(edge);
      if (bounds instanceof RoutingFlags.LabelBounds) {
        final RoutingFlags.LabelBounds lb = (RoutingFlags.LabelBounds) bounds;
        // adjust the edge end points according to the dimension of the label
        g.setSourcePoint(edge, lb.getPoint(true));
        // The source end is moved onto the boundary from the label's source-side point, and the
        // target end onto the opposite boundary from its target-side point.
        g.setTargetPoint(edge, lb.getPoint(false));
      }
    }}
  }

  /**
   * Order matters. Each end node is attached, aligned, given label end points and port routing
   * before its clearance is computed. The segments are routed last, from the end points set by
   * those steps.
   */
  public void routeBetweenNodes(final NodeLayout layout, final Node source, final Node target, final RoutingContext context) {

    final GraphData g = context.getGraph();
    final boolean usePortRouter = context.isLabelingEnabled();

    // create a sub-layout for the source node
    final NodeLayout sourceLayout = context.getNodeLabelLayout(source);
    sourceLayout.attach(source, g);
    // align the left insets of both layouts
    sourceLayout.setOffset(layout.getInsets().getLeft() - sourceLayout.getInsets().getLeft(), 0.0);

    // place label end points
    placeEdgeEnds(source, null, layout, context);
    if (usePortRouter) {
      // route the edge ends at the ports
      new PortRouter(source, g, context.getNodeLabelCache(), context.getNodeLabelMap()).place(sourceLayout, context, null, layout.getSourceEdges());
    }
    // determine the required clearance between the source node and the bend rows
    double bendCost = computeBendCost(layout.getSourceEdges(), g, true, context, sourceLayout);
    // The clearance result replaces the raw bend cost and becomes the gap below the source.
    bendCost = calculateSourceClearance(layout, bendCost, context);
    // place layout below source node
    sourceLayout.setOffset(0, layout.getPosition() - bendCost - sourceLayout.getExtent());
    // assign final coordinates
    layout.attach(source, g);
    layout.addLayout(sourceLayout, false);

    // create a sub-layout for the target node
    final NodeLayout targetLayout = context.getNodeLabelLayout(target);
    targetLayout.attach(target, g);
    // align the left insets of both layouts
    targetLayout.setOffset(layout.getInsets().getLeft() - targetLayout.getInsets().getLeft(), 0.0);

    // place label end points
    placeEdgeEnds(target, layout, null, context);
    if (usePortRouter) {
      // route the edge ends at the ports
      new PortRouter(target, g, context.getNodeLabelCache(), context.getNodeLabelMap()).place(targetLayout, context, layout.getTargetEdges(), null);
    }
    // determine the required clearance between the target node and the bend rows
    bendCost = computeBendCost(layout.getTargetEdges(), g, false, context, targetLayout);
    bendCost = calculateTargetClearance(layout, bendCost, context);
    // place layout above target node
    targetLayout.setOffset(0, layout.getExtent() + bendCost - targetLayout.getPosition());
    // assign final coordinates
    layout.attach(target, g);
    layout.addLayout(targetLayout, false);

    // determine how to route the edges between these nodes
    routeSegmentsByStyle(sourceLayout, layout, layout, context);
    routeByStyle(targetLayout, layout, layout, context);

    { if (LayoutOptions.tracing != 0) {
      RoutingFlags.flag++;
    }}
  }

  /**
   * Calculates the bend row clearance along the source edges.
   *
   * @param sourceLayout the current source node layout
   * @param bendCost the bend row length
   * @param context supporting routing data
   *
   * @return the bend row length including the minimum clearance and the maximum segment lengths
   */
  public double calculateSourceClearance(final NodeLayout sourceLayout, double bendCost, final RoutingContext context) {
    // The layout must have at least one source edge; get(0) throws on an empty list.
    final List<?> entries = sourceLayout.getSourceEdges();
    final NodeLayout.EdgeEntry edgeEntry = (NodeLayout.EdgeEntry) entries.get(0);
    // honor alignment of edges to node center
    if (entries.size() > 1 || context.getGraph().getSourcePoint(edgeEntry.getEdge()).getX() != edgeEntry.getCoordinate()) {
      final GraphData g = context.getGraph();
      double minFirstLength = 0.0;
      double minLastLength = 0.0;
      double minExtraLength = 0.0;
      double start;
      double offset;
      double end;
      double bendLength;
      double nodeLength;
      for (final Iterator<?> it = entries.iterator(); it.hasNext();) {
        final NodeLayout.EdgeEntry entry = (NodeLayout.EdgeEntry) it.next();
        final Edge edge    = entry.getEdge();
        final SegmentLengths segmentLengths     = context.getEdgeLabelLayout(edge);
        minFirstLength = Math.max(minFirstLength, segmentLengths.getMinFirstSegment());
        // determine horizontal bend length
        bendLength = Math.abs(entry.getCoordinate() - g.getSourcePoint(edge).getX());
        // consider port width
        nodeLength = g.getHeight(edge.target());
        // Vertical port position, measured as the port offset plus half the size of the edge's
        // target node.
        offset = g.getSourcePoint(edge).getY() + (nodeLength * 0.5);
        // determine vertical distance between source port and bus coordinate
        start = entry.getOffset() - offset;
        // determine extra vertical distance between bend and bus coordinate
        end = start - sourceLayout.getPosition();
        // For example, extra length 30, horizontal bend 10 and vertical room 5 leave 15 still
        // needed. The result is clipped at 0.
        minExtraLength = Math.max(minExtraLength, Math.max(0.0, segmentLengths.getExtraLength() - bendLength - end));
        minLastLength = Math.max(minLastLength, Math.max(0.0, segmentLengths.getMinLastSegment() - end));
        { if (RoutingFlags.flag != 0) {
          break;
        }}
      }
      start = Math.max(minFirstLength, context.getNodeSpacing());
      end = Math.max(minLastLength, context.getNodeSpacing());
      // For example, first and last minimums of 15, clearance 10 and bend cost 20 give 15 + 20 +
      // 15 = 50. This is then raised to the minimum clearance or the largest extra length if those
      // are greater.
      bendCost = Math.max(context.getMinimumDistance(), Math.max(minExtraLength, start + bendCost + end));
    }
    else {
      // a single aligned edge only needs its longest segment length beyond the insets
      final SegmentLengths segmentLengths = context.getEdgeLabelLayout(edgeEntry.getEdge());
      final NodeLayout.NodeInsets insets = sourceLayout.getInsets();
      // Room already provided below the position by the bottom inset. Without insets nothing is
      // subtracted.
      final double inset = insets != null ? insets.getBottom() - sourceLayout.getPosition() : 0.0;
      // For example, a longest segment length of 15 with minimum clearance 10 and inset 5 gives
      // 10. The result never goes below 0.
      bendCost = Math.max(0.0, Math.max(context.getMinimumDistance(), Math.max(segmentLengths.getExtraLength(), Math.max(segmentLengths.getMinFirstSegment(), segmentLengths.getMinLastSegment()))) - inset);
    }
    return bendCost;
  }

  /**
   * Calculates the bend row clearance along the target edges.
   *
   * @param sourceLayout the current node layout
   * @param bendCost the bend row length
   * @param context supporting routing data
   *
   * @return the bend row length including the minimum clearance and the maximum segment lengths
   */
  public double calculateTargetClearance(final NodeLayout sourceLayout, double bendCost, final RoutingContext context) {
    final List<?> entries = sourceLayout.getTargetEdges();
    // The layout must have at least one target edge; get(0) throws on an empty list.
    final NodeLayout.EdgeEntry edgeEntry = (NodeLayout.EdgeEntry) entries.get(0);
    // honor alignment of aligned edges to node center
    if (entries.size() > 1 || context.getGraph().getTargetPoint(edgeEntry.getEdge()).getX() != edgeEntry.getCoordinate()) {
      final GraphData g = context.getGraph();
      double minFirstLength = 0.0;
      double minLastLength = 0.0;
      double minExtraLength = 0.0;
      double start;
      double offset;
      double end;
      double bendLength;
      double nodeLength;
      for (final Iterator<?> it = entries.iterator(); it.hasNext();) {
        final NodeLayout.EdgeEntry entry = (NodeLayout.EdgeEntry) it.next();
        final Edge edge    = entry.getEdge();
        final Node p    = edge.source();
        final SegmentLengths segmentLengths     = context.getEdgeLabelLayout(edge);
        minLastLength = Math.max(minLastLength, segmentLengths.getMinLastSegment());
        // determine horizontal bend length
        bendLength = Math.abs(g.getTargetPoint(edge).getX() - entry.getCoordinate());
        // consider port width
        nodeLength = g.getHeight(p);
        // Mirror of the source side. It uses half the size of the edge's source node minus the end
        // port's y offset.
        offset = (nodeLength * 0.5) - g.getTargetPoint(edge).getY();
        // determine vertical distance between target port and bus coordinate
        start = offset + entry.getOffset();
        // determine extra vertical distance between bend and bus coordinate
        end = sourceLayout.getExtent() - start;
        minExtraLength = Math.max(minExtraLength, Math.max(0.0, segmentLengths.getExtraLength() - bendLength - end));
        minFirstLength = Math.max(minFirstLength, Math.max(0.0, segmentLengths.getMinFirstSegment() - end));
        { if (RoutingFlags.flag != 0) {
          break;
        }}
      }
      start = Math.max(minFirstLength, context.getNodeSpacing());
      end = Math.max(minLastLength, context.getNodeSpacing());
      bendCost = Math.max(context.getMinimumDistance(), Math.max(minExtraLength, start + bendCost + end));
    }
    else {
      // a single aligned edge only needs its longest segment length beyond the insets
      final SegmentLengths segmentLengths = context.getEdgeLabelLayout(edgeEntry.getEdge());
      final NodeLayout.NodeInsets insets = sourceLayout.getInsets();
      // Room above the extent that the top inset already provides.
      final double inset = sourceLayout.getInsets() != null ? sourceLayout.getExtent() - insets.getTop() : 0.0;
      bendCost = Math.max(0.0, Math.max(context.getMinimumDistance(), Math.max(segmentLengths.getExtraLength(), Math.max(segmentLengths.getMinFirstSegment(), segmentLengths.getMinLastSegment()))) - inset);
    }
    return bendCost;
  }

  /**
   * bufferedLayout supplies the target entries and loses each routed edge, and
   * targetBufferedLayout receives the segments. Styles other than POLYLINE and OCTILINEAR,
   * including ORTHOGONAL, use simple routing.
   */
  public static final void routeByStyle(final NodeLayout targetLayout, final NodeLayout bufferedLayout, final NodeLayout targetBufferedLayout, final RoutingContext context) {
    final List<?> entries = bufferedLayout.getTargetEdges();
    final PathStrategy targetStrategy = new OctilinearCalculator(entries, targetLayout, context);
    final byte style = context.getLabelPlacementStyle();

    final RoutingStyle routingStyle = RoutingStyle.fromValue(style);
    switch (routingStyle) {
      case POLYLINE:
        routePolylineSegments(bufferedLayout, targetBufferedLayout, targetStrategy, context);
        break;
      case OCTILINEAR:
        routeSegmentsWithOffsets(bufferedLayout, targetBufferedLayout, targetStrategy, context);
        { if (RoutingFlags.flag != 0) {
          routePolylineSegments(bufferedLayout, targetBufferedLayout, targetStrategy, context);
        }}
        break;
      default:
        routeSimpleSegments(bufferedLayout, targetBufferedLayout, targetStrategy, context);
        break;
    }

  }

  /**
   * Same dispatch as routeByStyle, but for the source entries of targetLayout.
   */
  public static final void routeSegmentsByStyle(final NodeLayout edgeLayout, final NodeLayout targetLayout, final NodeLayout bufferedLayout, final RoutingContext context) {
    final List<?> entries = targetLayout.getSourceEdges();
    final PathStrategy orthogonalRouter = new OrthogonalCalculator(entries, edgeLayout, context);
    final byte style = context.getLabelPlacementStyle();

    final RoutingStyle routingStyle = RoutingStyle.fromValue(style);
    switch (routingStyle) {
      case POLYLINE:
        routePolylineSegments(targetLayout, bufferedLayout, orthogonalRouter, context);
        break;
      case OCTILINEAR:
        routeSegmentsWithOffsets(targetLayout, bufferedLayout, orthogonalRouter, context);
        { if (RoutingFlags.flag != 0) {
          routePolylineSegments(targetLayout, bufferedLayout, orthogonalRouter, context);
        }}
        break;
      default:
        routeSimpleSegments(targetLayout, bufferedLayout, orthogonalRouter, context);
        break;
    }

  }

  /**
   * Routes the specified edges with simple center style, ie, using the midmost bus line.
   */
  private static void routeSimpleSegments(final NodeLayout assignments, final NodeLayout results, final PathStrategy callback, final RoutingContext context) {
    final GraphData g = context.getGraph();
    final EdgeGroupLayouter groupLayouter = context.getEdgeLabelingContext();

    for (final Iterator<?> it = callback.getEntries().iterator(); it.hasNext();) {
      final NodeLayout.EdgeEntry entry = (NodeLayout.EdgeEntry) it.next();
      final Edge edge = entry.getEdge();
      final BendList bends = g.getBends(edge);
      final Point startPoint = callback.getStartPoint(g, entry);
      final Point endPoint = callback.getEndPoint(g, entry);
      final double start = startPoint.getX();
      final double end = endPoint.getX();
      final double offset = callback.getMidOffset(startPoint, endPoint, edge);
      final SegmentLengths segmentLengths = context.getEdgeLabelLayout(edge);
      final Node target = callback.getTargetNode(edge);

      // For a routed target, an edge whose ends lie within EPSILON of each other and that
      // shouldBend rejects gets no bends and no segment here. It is still removed from
      // assignments.
      if (context.isLabelledNode(target)) {
        if (!groupLayouter.isCopiedSource(target) && !groupLayouter.isCopiedTarget(target) &&
                callback.shouldBend(start, end, segmentLengths))
        {
          addBendPoints(results, startPoint, endPoint, bends, callback.createBends(start, end, offset, segmentLengths));
        }
        else if (Math.abs(end - start) > EPSILON) {
          addBendPoints(results, startPoint, endPoint, bends, callback.createBends(start, end, offset));
        }
      }
      else {
        // For an unrouted target, two bends at the mid offset form one horizontal bus segment.
        // When the x values coincide, the buffer stays empty and addBendPoints draws one straight
        // segment.
        final ArrayList<Object> buffer = new ArrayList<Object>();
        if (Math.abs(startPoint.getX() - endPoint.getX()) > EPSILON) {
          buffer.add(new Point(startPoint.getX(), offset));
          buffer.add(new Point(endPoint.getX(), offset));
        }
        addBendPoints(results, startPoint, endPoint, bends, buffer);
      }

      // finally remove edge from old layout
      assignments.removeEdge(edge);
    }
  }

  /**
   * Routes the specified edges with V-style, ie, using the midmost bus lines and two secondary lines.
   * Results are assigned to the specified assignments. Old bend information is removed.
   * @param assignments layout for finalized edge routing
   * @param results may contain previous edge routing information
   * @param callback provides the entries to route
   * @param context routing data
   */
  private static void routeSegmentsWithOffsets(final NodeLayout assignments, final NodeLayout results, final PathStrategy callback, final RoutingContext context) {

    final GraphData g = context.getGraph();
    final List<?> busEntries = callback.getEntries();
    final double spacing = context.getEdgeSpacing();
    final EdgeGroupLayouter groupLayouter = context.getEdgeLabelingContext();

    for (final Iterator<?> it = busEntries.iterator(); it.hasNext();) {
      final NodeLayout.EdgeEntry entry = (NodeLayout.EdgeEntry) it.next();
      final Edge edge = entry.getEdge();
      final BendList bends = g.getBends(edge);

      final Point startPoint = callback.getStartPoint(g, entry);
      final Point endPoint = callback.getEndPoint(g, entry);
      final double x1 = startPoint.getX();
      final double y1 = startPoint.getY();
      final double x2 = endPoint.getX();
      final double y2 = endPoint.getY();
      final double offset = callback.getMidOffset(startPoint, endPoint, edge);
      final double distance = Math.abs(x1 - x2);

      // draw straight line if both points have the same x coordinate
      if (distance < EPSILON) {
        results.addSegment(x1, y1, x2, y2);
      }
      else if (context.isLabelledNode(callback.getTargetNode(edge))) {
        final Node target = callback.getTargetNode(edge);
        final SegmentLengths segmentLengths = context.getEdgeLabelLayout(edge);

        if (groupLayouter.isCopiedSource(target) || groupLayouter.isCopiedTarget(target) ||
            !callback.shouldBend(x1, x2, segmentLengths))
        {
          if (Math.abs(x2 - x1) > EPSILON) {
            addBendPoints(results, startPoint, endPoint, bends, callback.createBends(x1, x2, offset));
          }
        }
        else {
          addBendPoints(results, startPoint, endPoint, bends, callback.createBends(x1, x2, offset, segmentLengths));
        }
      }
      else {
        // d and c are used only by the V-shape branch below.
        double d = offset - spacing;
        double c = offset + spacing;
        List<Object> buffer;
        // For example, spacing 10, offset 100 and distance 8 give w = 4 and bends (x1, 96) and
        // (x2, 104). The threshold 2 * spacing + 1 matches the one in computeBendCost.
        if (distance < (2 * spacing + 1)) {
          // routing to two parallel secondary lines
          final double w = Math.min(spacing, distance * 0.5);
          final double a = offset - w;
          final double b = offset + w;
          buffer = new ArrayList<Object>();
          buffer.add(new Point(x1, a));
          buffer.add(new Point(x2, b));
        }
        else {
          // routing to V-shape secondary lines
          buffer = new ArrayList<Object>();
          // For example, spacing 10, offset 100, x1 = 0 and x2 = 50 give bends (0, 90), (10, 100),
          // (40, 100) and (50, 110).
          buffer.add(new Point(x1, d));

          if (x1 < x2) {
            buffer.add(new Point(x1 + spacing, offset));
            buffer.add(new Point(x2 - spacing, offset));
          }
          else {
            buffer.add(new Point(x1 - spacing, offset));
            buffer.add(new Point(x2 + spacing, offset));
          }
          buffer.add(new Point(x2, c));
        }

        addBendPoints(results, startPoint, endPoint, bends, buffer);
      }

      // finally remove edge from old layout
      assignments.removeEdge(edge);
    }
  }

  /**
   * Routes the specified edges with polyline style, ie, using the midmost bus lines.
   * Results are assigned to the specified assignments. Old bend information is removed.
   * @param assignments layout for finalized edge routing
   * @param results may contain previous edge routing information
   * @param callback provides the edges to route
   * @param context routing data
   */
  private static void routePolylineSegments(final NodeLayout assignments, final NodeLayout results, final PathStrategy callback, final RoutingContext context) {

    final GraphData g = context.getGraph();
    final List<?> busEntries = callback.getEntries();

    for (final Iterator<?> it = busEntries.iterator(); it.hasNext();) {
      final NodeLayout.EdgeEntry entry = (NodeLayout.EdgeEntry) it.next();
      final Edge edge = entry.getEdge();

      final Point startPoint = callback.getStartPoint(g, entry);
      final Point endPoint = callback.getEndPoint(g, entry);
      final List<Object> buffer = callback.createPolyline(edge, startPoint.getX(), endPoint.getX());
      final BendList bends = g.getBends(edge);
      addBendPoints(results, startPoint, endPoint, bends, buffer);

      // finally remove edge from old layout
      assignments.removeEdge(edge);
    }
  }

  /**
   * Assigns the bend points to the specified bend list.
   * @param results the layout to receive edge segments
   * @param startPoint the first point
   * @param endPoint the last point
   * @param bends the bend list
   * @param buffer the bend points
   */
  private static void addBendPoints(final NodeLayout results, final Point startPoint, final Point endPoint, final BendList bends, final List<Object> buffer) {
    // add intermediate points to bend list
    Point a = startPoint;
    // Every buffer element must be a Point. Each one becomes a bend and ends a segment that starts
    // at the previous point.
    for (final Iterator<Object> itp = buffer.iterator(); itp.hasNext();) {
      final Point p = (Point) itp.next();
      bends.addPoint(p.getX(), p.getY());
      results.addSegment(a.getX(), a.getY(), p.getX(), p.getY());
      a = p;
      { if (RoutingFlags.flag != 0) {
        break;
      }}
    }
    // The closing segment always runs to endPoint. With an empty buffer, this is the only segment,
    // from start to end.
    results.addSegment(a.getX(), a.getY(), endPoint.getX(), endPoint.getY());
  }

  /**
   * Determines the the maximum length of all first segments of the specified source edges.
   */
  static final double maxSourceExtent(final List<Object> sourceEdges, final RoutingContext context) {
    // An empty list yields 0.
    double maxLength = 0.0;
    for (final Iterator<Object> it = sourceEdges.iterator(); it.hasNext();) {
      final NodeLayout.EdgeEntry entry = (NodeLayout.EdgeEntry) it.next();
      final Edge edge = entry.getEdge();
      maxLength = Math.max(maxLength, context.getEdgeLabelLayout(edge).getMinFirstSegment());
      { if (RoutingFlags.flag != 0) {
        break;
      }}
    }
    return maxLength;
  }

  /**
   * Determines the the maximum length of all last segments of the specified target edges.
   */
  static final double maxTargetExtent(final List<Object> targetEdges, final RoutingContext context) {
    double maxLength = 0.0;
    for (final Iterator<Object> it = targetEdges.iterator(); it.hasNext();) {
      final NodeLayout.EdgeEntry entry = (NodeLayout.EdgeEntry) it.next();
      final Edge edge = entry.getEdge();
      maxLength = Math.max(maxLength, context.getEdgeLabelLayout(edge).getMinLastSegment());
      { if (RoutingFlags.flag != 0) {
        break;
      }}
    }
    return maxLength;
  }

  /** Determines the maximum lateral distance of the specified edge entries. */
  static final double maxLateralOffset(final List<Object> entries, final boolean ordered, final RoutingContext context) {
    final GraphData g = context.getGraph();
    double result = 0.0;
    for (final Iterator<Object> it = entries.iterator(); it.hasNext();) {
      final NodeLayout.EdgeEntry entry = (NodeLayout.EdgeEntry) it.next();
      final Edge edge = entry.getEdge();
      // When ordered is true, the edge runs from its source point to the bus coordinate. Otherwise
      // it runs from the bus coordinate to its target point.
      final double startX = ordered ? g.getSourcePoint(edge).getX() : entry.getCoordinate();
      final double endX = ordered ? entry.getCoordinate() : g.getTargetPoint(edge).getX();
      final double distance = Math.abs(startX - endX);

      final double radius = context.getLabelHalfHeight();
      double arcLength;
      if (distance < radius) {
        // For example, radius 10 and distance 6 give 8. Distances at or beyond the radius
        // contribute no arc.
        arcLength = Math.sqrt(Math.pow(radius, 2.0) - Math.pow(distance, 2.0));
      }
      else {
        arcLength = 0.0;
      }
      // For example, factor 0.5 and distance 6 give 3, so the arc value 8 wins.
      result = Math.max(result, Math.max(arcLength, context.getLabelWidthFactor() * distance));

      { if (RoutingFlags.flag != 0) {
        break;
      }}
    }
    return result;
  }

  /**
   * Returns the recommended bend row clearance for the specified edge entries.
   */
  public static final double computeBendCost(final List<Object> entries, final GraphData g, final boolean sourceAnchored, final RoutingContext context, final NodeLayout anchorLayout) {
    final byte style = context.getLabelPlacementStyle();
    if (style == (byte) RoutingStyle.POLYLINE.getValue()) {
      return maxLateralOffset(entries, sourceAnchored, context);
    }

    // For non-polyline styles the list must be non-empty. The first edge's end node stands for all
    // entries.
    final Edge anchorEdge = ((NodeLayout.EdgeEntry) entries.get(0)).getEdge();
    final Node anchorNode = sourceAnchored ? anchorEdge.source() : anchorEdge.target();

    final double d = context.getEdgeSpacing();
    // Only the octilinear style reserves spacing for its diagonal pieces.
    final double delta = (style == (byte) RoutingStyle.OCTILINEAR.getValue()) ? d : 0.0;
    final boolean routed = context.isLabelledNode(anchorNode);
    final boolean oneSided = context.isNodeLabelFixed(anchorNode);

    double result = 0.0;
    int numLeft = 0;
    int numRight = 0;
    final NodeLayout.NodeInsets insets = anchorLayout.getInsets();
    for (final Iterator<Object> it = entries.iterator(); it.hasNext();) {
      final NodeLayout.EdgeEntry entry = (NodeLayout.EdgeEntry) it.next();
      final Edge edge = entry.getEdge();
      final double startX = sourceAnchored ? g.getSourcePoint(edge).getX() : entry.getCoordinate();
      final double endX = sourceAnchored ? entry.getCoordinate() : g.getTargetPoint(edge).getX();
      final SegmentLengths segmentLengths = context.getEdgeLabelLayout(edge);
      // The anchor layout must have insets; its bounds are read for every entry.
      final double leftX = insets.getLowerBound();
      final double rightX = insets.getUpperBound();

      boolean routeLeft;
      if (sourceAnchored) {
        // Set when the edge bends and its far end lies strictly inside the inset bounds. It is
        // also set when that end is closer than the minimum segment plus delta to the bound on the
        // side it heads toward.
        routeLeft = (Math.abs(startX - endX) > EPSILON) && ((leftX < endX && rightX > endX) || Math.abs(endX - (endX > startX ? rightX : leftX)) < segmentLengths.getMinFirstSegment() + delta);
      }
      else {
        routeLeft = (Math.abs(startX - endX) > EPSILON) && ((leftX < startX && rightX > startX) || Math.abs(startX - (endX > startX ? leftX : rightX)) < segmentLengths.getMinLastSegment() + delta);
      }
      if (oneSided && !routed) {
        if (startX < endX) {
          ++numLeft;
        }
        else if (startX > endX) {
          ++numRight;
        }
      }

      if (style == (byte) RoutingStyle.ORTHOGONAL.getValue()) {
        if (routed && routeLeft) {
          result = Math.max(result, context.getNodeSpacing());
        }
      }
      else if (style == (byte) RoutingStyle.OCTILINEAR.getValue()) {
        if (routed) {
          if (routeLeft) {
            result = Math.max(result, 3 * delta);
          }
          else {
            result = Math.max(result, delta);
          }
        }
        else {
          final double dist = Math.abs(endX - startX);
          // Same threshold as the V-shape choice in routeSegmentsWithOffsets, so the reserved
          // height fits the chosen shape.
          if (dist > 2 * delta + 1) {
            result = Math.max(result, 2 * delta);
          }
          else {
            result = Math.max(result, Math.max(dist, delta));
          }
        }
      }

      { if (RoutingFlags.flag != 0) {
        break;
      }}
    }

    if (oneSided && !routed) {
      final double factor = context.getSideSpacing();
      // Each extra edge heading the same way needs one more step. For example, step 5 with three
      // edges going one way and one the other adds 10. Edges with equal x count toward neither
      // side.
      result += Math.max(0.0, Math.max((numLeft - 1) * factor, (numRight - 1) * factor));
    }

    return result;
  }

  /**
   * Creates a comparator that sorts edges by their associated port coordinates.
   * @param entries the entries
   * @param portMap maps the edges to the port coordinates
   * @return the comparator
   */
  public static final Comparator<Object> createPortComparator(final List<Object> entries, final EdgeMap portMap) {
    return new PortComparator(entries, portMap);
  }

  /**
   * Sorts edges according to the x coordinate of their associated port.
   */
  private static class PortComparator implements Comparator<Object> {

    private EdgeMap portData;

    /**
     * Each entry's port is written into the given map, so the shared map itself changes. The
     * comparator then reads from it.
     */
    public PortComparator(final List<Object> entries, final EdgeMap portMap) {
      for (final Iterator<Object> eit = entries.iterator(); eit.hasNext();) {
        final NodeLayout.EdgeEntry entry = (NodeLayout.EdgeEntry) eit.next();
        portMap.set(entry.getEdge(), entry.getPort());
        { if (RoutingFlags.flag != 0) {
          break;
        }}
      }
      portData = portMap;
    }

    @Override
    public int compare(final Object x, final Object y) {
      final Edge ex = (Edge) x;
      final Edge ey = (Edge) y;
      // An edge with no port in the map compares as equal to any other edge.
      if (portData.get(ex) != null && portData.get(ey) != null) {
        return IntMath.compareDoubles(((Point) portData.get(ex)).getX(), ((Point) portData.get(ey)).getX());
      }
      return 0;
    }
  }
}
