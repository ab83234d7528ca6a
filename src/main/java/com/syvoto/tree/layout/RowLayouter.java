/*
 * Lays out the children of a tree node in rows, grouping them by an integer row index read from
 * the graph's data provider, and then routes an edge from the parent to each child. layoutNode
 * sorts the out-edges by row and walks them twice. The first pass places each child route below
 * the current row top and to the right of earlier siblings in that row. The second pass builds the
 * edge segments, using the row extents from maxRowExtent and extentOf. placePorts then bends the
 * parent's incoming path according to the requested side and the side of its port location.
 */
package com.syvoto.tree.layout;

import com.syvoto.geom.Edge;
import com.syvoto.geom.EdgeCursor;
import com.syvoto.geom.EdgeMap2;
import com.syvoto.geom.DataProvider;
import com.syvoto.geom.Interval;
import com.syvoto.geom.Node;
import com.syvoto.geom.NodeComparator;
import com.syvoto.geom.NodeCursor;
import com.syvoto.geom.NodeStack;
import com.syvoto.geom.Point;
import com.syvoto.geom.TypedKey;
import com.syvoto.layout.core.GraphData;
import com.syvoto.layout.core.PortLocation;

import java.util.Comparator;

/**
 * Layout strategy that arranges the children of a node in rows. Children with the same row index,
 * as given by the data provider registered under {@link #ROW_INDEX_KEY}, are placed side by side
 * in the same row. Without such a data provider all children share row 0.
 */
public class RowLayouter extends AbstractPathRouter {
  /** Key of the data provider that stores the row index (an integer) of each child node. */
  public static final TypedKey<Integer> ROW_INDEX_KEY =
      new TypedKey<Integer>(RowLayouter.class, "RowIndexDpKey");

  /**
   * Applied to the whole route once all children are placed; setEdgeStyle changes it for later
   * layoutNode calls.
   */
  private Alignment edgeStyle;

  /**
   * Chains to the other constructors, which supply RouterOption.DEFAULT and Alignment.ROW_DEFAULT.
   */
  public RowLayouter() {
    this(RouterOption.DEFAULT);
  }

  public RowLayouter(final RouterOption context) {
    this(context, Alignment.ROW_DEFAULT);
  }

  public RowLayouter(final RouterOption context, final Alignment edgeAlignmentStyle) {
    super(context);
    this.edgeStyle = edgeAlignmentStyle;
  }

  /**
   * Always NORTH, whatever the node.
   */
  @Override
  protected PortSide sideOf(final Node node) {
    return PortSide.NORTH;
  }

