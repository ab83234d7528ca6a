/*
 * Stage that, after its successor ran, moves each node marked under ROUTE_KEY to the free spot
 * nearest to where it starts (its own center from the sketch, or the barycenter of its neighbours)
 * on a grid of the spacing, so that it keeps at least the spacing to every other node, and then
 * reroutes the edges at the moved nodes: straight lines, or orthogonal routes (with compact routes
 * one corner per step, else routes around the other nodes). The search stops when the time limit
 * is used up; nodes not reached by then stay where they are.
 */
package com.syvoto.layout.routing;

import com.syvoto.geom.Bounds2;
import com.syvoto.geom.Edge;
import com.syvoto.geom.EdgeCursor;
import com.syvoto.geom.EdgeMap;
import com.syvoto.geom.EdgeMap2;
import com.syvoto.geom.LabelMapFactory;
import com.syvoto.geom.Node;
import com.syvoto.geom.NodeCursor;
import com.syvoto.geom.Point;
import com.syvoto.geom.TypedKey;
import com.syvoto.layout.core.BoundingBox;
import com.syvoto.layout.core.GraphData;
import com.syvoto.layout.core.LayoutHost;
import com.syvoto.layout.core.LayoutStage;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class EdgeRouter extends LayoutStage {
  /**
   * Node key: true for the nodes this stage moves.
   */
  public static final TypedKey<Boolean> ROUTE_KEY = new TypedKey<Boolean>(EdgeRouter.class, "RouteNodesDpKey");

  /**
   * Upper bound on search rings: ring r holds the grid cells whose larger axis offset from the
   * start cell is exactly r, so a node with no usable cell within 999 cells is left where it is.
   */
  private static final int MAX_RINGS = 1000;

  /**
   * Milliseconds, compared with the time elapsed since visitGraph started; the default never stops
   * the search.
   */
  private long timeLimit = Long.MAX_VALUE;
  private Initialization initialization = Initialization.FROM_SKETCH;
  /**
   * Both the gap kept between nodes and the grid step; 0 keeps no gap and falls back to a step of
   * 1.
   */
  private int spacing = 10;
  private GroupingMode groupingMode = GroupingMode.SINGLE;
  private RoutingStyle routingStyle = RoutingStyle.STRAIGHTLINE;
  private boolean compactRoutes = true;

  public EdgeRouter(LayoutHost next) {
    super(next);
  }

  public void setTimeLimit(long timeLimit) {
    this.timeLimit = timeLimit;
  }

  public void setInitialization(Initialization initialization) {
    this.initialization = initialization;
  }

  public void setSpacing(int spacing) {
    if (spacing < 0) {
      throw new IllegalArgumentException("Negative spacing: " + spacing);
    }
    this.spacing = spacing;
  }

  public void setGroupingMode(GroupingMode groupingMode) {
    this.groupingMode = groupingMode;
  }

  public void setRoutingStyle(RoutingStyle routingStyle) {
    this.routingStyle = routingStyle;
  }

  public void setCompactRoutes(boolean compactRoutes) {
    this.compactRoutes = compactRoutes;
  }

  @Override
  public void visitGraph(GraphData graph) {
    // The successor runs first, so nodes are placed on its result.
    notifyNext(graph);
    long start = System.currentTimeMillis();
    EdgeMap2 marks = graph.getDataProvider(ROUTE_KEY);
    // Without a mark map no node moves and no edge is touched.
    if (marks == null) {
      return;
    }
    List<Node> marked = new ArrayList<Node>();
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      if (marks.asBoolean(nc.node())) {
        marked.add(nc.node());
      }
    }
    // Marked nodes that do not count as obstacles yet; empty under SINGLE.
    Set<Node> lifted = new HashSet<Node>();
    if (groupingMode == GroupingMode.ALL) {
      lifted.addAll(marked);
    }
    List<Node> moved = new ArrayList<Node>();
    for (Node node : marked) {
      // Checked before each node, so one placement can run past the limit; later nodes keep their
      // positions.
      if (System.currentTimeMillis() - start > timeLimit) {
        break;
      }
      if (place(graph, node, lifted)) {
        moved.add(node);
      }
      // Once handled, the node blocks the nodes placed after it, whether it moved or not.
      lifted.remove(node);
    }
    routeEdges(graph, moved);
  }

  /**
   * Moves the node to the nearest free grid point; returns whether it moved.
   */
  private boolean place(GraphData graph, Node node, Set<Node> lifted) {
    // Grid step; at least 1 so the divisions below never divide by zero.
    double res = Math.max(1, spacing);
    BoundingBox box = graph.getLayout(node);
    ObstacleMap obstacles = new ObstacleMap();
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      Node other = nc.node();
      if (other != node && !lifted.contains(other)) {
        BoundingBox b = graph.getLayout(other);
        obstacles.outerBoxes.add(new Bounds2(b.getX(), b.getY(), b.getWidth(), b.getHeight()));
      }
    }
    obstacles.expandBoxes(new Bounds2(0, 0, box.getWidth() + 2 * spacing, box.getHeight() + 2 * spacing), res);

    Point origin = graph.getCenter(node);
    // Averages the centers at the far end of each edge, so a neighbour joined by two edges counts
    // twice; e.g. neighbours at (0,0) and (40,20) give (20,10). A node without edges keeps its own
    // center.
    if (initialization == Initialization.BARYCENTER && node.degree() > 0) {
      double x = 0;
      double y = 0;
      for (EdgeCursor ec = node.edges(); ec.ok(); ec.next()) {
        Node other = ec.edge().opposite(node);
        x += graph.getCenterX(other);
        y += graph.getCenterY(other);
      }
      origin = new Point(x / node.degree(), y / node.degree());
    }
    // Nearest grid cell; with origin (23,7) and step 10 this is cell (2,1).
    int gx = (int) Math.round(origin.getX() / res);
    int gy = (int) Math.round(origin.getY() / res);
    for (int ring = 0; ring < MAX_RINGS; ring++) {
      Point best = null;
      double bestDistance = Double.MAX_VALUE;
      for (int dx = -ring; dx <= ring; dx++) {
        for (int dy = -ring; dy <= ring; dy++) {
          // Only the border cells of the ring are tested, since inner cells were tested in earlier
          // rings; a cell is a candidate only where containsPoint, given grid indices and not
          // coordinates, returns true.
          if (Math.max(Math.abs(dx), Math.abs(dy)) != ring || !obstacles.containsPoint(new Point(gx + dx, gy + dy))) {
            continue;
          }
          // Picks the border cell nearest to the origin in straight-line distance; on ties the
          // first one found (smaller dx, then smaller dy) stays.
          double distance = Point.distance(origin, new Point((gx + dx) * res, (gy + dy) * res));
          if (distance < bestDistance) {
            bestDistance = distance;
            best = new Point((gx + dx) * res, (gy + dy) * res);
          }
        }
      }
      if (best != null) {
        // A sketched node whose own cell is usable and that keeps the spacing stays exactly where
        // it is, unsnapped, and its edges are not rerouted; with BARYCENTER even ring 0 moves the
        // node.
        if (ring == 0 && initialization == Initialization.FROM_SKETCH && !overlaps(graph, node, lifted)) {
          return false;
        }
        graph.setCenter(node, best);
        return true;
      }
    }
    return false;
  }

  private boolean overlaps(GraphData graph, Node node, Set<Node> lifted) {
    BoundingBox a = graph.getLayout(node);
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      Node other = nc.node();
      if (other == node || lifted.contains(other)) {
        continue;
      }
      BoundingBox b = graph.getLayout(other);
      // Strict comparisons: boxes exactly spacing apart do not overlap. Example: a at x 0, width
      // 10, b at x 20, spacing 10: 20 < 0+10+10 fails.
      if (a.getX() < b.getX() + b.getWidth() + spacing && b.getX() < a.getX() + a.getWidth() + spacing
          && a.getY() < b.getY() + b.getHeight() + spacing && b.getY() < a.getY() + a.getHeight() + spacing) {
        return true;
      }
    }
    return false;
  }

  private void routeEdges(GraphData graph, List<Node> moved) {
    if (moved.isEmpty()) {
      return;
    }
    EdgeMap selection = LabelMapFactory.newEdgeMap();
    for (Node node : moved) {
      for (EdgeCursor ec = node.edges(); ec.ok(); ec.next()) {
        Edge edge = ec.edge();
        // Every edge at a moved node is selected and loses its bends and port offsets; an edge
        // between two moved nodes is handled twice with the same result.
        selection.setBoolean(edge, true);
        graph.getBends(edge).clear();
        graph.setSourcePoint(edge, Point.ORIGIN);
        graph.setTargetPoint(edge, Point.ORIGIN);
      }
    }
    // STRAIGHTLINE ends here, with the cleared edges left straight.
    if (routingStyle != RoutingStyle.ORTHOGONAL) {
      return;
    }
    // Any map already under HELPER_KEY is saved and put back in the finally block, even if routing
    // throws, so only the selected edges are changed meanwhile.
    EdgeMap2 previous = graph.getDataProvider(OrthogonalHelper.HELPER_KEY);
    graph.addDataProvider(OrthogonalHelper.HELPER_KEY, selection);
    try {
      if (compactRoutes) {
        // With bends cleared, each path is just source to target, so the helper adds at most one
        // corner per edge.
        new OrthogonalHelper().apply(graph);
      } else {
        OrthogonalRouter router = new OrthogonalRouter();
        // The router reads the same selection through HELPER_KEY.
        router.setSelectionKey(OrthogonalHelper.HELPER_KEY);
        router.route(graph);
      }
    } finally {
      graph.removeDataProvider(OrthogonalHelper.HELPER_KEY);
      if (previous != null) {
        graph.addDataProvider(OrthogonalHelper.HELPER_KEY, previous);
      }
    }
  }
}
