/*
 * The circular layout. It splits the graph into partitions as its grouping style says (the
 * CircularLayouter partition graph: biconnected components with the articulation points apart,
 * custom groups, or one partition per connected graph), puts the nodes of each partition on a
 * circle (RuntimeFlags with the default sequencer), arranges the partition tree around its root
 * partition without overlaps and, unless the style is BCC_ISOLATED, pulls each subtree towards its
 * parent as far as no overlap arises (OverlapRemover). Edges are drawn straight.
 *
 * The arrangement is a balloon: every partition spreads its child partitions over a share of the
 * full turn (the turn share), each child in a wedge sized by its subtree, at a distance where the disc around
 * the child's subtree fits into the wedge and stays clear of the parent's circle; the free part of
 * the turn faces the partition's own parent. The one-node partitions next to a partition (the
 * articulation points of its block) have places on its circle, between the nodes they join on the
 * block's cycles; each child turns from its wedge towards its place as far as the discs leave
 * room, and each circle turns its place for the parent towards the parent, so that the block's
 * cycles are drawn as cycles.
 */
package com.syvoto.A.C.J;

import com.syvoto.A.C.PartitionArrangement;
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
import java.util.Set;

public class CircularLayout extends AbstractLayoutStage {
  /**
   * Gap kept between the circles of neighbouring partitions in the arrangement.
   */
  private static final double PARTITION_SPACING = 30;

  private final PartitionArrangement partitionArrangement = new PartitionArrangement();
  private GroupingStyle groupingStyle = GroupingStyle.BCC_COMPACT;

