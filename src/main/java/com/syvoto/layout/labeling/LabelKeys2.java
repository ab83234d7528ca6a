/*
 * Builds a planarized copy of the label environment's graph and carries per-edge data along with
 * it. The constructor registers edge maps on the graph for group insets and halos, only when the
 * matching node maps exist, and always for border info. buildPlanarization prepares the context,
 * replaces each node that has out edges by a ring of virtual side-B nodes during a post-order
 * visit, and builds a LabelLayoutGraph mirroring the rewired edges, with listeners copying
 * collector values onto route edges. cleanup must follow buildPlanarization, since it detaches
 * those listeners and releases the planar graph before applying the edge layout.
 */
package com.syvoto.layout.labeling;

import com.syvoto.layout.core.EdgeRouter;
import com.syvoto.layout.core.PortAssignment;
import com.syvoto.geom.Edge;
import com.syvoto.geom.EdgeCursor;
import com.syvoto.geom.EdgeList;
import com.syvoto.geom.EdgeMap;
import com.syvoto.geom.EdgeMap2;
import com.syvoto.geom.Insets;
import com.syvoto.geom.LabelMapFactory;
import com.syvoto.geom.Node;
import com.syvoto.geom.NodeComparator;
import com.syvoto.geom.NodeCursor;
import com.syvoto.geom.NodeStack;
import com.syvoto.geom.TypedKey;
import com.syvoto.geom.TypedKey2;

class LabelKeys2 implements LabelOptimizer {
  /**
   * Keys under which the collectors are published on the graph with putMap and removed again in
   * cleanup.
   */
  public static final TypedKey<Insets> insetsDpKey =
    new TypedKey<Insets>(LabelKeys2.class, "InsetsDpKey");
  public static final TypedKey<EdgeRouter> haloDpKey =
    LayoutDataKeys.HALO_DP_KEY;
  public static final TypedKey2<Node> borderInfoDpKey =
    new TypedKey2<Node>(LabelKeys2.class, "BorderInfoDpKey");
  private LabelEnvironment context;
  private NodeComparator graph;
  private NodeOrdering layoutContext;
  private EdgeList edges;
  private LabelLayoutGraph planarGraph;
  /**
   * Node maps read from the graph; a null value means the attribute is absent, and then its
   * collector and listener are never created.
   */
  private EdgeMap2 insetsMap;
  private EdgeMap2 haloMap;
  private EdgeMap insetsCollector;
  private EdgeMap haloCollector;
  /**
   * Maps each trail edge and the edge split off it to the original node they replaced.
   */
  private EdgeMap borderCollector;
  private LabelLayoutListener insetsListener;
  private LabelLayoutListener haloListener;

  public LabelKeys2(LabelEnvironment context, EdgeList edges) {
    this.context = context;
    this.edges = edges;
    graph = context.getGraph();

    // create a collector only if the insets map is present
    insetsMap = graph.getDataProvider(PortAssignment.groupNodeInsets);
    if (insetsMap != null) {
      insetsCollector = graph.createEdgeMap();
      graph.addDataProvider(insetsDpKey, insetsCollector);
    }

    // create a collector only if the halo map is present
    haloMap = graph.getDataProvider(EdgeRouter.RECTANGLE_DP_KEY);
    if (haloMap != null) {
      haloCollector = LabelMapFactory.newEdgeMap();
      graph.addDataProvider(haloDpKey, haloCollector);
    }


    // The border collector is always created, so cleanup removes and disposes it without a null
    // check.
    borderCollector = graph.createEdgeMap();
    graph.addDataProvider(borderInfoDpKey, borderCollector);


    layoutContext = context.getOrdering();
  }

  @Override
  public void attach(LabelLayoutGraph g) {
  }

  @Override
  public void setSpacing(int part) {
  }

  @Override
  public void computeLayout() {
    if (insetsCollector != null) {
      graph.removeDataProvider(insetsDpKey);
      graph.disposeEdgeMap(insetsCollector);
    }

    if (insetsListener != null) {
      planarGraph.removeListener(insetsListener);
    }

    if (haloCollector != null) {
      graph.removeDataProvider(haloDpKey);
      // This collector came from LabelMapFactory, not graph.createEdgeMap; it is unregistered and
      // the field cleared, with no disposeEdgeMap call.
      haloCollector = null;
    }

    if (haloListener != null) {
      planarGraph.removeListener(haloListener);
    }

    // dispose
    graph.removeDataProvider(borderInfoDpKey);
    graph.disposeEdgeMap(borderCollector);

    // planarGraph is assigned only in buildPlanarization, which therefore has to run before
    // cleanup.
    planarGraph.dispose();
    planarGraph.clear();

    EdgeLayoutBuilder.apply(context, edges);
  }

