/*
 * Orders the nodes and edges of a label layout graph for labeling. assignUpward builds a top-down
 * node ordering and ranks with OrderingBuilder. It then gives every side-0 edge a side by rank and
 * links consecutive ordering nodes with dummy edges, both optionally. Last, it rewrites each
 * node's incidence order and records each node's first and last edge in the EdgeSideAssignment.
 * Side 1 and side 2 are opposite sides, and 0 means no side yet. The getters for added edges,
 * first node and last node throw until assignUpward has set initialized.
 */
package com.syvoto.layout.labeling;

import com.syvoto.geom.EdgeMap2;
import com.syvoto.geom.DataMap;
import com.syvoto.geom.DataProvider;
import com.syvoto.geom.Edge;
import com.syvoto.geom.EdgeCursor;
import com.syvoto.geom.EdgeList;
import com.syvoto.geom.EdgeMap;
import com.syvoto.geom.Node;
import com.syvoto.geom.NodeCursor;
import com.syvoto.geom.NodeStack;

/**
 * setLabeling must run before assignUpward on a graph with edges, because the labeling is read and
 * written throughout that run.
 */
class OrderingStage extends AbstractStage implements OrderingHost {
  private boolean refinementEnabled = true;
  private EdgeSideAssignment labeling;
  private EdgeList dummyEdges;
  /**
   * contains those edges that had no side assigned when the edges were classified
   */
  private EdgeList flatEdges;
  private EdgeMap2 edgeSideRanker;
  private boolean insertDummyEdgesEnabled = false;
  private boolean classifyEdgesEnabled = false;
  protected EdgeMap2 edgeFilter;

  public OrderingStage() {
    labeling = null;
    edgeFilter = null;
    dummyEdges = new EdgeList();
    setInsertDummyEdgesEnabled(true);
    setClassifyEdgesEnabled(true);
    // With this filter every edge reports false, so EdgeWeightComparator weighs all edges 1 until
    // another filter is set.
    this.edgeFilter = new NoEdgeFilter();
    this.weigher = new EdgeWeightComparator(this);
    this.work = new WorkingGraph();
    work.setEdgeFilter(edgeFilter);
  }

  public boolean isInsertDummyEdgesEnabled() {
    return insertDummyEdgesEnabled;
  }

  public void setInsertDummyEdgesEnabled(boolean insertDummyEdgesEnabled) {
    this.insertDummyEdgesEnabled = insertDummyEdgesEnabled;
  }

  public boolean isClassifyEdgesEnabled() {
    return classifyEdgesEnabled;
  }

  public void setClassifyEdgesEnabled(boolean classifyEdgesEnabled) {
    this.classifyEdgesEnabled = classifyEdgesEnabled;
  }

  @Override
  public EdgeList getAddedEdges() {
    if (!initialized)
      throw new RuntimeException("Invalid Execution Order: call 'assignUpward' first!");
    else
      return dummyEdges;
  }

  @Override
  public Node getFirstNode() {
    if (!initialized) {
      throw new RuntimeException("Invalid Execution Order: call 'assignUpward' first!");
    }
    else {
      return firstNode;
    }
  }

  @Override
  public Node getLastNode() {
    if (!initialized) {
      throw new RuntimeException("Invalid Execution Order: call 'assignUpward' first!");
    }
    else {
      return lastNode;
    }
  }

  @Override
  public EdgeCursor getFlatEdgeCursor() {
    // Returns null until classifyEdges has run at least once.
    return flatEdges != null ? flatEdges.cursor() : null;
  }

  @Override
  public void setLabeling(EdgeSideAssignment labeling) {
    this.labeling = labeling;
  }

  @Override
  public void setEdgeFilter(EdgeMap edgeFilter) {
    // Only stored here; the working graph receives the new filter on the next assignUpward.
    this.edgeFilter = edgeFilter;
  }

