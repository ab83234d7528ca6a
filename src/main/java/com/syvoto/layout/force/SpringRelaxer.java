/*
 * Removes overlaps left after the downstream stage by rerouting. After delegating, it inflates
 * every node's bounds by half the node radius, sweeps the boxes for pairwise intersections, and
 * marks each movable node involved. The marked nodes are published under the router key. An edge
 * router, limited to whatever remains of the time budget, then runs in straight-line mode starting
 * from the current sketch. Any priority map is detached for the run and put back afterwards, and
 * the router key is removed again, so the graph's maps end as they began.
 */
package com.syvoto.layout.force;

import com.syvoto.layout.core.GraphData;
import com.syvoto.layout.core.GraphKeys;
import com.syvoto.layout.core.LayoutHost;
import com.syvoto.layout.core.LayoutStage;
import com.syvoto.layout.routing.EdgeRouter;
import com.syvoto.layout.routing.GroupingMode;
import com.syvoto.layout.routing.Initialization;
import com.syvoto.layout.routing.RoutingStyle;
import com.syvoto.geom.Bounds2;
import com.syvoto.geom.CoordinateList;
import com.syvoto.geom.DataMap;
import com.syvoto.geom.EdgeMap2;
import com.syvoto.geom.ElementBuffer;
import com.syvoto.geom.IntervalSweep;
import com.syvoto.geom.LabelMapFactory;
import com.syvoto.geom.Node;
import com.syvoto.geom.NodeCursor;
import com.syvoto.geom.Point;
import com.syvoto.geom.RectItem;

/**
 * Finds movable nodes whose bounds, enlarged by half the node radius,
 * overlap other nodes and hands them to an edge router run within
 * the remaining time limit.
 */
class SpringRelaxer extends LayoutStage {
  /**
   * Half of this value is added around each node's bounds when looking
   * for overlaps; also used as the router's spacing.
   */
  private double nodeRadius;
  /**
   * Time budget in milliseconds, counted from the start time.
   */
  private long timeLimit;
  /**
   * The time the time limit is counted from.
   */
  private long startTime;
  /**
   * The subset mode; nothing is done for {@code SubsetMode.ALL}.
   */
  private byte mode;

  public SpringRelaxer(LayoutHost host) {
    super(host);
  }

  /**
   * Creates a new spring relaxer with the given settings.
   */
  static final SpringRelaxer create(LayoutHost host, double nodeRadius, long timeLimit, byte mode, long startTime) {
    SpringRelaxer spins = new SpringRelaxer(host);
    spins.setNodeRadius(nodeRadius);
    spins.setTimeLimit(timeLimit);
    spins.setMode(mode);
    spins.setStartTime(startTime);
    return spins;
  }

  public double getNodeRadius() {
    return nodeRadius;
  }

  public void setNodeRadius(double d) {
    this.nodeRadius = d;
  }

  public long getTimeLimit() {
    return timeLimit;
  }

  public void setTimeLimit(long timeLimit) {
    this.timeLimit = timeLimit;
  }

  public long getStartTime() {
    return startTime;
  }

  public void setStartTime(long startTime) {
    this.startTime = startTime;
  }

  public byte getMode() {
    return mode;
  }

  public void setMode(byte mode) {
    this.mode = mode;
  }

  /**
   * Returns true only if at least one movable node overlaps another inflated box; overlaps is
   * filled along the way through the tracker.
   */
  private boolean collectOverlaps(GraphData graph, DataMap overlaps) {
    CoordinateList boxes = new CoordinateList();
    for (NodeCursor cursor = graph.nodes(); cursor.ok(); cursor.next()) {
      Node node = cursor.node();
      boxes.add(new NodeBox(this, node, graph));
    }
    OverlapTracker tracker = new OverlapTracker(overlaps);
    IntervalSweep.sweepIntervals(boxes, tracker);
    return tracker.isChanged();
  }