  @Override
  public LabelLayoutGraph getResult() {
    return planarGraph;
  }

  @Override
  public void route() {
    // initialize context
    LabelPreparation.prepare(context, edges);

    context.initAllNodes();

    // Rewires the graph node by node; the planar copy below is built only after this and
    // computeAllNodes, so it contains the virtual nodes and trail edges.
    TraversalUtils.visitPostOrder(new PlanarizingVisitor(this), layoutContext);

    context.computeAllNodes();


    planarGraph = new LabelLayoutGraph(context.getGraph());
    // copy edges
    for (EdgeCursor ec = context.getGraph().edges(); ec.ok(); ec.next()) {
      // Each edge of the rewired graph is associated with its redirect, and redirected edges are
      // also marked.
      Edge original = ec.edge();
      Edge mirror = context.getRedirect(original);
      ((LabelAware) planarGraph).associate(original, mirror);
      if (context.isRedirected(original)) {
        (((LabelAware) planarGraph)).markEdge(original);
      }
    }

    // copy side vertices
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      Node v = nc.node();
      // Only nodes marked as side A or side B go into the planar graph.
      if (context.isSideB(v) || context.isSideA(v)) {
        planarGraph.addNode(v);
      }
    }
    planarGraph.update();


    // Each existing collector gets a listener that copies its value from a routed edge onto that
    // edge's route edges.
    if (insetsCollector != null) {
      insetsListener = new TargetEdgeListener(insetsCollector);
      planarGraph.addListener(insetsListener);
    }


    if (haloCollector != null) {
      haloListener = new TargetEdgeListener(haloCollector);
      planarGraph.addListener(haloListener);
    }

    planarGraph.addListener(new SourceEdgeListener(borderCollector));

    // The current element of the ordering's sequence is taken as the top view; the first in-edge
    // of its node seeds the planar graph through that edge's mirror.
    TreeNodeItem top = (TreeNodeItem) layoutContext.sequence().current();

    // the top of the planarization
    Edge e = context.getInEdges(top.node()).firstEdge();