  @Override
  public void assignUpward(LabelLayoutGraph labelGraph) {
    this.labelGraph = labelGraph;
    dummyEdges = new EdgeList();
    this.graph = labelGraph.getGraph();
    // A graph without nodes or edges gets an empty result and counts as initialized, but returns
    // before ranking, dummy insertion and finish.
    if (graph.nodeCount() == 0 || graph.edgeCount() == 0) {
      resultEdges = new EdgeList();
      initialized = true;
      return;
    }

    edgeSideRanker = new EdgeSideRanker(this);
    work.setGraph(graph);
    work.setEdgeSideProvider(edgeSideRanker);
    work.setEdgeProvider(createEdgeProvider());
    work.setEdgeFilter(edgeFilter);

    // Holds each node's rank, indexed by node.index(). validateSourcesAndSinks reads rank 1 as a
    // source and nodeCount as the top rank.
    int index[] = new int[graph.nodeCount()];
    OrderingBuilder orderingBuilder = new OrderingBuilder(graph, weigher);
    NodeStack topDownOrdering = computeTopDownOrdering(index, orderingBuilder);
    orderingBuilder.assignRanks(topDownOrdering, index);
    resultEdges = orderingBuilder.getResultEdges();

    final DataMap firstEdgeMap;
    final DataMap lastEdgeMap;

    firstEdgeMap = graph.createNodeMap();
    lastEdgeMap = graph.createNodeMap();
    computeOrdering(firstEdgeMap, lastEdgeMap, topDownOrdering);

    // Classification runs before dummy insertion, so dummy edges, which get side 1 explicitly,
    // never land in flatEdges.
    if (classifyEdgesEnabled) {
      classifyEdges(index);
    }
    if (insertDummyEdgesEnabled) {
      insertDummyEdges(firstEdgeMap, lastEdgeMap, topDownOrdering, index);
    }
    EdgeList upwardEdgeList = new EdgeList(orderingBuilder.getUpwardEdges().iterator());
    EdgeList downwardEdgeList = new EdgeList(orderingBuilder.getDownwardEdges().iterator());
    orderEdges(upwardEdgeList, downwardEdgeList, firstEdgeMap, lastEdgeMap, index);
    //free resources:
    graph.disposeNodeMap(firstEdgeMap);
    graph.disposeNodeMap(lastEdgeMap);
    // The graph is updated only after every node's incidence order is rewritten, and then the
    // pivot edge is mapped to its body edge.
    labelGraph.update();
    ((LabelAware) labelGraph).setPivotEdge(
        ((LabelAware) labelGraph).getBodyEdge(pivotEdge)
    );
    // The check runs only with dummy edges, because without them nodes in the middle of the
    // ordering may lack in or out edges.
    if (insertDummyEdgesEnabled) {
      validateSourcesAndSinks(index);
    }

    initialized = true;
    finish();
  }

  @Override
  protected void assignEdgeSides() {
    // Each edge sets its twin to the opposite side, so twin pairs stay consistent. Example: an
    // edge with side 1 makes its twin side 2, and side 0 stays 0. Any other value leaves the twin
    // unchanged.
    EdgeList edges = new EdgeList(graph.edges());
    EdgeCursor ec = edges.cursor();
    while (ec.ok()) {
      Edge edge = ec.edge();
      Edge edge2 = ((LabelAware) labelGraph).getReverse(edge);

      // the twin edge gets the opposite side, sides 1 and 2 are swapped
      switch (labeling.getSide(edge)) {
        case 1:
          labeling.setSide(edge2, 2);
          break;
        case 2:
          labeling.setSide(edge2, 1);
          break;
        case 0:
          labeling.setSide(edge2, 0);
          break;
        default:
          break;
      }

      ec.next();
    }
  }

