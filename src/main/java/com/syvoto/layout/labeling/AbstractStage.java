/*
 * Base of the ordering stage: the graph being ordered and its embedding, the top-down node
 * ordering (WorkingGraph), its first and last node, the pivot at which the outer face starts, and
 * the comparators that sort the edges around a node. A subclass gives each edge a side and orders
 * the edges around each node (orderEdges). The planarizer drives it under its own names: visit
 * (the side assignment of a sequencer), applyGroups (edge filter), begin (assignUpward),
 * getSourceNode/getTargetNode (first/last node), getSourceEdges (added edges), edgeCursor (flat
 * edges) and getGraph (all edges in rank order).
 */
package com.syvoto.layout.labeling;

import com.syvoto.geom.DataMap;
import com.syvoto.geom.Edge;
import com.syvoto.geom.EdgeCursor;
import com.syvoto.geom.EdgeList;
import com.syvoto.geom.EdgeMap;
import com.syvoto.geom.EdgeMap2;
import com.syvoto.geom.Node;
import com.syvoto.geom.NodeComparator;
import com.syvoto.geom.NodeCursor;
import com.syvoto.geom.NodeStack;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

abstract class AbstractStage implements OrderingHost {
  protected NodeComparator graph;
  protected LabelLayoutGraph labelGraph;
  protected WorkingGraph work;
  protected EdgeMap2 weigher;
  protected boolean initialized;
  protected Node firstNode;
  protected Node lastNode;
  protected Node pivotNode;
  protected Edge pivotEdge;
  protected EdgeList resultEdges = new EdgeList();
  protected final EdgeOrder outComparator = new EdgeOrder(this, true);
  protected final EdgeOrder inComparator = new EdgeOrder(this, false);
  protected final ListOrder nodeEdges = new ListOrder();
  private OrderingBuilder builder;
  private boolean sorted = true;
  private int limit = Integer.MAX_VALUE;

  protected abstract void assignEdgeSides();

  protected abstract void orderEdges(EdgeList upwardEdgeList, EdgeList downwardEdgeList,
      DataMap firstEdgeMap, DataMap lastEdgeMap, int[] index);

  /** The weights of the top-down ordering: the weigher, or 1 for every edge when not sorted. */
  protected EdgeMap2 createEdgeProvider() {
    final EdgeMap2 w = weigher;
    return new com.syvoto.geom.DataProvider() {
      @Override
      public int asInt(Object edge) {
        return sorted && w != null ? w.asInt(edge) : 1;
      }
    };
  }

  /**
   * The nodes by weighted distance from the pivot (the first node of the graph); sets first,
   * last and pivot node and writes the ranks into index.
   */
  protected NodeStack computeTopDownOrdering(int[] index, OrderingBuilder orderingBuilder) {
    builder = orderingBuilder;
    pivotNode = graph.firstNode();
    pivotEdge = null;
    work.setLimit(limit);
    NodeStack ordering = work.order(pivotNode);
    firstNode = (Node) ordering.first();
    lastNode = (Node) ordering.last();
    int rank = 1;
    for (NodeCursor nc = ordering.cursor(); nc.ok(); nc.next()) {
      index[nc.node().index()] = rank++;
    }
    return ordering;
  }

  /**
   * Where two consecutive nodes of the ordering are joined by an edge, that edge connects them:
   * it becomes the first edge of the later and the last edge of the earlier node, and leaves the
   * upward and downward lists (with its reverse).
   */
  protected void computeOrdering(DataMap firstEdgeMap, DataMap lastEdgeMap, NodeStack ordering) {
    NodeCursor nc = ordering.cursor();
    if (!nc.ok()) {
      return;
    }
    Node prev = nc.node();
    for (nc.next(); nc.ok(); nc.next()) {
      Node next = nc.node();
      Edge e = prev.getEdgeTo(next);
      if (e != null && e.source() != e.target()) {
        firstEdgeMap.set(next, e);
        lastEdgeMap.set(prev, e);
        if (builder != null) {
          builder.getUpwardEdges().remove(e);
          builder.getDownwardEdges().remove(e);
          Edge rev = ((LabelAware) labelGraph).getReverse(e);
          if (rev != null) {
            builder.getUpwardEdges().remove(rev);
            builder.getDownwardEdges().remove(rev);
          }
        }
      }
      prev = next;
    }
  }