  /**
   * Returns the settings of the partition arrangement.
   */
  public PartitionArrangement getPartitionArrangement() {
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
      List<Node> nodes = members.computeIfAbsent(p, k -> new ArrayList<Node>());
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
   * each child partition's circle so that its place for the parent (see slots), or else its nodes
   * linked to the parent, face the parent. The children of a partition follow each other around it
   * in the order of their places (or attachment angles), after the free part of the turn, which
   * faces the parent (for root: the first child is centered on its attachment angle). A child with
   * a place moves from its wedge towards it as far as the room that the discs need at their
   * distances (see room) lets it.
   */
  private void place(CircularLayouter partitions, Node root, Map<Node, List<Node>> tree,
      Map<Node, double[]> wedge, Map<Node, List<Node>> members, Map<Node, Point> offsets,
      Map<Node, List<Node>> parentSide, Map<Node, List<Node>> childSide) {
    boolean sizeOrder = partitionArrangement.getChildOrder().isSizeOrder();
    double share = partitionArrangement.getTurnShare() * 2 * Math.PI;
    double gap = 2 * Math.PI - share;
    List<Node> queue = new ArrayList<Node>();
    Map<Node, Double> towardsParent = new HashMap<Node, Double>();
    Map<Node, Double> slot = slots(members.get(root), tree.get(root), members, offsets);
    queue.add(root);
    for (int i = 0; i < queue.size(); i++) {
      Node p = queue.get(i);
      List<Node> children = new ArrayList<Node>(tree.get(p));
      if (children.isEmpty()) {
        continue;
      }
      Map<Node, Double> attach = new HashMap<Node, Double>();
      for (Node c : children) {
        double a = slot.containsKey(c) ? slot.get(c) : angleOf(parentSide.get(c), offsets);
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
      // the room (see room) that the children after the one at hand need
      double rest = 0;
      for (Node c : children) {
        rest += 2 * room(wedge.get(c));
      }
      double inWedge = start;
      double free = start;
      for (Node c : children) {
        double[] w = wedge.get(c);
        double half = room(w);
        rest -= 2 * half;
        double want = !sizeOrder && slot.containsKey(c)
            ? start + turn(attach.get(c) - start) : inWedge + w[0] / 2;
        double theta = Math.max(free + half, Math.min(want, start + share - rest - half));
        inWedge += w[0];
        free = theta + half;
        partitions.setCenterXY(c, partitions.getCenterX(p) + w[1] * Math.cos(theta),
            partitions.getCenterY(p) + w[1] * Math.sin(theta));
        List<Node> near = new ArrayList<Node>(tree.get(c));
        near.add(p);
        Map<Node, Double> own = slots(members.get(c), near, members, offsets);
        Double toParent = own.remove(p);
        double facing = toParent != null ? toParent : angleOf(childSide.get(c), offsets);
        double spin = Double.isNaN(facing) ? 0 : theta + Math.PI - facing;
        rotate(members.get(c), offsets, spin);
        for (Map.Entry<Node, Double> e : own.entrySet()) {
          slot.put(e.getKey(), e.getValue() + spin);
        }
        towardsParent.put(c, theta + Math.PI);
        queue.add(c);
      }
    }
  }

  /**
   * Half the angle, seen from the parent's center, of the disc around a child's subtree and half
   * the spacing at the child's distance (wedge as measure stores it).
   */
  private static double room(double[] wedge) {
    return Math.asin(Math.min(1, (wedge[2] + PARTITION_SPACING / 2) / wedge[1]));
  }

  /**
   * The places on the circle of the given nodes (a partition, as offsets has them) of those
   * partitions in near that hold one node, as the cycles of their block run: the nodes in their
   * order around the circle (a single node stands for the whole turn), and between each node and
   * the next the one-node partitions of a shortest path of them that joins the two, spread evenly
   * over the turn between the two. A partition on no such path gets no place.
   */
  private static Map<Node, Double> slots(List<Node> nodes, List<Node> near,
      Map<Node, List<Node>> members, Map<Node, Point> offsets) {
    Map<Node, Node> free = new HashMap<Node, Node>();
    for (Node q : near) {
      if (members.get(q).size() == 1) {
        free.put(members.get(q).get(0), q);
      }
    }
    List<Node> circle = new ArrayList<Node>(nodes);
    circle.sort((a, b) -> Double.compare(angleOf(a, offsets), angleOf(b, offsets)));
    Map<Node, Double> slots = new HashMap<Node, Double>();
    for (int i = 0; i < circle.size() && !free.isEmpty(); i++) {
      Node s = circle.get(i);
      Node t = circle.get((i + 1) % circle.size());
      double from = angleOf(s, offsets);
      double to = i + 1 < circle.size()
          ? angleOf(t, offsets) : angleOf(circle.get(0), offsets) + 2 * Math.PI;
      List<Node> path = path(s, t, free.keySet());
      for (int k = 0; k < path.size(); k++) {
        slots.put(free.remove(path.get(k)), from + (to - from) * (k + 1) / (path.size() + 1));
      }
    }
    return slots;
  }

  /**
   * The inner nodes of a shortest path from s to t whose inner nodes are all in free (if s is t, a
   * cycle through at least two of them), empty if there is none.
   */
  private static List<Node> path(Node s, Node t, Set<Node> free) {
    Map<Node, Node> before = new HashMap<Node, Node>();
    List<Node> queue = new ArrayList<Node>();
    if (s != t || free.size() > 1) {
      queue.add(s);
    }
    for (int i = 0; i < queue.size(); i++) {
      Node x = queue.get(i);
      if (x != s && before.get(x) != t && t.getEdge(x) != null) {
        List<Node> path = new ArrayList<Node>();
        for (Node y = x; y != s; y = before.get(y)) {
          path.add(0, y);
        }
        return path;
      }
      for (NodeCursor nc = x.neighbors(); nc.ok(); nc.next()) {
        Node y = nc.node();
        if (free.contains(y) && !before.containsKey(y)) {
          before.put(y, x);
          queue.add(y);
          if (x == t) {
            // round a single node: out through one neighbour, so that the way back is another
            break;
          }
        }
      }
    }
    return new ArrayList<Node>();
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

  private static double angleOf(Node n, Map<Node, Point> offsets) {
    return Math.atan2(offsets.get(n).y, offsets.get(n).x);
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
