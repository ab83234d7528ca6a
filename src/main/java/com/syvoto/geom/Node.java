/*
 * A node of a NodeComparator graph. It heads two doubly linked edge lists, its out-edges and its
 * in-edges, and counts them. index is its position in the graph's node list, kept dense by the
 * graph. The cursors it hands out walk those lists: edges() visits the out-edges and then the
 * in-edges (a self-loop twice), successors/predecessors/neighbors the far ends of them.
 */
package com.syvoto.geom;

import java.util.Arrays;
import java.util.Comparator;

public class Node extends LinkedNode {
  NodeComparator graph;
  int index;
  Edge firstOut;
  Edge lastOut;
  Edge firstIn;
  Edge lastIn;
  int outDegree;
  int inDegree;

  protected Node(NodeComparator graph) {
    this.graph = graph;
  }

  /**
   * Position of this node in its graph, between 0 and nodeCount() - 1.
   */
  public final int index() {
    return index;
  }

  /**
   * The graph this node belongs to, or null once it is removed or hidden.
   */
  public final NodeComparator getGraph() {
    return graph;
  }

  public final int degree() {
    return inDegree + outDegree;
  }

  public final int inDegree() {
    return inDegree;
  }

  public final int outDegree() {
    return outDegree;
  }

  public final Edge firstOutEdge() {
    return firstOut;
  }

  public final Edge firstInEdge() {
    return firstIn;
  }

  public final Edge lastOutEdge() {
    return lastOut;
  }

  public final Edge lastInEdge() {
    return lastIn;
  }

  /**
   * All edges at this node: the out-edges, then the in-edges.
   */
  public EdgeCursor edges() {
    return new IncidenceCursor(this, true, true, null);
  }

  public EdgeCursor outEdges() {
    return new IncidenceCursor(this, true, false, null);
  }

  public EdgeCursor inEdges() {
    return new IncidenceCursor(this, false, true, null);
  }

  /**
   * The out-edges from start on (all of them when start is null); toFirst goes back to start.
   */
  public EdgeCursor outEdges(Edge start) {
    return new IncidenceCursor(this, true, false, start);
  }

  /**
   * The in-edges from start on (all of them when start is null); toFirst goes back to start.
   */
  public EdgeCursor inEdges(Edge start) {
    return new IncidenceCursor(this, false, true, start);
  }

  /**
   * The targets of the out-edges.
   */
  public NodeCursor successors() {
    return new NeighborCursor(new IncidenceCursor(this, true, false, null));
  }

  /**
   * The sources of the in-edges.
   */
  public NodeCursor predecessors() {
    return new NeighborCursor(new IncidenceCursor(this, false, true, null));
  }

  /**
   * The opposite ends of all edges at this node.
   */
  public NodeCursor neighbors() {
    return new NeighborCursor(new IncidenceCursor(this, true, true, null));
  }

  /**
   * An edge from this node to other, or null.
   */
  public Edge getEdgeTo(Node other) {
    for (Edge e = firstOut; e != null; e = e.nextOut) {
      if (e.target == other) {
        return e;
      }
    }
    return null;
  }

  /**
   * An edge from other to this node, or null.
   */
  public Edge getEdgeFrom(Node other) {
    for (Edge e = firstIn; e != null; e = e.nextIn) {
      if (e.source == other) {
        return e;
      }
    }
    return null;
  }

  /**
   * An edge between this node and other in either direction, or null.
   */
  public Edge getEdge(Node other) {
    Edge e = getEdgeTo(other);
    return e != null ? e : getEdgeFrom(other);
  }

  /**
   * Reorders the out-edges by the given comparator of edges.
   */
  public void sortOutEdges(Comparator c) {
    Edge[] edges = new Edge[outDegree];
    int i = 0;
    for (Edge e = firstOut; e != null; e = e.nextOut) {
      edges[i++] = e;
    }
    Arrays.sort(edges, c);
    firstOut = lastOut = null;
    for (Edge e : edges) {
      e.prevOut = lastOut;
      e.nextOut = null;
      if (lastOut == null) {
        firstOut = e;
      } else {
        lastOut.nextOut = e;
      }
      lastOut = e;
    }
  }

  /**
   * Reorders the in-edges by the given comparator of edges.
   */
  public void sortInEdges(Comparator c) {
    Edge[] edges = new Edge[inDegree];
    int i = 0;
    for (Edge e = firstIn; e != null; e = e.nextIn) {
      edges[i++] = e;
    }
    Arrays.sort(edges, c);
    firstIn = lastIn = null;
    for (Edge e : edges) {
      e.prevIn = lastIn;
      e.nextIn = null;
      if (lastIn == null) {
        firstIn = e;
      } else {
        lastIn.nextIn = e;
      }
      lastIn = e;
    }
  }

  /**
   * Links e at the end of the out-edges.
   */
  void linkOut(Edge e) {
    linkOut(e, lastOut, false);
  }

