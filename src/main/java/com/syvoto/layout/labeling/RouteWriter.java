/*
 * One group of a route workspace, seen as a view: the item of the node ordering it stands for
 * and the views of its inner children. begin shows only the group's own part of the graph (the
 * nodes of its children, an inner child's nodes counting as that child's) by hiding the edges
 * that leave it or run inside one child; end shows them again. route records an edge routed in
 * the group. A group is done once it has been written, or when it has no children.
 */
package com.syvoto.layout.labeling;

import com.syvoto.geom.CoordinateIterator;
import com.syvoto.geom.CoordinateList;
import com.syvoto.geom.Edge;
import com.syvoto.geom.EdgeList;
import com.syvoto.geom.ElementBuffer;
import com.syvoto.geom.Node;
import com.syvoto.geom.NodeComparator;
import java.util.Map;

class RouteWriter implements GraphView {
  private final RouteWriter parent;
  private final TreeNodeItem item;
  private final CoordinateList children = new CoordinateList();
  private final EdgeList routed = new EdgeList();
  private final Map<Node, TreeNodeItem> childOf;
  private ElementBuffer hidden;
  private boolean done;

  RouteWriter(RouteWriter parent, TreeNodeItem item, Map<Node, TreeNodeItem> childOf) {
    this.parent = parent;
    this.item = item;
    this.childOf = childOf;
  }

  void addChild(RouteWriter child) {
    children.add(child);
  }

  TreeNodeItem getItem() {
    return item;
  }

  public boolean isDone() {
    return done || item.isLeaf();
  }

  void setDone(boolean done) {
    this.done = done;
  }

  /** The child item of this group a node belongs to, or null for nodes outside the group. */
  private TreeNodeItem childFor(Node node) {
    TreeNodeItem c = childOf.get(node);
    while (c != null && c.parent() != item) {
      c = (TreeNodeItem) c.parent();
    }
    return c;
  }

  public void begin(NodeComparator graph) {
    hidden = new ElementBuffer(graph);
    for (Edge e : graph.getEdgeArray()) {
      TreeNodeItem a = childFor(e.source());
      TreeNodeItem b = childFor(e.target());
      if (a == null || b == null || a == b) {
        hidden.add(e);
      }
    }
  }

  public void end(NodeComparator graph) {
    if (hidden != null) {
      hidden.flush();
      hidden = null;
    }
    done = true;
  }

  public void route(Object edge) {
    routed.add(edge);
  }

  public EdgeList getRouted() {
    return routed;
  }

  @Override
  public GraphView parent() {
    return parent;
  }

  @Override
  public CoordinateIterator points() {
    return children.cursor();
  }

  @Override
  public boolean isEmpty() {
    return children.isEmpty();
  }

  @Override
  public boolean isClosed() {
    return item.isClosed();
  }

  @Override
  public int size() {
    return children.size();
  }
}
