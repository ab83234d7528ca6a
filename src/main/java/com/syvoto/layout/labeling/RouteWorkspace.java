/*
 * The groups of a node ordering as views the routing passes walk: prepare (or buildLayers)
 * builds a RouteWriter for every inner item, children under their parents, and the workspace is
 * the view above the top groups. begin/beginPass open a pass (no group written yet), enter and
 * leave show a group's part of the graph and hide it again, end/finishPass close the pass,
 * finish/commit show the whole graph again, reset and release drop the views.
 */
package com.syvoto.layout.labeling;

import com.syvoto.geom.CoordinateIterator;
import com.syvoto.geom.CoordinateList;
import com.syvoto.geom.NodeComparator;
import com.syvoto.geom.NodeCursor;
import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Map;

class RouteWorkspace implements GraphView {
  private final NodeComparator graph;
  private final NodeOrdering ordering;
  private final CoordinateList top = new CoordinateList();
  private final Map<TreeNodeItem, RouteWriter> writers = new HashMap<TreeNodeItem, RouteWriter>();
  private final ArrayDeque<RouteWriter> open = new ArrayDeque<RouteWriter>();

  RouteWorkspace(NodeComparator graph, NodeOrdering ordering) {
    this.graph = graph;
    this.ordering = ordering;
  }

  public void reset() {
    finish();
    top.clear();
    writers.clear();
  }

  public void prepare() {
    reset();
    Map<com.syvoto.geom.Node, TreeNodeItem> childOf = new HashMap<com.syvoto.geom.Node, TreeNodeItem>();
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      TreeNodeItem item = ordering.sideOf(nc.node());
      if (item != null) {
        childOf.put(nc.node(), item);
      }
    }
    ArrayDeque<Object[]> stack = new ArrayDeque<Object[]>();
    stack.push(new Object[] {ordering.getRoot(), null});
    while (!stack.isEmpty()) {
      Object[] entry = stack.pop();
      TreeNodeItem item = (TreeNodeItem) entry[0];
      RouteWriter parent = (RouteWriter) entry[1];
      if (item.isLeaf()) {
        continue;
      }
      RouteWriter w = new RouteWriter(parent, item, childOf);
      writers.put(item, w);
      if (parent == null) {
        top.add(w);
      } else {
        parent.addChild(w);
      }
      for (CoordinateIterator ci = item.points(); ci.ok(); ci.next()) {
        stack.push(new Object[] {ci.current(), w});
      }
    }
  }

  public void buildLayers() {
    if (writers.isEmpty()) {
      prepare();
    }
  }

  public void begin() {
    for (RouteWriter w : writers.values()) {
      w.setDone(false);
    }
  }

  public void beginPass() {
    begin();
  }

  /** Shows only the part of the graph the group of item spans. */
  public void enter(TreeNodeItem item) {
    RouteWriter w = writers.get(item);
    if (w != null) {
      w.begin(graph);
      open.push(w);
    }
  }

  public void leave(TreeNodeItem item) {
    RouteWriter w = writers.get(item);
    if (w != null && open.remove(w)) {
      w.end(graph);
    }
  }

  public void end() {
    while (!open.isEmpty()) {
      open.pop().end(graph);
    }
  }

  public void finishPass() {
    end();
  }

  public void finish() {
    end();
  }

  public void commit() {
    finish();
  }

  public void release() {
    reset();
  }

  @Override
  public GraphView parent() {
    return null;
  }

  @Override
  public CoordinateIterator points() {
    return top.cursor();
  }

  @Override
  public boolean isEmpty() {
    return top.isEmpty();
  }

  @Override
  public boolean isClosed() {
    return false;
  }

  @Override
  public int size() {
    return top.size();
  }
}