    // add the mirror of the top edge
    ((LabelAware) planarGraph).addEdge(((LabelAware) planarGraph).getReverse(e));
  }

  /**
   * Copies the values of the given edge map onto the edges that
   * replace or merge routed edges.
   */
  static class TargetEdgeListener implements LabelLayoutListener {
    EdgeMap node;
    TargetEdgeListener(EdgeMap _node) {
      node = _node;
    }
    @Override
    public void addRoute(Edge base, Edge[] routes) {
      // For a base edge with value h and routes r0 and r1, both r0 and r1 receive h.
      for (int k = 0; k < routes.length; k++) {
        node.set(routes[k],node.get(base));
      }
    }

    @Override
    public void addRouteReversed(Edge[] route, Edge parent) {
      // Stores the map value of the first route edge as the value for parent.
      node.set(parent, node.get(route[0]));
    }

    @Override
    public void addRouteBends(Edge base, DummyNode[] bends, DummyNode[] rbends) {}

    @Override
    public void removeRoute(Edge base, DummyNode[] bends, DummyNode[] rbends) {}
  }

  /**
   * Copies the values of the given edge map onto the edges that
   * replace or merge routed edges.
   */
  static class SourceEdgeListener implements LabelLayoutListener {
    EdgeMap node;
    SourceEdgeListener(EdgeMap _node) {
      node = _node;
    }
    /**
     * Behaves exactly as TargetEdgeListener; buildPlanarization binds it to the border collector
     * and keeps no field reference to it.
     */
    @Override
    public void addRoute(Edge base, Edge[] routes) {
      for (int k = 0; k < routes.length; k++) {
        node.set(routes[k],node.get(base));
      }
    }

    @Override
    public void addRouteReversed(Edge[] route, Edge parent) {
      node.set(parent, node.get(route[0]));
    }

    @Override
    public void addRouteBends(Edge base, DummyNode[] bends, DummyNode[] rbends) {}

    @Override
    public void removeRoute(Edge base, DummyNode[] bends, DummyNode[] rbends) {}
  }

  /**
   * Replaces one node with a ring of virtual nodes, one per out edge, joined by trail edges that
   * carry the node's insets, halo and border info, then deletes the node.
   */
  private static class PlanarizingVisitor implements RouteVisitor {
    private final LabelKeys2 outer;

    @Override
    public void visit(GraphView view) {

      // Ignored nodes, finished nodes and nodes without out edges are left untouched.
      if (((TreeNodeItem) view).isSkipped()) {
        return;
      }
      // ignore nodes already finished
      if (view.isClosed()) {
        return;
      }

      Node node = ((TreeNodeItem) view).node();

      // create a virtual vertex for each out edge
      EdgeList outEdges = outer.context.getOutEdges(node);

      // ignore nodes without out edges
      if (outEdges.size() == 0) {
        return;
      }
      EdgeList bounds = new EdgeList();

      // remember all virtual part-nodes
      NodeStack parts = new NodeStack();

      // traverse edge group backwards
      EdgeCursor ec = outEdges.cursor();
      // Walks the out edges from last to first, so parts receives the virtual nodes in reverse
      // edge order.
      for (ec.toLast(); ec.ok(); ec.prev()) {
        Edge e = ec.edge();

        Edge source = outer.context.getRedirect(e);

        Edge prev = outer.context.getPrevFace(e);
        Edge target;

        // When the preceding face edge enters node, it becomes the target and its redirect is
        // moved as prev; otherwise its redirect is the target and prev itself is moved.
        if (prev.target() == node) {
          target = prev;
          prev = outer.context.getRedirect(prev);
        } else {
          target = outer.context.getRedirect(prev);
        }

        // create a new virtual node
        Node mirror = outer.graph.createNode();
        outer.context.markSideB(mirror);

        // move the edges from the node to the virtual node
        outer.graph.changeEdge(e, mirror, e.target());
        outer.graph.changeEdge(prev, mirror, prev.target());

        outer.graph.changeEdge(source, source.source(), mirror);
        outer.graph.changeEdge(target, target.source(), mirror);


        EdgeList sNode = outer.context.getInEdges(mirror);
        sNode.add(e);
        sNode.add(prev);

        parts.add(mirror);
      }

      Insets ins = null;
      if (outer.insetsMap != null) {
        ins = (Insets) outer.insetsMap.getObject(node);
      }


      // transfer halo mapping
      EdgeRouter halo = null;
      if (outer.haloMap != null) {
        halo = (EdgeRouter) outer.haloMap.getObject(node);
      }


      // l starts at the last virtual node so the first segment closes the ring: for parts p0, p1,
      // p2 with lastNode p2, segments run p2 to p0, p0 to p1 and p1 to p2; a single part gets one
      // loop onto itself.
      EdgeList mirrorTrail = new EdgeList();
      // determine last virtual node
      Node l = parts.lastNode();

      // connect the virtual nodes to a trail
      for (NodeCursor nc = parts.cursor(); nc.ok(); nc.next()) {
        Node r = nc.node();

        // create a segment of the trail
        Edge trail = outer.graph.createEdge(l, r);

        // The insets collector exists exactly when insetsMap is non-null, as set up in the
        // constructor; the same holds for halo.
        if (outer.insetsMap != null) {
          outer.insetsCollector.set(trail, ins);
        }

        if (outer.haloMap != null) {
          outer.haloCollector.set(trail, halo);
        }

        outer.context.markReversed(trail);

        outer.borderCollector.set(trail, node);

        // The edge split off the segment is marked reversed and mapped to node like the segment
        // itself, and is additionally marked on the layout.
        Edge mirrorBackflow = outer.context.splitEdge(trail);
        outer.context.markReversed(mirrorBackflow);
        outer.borderCollector.set(mirrorBackflow, node);

        ((LabelAware)outer.context.getLayout()).markEdge(mirrorBackflow);

        mirrorTrail.add(trail);

        // link to the previous virtual node
        EdgeList lNode = outer.context.getInEdges(l);
        // The first in-edge of l is redirected to the outgoing segment and the last in-edge of r
        // to the split-off edge, tying each ring step to the face edges recorded for the virtual
        // nodes.
        outer.context.redirectInEdge(l, lNode.firstEdge(), trail);

        // link to the next virtual node
        EdgeList rNode = outer.context.getInEdges(r);
        outer.context.redirectInEdge(r, rNode.lastEdge(), mirrorBackflow);

        // continue trail
        l = r;
      }

      // The trail segments are stored as the node's group bends before the node is removed from
      // the graph.
      outer.context.setGroupBends(node, mirrorTrail);
      outer.graph.removeNode(node);
    }
    PlanarizingVisitor(LabelKeys2 outer) {
      this.outer = outer;
    }
  }
}
