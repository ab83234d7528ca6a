/*
 * The flow view of a graph: for every edge its length and its flow, for every node its flow
 * node, and for flow nodes the bend arcs that end at them. FlowBalancer reads it and writes the
 * node values back through the flow nodes.
 */
package com.syvoto.layout.labeling;

import com.syvoto.geom.Edge;
import com.syvoto.geom.Node;
import com.syvoto.geom.NodeComparator;
import java.util.HashMap;
import java.util.Map;

class FlowContext {
  private final NodeComparator graph;
  private final Map<Edge, Double> lengths = new HashMap<Edge, Double>();
  private final Map<Edge, Integer> flows = new HashMap<Edge, Integer>();
  private final Map<Node, FlowNode> flowNodes = new HashMap<Node, FlowNode>();
  private final Map<FlowNode, Bend> bends = new HashMap<FlowNode, Bend>();

  FlowContext(NodeComparator graph) {
    this.graph = graph;
  }

  public NodeComparator getGraph() {
    return graph;
  }

  public double getLength(Edge e) {
    Double l = lengths.get(e);
    return l == null ? 0 : l.doubleValue();
  }

  public void setLength(Edge e, double length) {
    lengths.put(e, Double.valueOf(length));
  }

  public int getFlow(Edge e) {
    Integer f = flows.get(e);
    return f == null ? 0 : f.intValue();
  }

  public void setFlow(Edge e, int flow) {
    flows.put(e, Integer.valueOf(flow));
  }

  /** The flow node of n, made on first use. */
  public FlowNode getFlowNode(Node n) {
    FlowNode f = flowNodes.get(n);
    if (f == null) {
      f = new FlowNode(n);
      flowNodes.put(n, f);
    }
    return f;
  }

  /** The bend arc ending at the flow node, or null. */
  public Bend getBend(FlowNode f) {
    return bends.get(f);
  }

  /** Adds a bend arc from source to target with the given cost. */
  public Bend addBend(Node source, Node target, double cost) {
    Bend b = new Bend(getFlowNode(source), getFlowNode(target), cost);
    bends.put(b.getTarget(), b);
    return b;
  }
}