  /**
   * A leaf only gets its ports placed. Otherwise both passes follow the order set by the sort,
   * because a new row is detected only when a target's row exceeds the previous one. That check
   * assumes rows never decrease along the edge cursor.
   */
  @Override
  protected EdgeRoute layoutNode(final Node node, final PortSide side) {
    EdgeRoute route = createRoute(node);
    // handle singular nodes
    if (node.outDegree() == 0) {
      placePorts(node, side, route);
      return route;
    }

    // outgoing edge setup
    NodeComparator comparator = node.getGraph();
    // Without a row provider every child reports row 0, so all children share one row and the
    // row-change branches never run.
    EdgeMap2 indexer = comparator.getDataProvider(ROW_INDEX_KEY);
    if (indexer == null) {
      indexer = new ZeroRowIndexer();
    }

    // sort the outgoing edges by the row index of their targets
    node.sortOutEdges(new RowIndexComparator(indexer));
    // Shifts the parent route by minus its max Y minus SPACING. For example, a max Y of 40 and a
    // SPACING of 10 give a shift of -50, putting its bottom at -SPACING above the rows that start
    // at 0.
    route.moveY(-route.getMaxY() - SPACING);

    // Starting at the lowest double lets the first Math.max take the first child's value.
    double maxRowEdge = -Double.MAX_VALUE;
    // The first sorted target has the smallest row.
    int currentRow = indexer.asInt(node.firstOutEdge().target());
    // upperBound collects the outline of children already placed in the current row; rowTop is the
    // line the row is placed below.
    Interval upperBound = this.emptyBounds(0.0d);
    Interval rowTop = this.emptyBounds(0.0d);

    // arrange children
    EdgeRoute first = null;
    EdgeRoute last = null;
    NodeStack pendingNodes = new NodeStack(node.successors());
    // This is the largest upper extent among children of the first row; it is recomputed at each
    // row change.
    double currentRowHeight = maxRowExtent(pendingNodes, currentRow, indexer);
    for (EdgeCursor ec = node.outEdges((Edge) null); ec.ok(); ec.next()) {
      Node child = ec.edge().target();
      int row = indexer.asInt(child);
      // For a new row, rowTop drops to SPACING below the lowest child so far, and upperBound
      // resets so the row starts again from the left.
      if (row > currentRow) {
        // top position for next row
        rowTop = this.emptyBounds(maxRowEdge + SPACING);
        upperBound = this.emptyBounds(0.0d);

        // the next row's height
        currentRowHeight = maxRowExtent(pendingNodes, row, indexer);
      }
      currentRow = row;

      EdgeRoute childRoute = this.getRoute(child);
      if (first == null) {
        first = childRoute;
      }
      last = childRoute;

      // place this child within its row
      childRoute.placeBelow(rowTop, SPACING + (currentRowHeight - extentOf(childRoute, true)));
      // The offset passed to placeBelow adds the row's largest upper extent minus this child's
      // own. For example, a row height of 30 and a child extent of 10 give SPACING + 20, so
      // children with less space above their node are pushed further down.
      double bottom = childRoute.getConnectorY();
      childRoute.addSegment(childRoute.getConnectorX(), 0.0d, childRoute.getConnectorX(), bottom);

      // A grown copy is used so upperBound itself stays unwidened while the child is kept at least
      // SPACING clear of its siblings.
      Interval forbidden = upperBound.copy(false, false);
      forbidden.extend(SPACING, SPACING, true);
      childRoute.placeRightOf(forbidden, SPACING);

      // Recording the connector and merging the outline makes the next sibling in the row be
      // placed right of this one.
      upperBound.add(0.0d, bottom, childRoute.getConnectorX());
      childRoute.mergeInto(upperBound);
      childRoute.updateBounds();

      // Tracks the lowest bottom over all rows so far, not just the current one.
      maxRowEdge = Math.max(maxRowEdge, childRoute.getMaxY());
    }
    // The style is applied and bounds refreshed before the second pass, so getHeight below
    // includes every child.
    this.edgeStyle.apply(route, MARGIN, SPACING);
    route.updateBounds();

    // add the edges towards the individual child roots
    maxRowEdge = -Double.MAX_VALUE;
    // Resets to the same starting row so row changes fall on the same edges as in the first pass.
    currentRow = indexer.asInt(node.firstOutEdge().target());
    upperBound = this.emptyBounds(0.0d);
    double effectiveNodeExtent = extentOf(route, false);
    double effectiveChildExtent = extentOf(route, true);
    // For example, a height of 200 with 20 above the node and 30 below it leaves 150.
    double externalChildSpace = route.getHeight() - effectiveChildExtent - effectiveNodeExtent;
    // upperBound is still at 0 here, so with the numbers above and SPACING 10 the node anchor Y is
    // -75 - 30 - 10 = -115.
    PortPathFactory.PortAnchor edgeNodeAnchor = new PortPathFactory.PortAnchor(new Point(
        0.0d,
        upperBound.getValue() - (0.5d * externalChildSpace) - effectiveNodeExtent - SPACING));
    PortPathFactory.PortAnchor edgeSourceAnchor = new PortPathFactory.PortAnchor(
        new Point(0.0d, upperBound.getValue()));
    // X lies halfway between 0 and the first child's left edge.
    PortPathFactory.PortAnchor edgeTargetAnchor = new PortPathFactory.PortAnchor(
        new Point(first.getMinX() / 2.0d, 0.0d));
    for (EdgeCursor ec = node.outEdges((Edge) null); ec.ok(); ec.next()) {
      Edge link = ec.edge();
      Node child = link.target();
      EdgeRoute childRoute = this.getRoute(child);

      // let incoming edges start at a lower point if the corresponding node is on a lower row
      int row = indexer.asInt(child);
      // When the row increases, edges start SPACING below the lowest child seen so far in this
      // pass.
      if (row > currentRow) {
        edgeSourceAnchor = new PortPathFactory.PortAnchor(
            new Point(0.0d, upperBound.getValue() + maxRowEdge + SPACING));
        currentRow = row;
      }

      // Every edge gets the same three anchors in this order, which the segment and bend calls
      // that follow refer to.
      PortPathFactory.SegmentBuilder segmentBuilder = this.createSegmentBuilder(link, childRoute);
      segmentBuilder.addAnchor(edgeSourceAnchor);
      segmentBuilder.addAnchor(edgeTargetAnchor);
      segmentBuilder.addAnchor(edgeNodeAnchor);
      segmentBuilder.addSegment(1);
      segmentBuilder.addBend(2);
      segmentBuilder.addSegment(3);
      segmentBuilder.build();

      maxRowEdge = Math.max(maxRowEdge, childRoute.getMaxY());
    }
    route.addMargin(MARGIN);
    if (first != null) {
      // The connector spans the route and the connectors of the first and last children, at the
      // first child's connector Y.
      Interval bounds = new Interval(
          Math.min(route.getMinX(), first.getConnectorX()),
          Math.max(route.getMaxX(), last.getConnectorX()),
          first.getConnectorY());
      route.setConnector(bounds);
    }

    this.placePorts(node, side, route);
    return route;
  }

  /**
   * Returns the largest upper extent among siblings in the given row, or 0 if none match. It scans
   * all siblings on each call and builds each route from the stored results.
   */
  private double maxRowExtent(final NodeStack siblings, final int row, final EdgeMap2 indexer) {
    double maxExtent = 0.0d;
    for (NodeCursor nc = siblings.cursor(); nc.ok(); nc.next()) {
      Node n = nc.node();
      if (indexer.asInt(n) == row) {
        final EdgeRoute route = new EdgeRoute(
            this.context,
            (RoutingStrategy.RoutingResult) secondaryMap.getObject(n));
        double edgeExtent = extentOf(route, true);
        maxExtent = Math.max(maxExtent, edgeExtent);
      }
    }
    return maxExtent;
  }

