/*
 * Runs the cost-driven path search of the orthogonal edge router over the cells of the partition.
 * The constructor lets the partition visitors (obstacles, label boxes, fixed edge runs) attach
 * their data to the cells and tells every penalty calculator the layout context. route(edge) then
 * searches, from the cells next to the source box to the cells next to the target box, the
 * cheapest chain of cells: each step costs its length, a bend costs the bend cost, a cell inside a
 * node box costs a large fixed amount, and the penalty calculators add their costs. The result
 * runs from a point on the source border through the cell centers where it bends to a point on the
 * target border.
 */
package com.syvoto.layout.portgroups;

import com.syvoto.geom.Bounds2;
import com.syvoto.geom.Edge;
import com.syvoto.geom.EdgeList;
import com.syvoto.geom.Point;
import com.syvoto.layout.core.GraphData;
import com.syvoto.layout.core.LabelSide;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Cell-based shortest path search for orthogonal edge routes.
 */
public class PathSearch {

  /**
   * The cost of stepping into a cell that lies inside a node box.
   */
  private static final double NODE_CROSSING_COST = 100000.0;
  /**
   * The four step directions tried from every expanded cell; the search skips whichever one would
   * turn straight back.
   */
  private static final LabelSide[] DIRECTIONS = {LabelSide.up, LabelSide.right, LabelSide.down, LabelSide.left};

  private final LayoutContext context;
  private final GraphData graph;
  private final Partition partition;
  /**
   * Created once per search and shared by every route call: it keeps the outline of each edge
   * routed so far and tells its listeners of each path end that passes the cost check in enqueue.
   */
  private final LayoutGraph layoutGraph = new LayoutGraph();
  /**
   * Edges routed so far. Each penalty context gets this list as its layout. An edge is added only
   * after a route for it was found.
   */
  private final EdgeList routed = new EdgeList();
  private final List<PortHandlerBase> handlers;

  public PathSearch(LayoutContext context) {
    this.context = context;
    this.graph = context.getGraphData();
    this.partition = context.getSettings().getNodeHelper();
    // The cells get their data before the penalty calculators are created and given the context.
    prepareCells();
    // Every extra step cost, end cost and heuristic is the sum over this list, and the calculators
    // are called in this order.
    handlers = Arrays.<PortHandlerBase>asList(new BendPenalty(), new LabelPenalty(), new SourceTargetPenalty(),
        new NodeEdgePenalty(), new MinGroupDistancePenalty(), new MinEdgeDistancePenalty(), new ReentryPenalty(),
        new ParallelSegments());
    for (PortHandlerBase handler : handlers) {
      handler.setLayoutContext(context);
    }
  }

  /**
   * Each visitor first gets init with the shared sink, then a root cell over the whole partition
   * and the list of all cells. Only after that are the cells visited one by one, so anything a
   * visitor registers in the sink in the first loop is there when any cell is visited.
   */
  private void prepareCells() {
    double margin = context.getSettings().getMargin();
    LayoutSink sink = new LayoutSink(graph);
    List<RouterBase> visitors = Arrays.<RouterBase>asList(new ObstacleCollector(), new NodeLabelPenalty(), new SegmentRouter());
    List<Node> cells = partition.getCells();
    // The root cell uses a minimum distance of zero.
    Node root = new Node(partition.getBounds(), 0);
    for (RouterBase visitor : visitors) {
      visitor.init(context, sink);
      visitor.visitNode(root);
      visitor.visitNodeList(root, new ArrayList<Object>(cells));
    }
    for (Node cell : cells) {
      List<Object> near = new ArrayList<>();
      List<Object> inside = new ArrayList<>();
      List<Object> parents = new ArrayList<>();
      // The inside list holds nodes whose box shares area with the cell, so touching borders do
      // not count. The parents list holds those whose box holds the whole cell.
      for (Object o : sink.getBlockingNodes(cell)) {
        inside.add(o);
        if (graph.getBounds((com.syvoto.geom.Node) o).containsRect(cell.getBounds())) {
          parents.add(o);
        }
      }
      // Here the node box is grown by the margin. With box x 100..150 and margin 10, a cell
      // starting at x 155 counts as near, one starting at 160 does not.
      for (com.syvoto.geom.NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
        Bounds2 b = graph.getBounds(nc.node());
        Bounds2 grown = new Bounds2(b.getX() - margin, b.getY() - margin, b.getWidth() + 2 * margin, b.getHeight() + 2 * margin);
        if (LayoutSink.overlaps(grown, cell.getBounds())) {
          near.add(nc.node());
        }
      }
      cell.setData(PenaltyKeys.PATH_KEY, near);
      // The same inside list object is stored under three keys, so a change through one key shows
      // under all three.
      cell.setData(PenaltyKeys.TARGET_KEY, inside);
      cell.setData(PenaltyKeys.BLOCKING_EDGES, inside);
      cell.setData(PenaltyKeys.BLOCKING_NODES, new ArrayList<Object>());
      cell.setData(NodeDataKeys.GROUP_NODES, inside);
      cell.setData(NodeDataKeys.GROUP_PARENTS, parents);
      // The cells are visited only after their data is set, so visitors can read these lists.
      for (RouterBase visitor : visitors) {
        visitor.visit(cell);
      }
    }
    for (RouterBase visitor : visitors) {
      visitor.dispose();
    }
  }