  /**
   * Links e into the out-edges before or after ref; a null ref means the front or the end.
   */
  void linkOut(Edge e, Edge ref, boolean before) {
    if (ref == null) {
      ref = before ? firstOut : lastOut;
    }
    Edge p = ref == null ? null : (before ? ref.prevOut : ref);
    Edge n = p == null ? firstOut : p.nextOut;
    e.prevOut = p;
    e.nextOut = n;
    if (p == null) {
      firstOut = e;
    } else {
      p.nextOut = e;
    }
    if (n == null) {
      lastOut = e;
    } else {
      n.prevOut = e;
    }
    outDegree++;
  }

  /**
   * Links e at the end of the in-edges.
   */
  void linkIn(Edge e) {
    linkIn(e, lastIn, false);
  }

  /**
   * Links e into the in-edges before or after ref; a null ref means the front or the end.
   */
  void linkIn(Edge e, Edge ref, boolean before) {
    if (ref == null) {
      ref = before ? firstIn : lastIn;
    }
    Edge p = ref == null ? null : (before ? ref.prevIn : ref);
    Edge n = p == null ? firstIn : p.nextIn;
    e.prevIn = p;
    e.nextIn = n;
    if (p == null) {
      firstIn = e;
    } else {
      p.nextIn = e;
    }
    if (n == null) {
      lastIn = e;
    } else {
      n.prevIn = e;
    }
    inDegree++;
  }

  /**
   * Takes e out of the out-edges; e keeps its own links.
   */
  void unlinkOut(Edge e) {
    if (e.prevOut == null) {
      firstOut = e.nextOut;
    } else {
      e.prevOut.nextOut = e.nextOut;
    }
    if (e.nextOut == null) {
      lastOut = e.prevOut;
    } else {
      e.nextOut.prevOut = e.prevOut;
    }
    outDegree--;
  }

  /**
   * Takes e out of the in-edges; e keeps its own links.
   */
  void unlinkIn(Edge e) {
    if (e.prevIn == null) {
      firstIn = e.nextIn;
    } else {
      e.prevIn.nextIn = e.nextIn;
    }
    if (e.nextIn == null) {
      lastIn = e.prevIn;
    } else {
      e.nextIn.prevIn = e.prevIn;
    }
    inDegree--;
  }

  public String toString() {
    return "Node " + index;
  }

  /**
   * Walks the out-edges, the in-edges or both (out-edges first) of one node.
   */
  static final class IncidenceCursor implements EdgeCursor {
    private final Node owner;
    private final boolean out;
    private final boolean in;
    private final Edge start;
    private Edge edge;
    private boolean inPart;

    IncidenceCursor(Node owner, boolean out, boolean in, Edge start) {
      this.owner = owner;
      this.out = out;
      this.in = in;
      this.start = start;
      toFirst();
    }

    public boolean ok() {
      return edge != null;
    }

    public void next() {
      if (inPart) {
        edge = edge.nextIn;
      } else {
        edge = edge.nextOut;
        if (edge == null && in && out) {
          inPart = true;
          edge = owner.firstIn;
        }
      }
    }

    public void prev() {
      if (inPart) {
        edge = edge.prevIn;
        if (edge == null && out) {
          inPart = false;
          edge = owner.lastOut;
        }
      } else {
        edge = edge.prevOut;
      }
    }

    /**
     * Wraps to the node's first incident edge, not to start, so a walk from start meets every edge.
     */
    public void cyclicNext() {
      next();
      if (edge == null) {
        inPart = !out;
        edge = out ? owner.firstOut : owner.firstIn;
        if (edge == null && out && in) {
          inPart = true;
          edge = owner.firstIn;
        }
      }
    }

    public void toFirst() {
      inPart = !out;
      edge = start != null ? start : (out ? owner.firstOut : owner.firstIn);
      if (edge == null && out && in) {
        inPart = true;
        edge = owner.firstIn;
      }
    }

    public void toLast() {
      inPart = in;
      edge = in ? owner.lastIn : owner.lastOut;
      if (edge == null && in && out) {
        inPart = false;
        edge = owner.lastOut;
      }
    }

    public int size() {
      return (out ? owner.outDegree : 0) + (in ? owner.inDegree : 0);
    }

    public Object current() {
      return edge;
    }

    public Edge edge() {
      return edge;
    }
  }

  /**
   * Turns an incidence cursor into one over the opposite ends of its edges.
   */
  final class NeighborCursor implements NodeCursor {
    private final IncidenceCursor edges;

    NeighborCursor(IncidenceCursor edges) {
      this.edges = edges;
    }

    public boolean ok() {
      return edges.ok();
    }

    public void next() {
      edges.next();
    }

    public void prev() {
      edges.prev();
    }

    public void toFirst() {
      edges.toFirst();
    }

    public void toLast() {
      edges.toLast();
    }

    public int size() {
      return edges.size();
    }

    public Object current() {
      return node();
    }

    public Node node() {
      return edges.edge().opposite(Node.this);
    }
  }
}