  @Override
  public void visitGraph(GraphData graph) {
    notifyNext(graph);

    long now = System.currentTimeMillis();
    // Remaining budget: a limit of 2000 ms with 1500 ms already elapsed since startTime leaves tl
    // = 500; at zero or below, the stage does nothing.
    long tl = this.timeLimit - (now - startTime);
    // The stage is skipped for SubsetMode.ALL, when no movable map exists, or when the budget is
    // used up.
    if (this.mode != (byte) SubsetMode.ALL.getValue() && graph.getDataProvider(Constants.MOVABLE_KEY) != null && tl > 0L) {
      DataMap overlaps = LabelMapFactory.newNodeMap();
      if (!collectOverlaps(graph, overlaps)) {
        // no movable node overlaps
        return;
      }

      graph.addDataProvider(EdgeRouter.ROUTE_KEY, overlaps);

      ElementBuffer lock = new ElementBuffer(graph);

      EdgeMap2 oldPrioMap = graph.getDataProvider(GraphKeys.PRIOR_MAP);
      if (oldPrioMap != null) {
        // removed during the routing and restored afterwards
        graph.removeDataProvider(GraphKeys.PRIOR_MAP);
      }

      EdgeRouter router = new EdgeRouter((LayoutHost) null);
      router.setTimeLimit(tl);
      router.setInitialization(Initialization.FROM_SKETCH);
      // Spacing is rounded up, so a node radius of 7.2 gives a spacing of 8.
      router.setSpacing((int) Math.ceil(getNodeRadius()));
      router.setGroupingMode(GroupingMode.SINGLE);
      router.setRoutingStyle(RoutingStyle.STRAIGHTLINE);
      router.setCompactRoutes(false);
      router.visitGraph(graph);

      if (oldPrioMap != null) {
        graph.addDataProvider(GraphKeys.PRIOR_MAP, oldPrioMap);
      }

      // Removing the route key keeps later stages from seeing this stage's overlap marks.
      graph.removeDataProvider(EdgeRouter.ROUTE_KEY);
      lock.flush();
    }
  }

  private static class OverlapTracker implements IntervalSweep.IntervalVisitor {
    private boolean changed;
    private final DataMap overlaps;

    OverlapTracker(DataMap overlaps) {
      this.overlaps = overlaps;
    }

    public boolean isChanged() {
      return changed;
    }

    /**
     * Each reported pair is rechecked with an exact intersection test. Only movable nodes are
     * marked, so an overlap between two fixed nodes leaves changed false.
     */
    @Override
    public void visit(Object a, Object b) {
      NodeBox ba = (NodeBox) a;
      NodeBox bb = (NodeBox) b;
      if (!Bounds2.intersects(ba.getBounds(), bb.getBounds())) {
        return;
      }
      if (ba.isMovable()) {
        changed = true;
        overlaps.setBool(ba.getNode(), true);
      }
      if (bb.isMovable()) {
        changed = true;
        overlaps.setBool(bb.getNode(), true);
      }
    }
  }

  private static class NodeBox implements RectItem {
    private final Node node;
    private final Bounds2 bounds;
    private final boolean movable;
    private final SpringRelaxer owner;

    NodeBox(SpringRelaxer owner, Node node, GraphData graph) {
      this.owner = owner;
      this.node = node;
      // Example: a 40x20 node at (10,10) with nodeRadius 8 becomes a 48x28 box at (6,6).
      this.bounds = inflate(graph.getBounds(node), owner.nodeRadius * 0.5d);
      EdgeMap2 movableMap = graph.getDataProvider(Constants.MOVABLE_KEY);
      // Without a movable map, every node counts as movable.
      this.movable = movableMap == null || movableMap.asBoolean(node);
    }

    @Override
    public Bounds2 getBounds() {
      return bounds;
    }

    public boolean isMovable() {
      return movable;
    }

    public Node getNode() {
      return node;
    }

    private Bounds2 inflate(Bounds2 b, double inflation) {
      Point loc = b.getLocation();
      return new Bounds2(loc.getX() - inflation, loc.getY() - inflation, b.getWidth() + 2.0 * inflation, b.getHeight() + 2.0 * inflation);
    }
  }
}
