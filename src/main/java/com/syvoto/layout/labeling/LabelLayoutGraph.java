/*
 * The combinatorial embedding of a graph: every edge has a reverse edge (its twin in the other
 * direction), the out-edge order of each node gives the cyclic order around it, and the faces
 * (DummyNode) are the cycles traced by "take the reverse, then the next out-edge around its
 * source". One face is the outer face (the sentinel). Also keeps which edges carry labels, which
 * are proxies, redirects or dummies, and the listeners told about changed routes.
 */
package com.syvoto.layout.labeling;

import com.syvoto.geom.CoordinateList;
import com.syvoto.geom.Edge;
import com.syvoto.geom.EdgeCursor;
import com.syvoto.geom.EdgeList;
import com.syvoto.geom.Node;
import com.syvoto.geom.NodeComparator;
import com.syvoto.geom.NodeStack;
import com.syvoto.layout.core.GraphData;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

class LabelLayoutGraph implements LabelAware, FaceGraph, LabelChainGraph, LabelLayoutGraphImpl, PortLayoutGraph {

  /**
   * Stop switches read by the loops of this package; all off, a loop breaks early when one is set.
   */
  public static boolean flag, flowFlag, bypass, aborted, cancelled, interrupted, stop, TRACE,
      enabled, breakFlag, bailOut;

  private final NodeComparator graph;
  /** The faces, in the order they were traced. */
  final CoordinateList dummyNodes = new CoordinateList();
  private final Map<Edge, Edge> reverse = new HashMap<Edge, Edge>();
  private final Map<Edge, DummyNode> faceOf = new HashMap<Edge, DummyNode>();
  private final Map<Edge, Edge> proxies = new HashMap<Edge, Edge>();
  private final Map<Edge, Edge> redirects = new HashMap<Edge, Edge>();
  private final Map<Edge, DummyNode> paths = new HashMap<Edge, DummyNode>();
  private final Map<Edge, Object> infos = new HashMap<Edge, Object>();
  private final Set<Edge> labelEdges = new HashSet<Edge>();
  private final Set<Edge> redirected = new HashSet<Edge>();
  private final Set<Edge> dummyEdges = new HashSet<Edge>();
  private final EdgeList edges = new EdgeList();
  private final NodeStack labelNodes = new NodeStack();
  private final List<LabelLayoutListener> listeners = new ArrayList<LabelLayoutListener>();
  private DummyNode sentinel;
  private NodeOrdering context;
  private Object root;
  private Object info;
  private Edge pivot;
  private EdgeList path = new EdgeList();
  private FaceFunction faceMapper;
  private int updateDepth;

  public LabelLayoutGraph(NodeComparator graph) {
    this.graph = graph;
  }

  public NodeComparator getGraph() {
    return graph;
  }

  public void addListener(LabelLayoutListener listener) {
    listeners.add(listener);
  }

  public void removeListener(LabelLayoutListener listener) {
    listeners.remove(listener);
  }

  /**
   * Tells the listeners that edge was replaced by the route of the given edges.
   */
  void fireRoute(Edge edge, Edge[] route) {
    for (LabelLayoutListener l : new ArrayList<LabelLayoutListener>(listeners)) {
      l.addRoute(edge, route);
    }
  }

  // ---- edges of the embedding

  public void addEdge(Edge edge) {
    if (edge != null && !edges.contains(edge)) {
      edges.add(edge);
    }
  }

  /** Adds an edge that carries a label. */
  public void addLabelSegment(Edge edge) {
    addEdge(edge);
    labelEdges.add(edge);
  }

  /**
   * Adds an edge inserted only to connect the ordering; it is a dummy edge, and so is the reverse
   * edge it gets when it has none yet.
   */
  public void addDummyEdge(Edge edge) {
    addEdge(edge);
    dummyEdges.add(edge);
    if (getReverse(edge) == null && graph.contains(edge)) {
      Edge rev = graph.createEdge(edge.target(), edge.source());
      associate(edge, rev);
      addEdge(rev);
      dummyEdges.add(rev);
    }
  }

  public boolean isDummyEdge(Edge edge) {
    return dummyEdges.contains(edge);
  }

  /** Makes a and b the reverse edges of each other. */
  public void connect(Edge a, Edge b) {
    associate(a, b);
  }

  public void associate(Edge a, Edge b) {
    if (a != null) {
      reverse.put(a, b);
    }
    if (b != null) {
      reverse.put(b, a);
    }
  }

  public Edge getReverse(Edge edge) {
    return reverse.get(edge);
  }

  public Edge mirror(Edge edge) {
    return getReverse(edge);
  }