  /**
   * Returns the points of the cheapest route of the edge, source border point first, or null when
   * no cell next to one of its ends is free.
   */
  public List<Point> route(Edge edge) {
    // Each call gets a fresh penalty context over the shared layout graph and the edges routed so
    // far.
    PenaltyContext pc = new PenaltyContext(layoutGraph, context);
    pc.setCurrentEdge(edge);
    pc.setLayout(routed);
    // The start cells are given by the node count and the target cells by the edge count. If
    // either is zero, null is returned before any calculator hears of the edge.
    if (pc.getNodeCount() == 0 || pc.getEdgeCount() == 0) {
      return null;
    }
    pc.setStartTime(System.currentTimeMillis());
    for (PortHandlerBase handler : handlers) {
      handler.setRouteContext(pc);
      handler.onInit(pc);
      handler.onRoutingStart(pc);
    }
    double bendCost = pc.getSettings().getPenaltySettings().getBendCost();
    com.syvoto.geom.Node target = edge.target();
    // Maps each target cell to the side of the target node it lies on; enqueue uses this map to
    // spot cells where a path can finish.
    Map<Node, LabelSide> targetCells = new HashMap<>();
    for (int i = 0; i < pc.getEdgeCount(); i++) {
      targetCells.put(pc.getEdgeNodeAt(i), partition.sideOf(pc.getEdgeNodeAt(i), target));
    }
    Point goal = graph.getCenter(target);

    DistanceQueue queue = new DistanceQueue();
    // Per cell, the lowest cost so far for each arrival direction, indexed by the direction's
    // code.
    Map<Node, double[]> best = new HashMap<>();
    Set<PathEnd> terminals = new HashSet<>();
    for (int i = 0; i < pc.getNodeCount(); i++) {
      Node cell = pc.getNodeAt(i);
      // The side is the direction from the source to the cell. The start travels in it and enters
      // by the cell border facing the source.
      LabelSide side = partition.sideOf(cell, edge.source());
      Probe probe = borderProbe(cell, side.opposite());
      PathEnd start = new PathEnd(edge, cell, probe, side, null, null, true);
      start.setBlocked(isBlocked(cell));
      // Example: a source right border at x 100 and a free cell centered at (115, 50) give a port
      // at (100, 50) and a start cost of 15.
      double cost = distance(port(edge.source(), cell, side), center(cell)) + (start.isBlocked() ? NODE_CROSSING_COST : 0);
      enqueue(queue, best, start, cost, goal, pc, targetCells, terminals, bendCost);
    }

    PathEnd result = null;
    while (!queue.isEmpty()) {
      PathEnd end = queue.poll();
      if (end.isVisited()) {
        continue;
      }
      end.setVisited(true);
      // A terminal leaves the queue first only when its finish priority is the lowest left, and
      // then the search stops.
      if (terminals.contains(end)) {
        result = end;
        break;
      }
      for (LabelSide dir : DIRECTIONS) {
        if (dir == end.getSide().opposite()) {
          continue;
        }
        Node next = partition.getNeighbor(end.getNode(), dir);
        if (next == null) {
          continue;
        }
        // Turning back is excluded above, so any other change of direction is a ninety-degree
        // bend.
        SegmentType type = dir == end.getSide() ? SegmentType.STRAIGHT : SegmentType.BENDING;
        Probe probe = borderProbe(next, dir.opposite());
        EdgeSegment segment = new EdgeSegment(next, probe, type, end.getSide(), dir, probe);
        // Example: from center (115, 50) straight on to a free cell at (140, 50) adds 25; a bend
        // would also add the bend cost.
        double base = end.getCost() + distance(center(end.getNode()), center(next))
            + (type == SegmentType.BENDING ? bendCost : 0) + (isBlocked(next) ? NODE_CROSSING_COST : 0);
        double extra = 0;
        for (PortHandlerBase handler : handlers) {
          double[] costs = new double[1];
          // Each calculator writes its extra into a fresh one-slot array, and the extras are
          // summed.
          handler.calculateSegmentCosts(end, next, new Probe[]{probe}, new EdgeSegment[]{segment}, costs, new double[]{base});
          extra += costs[0];
        }
        PathEnd step = new PathEnd(edge, next, probe, dir, end, segment, true);
        step.setBlocked(isBlocked(next));
        enqueue(queue, best, step, base + extra, goal, pc, targetCells, terminals, bendCost);
      }
    }
    queue.clear();
    pc.setEndTime(System.currentTimeMillis());
    // Every calculator hears either that the route ended or that it was cancelled, never both.
    for (PortHandlerBase handler : handlers) {
      if (result != null) {
        handler.onRoutingEnd(pc);
      } else {
        handler.onRoutingCancelled(pc);
      }
    }
    if (result == null) {
      return null;
    }
    routed.add(edge);
    // A terminal copies the cell of the end it was made from, so the outline and the points are
    // built from that end, the last real cell.
    PathEnd last = result.getPrevious();
    layoutGraph.setOutline(edge, new Outline(last));
    return toPoints(edge, last, targetCells.get(last.getNode()));
  }

