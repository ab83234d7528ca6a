/*
 * A tree over the nodes of a graph (TreeNodeItem items): each node gets the item made for it, and
 * items list their children in order. sequence walks the items root first.
 */
package com.syvoto.layout.labeling;

import com.syvoto.geom.CoordinateIterator;
import com.syvoto.geom.CoordinateList;
import com.syvoto.geom.DataMap;
import com.syvoto.geom.Node;
import com.syvoto.layout.core.GraphData;

class NodeOrdering implements GraphViewSource {
  private final DataMap items;
  private TreeNodeItem root;

  public NodeOrdering(GraphData graph) {
    this.items = graph.createNodeMap();
  }

  /** Makes root the root, or a new empty item for null. */
  public void setRoot(TreeNodeItem root) {
    this.root = root != null ? root : new TreeNodeItem(null, null, null);
  }

  public TreeNodeItem getRoot() {
    if (root == null) {
      setRoot(null);
    }
    return root;
  }

  public GraphView getGraph() {
    return getRoot();
  }

  /** A new item under parent for node; the caller adds it to the parent's children. */
  public TreeNodeItem createChild(TreeNodeItem parent, Object data, Node node) {
    TreeNodeItem item = new TreeNodeItem(parent, data, node);
    if (node != null) {
      items.set(node, item);
    }
    return item;
  }

  /** The item of a node. */
  public TreeNodeItem sideOf(Node node) {
    return (TreeNodeItem) items.getObject(node);
  }

  /** Takes an item and its subtree out of the tree. */
  public void removeSide(TreeNodeItem item) {
    if (item == null) {
      return;
    }
    TreeNodeItem parent = (TreeNodeItem) item.parent();
    if (parent != null) {
      parent.removeChild(item);
    }
    unmapDescendants(item);
    item.close();
    if (item.node() != null && items.getObject(item.node()) == item) {
      items.set(item.node(), null);
    }
  }

  /** Drops the node mappings of every item below item. */
  private void unmapDescendants(TreeNodeItem item) {
    for (CoordinateIterator ci = item.points(); ci.ok(); ci.next()) {
      TreeNodeItem child = (TreeNodeItem) ci.current();
      if (child.node() != null && items.getObject(child.node()) == child) {
        items.set(child.node(), null);
      }
      unmapDescendants(child);
    }
  }

  /** All items, each before its children. */
  public CoordinateIterator sequence() {
    CoordinateList order = new CoordinateList();
    CoordinateList stack = new CoordinateList();
    stack.push(getRoot());
    while (!stack.isEmpty()) {
      TreeNodeItem item = (TreeNodeItem) stack.pop();
      order.add(item);
      CoordinateList kids = new CoordinateList();
      for (CoordinateIterator ci = item.points(); ci.ok(); ci.next()) {
        kids.addFirst(ci.current());
      }
      for (CoordinateIterator ci = kids.cursor(); ci.ok(); ci.next()) {
        stack.push(ci.current());
      }
    }
    return order.cursor();
  }
}