  public DummyNode getDummyNode(Edge edge) {
    return getDummy(edge);
  }

  /** Face maps hold no graph resources; the map is emptied. */
  public void disposeMap(DummyNodeMap map) {
    map.clear();
  }

  public void remove(Edge edge) {
    Edge rev = reverse.remove(edge);
    if (rev != null && reverse.get(rev) == edge) {
      reverse.remove(rev);
    }
    edges.remove(edge);
    path.remove(edge);
    labelEdges.remove(edge);
    proxies.remove(edge);
    if (graph.contains(edge)) {
      graph.removeEdge(edge);
    }
  }

  public void markEdge(Edge edge) {
    labelEdges.add(edge);
  }

  public boolean isLabeled(Edge edge) {
    return labelEdges.contains(edge);
  }

  public void registerEdge(Edge edge) {
    addEdge(edge);
  }

  /** The registered edges, in the order they were added. */
  public EdgeList getPath() {
    return path.isEmpty() ? edges : path;
  }

  public void setEdges(EdgeList list) {
    path = new EdgeList(list.cursor());
  }

  public void attachEdge(Edge edge) {
    path.add(edge);
  }

  public void setFirstEdge(Edge edge) {
    if (edge != null) {
      path.remove(edge);
      path.addFirst(edge);
    }
  }

  /** The edges of the embedding that share the original (proxy) of edge, edge included. */
  public EdgeCursor relatedEdges(Edge edge) {
    Edge origin = mapEdge(edge);
    EdgeList related = new EdgeList();
    for (EdgeCursor ec = edges.cursor(); ec.ok(); ec.next()) {
      if (mapEdge(ec.edge()) == origin) {
        related.add(ec.edge());
      }
    }
    return related.cursor();
  }

  /** second is folded into first: first takes second's target, second goes away. */
  public void mergeEdges(Edge first, Edge second) {
    Node target = second.target();
    Edge rev = getReverse(second);
    remove(second);
    if (rev != null && graph.contains(rev)) {
      remove(rev);
    }
    graph.changeEdge(first, first.source(), target);
  }

  // ---- proxies, redirects, dummies

  public void setProxy(Edge proxy, Edge edge) {
    proxies.put(edge, proxy);
  }

  public boolean isProxied(Edge edge) {
    return proxies.containsKey(edge);
  }

  public Edge proxyOf(Edge edge) {
    return proxies.get(edge);
  }

  /** The original edge an edge of the embedding stands for: its proxy's, else itself. */
  public Edge mapEdge(Edge edge) {
    Edge e = edge;
    for (int i = 0; proxies.containsKey(e) && i <= proxies.size(); i++) {
      e = proxies.get(e);
    }
    return e;
  }

  public boolean isRedirected(Edge edge) {
    return redirected.contains(edge);
  }

  public void setRedirected(Edge edge, boolean value) {
    if (value) {
      redirected.add(edge);
    } else {
      redirected.remove(edge);
    }
  }

  public Edge getRedirect(Edge edge) {
    return redirects.get(edge);
  }

  public void setRedirect(Edge edge, Edge target) {
    redirects.put(edge, target);
  }

  public void setPathOf(Edge edge, DummyNode face) {
    paths.put(edge, face);
  }

  public DummyNode getPathOf(Edge edge) {
    DummyNode face = paths.get(edge);
    return face != null ? face : faceOf.get(edge);
  }

  public void setFaceMapper(FaceFunction mapper) {
    this.faceMapper = mapper;
  }

  /**
   * Traces the face that starts with edge, skipping edges already marked in marks (by index),
   * and marks the edges it takes.
   */
  public DummyNode tracePaths(Edge edge, FaceFunction mapper, boolean[] marks) {
    int k = edge.index();
    DummyNode known = faceOf.get(edge);
    if (known != null && k >= 0 && k < marks.length && marks[k]) {
      return known;
    }
    DummyNode face = trace(edge);
    for (EdgeCursor ec = face.edges(); ec.ok(); ec.next()) {
      int i = ec.edge().index();
      if (i >= 0 && i < marks.length) {
        marks[i] = true;
      }
      faceOf.put(ec.edge(), face);
    }
    dummyNodes.add(face);
    return face;
  }

  public void setInfo(Object info) {
    this.info = info;
  }

  public Object getInfo() {
    return info;
  }

  public Object infoOf(Edge edge) {
    return infos.get(edge);
  }

  public Object getInfo(Edge edge) {
    return infos.get(edge);
  }

  public void setPivotEdge(Edge edge) {
    this.pivot = edge;
  }

  public Edge getPivotEdge() {
    return pivot;
  }