  private void enqueue(DistanceQueue queue, Map<Node, double[]> best, PathEnd end, double cost, Point goal,
                       PenaltyContext pc, Map<Node, LabelSide> targetCells, Set<PathEnd> terminals, double bendCost) {
    for (PortHandlerBase handler : handlers) {
      // Per-end costs are added before the pruning below, so they count when two arrivals are
      // compared.
      cost += handler.calculateCost(end);
    }
    int d = end.getSide().getCode();
    double[] known = best.get(end.getNode());
    if (known == null) {
      known = new double[]{Double.MAX_VALUE, Double.MAX_VALUE, Double.MAX_VALUE, Double.MAX_VALUE};
      best.put(end.getNode(), known);
    }
    // Arrivals at one cell from different directions are kept apart, because the bend cost of
    // later steps depends on the direction.
    if (cost >= known[d]) {
      return;
    }
    known[d] = cost;
    end.setCost(cost);
    end.getProbe().setDistance(cost);
    layoutGraph.fireChange(end, pc, ChangeType.ADDED);
    double heuristic = 0;
    for (PortHandlerBase handler : handlers) {
      heuristic += handler.calculateHeuristic(end);
    }
    Point c = center(end.getNode());
    // The priority adds the calculators' heuristics and the Manhattan distance from the cell
    // center to the target center.
    queue.insert(end, cost + heuristic + Math.abs(c.getX() - goal.getX()) + Math.abs(c.getY() - goal.getY()));

    LabelSide targetSide = targetCells.get(end.getNode());
    if (targetSide != null) {
      // The last step enters the target against the side the cell lies on.
      LabelSide in = targetSide.opposite();
      Point port = port(pc.getCurrentEdge().target(), end.getNode(), targetSide);
      // Example: a cell right of the target enters it moving left, so an end already moving left
      // finishes with no bend cost.
      double finish = cost + distance(c, port) + (in == end.getSide() ? 0 : bendCost);
      PathEnd terminal = new PathEnd(end.getEdge(), end.getNode(), end.getProbe(), in, end, null, true);
      terminal.setCost(finish);
      terminals.add(terminal);
      // The terminal's priority leaves out the distance-to-goal term that normal ends carry.
      queue.insert(terminal, finish + heuristic);
    }
  }

