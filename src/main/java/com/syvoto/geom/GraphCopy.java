/*
 * Builds a structural copy of a graph: one new node per original node and one new edge per
 * original edge, joining the copied endpoints. copies maps each original node or edge to its copy,
 * originals maps each copy back, so the map and list methods can carry values either way.
 * The stop flag is read once; if set, copying halts after the first node and the first edge.
 */
package com.syvoto.geom;

import java.util.HashMap;
import java.util.Map;

/**
 Simple class for representing a copy of a graph
 */
class GraphCopy extends NodeComparator {
  /**
   * Original element to its copy; nodes and edges share one map.
   */
  Map<Object,Object> copies;
  /**
   * Copy back to its original.
   */
  Map<Object,Object> originals = new HashMap<Object,Object>();

  /**
   Creates a copy of <I>graph</I>.
   */
  public GraphCopy(NodeComparator graph) {
    boolean stopRequested = CoordinateList.stopRequested;
    copies = new HashMap<Object,Object>();
    NodeCursor nc;
    for (nc = graph.nodes(); nc.ok(); nc.next()) {
      Node n = createNode();
      originals.put(n, nc.current());
      copies.put(nc.current(), n);
      if(stopRequested) break;
    }
    for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
      Edge e = ec.edge();
      // All nodes are copied first, so both endpoints already have copies.
      Edge f = createEdge((Node) (copies.get(e.source())), (Node)(copies.get(e.target())));
      originals.put(f, e);
      copies.put(e, f);
      if(stopRequested) break;
    }
  }

  public Node originalNode(Node n) {
    return (Node) originals.get(n);
  }

  public Node copyNode(Node n) {
    return (Node) copies.get(n);
  }

  public Edge originalEdge(Edge e) {
    return (Edge) originals.get(e);
  }

  public Edge copyEdge(Edge e) {
    return (Edge) copies.get(e);
  }

  /** stores for every element of <code>nw</code> the int value of its original in <code>nwcopy</code> into <code>nwmap</code> */
  public void mapNodeValues(CoordinateIterator nw, EdgeMap2 nwcopy, GenericMap nwmap) {
    boolean stopRequested = CoordinateList.stopRequested;
    for (; nw.ok(); nw.next()) {
      Object no = nw.current();
      // nw iterates copies, originals finds each one's original; nw is left advanced to its end.
      nwmap.setValue(no, nwcopy.asInt(originals.get(no)));
      if(stopRequested) break;
    }
  }

  /** stores for every element of <code>ew</code> the double value of its original in <code>ewcopy</code> into <code>ewmap</code> */
  public void mapEdgeValues(CoordinateIterator ew, EdgeMap2 ewcopy, GenericMap ewmap) {
    boolean stopRequested = CoordinateList.stopRequested;
    for (; ew.ok(); ew.next()) {
      Object eo = ew.current();
      // Same as mapNodeValues, but reads a double.
      ewmap.setValue(eo, ewcopy.asDouble(originals.get(eo)));
      if(stopRequested) break;
    }
  }

  /** stores for every element of <code>nw</code> the int value of its copy in <code>nwcopy</code> into <code>nwmap</code> */
  public void mapCopyValues(CoordinateIterator nw, EdgeMap2 nwcopy, GenericMap nwmap) {
    boolean stopRequested = CoordinateList.stopRequested;
    for (; nw.ok(); nw.next()) {
      Object no = nw.current();
      // Here nw iterates originals, and copies finds their copies.
      nwmap.setValue(no, nwcopy.asInt(copies.get(no)));
      if(stopRequested) break;

    }
  }

  /** returns the original edges corresponding to the edges of <I>el</I>, in the same order. */
  public EdgeList toOriginalEdges(EdgeList el) {
    boolean stopRequested = CoordinateList.stopRequested;
    EdgeList el2 = new EdgeList();
    for (EdgeCursor ec = el.cursor(); ec.ok(); ec.next()) {
      Edge f = ec.edge();
      // Walking the list front to back keeps the order of el.
      Edge e = originalEdge(f);
      el2.add(e);
      if(stopRequested) break;
    }
    return (el2);
  }

}
