/*
 * The directed graph. Nodes and edges sit in two LinkedNodeLists in creation order; each node
 * heads its out- and in-edge lists. Indices are the positions in these lists and are renumbered
 * when an element leaves, so they stay 0..count-1. Removing an element drops it for good, hiding
 * takes it out so that restoreNode/restoreEdge can put it back (at the end of the lists, ends
 * and map values as before). Node and edge maps are hash maps registered here, so values of
 * removed elements are dropped with them. Data providers are registered under keys.
 */
package com.syvoto.geom;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class NodeComparator {
  private final LinkedNodeList nodeList = new LinkedNodeList();
  private final LinkedNodeList edgeList = new LinkedNodeList();
  private final List<LabelMapFactory.MapBackedMap> nodeMaps = new ArrayList<LabelMapFactory.MapBackedMap>();
  private final List<LabelMapFactory.MapBackedMap> edgeMaps = new ArrayList<LabelMapFactory.MapBackedMap>();
  private final Map<Object, EdgeMap2> dataProviders = new LinkedHashMap<Object, EdgeMap2>();

  /**
   * Creates an empty graph.
   */
  public NodeComparator() {
  }

  /**
   * Creates a graph holding a copy of each node nodes yields and a copy of each edge of other
   * between two of them.
   */
  public NodeComparator(NodeComparator other, CoordinateIterator nodes) {
    Map<Node, Node> copies = new HashMap<Node, Node>();
    for (nodes.toFirst(); nodes.ok(); nodes.next()) {
      copies.put((Node) nodes.current(), createNode());
    }
    for (Edge e = other.firstEdge(); e != null; e = (Edge) e.next) {
      Node s = copies.get(e.source);
      Node t = copies.get(e.target);
      if (s != null && t != null) {
        createEdge(s, t);
      }
    }
  }

  public Node createNode() {
    Node n = new Node(this);
    n.index = nodeList.getSize();
    nodeList.addLast(n);
    return n;
  }

  /**
   * Creates an edge from source to target, last in the out-edges of source and in the in-edges of
   * target.
   */
  public Edge createEdge(Node source, Node target) {
    if (source.graph != this || target.graph != this) {
      throw new IllegalArgumentException("Both ends must be in this graph");
    }
    Edge e = new Edge(this, source, target);
    insertEdge(e);
    return e;
  }

  /**
   * Creates an edge from source to target, placed before or after sourceRef among the out-edges
   * of source and before or after targetRef among the in-edges of target (a null reference means
   * the front for BEFORE, the end for AFTER).
   */
  public Edge createEdge(Node source, Edge sourceRef, Node target, Edge targetRef, Position sourcePos,
      Position targetPos) {
    if (source.graph != this || target.graph != this) {
      throw new IllegalArgumentException("Both ends must be in this graph");
    }
    Edge e = new Edge(this, source, target);
    e.graph = this;
    e.index = edgeList.getSize();
    edgeList.addLast(e);
    source.linkOut(e, sourceRef, sourcePos == Position.BEFORE);
    target.linkIn(e, targetRef, targetPos == Position.BEFORE);
    return e;
  }

  private void insertEdge(Edge e) {
    e.graph = this;
    e.index = edgeList.getSize();
    edgeList.addLast(e);
    e.source.linkOut(e);
    e.target.linkIn(e);
  }

  private void unlinkEdge(Edge e) {
    e.source.unlinkOut(e);
    e.target.unlinkIn(e);
    edgeList.removeNode(e);
    int i = e.index;
    for (LinkedNode x = e.next; x != null; x = x.next) {
      ((Edge) x).index = i++;
    }
    e.graph = null;
  }

  private void unlinkNode(Node n) {
    nodeList.removeNode(n);
    int i = n.index;
    for (LinkedNode x = n.next; x != null; x = x.next) {
      ((Node) x).index = i++;
    }
    n.graph = null;
  }

  /**
   * Removes e for good; its map values are dropped.
   */
  public void removeEdge(Edge e) {
    if (e.graph != this) {
      return;
    }
    unlinkEdge(e);
    for (LabelMapFactory.MapBackedMap m : edgeMaps) {
      m.map.remove(e);
    }
  }

  /**
   * Removes n and its edges for good; their map values are dropped.
   */
  public void removeNode(Node n) {
    if (n.graph != this) {
      return;
    }
    while (n.firstOut != null) {
      removeEdge(n.firstOut);
    }
    while (n.firstIn != null) {
      removeEdge(n.firstIn);
    }
    unlinkNode(n);
    for (LabelMapFactory.MapBackedMap m : nodeMaps) {
      m.map.remove(n);
    }
  }

  /**
   * Takes e out of the graph until restoreEdge puts it back.
   */
  public void hideEdge(Edge e) {
    if (e.graph == this) {
      unlinkEdge(e);
    }
  }

  /**
   * Takes n and its edges out of the graph; restoreNode puts n back, restoreEdge the edges.
   */
  public void hideNode(Node n) {
    if (n.graph != this) {
      return;
    }
    while (n.firstOut != null) {
      hideEdge(n.firstOut);
    }
    while (n.firstIn != null) {
      hideEdge(n.firstIn);
    }
    unlinkNode(n);
  }

  /**
   * Puts a hidden node back, as the last node.
   */
  public void restoreNode(Node n) {
    if (n.graph != null) {
      return;
    }
    n.graph = this;
    n.index = nodeList.getSize();
    nodeList.addLast(n);
  }

  /**
   * Puts a hidden edge back, as the last edge; both its ends must be in the graph.
   */
  public void restoreEdge(Edge e) {
    if (e.graph != null) {
      return;
    }
    if (e.source.graph != this || e.target.graph != this) {
      throw new IllegalStateException("An end of the edge is not in the graph");
    }
    insertEdge(e);
  }

  /**
   * Swaps source and target of e.
   */
  public void reverseEdge(Edge e) {
    changeEdge(e, e.target, e.source);
  }

  /**
   * Gives e the new source and target; it becomes the last out-edge of source and the last in-edge
   * of target, keeping its index.
   */
  public void changeEdge(Edge e, Node source, Node target) {
    e.source.unlinkOut(e);
    e.target.unlinkIn(e);
    e.source = source;
    e.target = target;
    source.linkOut(e);
    target.linkIn(e);
  }

  /**
   * Gives e the source of sourceRef and the target of targetRef, placing it before or after
   * sourceRef among the out-edges and before or after targetRef among the in-edges.
   */
  public void changeEdge(Edge e, Edge sourceRef, Edge targetRef, Position sourcePos, Position targetPos) {
    e.source.unlinkOut(e);
    e.target.unlinkIn(e);
    e.source = sourceRef.source;
    e.target = targetRef.target;
    e.source.linkOut(e, sourceRef, sourcePos == Position.BEFORE);
    e.target.linkIn(e, targetRef, targetPos == Position.BEFORE);
  }

  public int nodeCount() {
    return nodeList.getSize();
  }

  public int edgeCount() {
    return edgeList.getSize();
  }

  public boolean isEmpty() {
    return nodeList.getSize() == 0;
  }

  public NodeCursor nodes() {
    return new LinkedNodeList.LinkedCursor(nodeList);
  }

  public EdgeCursor edges() {
    return new LinkedNodeList.LinkedCursor(edgeList);
  }

  public Node firstNode() {
    return (Node) nodeList.getFirst();
  }

  public Node lastNode() {
    return (Node) nodeList.getLast();
  }

  public Edge firstEdge() {
    return (Edge) edgeList.getFirst();
  }

  public Edge lastEdge() {
    return (Edge) edgeList.getLast();
  }

  /**
   * The nodes in index order.
   */
  public Node[] getNodeArray() {
    Node[] result = new Node[nodeCount()];
    for (LinkedNode x = nodeList.getFirst(); x != null; x = x.next) {
      result[((Node) x).index] = (Node) x;
    }
    return result;
  }

  /**
   * The edges in index order.
   */
  public Edge[] getEdgeArray() {
    Edge[] result = new Edge[edgeCount()];
    for (LinkedNode x = edgeList.getFirst(); x != null; x = x.next) {
      result[((Edge) x).index] = (Edge) x;
    }
    return result;
  }

  public boolean contains(Node n) {
    return n.graph == this;
  }

  public boolean contains(Edge e) {
    return e.graph == this;
  }

  /**
   * Removes all nodes and edges.
   */
  public void clear() {
    while (lastNode() != null) {
      removeNode(lastNode());
    }
  }

  /**
   * Returns a new map for the nodes of this graph.
   */
  public DataMap createNodeMap() {
    LabelMapFactory.MapBackedMap m = new LabelMapFactory.MapBackedMap(new HashMap<Object, Object>());
    nodeMaps.add(m);
    return m;
  }

  /**
   * Returns a new map for the edges of this graph.
   */
  public EdgeMap createEdgeMap() {
    LabelMapFactory.MapBackedMap m = new LabelMapFactory.MapBackedMap(new HashMap<Object, Object>());
    edgeMaps.add(m);
    return m;
  }

  /**
   * Releases a map made by createNodeMap; its values are cleared.
   */
  public void disposeNodeMap(DataMap map) {
    if (nodeMaps.remove(map)) {
      ((LabelMapFactory.MapBackedMap) map).map.clear();
    }
  }

  /**
   * Releases a map made by createEdgeMap; its values are cleared.
   */
  public void disposeEdgeMap(EdgeMap map) {
    if (edgeMaps.remove(map)) {
      ((LabelMapFactory.MapBackedMap) map).map.clear();
    }
  }

  /**
   * The maps made by createNodeMap and not yet disposed.
   */
  public DataMap[] getNodeMaps() {
    return nodeMaps.toArray(new DataMap[nodeMaps.size()]);
  }

  /**
   * The maps made by createEdgeMap and not yet disposed.
   */
  public EdgeMap[] getEdgeMaps() {
    return edgeMaps.toArray(new EdgeMap[edgeMaps.size()]);
  }

  /**
   * The data provider registered under key, or null.
   */
  public EdgeMap2 getDataProvider(Object key) {
    return dataProviders.get(key);
  }

  /**
   * Registers provider under key, replacing a former one.
   */
  public void addDataProvider(Object key, EdgeMap2 provider) {
    dataProviders.put(key, provider);
  }

  public void removeDataProvider(Object key) {
    dataProviders.remove(key);
  }

  /**
   * The keys of all registered data providers, in registration order.
   */
  public Object[] getDataProviderKeys() {
    return dataProviders.keySet().toArray();
  }

  public String toString() {
    return "Graph with " + nodeCount() + " nodes and " + edgeCount() + " edges";
  }
}
