/*
 * Runs the stages of a LayoutContext on a graph whose groups (PortAssignment node ids, parent ids
 * and group flags) are laid out one level at a time. Innermost groups first, the members of a group
 * are laid out alone by the layouter their SUBTREE_KEY names (else by the stages), the group node
 * is sized around them plus its insets (PortAssignment.groupNodeInsets; a member may carry updated
 * insets), the edges leaving the group are bent to the group node and the members are hidden. The
 * stages then lay out the top level. Outermost groups first, the members come back, move with their
 * group node, and the bent edges get their ends back, keeping the point where the stages let them
 * meet the group node as a bend. With ordering enabled a bent edge meets the group node at the x
 * offset of its member, so the stages see the order of the edges along the group. The grouping
 * data found on the graph is put back if a stage removes it.
 */
package com.syvoto.familytree;

import com.syvoto.geom.Edge;
import com.syvoto.geom.EdgeCursor;
import com.syvoto.geom.EdgeMap2;
import com.syvoto.geom.Insets;
import com.syvoto.geom.Node;
import com.syvoto.geom.NodeCursor;
import com.syvoto.geom.Point;
import com.syvoto.layout.core.BendList;
import com.syvoto.layout.core.BoundingBox;
import com.syvoto.layout.core.GraphData;
import com.syvoto.layout.core.LayoutHost;
import com.syvoto.layout.core.PortAssignment;
import com.syvoto.layout.core.SpanningTree;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class LayoutPipeline implements LayoutHost {
  private static final Object[] GROUPING_KEYS = {PortAssignment.nodeId, PortAssignment.parentNodeId,
      PortAssignment.group, PortAssignment.groupNodeInsets, LayoutContext.SUBTREE_KEY};

  private final LayoutContext context;
  private boolean orderingEnabled;

  public LayoutPipeline(LayoutContext context) {
    this.context = context;
  }

  public boolean isOrderingEnabled() {
    return orderingEnabled;
  }

  public void setOrderingEnabled(boolean orderingEnabled) {
    this.orderingEnabled = orderingEnabled;
  }

  @Override
  public void visitGraph(GraphData graph) {
    if (!SpanningTree.isGrouped(graph)) {
      runStages(graph);
      return;
    }
    EdgeMap2[] providers = new EdgeMap2[GROUPING_KEYS.length];
    for (int i = 0; i < GROUPING_KEYS.length; i++) {
      providers[i] = graph.getDataProvider(GROUPING_KEYS[i]);
    }
    SpanningTree tree = new SpanningTree(graph);
    try {
      List<Node> groups = new ArrayList<Node>();
      collectGroups(tree, null, groups);
      List<Collapsed> collapsed = new ArrayList<Collapsed>();
      for (Node group : groups) {
        collapsed.add(collapse(graph, tree, group));
      }
      runStages(graph);
      for (int i = collapsed.size() - 1; i >= 0; i--) {
        expand(graph, collapsed.get(i));
      }
    } finally {
      tree.dispose();
      for (int i = 0; i < GROUPING_KEYS.length; i++) {
        if (providers[i] != null && graph.getDataProvider(GROUPING_KEYS[i]) == null) {
          graph.addDataProvider(GROUPING_KEYS[i], providers[i]);
        }
      }
    }
  }

  private void runStages(GraphData graph) {
    for (LayoutHost stage : context.getStages()) {
      stage.visitGraph(graph);
    }
  }

  /**
   * Adds the group nodes below parent, inner ones before the groups that hold them.
   */
  private static void collectGroups(SpanningTree tree, Node parent, List<Node> groups) {
    for (NodeCursor nc = tree.getChildren(parent).cursor(); nc.ok(); nc.next()) {
      Node child = nc.node();
      if (tree.isGroupNode(child) && !tree.getChildren(child).isEmpty()) {
        collectGroups(tree, child, groups);
        groups.add(child);
      }
    }
  }

  private Collapsed collapse(GraphData graph, SpanningTree tree, Node group) {
    Collapsed c = new Collapsed(group);
    for (NodeCursor nc = tree.getChildren(group).cursor(); nc.ok(); nc.next()) {
      c.members.add(nc.node());
    }
    layoutMembers(graph, c.members, layouterOf(graph, group, c.members));

    double minX = Double.MAX_VALUE;
    double minY = Double.MAX_VALUE;
    double maxX = -Double.MAX_VALUE;
    double maxY = -Double.MAX_VALUE;
    for (Node member : c.members) {
      BoundingBox box = graph.getLayout(member);
      minX = Math.min(minX, box.getX());
      minY = Math.min(minY, box.getY());
      maxX = Math.max(maxX, box.getX() + box.getWidth());
      maxY = Math.max(maxY, box.getY() + box.getHeight());
    }
    for (Node member : c.members) {
      for (EdgeCursor ec = member.outEdges(); ec.ok(); ec.next()) {
        if (c.members.contains(ec.edge().target())) {
          BendList bends = graph.getBends(ec.edge());
          for (int i = 0; i < bends.size(); i++) {
            minX = Math.min(minX, bends.getPoint(i).getX());
            minY = Math.min(minY, bends.getPoint(i).getY());
            maxX = Math.max(maxX, bends.getPoint(i).getX());
            maxY = Math.max(maxY, bends.getPoint(i).getY());
          }
        }
      }
    }
    Insets insets = insetsOf(graph, group, c.members);
    BoundingBox groupBox = graph.getLayout(group);
    groupBox.setSize(Math.max(1, maxX - minX + insets.left + insets.right),
        Math.max(1, maxY - minY + insets.top + insets.bottom));
    groupBox.setLocation(minX - insets.left, minY - insets.top);
    c.x = groupBox.getX();
    c.y = groupBox.getY();

    // bend the edges that leave the group to the group node
    Set<Edge> leaving = new LinkedHashSet<Edge>();
    for (Node member : c.members) {
      for (EdgeCursor ec = member.edges(); ec.ok(); ec.next()) {
        Edge edge = ec.edge();
        if (!c.members.contains(edge.opposite(member)) && !edge.isSelfLoop()) {
          leaving.add(edge);
        }
      }
    }
    for (Edge edge : leaving) {
      boolean atSource = c.members.contains(edge.source());
      Node member = atSource ? edge.source() : edge.target();
      double offset = orderingEnabled ? graph.getCenterX(member) - graph.getCenterX(group) : 0;
      c.bent.add(new Object[]{edge, edge.source(), edge.target(), Boolean.valueOf(atSource)});
      if (atSource) {
        graph.changeEdge(edge, group, edge.target());
        graph.setSourcePoint(edge, new Point(offset, 0));
      } else {
        graph.changeEdge(edge, edge.source(), group);
        graph.setTargetPoint(edge, new Point(offset, 0));
      }
    }
    for (Node member : c.members) {
      for (EdgeCursor ec = member.edges(); ec.ok(); ec.next()) {
        c.inner.add(ec.edge());
      }
    }
    for (Node member : c.members) {
      graph.hideNode(member);
    }
    return c;
  }

  /**
   * Lays out the members alone: every other node is hidden while the layouter runs.
   */
  private void layoutMembers(GraphData graph, List<Node> members, LayoutHost layouter) {
    Set<Node> keep = new HashSet<Node>(members);
    List<Node> others = new ArrayList<Node>();
    Set<Edge> edges = new LinkedHashSet<Edge>();
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      if (!keep.contains(nc.node())) {
        others.add(nc.node());
        for (EdgeCursor ec = nc.node().edges(); ec.ok(); ec.next()) {
          edges.add(ec.edge());
        }
      }
    }
    for (Node node : others) {
      graph.hideNode(node);
    }
    try {
      if (layouter != null) {
        layouter.visitGraph(graph);
      } else {
        runStages(graph);
      }
    } finally {
      for (Node node : others) {
        graph.restoreNode(node);
      }
      for (Edge edge : edges) {
        graph.restoreEdge(edge);
      }
    }
  }

  private static LayoutHost layouterOf(GraphData graph, Node group, List<Node> members) {
    EdgeMap2 layouters = graph.getDataProvider(LayoutContext.SUBTREE_KEY);
    if (layouters == null) {
      return null;
    }
    Object layouter = null;
    for (int i = 0; layouter == null && i < members.size(); i++) {
      layouter = layouters.getObject(members.get(i));
    }
    if (layouter == null) {
      layouter = layouters.getObject(group);
    }
    return (LayoutHost) layouter;
  }

  private static Insets insetsOf(GraphData graph, Node group, List<Node> members) {
    EdgeMap2 map = graph.getDataProvider(PortAssignment.groupNodeInsets);
    Object insets = map == null ? null : map.getObject(group);
    if (map != null) {
      for (Node member : members) {
        Object own = map.getObject(member);
        if (own != null && own != insets) {
          insets = own;
        }
      }
    }
    return insets instanceof Insets ? (Insets) insets : new Insets(0, 0, 0, 0);
  }

  private void expand(GraphData graph, Collapsed c) {
    for (Node member : c.members) {
      graph.restoreNode(member);
    }
    for (Edge edge : c.inner) {
      if (edge.getGraph() == null) {
        graph.restoreEdge(edge);
      }
    }
    BoundingBox groupBox = graph.getLayout(c.group);
    double dx = groupBox.getX() - c.x;
    double dy = groupBox.getY() - c.y;
    for (Node member : c.members) {
      graph.moveNode(member, dx, dy);
      for (EdgeCursor ec = member.outEdges(); ec.ok(); ec.next()) {
        if (c.members.contains(ec.edge().target())) {
          BendList bends = graph.getBends(ec.edge());
          for (int i = 0; i < bends.size(); i++) {
            bends.setPoint(i, bends.getPoint(i).getX() + dx, bends.getPoint(i).getY() + dy);
          }
        }
      }
    }
    for (Object[] record : c.bent) {
      Edge edge = (Edge) record[0];
      boolean atSource = ((Boolean) record[3]).booleanValue();
      Point port = atSource ? graph.getSourcePosition(edge) : graph.getTargetPosition(edge);
      graph.changeEdge(edge, (Node) record[1], (Node) record[2]);
      Node member = atSource ? edge.source() : edge.target();
      BoundingBox box = graph.getLayout(member);
      double x = Math.max(box.getX(), Math.min(box.getX() + box.getWidth(), port.getX()));
      double y = port.getY() < box.getY() ? box.getY()
          : port.getY() > box.getY() + box.getHeight() ? box.getY() + box.getHeight() : port.getY();
      Point end = new Point(x - graph.getCenterX(member), y - graph.getCenterY(member));
      BendList bends = graph.getBends(edge);
      List<Point> points = new ArrayList<Point>();
      for (int i = 0; i < bends.size(); i++) {
        points.add(bends.getPoint(i));
      }
      Point next = points.isEmpty() ? (atSource ? graph.getTargetPosition(edge) : graph.getSourcePosition(edge))
          : points.get(atSource ? 0 : points.size() - 1);
      boolean straight = (x == port.getX() && next.getX() == port.getX()) || (y == port.getY() && next.getY() == port.getY());
      if ((x != port.getX() || y != port.getY()) && !straight) {
        points.add(atSource ? 0 : points.size(), port);
      }
      bends.clear();
      for (Point p : points) {
        bends.addPoint(p.getX(), p.getY());
      }
      if (atSource) {
        graph.setSourcePoint(edge, end);
      } else {
        graph.setTargetPoint(edge, end);
      }
    }
  }

  /**
   * What collapse changed for one group: its members, the edges hidden with them, the edges bent
   * to the group node (edge, source, target, whether the source was bent) and the group box corner.
   */
  private static final class Collapsed {
    final Node group;
    final List<Node> members = new ArrayList<Node>();
    final List<Edge> inner = new ArrayList<Edge>();
    final List<Object[]> bent = new ArrayList<Object[]>();
    double x;
    double y;

    Collapsed(Node group) {
      this.group = group;
    }
  }
}