  /**
   * The points are gathered target first and then reversed. Equal points in a row are dropped, and
   * a point lying in line with the two before it replaces the middle one. For example, (100,50),
   * (115,50), (140,50) become (100,50), (140,50).
   */
  private List<Point> toPoints(Edge edge, PathEnd last, LabelSide targetSide) {
    List<Point> points = new ArrayList<>();
    points.add(port(edge.target(), last.getNode(), targetSide));
    PathEnd end = last;
    PathEnd first = last;
    for (; end != null; end = end.getPrevious()) {
      points.add(center(end.getNode()));
      first = end;
    }
    // The source side is worked out again from the first cell of the chain.
    points.add(port(edge.source(), first.getNode(), partition.sideOf(first.getNode(), edge.source())));
    java.util.Collections.reverse(points);
    List<Point> result = new ArrayList<>();
    for (Point p : points) {
      int n = result.size();
      if (n > 0 && result.get(n - 1).getX() == p.getX() && result.get(n - 1).getY() == p.getY()) {
        continue;
      }
      if (n > 1 && collinear(result.get(n - 2), result.get(n - 1), p)) {
        result.set(n - 1, p);
      } else {
        result.add(p);
      }
    }
    return result;
  }

  private static boolean collinear(Point a, Point b, Point c) {
    // Compares coordinates exactly and counts only points on one vertical or one horizontal line.
    return (a.getX() == b.getX() && b.getX() == c.getX()) || (a.getY() == b.getY() && b.getY() == c.getY());
  }

  /**
   * The point on the node border that faces the cell, on the line through the cell center.
   */
  private Point port(com.syvoto.geom.Node node, Node cell, LabelSide side) {
    // For the right side the point lies on the right border at the cell center's y; the other
    // sides work the same way.
    Bounds2 b = graph.getBounds(node);
    Point c = center(cell);
    if (side == LabelSide.right) {
      return new Point(b.getX() + b.getWidth(), c.getY());
    } else if (side == LabelSide.left) {
      return new Point(b.getX(), c.getY());
    } else if (side == LabelSide.down) {
      return new Point(c.getX(), b.getY() + b.getHeight());
    }
    return new Point(c.getX(), b.getY());
  }

  /**
   * A cell counts as blocked when its center lies in the box of any node stored under the target
   * key for that cell.
   */
  private boolean isBlocked(Node cell) {
    Point c = center(cell);
    for (Object o : (List<?>) cell.getData(PenaltyKeys.TARGET_KEY)) {
      if (graph.getBounds((com.syvoto.geom.Node) o).contains(c.getX(), c.getY())) {
        return true;
      }
    }
    return false;
  }

  /**
   * Any side other than left, right or up gives the bottom probe.
   */
  private static Probe borderProbe(Node cell, LabelSide side) {
    if (side == LabelSide.left) {
      return cell.getProbe(Node.Side.LEFT);
    } else if (side == LabelSide.right) {
      return cell.getProbe(Node.Side.RIGHT);
    } else if (side == LabelSide.up) {
      return cell.getProbe(Node.Side.TOP);
    }
    return cell.getProbe(Node.Side.BOTTOM);
  }

  private static Point center(Node cell) {
    return new Point((cell.getMinX() + cell.getMaxX()) / 2, (cell.getMinY() + cell.getMaxY()) / 2);
  }

  /**
   * Manhattan distance, so every route cost is measured in axis-parallel lengths.
   */
  private static double distance(Point a, Point b) {
    return Math.abs(a.getX() - b.getX()) + Math.abs(a.getY() - b.getY());
  }

  /**
   * Drops the contexts of the penalty calculators at the end of a run.
   */
  public void dispose() {
    for (PortHandlerBase handler : handlers) {
      handler.reset();
    }
  }
}
