/*
 * The orthogonal shape of an embedded graph: for every edge its bend string ('<' a left turn,
 * '>' a right turn, '^' and '_' for segments of label chains), the side of its source node it
 * leaves from, its minimum length and order; for every node a level and whether it is placed,
 * fixed or a label node. Edge records are BaseState objects made by createState, so subclasses
 * can keep more per edge.
 */
package com.syvoto.layout.labeling;

import com.syvoto.geom.Edge;
import com.syvoto.geom.EdgeCursor;
import com.syvoto.geom.EdgeMap;
import com.syvoto.geom.Node;
import com.syvoto.geom.NodeComparator;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

class LabelLayoutContext {

  /** What the context keeps per edge. */
  public static class BaseState {
    protected final LabelLayoutContext owner;
    String text = "";
    PortSide side;
    int order;
    int minimum;
    int labelCount;
    boolean fixed;
    boolean inLayout;

    protected BaseState(LabelLayoutContext owner) {
      this.owner = owner;
    }
  }

  private final LabelLayoutGraph layout;
  private final NodeComparator graph;
  private final Map<Edge, BaseState> states = new HashMap<Edge, BaseState>();
  private final Map<Node, Integer> levels = new HashMap<Node, Integer>();
  private final Set<Node> placed = new HashSet<Node>();
  private final Set<Node> fixedNodes = new HashSet<Node>();
  private final Map<Edge, Edge> merged = new HashMap<Edge, Edge>();
  private final DummyNodeMap routeInfo = new DummyNodeMap();
  private EdgeMap committedSides;

  public LabelLayoutContext(LabelLayoutGraph layout) {
    this.layout = layout;
    this.graph = layout.getGraph();
  }

  public LabelLayoutContext(NodeComparator graph) {
    this(new LabelLayoutGraph(graph));
  }

  public NodeComparator getGraph() {
    return graph;
  }

  public LabelLayoutGraph layoutGraph() {
    return layout;
  }

  public LabelAware getLabelAware() {
    return layout;
  }

  protected BaseState createState() {
    return new BaseState(this);
  }

  public BaseState stateOf(Edge edge) {
    BaseState s = states.get(edge);
    if (s == null) {
      s = createState();
      states.put(edge, s);
    }
    return s;
  }

  // ---- faces

  public EdgeRouteCursor dummyNodes() {
    return layout.routeCursor();
  }

  /** The outer face. */
  public DummyNode getStartDummy() {
    return layout.getSentinel();
  }

  public DummyNode getDummyNode(Edge edge) {
    return layout.getDummy(edge);
  }

  public DummyNodeMap getRouteInfo() {
    return routeInfo;
  }

  // ---- edges

  /** The edge of this context's graph an edge of the layout stands for. */
  public Edge edgeFor(Edge edge) {
    Edge e = layout.mapEdge(edge);
    return e != null && graph.contains(e) ? e : edge;
  }

  /** The reverse edge. */
  public Edge getOpposite(Edge edge) {
    return layout.getReverse(edge);
  }

  /**
   * Whether edge is the reverse of a registered edge rather than the edge itself: of two reverse
   * edges the one created later (higher index) is the reversed one.
   */
  public boolean isReversed(Edge edge) {
    Edge rev = getOpposite(edge);
    return rev != null && rev.index() < edge.index();
  }

  /** The bend string of an edge. */
  public String getOrientation(Edge edge) {
    return stateOf(edge).text;
  }

  /** Sets the bend string of edge and the mirrored string of its reverse. */
  public void setText(Edge edge, String text) {
    stateOf(edge).text = text;
    Edge rev = getOpposite(edge);
    if (rev != null) {
      stateOf(rev).text = mirror(text);
    }
  }

  private static String mirror(String text) {
    StringBuilder sb = new StringBuilder(text.length());
    for (int i = text.length() - 1; i >= 0; i--) {
      char c = text.charAt(i);
      sb.append(c == '<' ? '>' : c == '>' ? '<' : c == '^' ? '_' : c == '_' ? '^' : c);
    }
    return sb.toString();
  }

