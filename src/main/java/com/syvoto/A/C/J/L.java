/*
 * The circular layout. It splits the graph into partitions as its grouping style says (the
 * CircularLayouter partition graph: biconnected components with the articulation points apart,
 * custom groups, or one partition per connected graph), puts the nodes of each partition on a
 * circle (RuntimeFlags with the default sequencer), arranges the partition tree around its root
 * partition without overlaps and, unless the style is BCC_ISOLATED, pulls each subtree towards its
 * parent as far as no overlap arises (OverlapRemover). Edges are drawn straight.
 *
 * The arrangement is a balloon: every partition spreads its child partitions over a share of the
 * full turn (Q.B), each child in a wedge sized by its subtree, at a distance where the disc around
 * the child's subtree fits into the wedge and stays clear of the parent's circle; the free part of
 * the turn faces the partition's own parent.
 */
package com.syvoto.A.C.J;

import com.syvoto.A.C.Q;
import com.syvoto.circular.CircularLayouter;
import com.syvoto.circular.GroupingStyle;
import com.syvoto.circular.OverlapRemover;
import com.syvoto.circular.RuntimeFlags;
import com.syvoto.geom.Edge;
import com.syvoto.geom.EdgeCursor;
import com.syvoto.geom.Node;
import com.syvoto.geom.NodeCursor;
import com.syvoto.geom.Point;
import com.syvoto.geom.SelectionHelper;
import com.syvoto.layout.core.AbstractLayoutStage;
import com.syvoto.layout.core.BoundsCalculator;
import com.syvoto.layout.core.GraphData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class L extends AbstractLayoutStage {
  /**
   * Gap kept between the circles of neighbouring partitions in the arrangement.
   */
  private static final double PARTITION_SPACING = 30;

  private final Q partitionArrangement = new Q();
  private GroupingStyle groupingStyle = GroupingStyle.BCC_COMPACT;

  /**
   * Returns the settings of the partition arrangement.
   */
  public Q ȁ() {
    return partitionArrangement;
  }

  public GroupingStyle getGroupingStyle() {
    return groupingStyle;
  }

  public void setGroupingStyle(GroupingStyle style) {
    if (style == null) {
      throw new IllegalArgumentException("No grouping style");
    }
    this.groupingStyle = style;
  }

  @Override
  public void doLayoutCore(GraphData graph) {
    if (graph.isEmpty()) {
      return;
    }
    CircularLayouter partitions = new CircularLayouter(graph);
    partitions.setGroupingMode(groupingMode(graph));

    Map<Node, Node> partitionOf = new HashMap<Node, Node>();
    Map<Node, List<Node>> members = new HashMap<Node, List<Node>>();
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      Node p = partitions.getRepresentative(nc.node());
      partitionOf.put(nc.node(), p);
      members.computeIfAbsent(p, k -> new ArrayList<Node>()).add(nc.node());
    }

    // each partition on a circle around the origin; the partition node gets the circle's box
    Map<Node, Point> offsets = new HashMap<Node, Point>();
    RuntimeFlags circle = new RuntimeFlags();
    for (NodeCursor pc = partitions.nodes(); pc.ok(); pc.next()) {
      Node p = pc.node();
      List<Node> nodes = members.get(p);
      double radius = 0;
      if (nodes.size() > 1) {
        partitions.placeNode(p);
        circle.doLayoutCore(graph);
        partitions.endPlacement();
        radius = circle.getComputedRadius();
      }
      double extent = 0;
      for (Node n : nodes) {
        offsets.put(n, nodes.size() > 1 ? graph.getCenter(n) : Point.ORIGIN);
        extent = Math.max(extent, halfDiagonal(graph, n));
      }
      partitions.setSize(p, 2 * (radius + extent), 2 * (radius + extent));
    }
    partitions.finish();

    arrange(graph, partitions, partitionOf, members, offsets);
    if (groupingStyle != GroupingStyle.BCC_ISOLATED && partitions.nodeCount() > 1
        && partitions.edgeCount() == partitions.nodeCount() - 1) {
      partitions.addDataProvider(OverlapRemover.NODE_SHAPE_KEY, SelectionHelper.constant(Integer.valueOf(1)));
      new OverlapRemover().doLayoutCore(partitions);
      partitions.removeDataProvider(OverlapRemover.NODE_SHAPE_KEY);
    }

    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      Node n = nc.node();
      Node p = partitionOf.get(n);
      Point offset = offsets.get(n);
      graph.setCenterXY(n, partitions.getCenterX(p) + offset.x, partitions.getCenterY(p) + offset.y);
    }
    BoundsCalculator.update(graph, true);
  }

  private byte groupingMode(GraphData graph) {
    switch (groupingStyle) {
      case BCC_COMPACT:
      case BCC_ISOLATED:
        return CircularLayouter.MODE_DERIVED;
      case CUSTOM_GROUPS:
        return graph.getDataProvider(CircularLayouter.groupsDpKey) != null
            ? CircularLayouter.MODE_FROM_DATA : CircularLayouter.MODE_NONE;
      default:
        return CircularLayouter.MODE_NONE;
    }
  }

  private static double halfDiagonal(GraphData graph, Node n) {
    double w = graph.getWidth(n);
    double h = graph.getHeight(n);
    return Math.sqrt(w * w + h * h) / 2;
  }

  /**
   * Places the partition nodes as balloons, each tree of the partition forest from its root (the
   * partition graph's root first), the trees side by side.
   */
  private void arrange(GraphData graph, CircularLayouter partitions, Map<Node, Node> partitionOf,
      Map<Node, List<Node>> members, Map<Node, Point> offsets) {
    // for each tree edge parent -> child: the parent's nodes linked to the child and the child's
    // nodes linked to the parent
    Map<Node, List<Node>> parentSide = new HashMap<Node, List<Node>>();
    Map<Node, List<Node>> childSide = new HashMap<Node, List<Node>>();
    for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
      Edge e = ec.edge();
      Node ps = partitionOf.get(e.source());
      Node pt = partitionOf.get(e.target());
      if (ps != pt && ps.getEdgeTo(pt) != null) {
        parentSide.computeIfAbsent(pt, k -> new ArrayList<Node>()).add(e.source());
        childSide.computeIfAbsent(pt, k -> new ArrayList<Node>()).add(e.target());
      } else if (ps != pt && pt.getEdgeTo(ps) != null) {
        parentSide.computeIfAbsent(ps, k -> new ArrayList<Node>()).add(e.target());
        childSide.computeIfAbsent(ps, k -> new ArrayList<Node>()).add(e.source());
      }
    }
    List<Node> roots = new ArrayList<Node>();
    if (partitions.getRoot() != null) {
      roots.add(partitions.getRoot());
    }
    for (NodeCursor pc = partitions.nodes(); pc.ok(); pc.next()) {
      if (pc.node().inDegree() == 0 && pc.node() != partitions.getRoot()) {
        roots.add(pc.node());
      }
    }
    Map<Node, double[]> wedge = new HashMap<Node, double[]>();
    Map<Node, List<Node>> children = new HashMap<Node, List<Node>>();
    double x = 0;
    for (Node root : roots) {
      if (children.containsKey(root)) {
        continue;
      }
      double r = measure(partitions, root, children, wedge);
      partitions.setCenterXY(root, x + r, 0);
      place(partitions, root, children, wedge, members, offsets, parentSide, childSide);
      x += 2 * r + PARTITION_SPACING;
    }
  }

  /**
   * Bottom-up over the tree of root: for each child partition its wedge angle and the distance of
   * its center from its parent's center (in wedge, as {angle, distance, subtree radius}); returns
   * the radius of the disc around root that holds its whole tree. The children of each partition
   * (the targets of its out-edges not met before in a breadth-first walk from root) go into
   * children.
   */
  private double measure(CircularLayouter partitions, Node root, Map<Node, List<Node>> children,
      Map<Node, double[]> wedge) {
    List<Node> order = new ArrayList<Node>();
    order.add(root);
    children.put(root, new ArrayList<Node>());
    for (int i = 0; i < order.size(); i++) {
      for (EdgeCursor ec = order.get(i).outEdges(); ec.ok(); ec.next()) {
        Node c = ec.edge().target();
        if (!children.containsKey(c)) {
          children.put(c, new ArrayList<Node>());
          children.get(order.get(i)).add(c);
          order.add(c);
        }
      }
    }
    double share = partitionArrangement.getTurnShare() * 2 * Math.PI;
    Map<Node, Double> subtree = new HashMap<Node, Double>();
    for (int i = order.size() - 1; i >= 0; i--) {
      Node p = order.get(i);
      double r = partitions.getWidth(p) / 2;
      double total = 0;
      for (Node c : children.get(p)) {
        total += subtree.get(c) + PARTITION_SPACING / 2;
      }
      double big = r;
      for (Node c : children.get(p)) {
        double rc = subtree.get(c);
        double angle = share * (rc + PARTITION_SPACING / 2) / total;
        double distance = Math.max(r + rc + PARTITION_SPACING,
            (rc + PARTITION_SPACING / 2) / Math.sin(Math.min(angle / 2, Math.PI / 2)));
        wedge.put(c, new double[] {angle, distance, rc});
        big = Math.max(big, distance + rc);
      }
      subtree.put(p, big);
    }
    return subtree.get(root);
  }

  /**
   * Top-down from root, whose center is set: sets the centers of the other partitions and turns
   * each child partition's circle so that its nodes linked to the parent face the parent. The
   * children of a partition follow each other around it, starting after the free part of the
   * turn, which faces the parent (for root: the first child is centered on its attachment angle).
   */
  private void place(CircularLayouter partitions, Node root, Map<Node, List<Node>> tree,
      Map<Node, double[]> wedge, Map<Node, List<Node>> members, Map<Node, Point> offsets,
      Map<Node, List<Node>> parentSide, Map<Node, List<Node>> childSide) {
    boolean sizeOrder = partitionArrangement.getChildOrder().isSizeOrder();
    double gap = (1 - partitionArrangement.getTurnShare()) * 2 * Math.PI;
    List<Node> queue = new ArrayList<Node>();
    Map<Node, Double> towardsParent = new HashMap<Node, Double>();
    queue.add(root);
    for (int i = 0; i < queue.size(); i++) {
      Node p = queue.get(i);
      List<Node> children = new ArrayList<Node>(tree.get(p));
      if (children.isEmpty()) {
        continue;
      }
      Map<Node, Double> attach = new HashMap<Node, Double>();
      for (Node c : children) {
        double a = angleOf(parentSide.get(c), offsets);
        attach.put(c, Double.isNaN(a) ? 0 : a);
      }
      Double back = towardsParent.get(p);
      double start = back == null ? 0 : back + gap / 2;
      if (sizeOrder) {
        children.sort((a, b) -> Double.compare(wedge.get(b)[2], wedge.get(a)[2]));
      } else {
        final double from = start;
        children.sort((a, b) -> Double.compare(turn(attach.get(a) - from), turn(attach.get(b) - from)));
        if (back == null) {
          start = attach.get(children.get(0)) - wedge.get(children.get(0))[0] / 2;
        }
      }
      for (Node c : children) {
        double[] w = wedge.get(c);
        double theta = start + w[0] / 2;
        partitions.setCenterXY(c, partitions.getCenterX(p) + w[1] * Math.cos(theta),
            partitions.getCenterY(p) + w[1] * Math.sin(theta));
        double facing = angleOf(childSide.get(c), offsets);
        if (!Double.isNaN(facing)) {
          rotate(members.get(c), offsets, theta + Math.PI - facing);
        }
        towardsParent.put(c, theta + Math.PI);
        start += w[0];
        queue.add(c);
      }
    }
  }

  /**
   * The direction of the summed offsets of the nodes, NaN if there are none or they sum to 0.
   */
  private static double angleOf(List<Node> nodes, Map<Node, Point> offsets) {
    double x = 0;
    double y = 0;
    if (nodes != null) {
      for (Node n : nodes) {
        x += offsets.get(n).x;
        y += offsets.get(n).y;
      }
    }
    return Math.abs(x) < 1e-9 && Math.abs(y) < 1e-9 ? Double.NaN : Math.atan2(y, x);
  }

  private static void rotate(List<Node> nodes, Map<Node, Point> offsets, double angle) {
    double cos = Math.cos(angle);
    double sin = Math.sin(angle);
    for (Node n : nodes) {
      Point o = offsets.get(n);
      offsets.put(n, new Point(o.x * cos - o.y * sin, o.x * sin + o.y * cos));
    }
  }

  /**
   * The angle moved into [0, 2π).
   */
  private static double turn(double angle) {
    double t = angle % (2 * Math.PI);
    return t < 0 ? t + 2 * Math.PI : t;
  }
}
