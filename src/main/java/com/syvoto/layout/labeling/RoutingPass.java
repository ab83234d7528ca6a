/*
 * The bend pass of the orthogonal routing: a minimum-cost flow on the faces of the context's
 * embedding (Tamassia's network). Each unit of flow from a face into a neighbouring face across
 * an edge is a bend of that edge, costing the edge's weight (the weights given, else its spacing
 * in tens of pixels, at least 1; edges flagged in the sides map cannot bend, an edge with a
 * positive limit bends at most that often). Nodes of degree
 * below 4 hand their spare right angles to the faces around them: as the fixed angles of the
 * bend map (per node a list of BendPath: first edge, quarter turns minus one to the next) unless
 * free angles are asked for, else as the flow decides (the angle from an edge to the next one
 * around its source lies in the face of that next edge). An inner face of k edges takes k - 4 units
 * (gives 4 - k when k < 4), the outer face takes k + 4. The edges get their bend strings ('>'
 * for bends turning right, '<' for left) and their orders (right angles to the next edge around
 * the source); the strings also go into the result map. The cost is the number of bends.
 */
package com.syvoto.layout.labeling;

import com.syvoto.geom.DataMap;
import com.syvoto.geom.Edge;
import com.syvoto.geom.EdgeCursor;
import com.syvoto.geom.EdgeMap;
import com.syvoto.geom.EdgeMap2;
import com.syvoto.geom.Node;
import com.syvoto.geom.NodeComparator;
import com.syvoto.geom.NodeCursor;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class RoutingPass implements LabelRouter {
  protected LabelLayoutContext context;
  private DataMap bendMap;
  private EdgeMap2 sides;
  private EdgeMap2 spacings;
  private EdgeMap2 weights;
  private EdgeMap2 limits;
  private boolean freeAngles;
  private boolean allowCrossing;
  private EdgeMap result;
  private int cost;

  public void setContext(LabelLayoutContext context) {
    this.context = context;
  }

  public void setBendMap(DataMap bendMap) {
    this.bendMap = bendMap;
  }

  public void setSides(EdgeMap2 sides) {
    this.sides = sides;
  }

  public void setSpacings(EdgeMap2 spacings) {
    this.spacings = spacings;
  }

  public void setWeights(EdgeMap2 weights) {
    this.weights = weights;
  }

  /** Per edge the most bends it may take, where positive (no bound elsewhere). */
  public void setLimits(EdgeMap2 limits) {
    this.limits = limits;
  }

  /** When set, the angles of the bend map are ignored and chosen by the flow. */
  public void setFlag(boolean freeAngles) {
    this.freeAngles = freeAngles;
  }

  /** When set, flagged edges may bend too (at a high cost) instead of not at all. */
  public void setAllowCrossing(boolean allowCrossing) {
    this.allowCrossing = allowCrossing;
  }

  public void setResult(EdgeMap result) {
    this.result = result;
  }

  public int getCost() {
    return cost;
  }

  public void run() {
    execute();
  }

  @Override
  public void init(LabelLayoutContext context) {
    setContext(context);
  }

  @Override
  public void layout() {
    execute();
  }

  @Override
  public int getLength() {
    return cost;
  }

  private int bendCost(Edge e) {
    if (sides != null && sides.asBoolean(e)) {
      return allowCrossing ? 10000 : -1;
    }
    if (weights != null) {
      return Math.max(1, weights.asInt(e));
    }
    return spacings != null ? Math.max(1, spacings.asInt(e) / 10) : 1;
  }

  /** The quarter turns from each edge to the next around its source that the bend map fixes. */
  private Map<Edge, Integer> fixedAngles() {
    Map<Edge, Integer> fixed = new HashMap<Edge, Integer>();
    if (bendMap == null || freeAngles) {
      return fixed;
    }
    for (NodeCursor nc = context.getGraph().nodes(); nc.ok(); nc.next()) {
      Object list = bendMap.get(nc.node());
      if (!(list instanceof List)) {
        continue;
      }
      for (Object o : (List<?>) list) {
        BendPath path = (BendPath) o;
        EdgeCursor ec = path.pointIterator();
        if (ec.ok()) {
          fixed.put(ec.edge(), Integer.valueOf(Math.max(1, path.getIndex() + 1)));
        }
      }
    }
    return fixed;
  }

  /** The edge after e around its source: the angle from e to it lies in that edge's face. */
  private static Edge nextAround(Edge e) {
    Edge next = e.nextOutEdge();
    return next != null ? next : e.source().firstOutEdge();
  }

  public void execute() {
    NodeComparator g = context.getGraph();
    NodeComparator net = new NodeComparator();
    DataMap supply = net.createNodeMap();
    EdgeMap upper = net.createEdgeMap();
    EdgeMap costs = net.createEdgeMap();
    EdgeMap flow = net.createEdgeMap();
    Map<DummyNode, Node> faceNode = new HashMap<DummyNode, Node>();
    Map<Edge, Edge> bendArc = new HashMap<Edge, Edge>();
    Map<Edge, Edge> angleArc = new HashMap<Edge, Edge>();
    Map<Edge, Integer> fixed = fixedAngles();
    int big = 4 * (g.nodeCount() + g.edgeCount() + 1);
    DummyNode outer = context.getStartDummy();
    for (EdgeRouteCursor fc = context.dummyNodes(); fc.ok(); fc.next()) {
      DummyNode f = fc.current();
      Node n = net.createNode();
      faceNode.put(f, n);
      supply.setInt(n, f == outer ? -(f.size() + 4) : 4 - f.size());
    }
    for (NodeCursor nc = g.nodes(); nc.ok(); nc.next()) {
      Node v = nc.node();
      int degree = 0;
      boolean allFixed = true;
      for (EdgeCursor ec = v.outEdges(); ec.ok(); ec.next()) {
        degree++;
        allFixed &= fixed.containsKey(ec.edge());
      }
      if (degree == 0 || degree >= 4) {
        continue;
      }
      if (allFixed) {
        for (EdgeCursor ec = v.outEdges(); ec.ok(); ec.next()) {
          Node f = faceNode.get(context.getDummyNode(nextAround(ec.edge())));
          if (f != null) {
            supply.setInt(f, supply.getInt(f) + fixed.get(ec.edge()).intValue() - 1);
          }
        }
        continue;
      }
      Node h = net.createNode();
      supply.setInt(h, 4 - degree);
      for (EdgeCursor ec = v.outEdges(); ec.ok(); ec.next()) {
        Node f = faceNode.get(context.getDummyNode(nextAround(ec.edge())));
        if (f != null) {
          Edge a = net.createEdge(h, f);
          upper.setInt(a, 3);
          costs.setInt(a, 0);
          angleArc.put(ec.edge(), a);
        }
      }
    }
    for (EdgeCursor ec = g.edges(); ec.ok(); ec.next()) {
      Edge e = ec.edge();
      Edge rev = context.getOpposite(e);
      Node from = faceNode.get(context.getDummyNode(e));
      Node to = rev != null ? faceNode.get(context.getDummyNode(rev)) : null;
      int c = bendCost(e);
      if (from != null && to != null && from != to && c >= 0) {
        Edge a = net.createEdge(from, to);
        upper.setInt(a, limits != null && limits.asInt(e) > 0 ? limits.asInt(e) : big);
        costs.setInt(a, c);
        bendArc.put(e, a);
      }
    }
    // the outer face's demand is made up so that the supplies add up to zero
    int total = 0;
    for (NodeCursor nc = net.nodes(); nc.ok(); nc.next()) {
      total += supply.getInt(nc.node());
    }
    Node out = faceNode.get(outer);
    if (out != null) {
      supply.setInt(out, supply.getInt(out) - total);
    }
    cost = 0;
    try {
      new BendDistributor().solve(net, null, upper, costs, supply, flow, null);
    } catch (IllegalArgumentException ex) {
      // no orthogonal shape with these angles: the edges stay straight
    }
    for (EdgeCursor ec = g.edges(); ec.ok(); ec.next()) {
      Edge e = ec.edge();
      Edge rev = context.getOpposite(e);
      int left = bendArc.containsKey(e) ? flow.getInt(bendArc.get(e)) : 0;
      int right = rev != null && bendArc.containsKey(rev) ? flow.getInt(bendArc.get(rev)) : 0;
      StringBuilder text = new StringBuilder();
      for (int i = 0; i < right; i++) {
        text.append('>');
      }
      for (int i = 0; i < left; i++) {
        text.append('<');
      }
      context.stateOf(e).text = text.toString();
      if (result != null) {
        result.set(e, text.toString());
      }
      cost += left;
      Integer a = fixed.get(e);
      if (angleArc.containsKey(e)) {
        context.setOrder(e, flow.getInt(angleArc.get(e)) + 1);
      } else {
        context.setOrder(e, a != null ? a.intValue() : 1);
      }
    }
    net.disposeNodeMap(supply);
    net.disposeEdgeMap(upper);
    net.disposeEdgeMap(costs);
    net.disposeEdgeMap(flow);
  }
}
