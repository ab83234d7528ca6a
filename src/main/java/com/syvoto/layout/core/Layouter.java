/*
 * A layout copy of a graph: every node and edge of the original gets a counterpart here, with the
 * box and path the label layout provider holds for it. Layouts run on the copy; run writes the
 * copy's boxes and paths back through the provider. attach and detach keep the copy in step when
 * the original changes.
 */
package com.syvoto.layout.core;

import com.syvoto.geom.Edge;
import com.syvoto.geom.EdgeCursor;
import com.syvoto.geom.EdgeMap2;
import com.syvoto.geom.Node;
import com.syvoto.geom.NodeCursor;
import com.syvoto.geom.Point;

import java.util.HashMap;
import java.util.Map;

public class Layouter extends DefaultGraph {
  private final GraphData original;
  private final LabelLayoutProvider provider;
  private final Map<Object, Node> nodeCopies = new HashMap<>();
  private final Map<Object, Edge> edgeCopies = new HashMap<>();
  private final Map<Node, Object> nodeOriginals = new HashMap<>();
  private final Map<Edge, Object> edgeOriginals = new HashMap<>();

  public Layouter(GraphData graph) {
    this(graph, graph);
  }

  public Layouter(GraphData graph, LabelLayoutProvider provider) {
    this.original = graph;
    this.provider = provider;
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      attachNode(nc.node());
    }
    for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
      attachEdge(ec.edge());
    }
  }

  /**
   * The copy's own provider under key, else the original's provider read through the originals
   * of the copied nodes and edges.
   */
  @Override
  public EdgeMap2 getDataProvider(Object key) {
    EdgeMap2 own = super.getDataProvider(key);
    final EdgeMap2 dp = own != null ? null : original.getDataProvider(key);
    if (dp == null) {
      return own;
    }
    return new EdgeMap2() {
      public Object getObject(Object o) {
        return dp.getObject(originalOf(o));
      }

      public int asInt(Object o) {
        return dp.asInt(originalOf(o));
      }

      public double asDouble(Object o) {
        return dp.asDouble(originalOf(o));
      }

      public boolean asBoolean(Object o) {
        return dp.asBoolean(originalOf(o));
      }
    };
  }

  private Object originalOf(Object copy) {
    Object o = nodeOriginals.get(copy);
    if (o == null) {
      o = edgeOriginals.get(copy);
    }
    return o != null ? o : copy;
  }

  /** The graph this is a copy of. */
  public GraphData getNodeMap() {
    return original;
  }

  public LabelLayoutProvider getLabelProvider() {
    return provider;
  }

  /**
   * Adds a copy of the original node with the original's box.
   */
  public Node attachNode(Object node) {
    Node copy = createNode();
    BoundingBox box = provider.getNodeLabelModel(node);
    setLocation(copy, box.getX(), box.getY());
    setSize(copy, box.getWidth(), box.getHeight());
    nodeCopies.put(node, copy);
    nodeOriginals.put(copy, node);
    return copy;
  }

  /**
   * Adds a copy of the original edge between the copies of its end nodes, with the original's
   * path.
   */
  public Edge attachEdge(Object edge) {
    Edge e = (Edge) edge;
    Edge copy = createEdge(findNode(e.source()), findNode(e.target()));
    copyPath(provider.getEdgeLabelModel(edge), getBends(copy));
    edgeCopies.put(edge, copy);
    edgeOriginals.put(copy, edge);
    return copy;
  }

  /** Removes the copy of a node, with its edges. */
  public void detachNode(Node copy) {
    for (EdgeCursor ec = copy.edges(); ec.ok(); ec.next()) {
      forget(ec.edge());
    }
    nodeCopies.remove(nodeOriginals.remove(copy));
    removeNode(copy);
  }

  public void detachEdge(Edge copy) {
    forget(copy);
    removeEdge(copy);
  }

  private void forget(Edge copy) {
    edgeCopies.remove(edgeOriginals.remove(copy));
  }

  /** The copy of the original node, or null. */
  public Node findNode(Object node) {
    return nodeCopies.get(node);
  }

  /** The copy of the original edge, or null. */
  public Edge findEdge(Object edge) {
    return edgeCopies.get(edge);
  }

  public int indexOf(Node copy) {
    return copy.index();
  }

  /** True if the edge is a copy that is still in this graph. */
  public boolean isValidEdge(Edge copy) {
    return copy != null && edgeOriginals.containsKey(copy) && contains(copy);
  }

  /**
   * Writes the boxes and paths of the copies back to the originals.
   */
  public void run() {
    for (Map.Entry<Node, Object> entry : nodeOriginals.entrySet()) {
      BoundingBox box = provider.getNodeLabelModel(entry.getValue());
      Node copy = entry.getKey();
      box.setSize(getWidth(copy), getHeight(copy));
      box.setLocation(getX(copy), getY(copy));
    }
    for (Map.Entry<Edge, Object> entry : edgeOriginals.entrySet()) {
      copyPath(getBends(entry.getKey()), provider.getEdgeLabelModel(entry.getValue()));
    }
  }

  private static void copyPath(BendList from, BendList to) {
    to.clear();
    for (int i = 0; i < from.size(); i++) {
      Point p = from.getPoint(i);
      to.addPoint(p.getX(), p.getY());
    }
    to.addPointObject(from.getFirst());
    to.insertPoint(from.getLast());
  }
}
