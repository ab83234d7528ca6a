/*
 * An item of a NodeOrdering tree: it may carry a graph node, has a parent item (null for the root)
 * and an ordered list of child items. As a GraphView its points are its children.
 */
package com.syvoto.layout.labeling;

import com.syvoto.geom.CoordinateIterator;
import com.syvoto.geom.CoordinateList;
import com.syvoto.geom.Node;

class TreeNodeItem implements GraphView {
  private final Node node;
  private final Object data;
  private TreeNodeItem parent;
  private final CoordinateList children = new CoordinateList();
  private boolean closed;

  TreeNodeItem(TreeNodeItem parent, Object data, Node node) {
    this.parent = parent;
    this.data = data;
    this.node = node;
  }

  public Node node() {
    return node;
  }

  public GraphView parent() {
    return parent;
  }

  public void addChild(TreeNodeItem child) {
    child.parent = this;
    children.add(child);
  }

  void removeChild(TreeNodeItem child) {
    children.remove(child);
  }

  /** A new item with the same parent and data, without children; the parent does not list it yet. */
  public TreeNodeItem copy() {
    return new TreeNodeItem(parent, data, node);
  }

  public CoordinateIterator points() {
    return children.cursor();
  }

  public int size() {
    return children.size();
  }

  public boolean isEmpty() {
    return children.isEmpty();
  }

  public boolean isLeaf() {
    return children.isEmpty();
  }

  /** Whether the item was taken out of its tree. */
  public boolean isClosed() {
    return closed;
  }

  void close() {
    closed = true;
  }

  /** An inner item that carries no node. */
  public boolean isSkipped() {
    return node == null;
  }

  /** A node item whose children are fixed below it. */
  public boolean isFixed() {
    return node != null && !children.isEmpty();
  }

  public void clear() {
    children.clear();
  }
}