  /** The edge that carries the body of a (label) edge: its non-label reverse if it is a label edge. */
  public Edge getBodyEdge(Edge edge) {
    if (edge != null && labelEdges.contains(edge) && getReverse(edge) != null) {
      return getReverse(edge);
    }
    return edge;
  }

  public boolean isSplitEdge(Edge edge) {
    return proxies.containsKey(edge) || dummyEdges.contains(edge);
  }

  public void registerLabelNode(Node node) {
    labelNodes.add(node);
  }

  public boolean isLabelNode(Node node) {
    return labelNodes.contains(node);
  }

  public void attach(Object root) {
    this.root = root;
  }

  public Object getRoot() {
    return root;
  }

  public NodeOrdering getContext() {
    if (context == null && graph instanceof GraphData) {
      context = new NodeOrdering((GraphData) graph);
    }
    return context;
  }

  // ---- faces

  /**
   * The edge that follows edge on its face: the out-edge after the reverse of edge around the
   * target, cyclically.
   */
  Edge nextOnFace(Edge edge) {
    Edge rev = getReverse(edge);
    if (rev == null) {
      return null;
    }
    Edge next = rev.nextOutEdge();
    return next != null ? next : rev.source().firstOutEdge();
  }

  /** The face that contains edge: the one traced for it, else traced now. */
  public DummyNode createDummy(Edge edge) {
    DummyNode known = faceOf.get(edge);
    return known != null ? known : trace(edge);
  }

  /** Traces the face that contains edge. */
  private DummyNode trace(Edge edge) {
    DummyNode face = new DummyNode();
    Edge e = edge;
    int guard = graph.edgeCount() + 1;
    while (e != null && guard-- > 0) {
      face.add(e);
      e = nextOnFace(e);
      if (e == edge) {
        break;
      }
    }
    return face;
  }

  /** Adds a face to the faces and makes it own its edges. */
  public void addNode(DummyNode face) {
    for (EdgeCursor ec = face.edges(); ec.ok(); ec.next()) {
      faceOf.put(ec.edge(), face);
    }
    if (!dummyNodes.contains(face)) {
      dummyNodes.add(face);
    }
    if (sentinel == null) {
      sentinel = face;
    }
  }

  public void addNode(Node node) {
    for (EdgeCursor ec = node.outEdges(); ec.ok(); ec.next()) {
      addEdge(ec.edge());
    }
  }

  public void registerDummy(DummyNode face) {
    addNode(face);
  }

  /** The face an edge lies on. */
  public DummyNode getDummy(Edge edge) {
    return faceOf.get(edge);
  }

  /** The outer face. */
  public DummyNode getSentinel() {
    return sentinel;
  }

  /** Makes a traced face the outer face; it stays outer when the faces are traced anew. */
  public void setSentinel(DummyNode face) {
    if (dummyNodes.contains(face)) {
      sentinel = face;
    }
  }

  /**
   * Traces the faces of all edges that have none yet; the first face becomes the outer one unless
   * one was set before.
   */
  public void finish() {
    for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
      Edge e = ec.edge();
      if (!faceOf.containsKey(e) && getReverse(e) != null) {
        addNode(createDummy(e));
      }
    }
  }

  /** Drops the faces and traces them again from the current embedding. */
  public void update() {
    if (updateDepth > 0) {
      return;
    }
    DummyNode oldSentinel = sentinel;
    Edge outer = oldSentinel != null && oldSentinel.size() > 0 ? oldSentinel.firstEdge() : null;
    dummyNodes.clear();
    faceOf.clear();
    sentinel = null;
    if (outer != null && graph.contains(outer) && getReverse(outer) != null) {
      addNode(createDummy(outer));
    }
    finish();
  }

  public void beginUpdate() {
    updateDepth++;
  }

  public void endUpdate() {
    if (updateDepth > 0 && --updateDepth == 0) {
      update();
    }
  }

  public EdgeRouteCursor routeCursor() {
    return new EdgeRouteCursor(dummyNodes);
  }

  /** A map keyed by the faces. */
  public DummyNodeMap createMap() {
    return new DummyNodeMap();
  }

  /** Forgets the faces, the maps and the listeners; the graph itself stays. */
  public void finishLayout() {
    dispose();
  }

  public void dispose() {
    listeners.clear();
    dummyNodes.clear();
    faceOf.clear();
    paths.clear();
    sentinel = null;
  }

  /** Empties the embedding. */
  public void clear() {
    dispose();
    reverse.clear();
    proxies.clear();
    redirects.clear();
    redirected.clear();
    labelEdges.clear();
    dummyEdges.clear();
    infos.clear();
    edges.clear();
    path.clear();
    labelNodes.clear();
  }
}