  /**
   * Writes the bend strings of a map into the edges of the face walk that starts at first and
   * runs over all faces; the sides then follow from the side kind given.
   */
  public void applyLabels(EdgeMap texts, Edge first, PortSide kind) {
    for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
      Object t = texts.getObject(ec.edge());
      if (t != null) {
        stateOf(ec.edge()).text = t.toString();
      }
    }
    if (first != null && kind != null) {
      stateOf(first).side = kind;
    }
  }

  /** Number of bends of an edge. */
  public int sizeOf(Edge edge) {
    return stateOf(edge).text.length();
  }

  /** The side the last bend of an edge turns to. */
  public LabelSide sideOf(Edge edge) {
    String t = stateOf(edge).text;
    if (t.isEmpty()) {
      return null;
    }
    return LabelSide.of(t.charAt(t.length() - 1));
  }

  public PortSide getPortSide(Edge edge) {
    PortSide s = stateOf(edge).side;
    return s != null ? s : PortSide.EAST;
  }

  public Set<PortSide> getSides(Edge edge) {
    EnumSet<PortSide> sides = EnumSet.noneOf(PortSide.class);
    sides.add(getPortSide(edge));
    sides.add(getPortSide(edge).isAtSource() ? PortSide.SOURCE : PortSide.TARGET);
    return sides;
  }

  /**
   * Gives edge the side, and turns every other edge by the same number of quarter turns, writing
   * all sides into portSides.
   */
  public void setPortSide(EdgeMap portSides, Edge edge, PortSide side) {
    int turn = side.getIndex() - getPortSide(edge).getIndex();
    for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
      BaseState s = stateOf(ec.edge());
      s.side = getPortSide(ec.edge()).rotate(turn);
      portSides.set(ec.edge(), s.side);
    }
    committedSides = portSides;
  }

  /** Makes the sides last written by setPortSide those of the edges. */
  public void commitRouting() {
    if (committedSides != null) {
      for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
        Object s = committedSides.getObject(ec.edge());
        if (s instanceof PortSide) {
          stateOf(ec.edge()).side = (PortSide) s;
        }
      }
    }
  }

  public void setOrder(Edge edge, int order) {
    stateOf(edge).order = order;
  }

  public int minimum(Edge edge) {
    return stateOf(edge).minimum;
  }

  public void setMinimum(Edge edge, int value) {
    stateOf(edge).minimum = value;
  }

  public boolean isFixed(Edge edge) {
    return stateOf(edge).fixed;
  }

  public void addToLayout(Edge edge) {
    stateOf(edge).inLayout = true;
  }

  public void place(Edge edge) {
    stateOf(edge).fixed = true;
    placed.add(edge.source());
    placed.add(edge.target());
  }

  public void setLabelCount(Edge edge, int count) {
    stateOf(edge).labelCount = count;
  }

  /** The edge of a label node's chain that carries the label: the edge itself or its reverse. */
  public Edge getLabelEdge(Edge edge) {
    Edge rev = getOpposite(edge);
    return rev != null && stateOf(rev).labelCount > stateOf(edge).labelCount ? rev : edge;
  }

  /** Flags of the edges, by index: those merged into another. */
  public boolean[] markers() {
    boolean[] marks = new boolean[graph.edgeCount()];
    for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
      marks[ec.edge().index()] = merged.containsKey(ec.edge());
    }
    return marks;
  }

  public boolean isMerged(Edge edge) {
    return merged.containsKey(edge);
  }

  /** The edge a merged edge went into, followed to its end. */
  public Edge resolve(Edge edge) {
    Edge e = edge;
    for (int i = 0; merged.containsKey(e) && i <= merged.size(); i++) {
      e = merged.get(e);
    }
    return e;
  }

  // ---- nodes

  public boolean isPlaced(Node node) {
    return placed.contains(node);
  }

  public void labelPlaced(Node node) {
    placed.add(node);
  }

  /** Places a node anew: it counts as placed while it has a placed edge. */
  public void refresh(Node node) {
    placed.remove(node);
    for (EdgeCursor ec = node.edges(); ec.ok(); ec.next()) {
      if (stateOf(ec.edge()).fixed) {
        placed.add(node);
        return;
      }
    }
  }

  public boolean isFixed(Node node) {
    return fixedNodes.contains(node);
  }

  public boolean isLabelNode(Node node) {
    return layout.isLabelNode(node);
  }

  /** A label node on a chain: it holds a label and has two edges. */
  public boolean hasLabel(Node node) {
    return isLabelNode(node) && node.degree() == 2;
  }

  public boolean containsNode(Node node) {
    return graph.contains(node);
  }

  public int levelOf(Node node) {
    Integer l = levels.get(node);
    return l == null ? 0 : l.intValue();
  }

  public void setLevel(Node node, int level) {
    levels.put(node, Integer.valueOf(level));
  }

  public boolean isMarked(Node node) {
    return levelOf(node) > 0;
  }

  /**
   * Per side of a node (by PortSide index 0..3): [0] its out-edges, [1] all its edges, [2] its
   * in-edges leaving there.
   */
  public int[][] getBorderCounts(Node node) {
    int[][] counts = new int[4][3];
    for (EdgeCursor ec = node.edges(); ec.ok(); ec.next()) {
      Edge e = ec.edge();
      int side = getPortSide(e).getIndex() & 3;
      counts[side][1]++;
      counts[side][e.source() == node ? 0 : 2]++;
    }
    return counts;
  }

  // ---- life cycle

  /** Turns the placed edges into fixed ones. */
  public void flush() {
    for (BaseState s : states.values()) {
      if (s.inLayout) {
        s.fixed = true;
      }
    }
  }

  /** Fixes the placed nodes. */
  public void commit() {
    fixedNodes.addAll(placed);
  }

  /** Lays the faces out anew from the current shape. */
  public void applyLayout() {
    layout.update();
  }

  public void release() {
    states.clear();
    levels.clear();
    placed.clear();
    fixedNodes.clear();
    merged.clear();
  }
}