  @Override
  protected void orderEdges(final EdgeList upwardEdgeList,
                            final EdgeList downwardEdgeList,
                            final DataMap firstEdgeMap,
                            final DataMap lastEdgeMap,
                            final int[] index) {

    DataMap upwardEdgeMap = graph.createNodeMap();
    DataMap downwardEdgeMap = graph.createNodeMap();
    addToMap(upwardEdgeList, upwardEdgeMap);
    addToMap(downwardEdgeList, downwardEdgeMap);

    // Sides must be mirrored onto twins before the loop, since edgeSideRanker reads the labeling
    // live for both directions.
    this.assignEdgeSides();

    Edge firstEdge, lastEdge;
    // within the downward edges, the first edge may be replaced only once
    boolean firstEdgeTaken;

    outComparator.setIndex(index);
    inComparator.setIndex(index);

    //now update incidences
    NodeCursor nc = graph.nodes();
    while (nc.ok()) {
      Node node = nc.node();
      // outList is built in a fixed order: first dummy, sorted upward edges, last dummy, sorted
      // downward edges. Each edge is turned so that node is its source, with the reverse used
      // otherwise.
      EdgeList outList = new EdgeList();

      firstEdge = null;
      lastEdge = null;

      Node source = null;
      Node target = null;
      firstEdgeTaken = false;

      EdgeList upList = (EdgeList) upwardEdgeMap.get(node);
      if (upList != null) {
        outComparator.setNode(node);
        upList.sort(outComparator);
      }
      EdgeList downList = (EdgeList) downwardEdgeMap.get(node);
      if (downList != null) {
        inComparator.setNode(node);
        downList.sort(inComparator);
      }

      Edge firstDummy = (Edge) firstEdgeMap.get(node);
      if (firstDummy != null) {
        if (firstDummy.source() == node) {
          outList.add(firstDummy);
        } else {
          outList.add(((LabelAware) labelGraph).getReverse(firstDummy));
        }
        if (edgeSideRanker.asInt(firstDummy) == 1) {
          firstEdge = firstDummy;
        } else if (edgeSideRanker.asInt(firstDummy) == 2) {
          firstEdge = ((LabelAware) labelGraph).getReverse(firstDummy);
        }
      }

      if (upList != null) {
        EdgeCursor ec = upList.cursor();
        while (ec.ok()) {
          Edge edge = ec.edge();
          source = edge.source();
          target = node;
          if (source == target) {
            outList.add(edge);
          } else {
            outList.add(((LabelAware) labelGraph).getReverse(edge));
          }
          // The pivot edge is the first entry of the pivot node's outList and is set only while it
          // is still null.
          if (node == pivotNode) {
            if (pivotEdge == null) {
              pivotEdge = (Edge) outList.first();
            }
          }
          // Example: a side-1 edge ending at node becomes firstEdge as is, while a side-2 edge
          // starting at node becomes firstEdge through its reverse. Within upward edges the first
          // match wins.
          if (edgeSideRanker.asInt(edge) == 1) {
            if (node == edge.target() && firstEdge == null) {
              firstEdge = edge;
            }
            if (node == edge.source() && lastEdge == null) {
              lastEdge = edge;
            }
          } else if (edgeSideRanker.asInt(edge) == 2) {
            if (node == edge.source() && firstEdge == null) {
              firstEdge = ((LabelAware) labelGraph).getReverse(edge);
            }
            if (node == edge.target() && lastEdge == null) {
              lastEdge = ((LabelAware) labelGraph).getReverse(edge);
            }
          }
          ec.next();
        }
      }

      Edge lastDummy = (Edge) lastEdgeMap.get(node);
      if (lastDummy != null) {
        source = lastDummy.source();
        target = node;
        if (source == target) {
          outList.add(lastDummy);
          if (edgeSideRanker.asInt(lastDummy) == 1 && lastEdge == null) {
            lastEdge = lastDummy;
          }
        } else {
          outList.add(((LabelAware) labelGraph).getReverse(lastDummy));
          if (edgeSideRanker.asInt(lastDummy) == 2 && lastEdge == null) {
            lastEdge = ((LabelAware) labelGraph).getReverse(lastDummy);
          }
        }
        if (node == pivotNode) {
          if (pivotEdge == null) {
            pivotEdge = (Edge) outList.first();
          }
        }
      }

      if (downList != null) {
        EdgeCursor ec = downList.cursor();
        while (ec.ok()) {
          Edge edge = ec.edge();
          source = edge.source();
          target = node;
          if (source == target) {
            outList.add(edge);
          } else {
            outList.add(((LabelAware) labelGraph).getReverse(edge));
          }
          if (node == pivotNode) {
            if (pivotEdge == null) {
              pivotEdge = (Edge) outList.first();
            }
          }
          // Unlike the upward pass, the first matching downward edge overrides any firstEdge found
          // earlier, and firstEdgeTaken stops later ones.
          if (edgeSideRanker.asInt(edge) == 1) {
            if (lastEdge == null && node == edge.source()) {
              lastEdge = edge;
            }
            if (node == edge.target() && !firstEdgeTaken) {
              firstEdge = edge;
              firstEdgeTaken = true;
            }
          } else if (edgeSideRanker.asInt(edge) == 2) {
            if (lastEdge == null && node == edge.target()) {
              lastEdge = ((LabelAware) labelGraph).getReverse(edge);
            }
            if (node == edge.source() && !firstEdgeTaken) {
              firstEdge = ((LabelAware) labelGraph).getReverse(edge);
              firstEdgeTaken = true;
            }
          }
          ec.next();
        }
      }

      // The stored first edge is reversed once more, while lastEdge is stored as found.
      labeling.setFirstEdge(node, firstEdge == null ? null : ((LabelAware) labelGraph).getReverse(firstEdge));
      labeling.setLastEdge(node, lastEdge);

      // reset incidence
      nodeEdges.setEdges(outList);
      node.sortOutEdges(nodeEdges);

      nc.next();
    }

    graph.disposeNodeMap(upwardEdgeMap);
    graph.disposeNodeMap(downwardEdgeMap);
  }