  /**
   * The external case gives the space above the node inside the route, the internal case the space
   * below it. For example, a route Y range of 0..100 with node bounds 20..70 gives 20 and 30.
   */
  private double extentOf(final EdgeRoute route, final boolean external) {
    if (external) {
      return route.getBounds().getMinY() - route.getMinY();
    } else {
      return route.getMaxY() - route.getBounds().getMaxY();
    }
  }

  /**
   * Spans all doubles, so it constrains nothing horizontally, at the given coordinate.
   */
  private Interval emptyBounds(final double sourceCoord) {
    return new Interval(-Double.MAX_VALUE, Double.MAX_VALUE, sourceCoord);
  }

  @Override
  public Comparator<Object> getComparator() {
    return new PositionComparator(this);
  }

  /**
   * Fallback provider that reports row 0 for every object.
   */
  private static final class ZeroRowIndexer extends DataProvider {
    @Override
    public int asInt(final Object dp) {
      return 0;
    }
  }

  /**
   * Orders edges by their target's row, ascending; equal rows compare as 0.
   */
  private static final class RowIndexComparator implements Comparator<Object> {
    private final EdgeMap2 rowIndexer;

    public RowIndexComparator(final EdgeMap2 rowIndexer) {
      this.rowIndexer = rowIndexer;
    }

    @Override
    public final int compare(final Object obj1, final Object obj2) {
      Node n1 = ((Edge) obj1).target();
      Node n2 = ((Edge) obj2).target();
      int row1 = this.rowIndexer.asInt(n1);
      int row2 = this.rowIndexer.asInt(n2);
      if (row1 == row2) {
        return 0;
      }
      return row1 < row2 ? -1 : 1;
    }
  }

  /**
   * Orders edges by target row and, within a row, by the X of the aligned center of each target.
   */
  private static final class PositionComparator implements Comparator<Object> {
    private final RowLayouter layouter;

    public PositionComparator(final RowLayouter layouter) {
      this.layouter = layouter;
    }

    @Override
    public final int compare(final Object obj1, final Object obj2) {
      Node n1 = ((Edge) obj1).target();
      Node n2 = ((Edge) obj2).target();

      NodeComparator comparator = n1.getGraph();
      // The provider is looked up on every comparison, with the same row-0 fallback as layoutNode.
      EdgeMap2 rows = comparator.getDataProvider(ROW_INDEX_KEY);
      if (rows == null) {
        rows = new ZeroRowIndexer();
      }
      int row1 = rows.asInt(n1);
      int row2 = rows.asInt(n2);
      if (row1 == row2) {
        // Requires the graph to be GraphData, or the cast throws ClassCastException.
        GraphData gdp = (GraphData) comparator;

        Point p1 = project(
            this.layouter.context,
            new Point(gdp.getCenterX(n1), (gdp.getCenterY(n1))));
        Point p2 = project(
            this.layouter.context,
            new Point(gdp.getCenterX(n2), (gdp.getCenterY(n2))));

        return Double.compare(p1.x, p2.x);
      }
      return row1 < row2 ? -1 : 1;
    }
  }

  /**
   * Roots with no incoming edge are left untouched. Otherwise turns are chosen by the requested
   * side and the parent's port side, and combinations not listed add no turn. The connector is
   * refreshed afterwards.
   */
  private void placePorts(Node parent, PortSide requested, EdgeRoute route) {
    if (parent.firstInEdge() == null) {
      return;
    }

    final PortLocation source = getPortLocation(parent);
    final PortPathFactory.OrientedPathBuilder pathBuilder = createBuilder(parent, route);

    switch (requested) {
    case NORTH:
      switch (source.getSide()) {
      case NORTH:
        pathBuilder.turnNorth(0, true);
        break;
      case SOUTH:
        pathBuilder.turnSouth(0, true);
        break;
      case WEST:
        pathBuilder.turnWest(0, true);
        pathBuilder.turnNorth(1, true);
        break;
      default:
        break;
      }
      break;

    case EAST:
      switch (source.getSide()) {
      case EAST:
        pathBuilder.turnEast(0, true);
        break;
      case SOUTH:
        pathBuilder.turnSouth(0, true);
        pathBuilder.turnEast(0, true);
        break;
      case WEST:
        pathBuilder.turnWest(0, true);
        break;
      default:
        break;
      }
      break;

    case SOUTH:
      switch (source.getSide()) {
      case NORTH:
        pathBuilder.turnNorth(0, true);
        pathBuilder.turnWest(1, true);
        break;
      case SOUTH:
        pathBuilder.turnSouth(0, true);
        pathBuilder.turnEast(1, true);
        break;
      case WEST:
        pathBuilder.turnWest(1, true);
        break;
      default:
        pathBuilder.turnEast(1, true);
        break;
      }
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
        break;
      default:
        break;
      }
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
}
