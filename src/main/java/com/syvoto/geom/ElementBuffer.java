/*
 * Hides nodes and edges of a graph for a while and puts them back. add hides a node (with its
 * edges), an edge, or every element a cursor or collection yields; remove puts one element (or
 * each element of a collection) back at once; unhideNodes puts nodes back together with the edges
 * hidden with them; flush puts back all the buffer still holds, first the nodes and then the
 * edges, each in the order they were hidden, and empties the buffer; hiddenNodes lists the nodes
 * it holds.
 */
package com.syvoto.geom;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ElementBuffer {
  private final NodeComparator graph;
  private final List<Node> nodes = new ArrayList<Node>();
  private final List<Edge> edges = new ArrayList<Edge>();

  public ElementBuffer(NodeComparator graph) {
    this.graph = graph;
  }

  /**
   * Hides a Node, an Edge, or each node and edge of a Cursor or Iterable; elements not in the
   * graph are skipped.
   */
  public void add(Object element) {
    if (element instanceof Node) {
      Node n = (Node) element;
      if (n.getGraph() == graph) {
        for (EdgeCursor ec = n.outEdges(); ec.ok(); ec.next()) {
          edges.add(ec.edge());
        }
        for (EdgeCursor ec = n.inEdges(); ec.ok(); ec.next()) {
          if (!ec.edge().isSelfLoop()) {
            edges.add(ec.edge());
          }
        }
        nodes.add(n);
        graph.hideNode(n);
      }
    } else if (element instanceof Edge) {
      Edge e = (Edge) element;
      if (e.getGraph() == graph) {
        edges.add(e);
        graph.hideEdge(e);
      }
    } else if (element instanceof Cursor) {
      List<Object> all = new ArrayList<Object>();
      Cursor c = (Cursor) element;
      for (c.toFirst(); c.ok(); c.next()) {
        all.add(c.current());
      }
      for (Object o : all) {
        add(o);
      }
    } else if (element instanceof Iterable) {
      List<Object> all = new ArrayList<Object>();
      for (Object o : (Iterable<?>) element) {
        all.add(o);
      }
      for (Object o : all) {
        add(o);
      }
    } else {
      throw new IllegalArgumentException("Neither a node nor an edge: " + element);
    }
  }

  /**
   * Puts a node or edge this buffer hid back into the graph now (a node without its edges, which
   * stay in the buffer).
   */
  public void remove(Object element) {
    if (element instanceof Node && nodes.remove(element)) {
      graph.restoreNode((Node) element);
    } else if (element instanceof Edge && edges.contains(element)) {
      restore((Edge) element);
      if (graph.contains((Edge) element)) {
        edges.remove(element);
      }
    } else if (element instanceof Iterable) {
      for (Object o : toList((Iterable<?>) element)) {
        remove(o);
      }
    }
  }

  /**
   * Puts the given nodes back into the graph, each with the edges the buffer hid while hiding it
   * (those whose other end is in the graph again); edges to nodes still hidden stay buffered.
   */
  public void unhideNodes(Iterable<?> set) {
    java.util.Set<Node> back = new java.util.HashSet<Node>();
    for (Object o : toList(set)) {
      if (o instanceof Node && nodes.remove(o)) {
        graph.restoreNode((Node) o);
        back.add((Node) o);
      }
    }
    for (java.util.Iterator<Edge> it = edges.iterator(); it.hasNext();) {
      Edge e = it.next();
      if (back.contains(e.source()) || back.contains(e.target())) {
        restore(e);
        if (graph.contains(e)) {
          it.remove();
        }
      }
    }
  }

  private static List<Object> toList(Iterable<?> elements) {
    List<Object> all = new ArrayList<Object>();
    for (Object o : elements) {
      all.add(o);
    }
    return all;
  }

  /**
   * Puts a node back as remove does and, with withEdges, also the edges the buffer holds between it
   * and nodes in the graph.
   */
  public void remove(Object element, boolean withEdges) {
    remove(element);
    if (withEdges && element instanceof Node) {
      for (Iterator<Edge> it = edges.iterator(); it.hasNext();) {
        Edge e = it.next();
        if ((e.source() == element || e.target() == element) && e.getGraph() == null
            && graph.contains(e.source()) && graph.contains(e.target())) {
          it.remove();
          graph.restoreEdge(e);
        }
      }
    }
  }

  /**
   * Puts every element still in the buffer back and empties it.
   */
  public void flush() {
    for (Node n : nodes) {
      graph.restoreNode(n);
    }
    for (Edge e : edges) {
      restore(e);
    }
    nodes.clear();
    edges.clear();
  }

  /**
   * Returns the nodes the buffer still holds, in the order they were hidden.
   */
  public NodeCursor hiddenNodes() {
    return new NodeStack(nodes.toArray(new Node[0])).cursor();
  }

  private void restore(Edge e) {
    if (e.getGraph() == null && graph.contains(e.source()) && graph.contains(e.target())) {
      graph.restoreEdge(e);
    }
  }
}