  private void insertDummyEdges(final DataMap firstEdgeMap,
                                final DataMap lastEdgeMap,
                                final NodeStack topDownOrdering,
                                final int[] index) {
    // A node stays a source if no edge links it to a lower-ranked node, and stays a sink if none
    // links it to a higher one. Ties are resolved by edge direction. With refinement off, every
    // flag stays true.
    boolean isSource[] = new boolean[graph.nodeCount()];
    boolean isSink[] = new boolean[graph.nodeCount()];
    for (int i = 0; i < graph.nodeCount(); i++) {
      isSource[i] = true;
      isSink[i] = true;
    }

    if (refinementEnabled) {
      EdgeCursor edges = graph.edges();
      while (edges.ok()) {
        Edge edge = edges.edge();
        if (index[edge.source().index()] < index[edge.target().index()]) {
          isSource[edge.target().index()] = false;
          isSink[edge.source().index()] = false;
        }
        else {
          isSource[edge.source().index()] = false;
          isSink[edge.target().index()] = false;
        }
        edges.next();
      }
    }

    // connect consecutive nodes of the ordering where needed
    NodeCursor stackNC = topDownOrdering.cursor();
    // The ordering is non-empty here because empty graphs returned earlier. These locals shadow
    // the firstNode and lastNode that the getters return and do not change them.
    Node lastNode = stackNC.node();
    stackNC.next();
    while (stackNC.ok()) {
      Node firstNode = lastNode;
      lastNode = stackNC.node();

      // Example: for ordering a, b, if b has no first dummy yet and a is a sink, a dummy a→b is
      // created with side 1. It becomes b's first dummy and a's last dummy.
      if (firstEdgeMap.get(lastNode) == null &&
          (isSink[firstNode.index()] || isSource[lastNode.index()])) {
        Edge edge = graph.createEdge(firstNode, lastNode);
        labelGraph.addDummyEdge(edge);
        firstEdgeMap.set(lastNode, edge);
        lastEdgeMap.set(firstNode, edge);
        labeling.setSide(edge, 1);
        dummyEdges.add(edge);
      }

      stackNC.next();
    }
  }

  public void validateSourcesAndSinks(final int[] index) {
    int maxRank = graph.nodeCount();
    NodeCursor nodes = graph.nodes();
    // A single node is both source and sink, so it needs no check.
    if (nodes.size() == 1)
      return;
    while (nodes.ok()) {
      Node n = nodes.node();
      // Any node below the top rank without out edges, or above rank 1 without in edges, makes
      // this throw.
      if (index[n.index()] != 1) { //index 1 == source
        if (n.inDegree() == 0) {
          throw new RuntimeException("Node " + n + " is an invalid source!");
        }
      }
      if (index[n.index()] != maxRank) {
        if (n.outDegree() == 0) {
          throw new RuntimeException("Node " + n + " is an invalid sink!");
        }
      }
      nodes.next();
    }
  }

  private void classifyEdges(final int[] index) {
    // The list is rebuilt on each call. Side-0 edges go to side 1 when the source rank is lower,
    // otherwise to side 2, ties included. Example: source rank 2 and target rank 5 gives side 1.
    flatEdges = new EdgeList();
    EdgeCursor edges = graph.edges();
    Edge edge = null;
    while (edges.ok()) {
      edge = edges.edge();
      if (labeling.getSide(edge) == 0) {
        flatEdges.add(edge);
        if (index[edge.source().index()] < index[edge.target().index()]) {
          labeling.setSide(edge, 1);
        }
        else {
          labeling.setSide(edge, 2);
        }
      }

      edges.next();
    }
  }

  @Override
  public void finish() {
  }

  private final static class EdgeSideRanker extends DataProvider {
    private final OrderingStage stage;
    public EdgeSideRanker(OrderingStage stage) {
      this.stage = stage;
    }

    @Override
    public int asInt(Object dataHolder) {
      // Reads the labeling at call time, so later setSide calls show up at once.
      return stage.labeling.getSide((Edge) dataHolder);
    }
  }

  private final static class EdgeWeightComparator extends DataProvider {
    private final OrderingStage stage;

    public EdgeWeightComparator(OrderingStage stage) {
      this.stage = stage;
    }

    @Override
    public int asInt(Object dataHolder) {
      // Filtered edges weigh 1000 and all others weigh 1.
      return stage.edgeFilter.asBoolean(dataHolder) ?  1000 : 1;
    }
  }

  private final static class NoEdgeFilter extends DataProvider {

    public NoEdgeFilter() {
    }

    @Override
    public boolean asBoolean(Object dataHolder) {
      return false;
    }
  }

}