  /** Adds each edge to the list (an EdgeList) the map holds for its target. */
  protected void addToMap(EdgeList edges, DataMap map) {
    for (EdgeCursor ec = edges.cursor(); ec.ok(); ec.next()) {
      Node n = ec.edge().target();
      EdgeList list = (EdgeList) map.get(n);
      if (list == null) {
        list = new EdgeList();
        map.set(n, list);
      }
      list.add(ec.edge());
    }
  }

  // ---- the planarizer's names

  public void setSorted(boolean sorted) {
    this.sorted = sorted;
  }

  /** Caps the weight of an edge in the top-down ordering. */
  public void setLimit(int limit) {
    this.limit = limit;
  }

  public void visit(EdgeSequencer sequencer) {
    setLabeling(new EdgeSideAssignment(sequencer));
  }

  public void applyGroups(EdgeMap filter) {
    if (filter != null) {
      setEdgeFilter(filter);
    }
  }

  public void begin(LabelLayoutGraph graph) {
    assignUpward(graph);
  }

  public EdgeList getGraph() {
    return resultEdges;
  }

  public EdgeList getSourceEdges() {
    return getAddedEdges();
  }

  public Node getSourceNode() {
    return getFirstNode();
  }

  public Node getTargetNode() {
    return getLastNode();
  }

  public EdgeCursor edgeCursor() {
    EdgeCursor flat = getFlatEdgeCursor();
    return flat != null ? flat : new EdgeList().cursor();
  }

  /**
   * Orders the edges at one node: those at the node's current place in its cyclic order (its
   * embedding), by the rank of the other end where that place is unknown; out-edges (upward)
   * ascending, in-edges (downward) descending.
   */
  static final class EdgeOrder implements Comparator<Object> {
    private final AbstractStage stage;
    private final boolean ascending;
    private int[] index;
    private Node node;
    private final Map<Edge, Integer> place = new HashMap<Edge, Integer>();

    EdgeOrder(AbstractStage stage, boolean ascending) {
      this.stage = stage;
      this.ascending = ascending;
    }

    public void setIndex(int[] index) {
      this.index = index;
    }

    public void setNode(Node node) {
      this.node = node;
      place.clear();
      int i = 0;
      for (EdgeCursor ec = node.outEdges(); ec.ok(); ec.next()) {
        place.put(ec.edge(), Integer.valueOf(i++));
      }
    }

    private int key(Edge e) {
      Edge dart = e.source() == node ? e : ((LabelAware) stage.labelGraph).getReverse(e);
      Integer p = dart != null ? place.get(dart) : null;
      if (p != null) {
        return p.intValue();
      }
      int r = index != null ? index[e.opposite(node).index()] : 0;
      return ascending ? place.size() + r : Integer.MAX_VALUE - r;
    }

    @Override
    public int compare(Object a, Object b) {
      return Integer.compare(key((Edge) a), key((Edge) b));
    }
  }

  /** Orders edges by their place in a list; edges not in it go last. */
  static final class ListOrder implements Comparator<Object> {
    private final Map<Object, Integer> place = new HashMap<Object, Integer>();

    public void setEdges(EdgeList edges) {
      place.clear();
      int i = 0;
      for (EdgeCursor ec = edges.cursor(); ec.ok(); ec.next()) {
        place.put(ec.edge(), Integer.valueOf(i++));
      }
    }

    @Override
    public int compare(Object a, Object b) {
      Integer p = place.get(a);
      Integer q = place.get(b);
      return Integer.compare(p == null ? Integer.MAX_VALUE : p.intValue(),
          q == null ? Integer.MAX_VALUE : q.intValue());
    }
  }
}
