package com.syvoto.layering.simplex;

import com.syvoto.geom.ConnectivityCheck;
import com.syvoto.geom.CoordinateIterator;
import com.syvoto.geom.CoordinateList;
import com.syvoto.geom.DataMap;
import com.syvoto.geom.Edge;
import com.syvoto.geom.EdgeCursor;
import com.syvoto.geom.TypedKey2;
import com.syvoto.geom.EdgeList;
import com.syvoto.geom.EdgeMap;
import com.syvoto.geom.EdgeMap2;
import com.syvoto.geom.ElementBuffer;
import com.syvoto.geom.GraphTests;
import com.syvoto.geom.GraphKey;
import com.syvoto.geom.LabelMapFactory;
import com.syvoto.geom.LayoutSession;
import com.syvoto.geom.Node;
import com.syvoto.geom.NodeComparator;
import com.syvoto.geom.NodeCursor;
import com.syvoto.geom.TopologicalSorting;
import com.syvoto.geom.NodeStack;
import com.syvoto.geom.PortCounter;
import com.syvoto.geom.GenericMap;
import com.syvoto.geom.RouteBuilder;
import com.syvoto.geom.SelectionHelper;
import com.syvoto.geom.SimplexSolver;
import com.syvoto.layout.core.DefaultGraph;
import com.syvoto.layout.core.GraphData;
import com.syvoto.layering.simplex.LayoutKeys;
import java.util.HashMap;

/**
 * <p>
 * Layerer that uses a network simplex algorithm to compute a layer assignment.
 * Capable of handling layer constraints.
 * </p>
 */
class NetworkSimplexLayerer implements RankAssigner, LayeringAlgorithm {
  private RankAssigner delegate = new SimplexRankAssigner();

  /**
   * Returns the delegate used to assign layer indices.
   * @return The delegate used to assign layer indices.
   */
  RankAssigner getDelegate() {
    return this.delegate;
  }

  /**
   * Sets the delegate used to assign layer indices.
   * @param delegate The delegate to use.
   */
  void setDelegate(RankAssigner delegate) {
    this.delegate = delegate;
  }

  /**
   * Creates an instance of this class with the specified delegate.
   * @param delegate The delegate used to layer.
   */
  NetworkSimplexLayerer(RankAssigner delegate) {
    this.setDelegate(delegate);
  }

  /**
   * Creates an instance of this class with default settings.
   */
  public NetworkSimplexLayerer() {
    this(new SimplexRankAssigner());
    ((SimplexRankAssigner)this.delegate).setRankingStrategy(RerankingMode.TIGHT_TREE);
  }

  /**
   * Returns whether the processing mode is iterative.
   * @return Whether the processing mode is iterative.
   */
  public boolean getIterative() { return this.iterative;  }

  /**
   * Sets whether the processing mode is iterative.
   * @param value Whether the processing mode is iterative.
   */
  public void setIterative(boolean value) {
    this.iterative = value;
  }

  /**
   * Distributes the nodes of the given graph over several layers. The information how many layers are used can be
   * obtained from the return value of this method.
   *
   * @param g
   *            the graph
   * @param ranks
   *            a map that will receive mappings from the graph's nodes to their ranks
   * @param reversedEdges
   *            a list that will receive the edges reversed during layering
   * @return the number of layers used to partition the nodes
   */
  @Override
  public int assignRanks(GraphData g, DataMap ranks, EdgeList reversedEdges) {
    this.workGraph = new DefaultGraph();
    LayoutSession.forGraph(g).attach(workGraph);

    EdgeMap2 emap = g.getDataProvider(NetworkSimplexLayerer.layerConstraintsKey);
    if(emap != null) {
      this.layerConstraints = (EdgeMap2) emap.getObject(NetworkSimplexLayerer.layerConstraintsKey);
    }
    else {
      this.layerConstraints = null;
    }

    EdgeMap2 equivalenceMap = g.getDataProvider(LayoutKeys.EQUIVALENCE_KEY);

    this.nodeMap = new HashMap();
    this.edgeWeightsProvider = g.getDataProvider(NetworkSimplexLayerer.edgeWeightsKey);

    this.originalNodes = g.createNodeMap();
    this.equivalentNodes = workGraph.createNodeMap();
    this.rankOffset = 0;

    // nodeMap maps a constraint target, either an equivalence value or the node itself, to its
    // node in g; with equal equivalence values the last node visited wins.
    if(equivalenceMap != null) {
      for (NodeCursor nc = g.nodes(); nc.ok();nc.next()) {
        Node v = nc.node();

        Object o = equivalenceMap.getObject(v);
        nodeMap.put(o, v);
      }
    } else {
      for (NodeCursor nc = g.nodes(); nc.ok();nc.next()) {
        Node n = nc.node();
        nodeMap.put(n, n);
      }
    }

    // expressing the layer constraints with virtual edges
    processConstraints(g);

    // The pristine flag is cleared only when a node carries constraint records, so this shortcut
    // skips the whole work graph when nothing constrains the layering.
    if (this.pristine && this.edgeWeightsProvider == null) {
      // no constraints and no weights: plain layering of each component
      g.disposeNodeMap(this.originalNodes);
      return this.layerComponents(g, ranks, reversedEdges);
    }

    this.checkNoCycles();

    this.classifyEdges(g);
    this.initConstraintEdges(g);

    int maxLayerIndex = 0;

    // In single pass mode a first assignment is computed to derive ordering edges, and the final
    // assignment below then runs on the augmented graph; in iterative mode only the final
    // assignment runs.
    if(!this.iterative) {  // single pass mode
    	// Main phase layer assignment with constraints
    	maxLayerIndex = this.assignLayerIndices(g, ranks);
    	// Add ordering edges derived from the first assignment
    	this.addOrderingEdges(g, ranks);
    }

    // Main phase layer assignment with the augmented edge set
    // (constraints & ordering)
    maxLayerIndex = this.assignLayerIndices(g, ranks);

    this.appendSpanningEdges(g, ranks, reversedEdges);
    g.disposeNodeMap(this.originalNodes);

    // cleanup
    this.nodeMap.clear();

    return maxLayerIndex;
  }

  private void addOrderingEdges(GraphData g, DataMap ranks) {
    NodeStack processedEquivalents = new NodeStack();
    int edgeCounter = 0;

    // save the end nodes of the dummy nodes before the dummy nodes are removed
    HashMap sourceNodesTable = new HashMap();
    HashMap targetNodesTable = new HashMap();
    NodeCursor nodes = newNodes.cursor();
    for(; nodes.ok(); nodes.next()) {
      Node newNode = nodes.node();
      // Each dummy node has exactly two outgoing edges, created first towards the first end and
      // then towards the second, so the first successor is taken as source and the next as target;
      // this relies on the order in addDummyNode.
      NodeCursor epNodes = newNode.successors();
      Node sourceNode = epNodes.node();
      epNodes.next();
      Node targetNode = epNodes.node();

      sourceNodesTable.put(newNode, sourceNode);
      targetNodesTable.put(newNode, targetNode);
    }

    // The dummy nodes are removed only after both ends were saved, because removal drops their
    // edges and the successors could no longer be read.
    nodes = this.newNodes.cursor();
    for(; nodes.ok(); nodes.next()) {
      Node newNode = nodes.node();
      this.workGraph.removeNode(newNode);
    }

    // connect the end nodes according to the computed layers
    nodes = this.newNodes.cursor();
    for(; nodes.ok(); nodes.next()) {
      Node newNode = nodes.node();
      Node oldSource = (Node)sourceNodesTable.get(newNode);
      Node oldTarget = (Node)targetNodesTable.get(newNode);

      // Ranks are read through the first original node of each representative's class, since the
      // ranks map is keyed by nodes of the input graph, not the work graph.
      int source = ranks.getInt(((NodeStack)equivalentNodes.get(oldSource)).firstNode());
      int target = ranks.getInt(((NodeStack)equivalentNodes.get(oldTarget)).firstNode());

      // A dummy whose ends collapsed into one representative would create a self-loop, so it is
      // skipped.
      if (oldSource == oldTarget) continue;

      // Pairs that landed in the same layer are kept aside and ordered after the topological sort
      // below, since their rank difference gives no direction.
      if (source == target) {
        processedEquivalents.add(newNode);
      }
      else if (source < target) {
        if (oldSource.getEdgeTo(oldTarget) == null) {
          Edge g1Edge = this.workGraph.createEdge(oldSource, oldTarget);
          // The cost equals the rank difference from the first pass, for example ranks 2 and 5
          // give cost 3, so longer spans resist being stretched further.
          this.edgeCosts.setInt(g1Edge, target - source);
          this.edgeMinLengths.setInt(g1Edge, 1);
          edgeCounter++;
        }
      }
      else if (oldSource.getEdgeFrom(oldTarget) == null) {
        Edge g1Edge = this.workGraph.createEdge(oldTarget, oldSource);
        this.edgeCosts.setInt(g1Edge, source - target);
        this.edgeMinLengths.setInt(g1Edge, 1);
        edgeCounter++;
      }
    }

    // nodes in the same layer are ordered by a topological order of the work graph
    DataMap orderArray2 = this.workGraph.createNodeMap();
    // The topological order is taken after the directed ordering edges were added, so same-layer
    // pairs are ordered consistently with them and the new edges keep the work graph acyclic.
    TopologicalSorting.assignPositions(TopologicalSorting.topologicalSort(this.workGraph), orderArray2);

    for(nodes = processedEquivalents.cursor(); nodes.ok(); nodes.next()) {
      Node newNode = nodes.node();
      Node oldSource = (Node)sourceNodesTable.get(newNode);
      int source = orderArray2.getInt(oldSource);
      Node oldTarget = (Node)targetNodesTable.get(newNode);
      int target = orderArray2.getInt(oldTarget);

      if (source <= target) {
        if(oldSource.getEdgeTo(oldTarget) == null) {
          Edge g1Edge = this.workGraph.createEdge(oldSource, oldTarget);

          this.edgeCosts.setInt(g1Edge, 1);
          // The minimum length 100 keeps same-layer pairs well apart in the solver's distances
          // with cost 1; RankNormalizer later maps the distances to layer indices.
          this.edgeMinLengths.setInt(g1Edge, 100);
          edgeCounter++;
        }
      }
      else if (oldSource.getEdgeFrom(oldTarget) == null) {
        Edge g1Edge = this.workGraph.createEdge(oldTarget, oldSource);
        this.edgeCosts.setInt(g1Edge, 1);
        this.edgeMinLengths.setInt(g1Edge, 100);
        edgeCounter++;
      }
    }
    this.workGraph.disposeNodeMap(orderArray2);
  }

  private void appendSpanningEdges(GraphData g, DataMap ranks, EdgeList reversedEdges) {
    EdgeList spanningEdges = EdgeCollector.collectEdges(g, ranks);
    reversedEdges.addAll(spanningEdges);
  }

  /**
   * Replaces each original edge by a dummy node that is connected to the representatives of both end nodes.
   */
  private void initConstraintEdges(GraphData g) {
    this.newNodes = new NodeStack();
    // The offset exceeds any possible rank span of the original graph, so dummy edges with this
    // minimum length dominate and cannot be shortened by ordinary edges.
    this.rankOffset += g.nodeCount() + 10;

    for (EdgeCursor edges = this.tightEdges.cursor(); edges.ok(); edges.next()) {
      Edge edge = edges.edge();
      Node sourceNode = (Node)this.originalNodes.get(edge.source());
      Node targetNode = (Node)this.originalNodes.get(edge.target());
      this.addConstraintEdge(sourceNode, targetNode, edge, false);
    }

    for (EdgeCursor edges = this.nonTightEdges.cursor(); edges.ok(); edges.next()) {
      Edge edge = edges.edge();
      this.addConstraintEdge((Node)this.originalNodes.get(edge.source()), (Node)this.originalNodes.get(edge.target()), edge, true);
    }
  }

  private void addConstraintEdge(Node source, Node target, Edge edge, boolean nonTight) {
    int sourceRank = this.nodeRanks.getInt(source);
    int targetRank = this.nodeRanks.getInt(target);
    Edge existing = source.getEdge(target);

    // When a work edge already joins the two representatives, only its minimum length is raised to
    // the edge weight; no dummy node is added, so a duplicate edge never yields a second dummy.
    if (existing != null) {
      int weight = this.edgeWeightsProvider == null ? 1 : this.edgeWeightsProvider.asInt(edge);
      int max = Math.max(weight, this.edgeMinLengths.getInt(existing));
      this.edgeMinLengths.setInt(existing, max);
      return;
    }

    // Edges whose ends share one representative, such as after an equal constraint merge, carry no
    // layering information.
    if (source == target) {
      return;
    }

    if (sourceRank < targetRank) {
      this.addDummyNode(source, target, edge, false, false);
    }
    else if (sourceRank == targetRank) {
      // Equal ranks from the first pass give no direction, so the pair is passed on with sameRank
      // set and the reversed flag set.
      this.addDummyNode(source, target, edge, true, true);
    }
    else {
      // The pair is swapped so the dummy node always hangs the lower-ranked node as its first end.
      this.addDummyNode(target, source, edge, false, true);
    }
  }

  private void addDummyNode(Node first, Node second, Edge edge, boolean sameRank, boolean reversed) {
    Node dummy = this.workGraph.createNode();
    this.newNodes.add(dummy);

    Edge firstEdge = this.workGraph.createEdge(dummy, first);
    int weight = this.edgeWeightsProvider == null ? 1 : this.edgeWeightsProvider.asInt(edge);
    // The edge from the dummy node to the first end has cost zero and a large minimum length, so
    // it only lifts the dummy node clear of the graph without pulling on the layering.
    this.edgeMinLengths.setInt(firstEdge, this.rankOffset);
    this.edgeCosts.setInt(firstEdge, 0);

    Edge secondEdge = this.workGraph.createEdge(dummy, second);
    // For same-rank pairs both dummy edges get the same large length and zero cost, so neither end
    // is pushed above the other; otherwise the second end is kept at least the edge weight below
    // the first and pulled close with cost 1.
    this.edgeMinLengths.setInt(secondEdge, sameRank ? this.rankOffset : weight);
    this.edgeCosts.setInt(secondEdge, sameRank ? 0 : 1);
  }

  private void classifyEdges(NodeComparator grph) {
    this.nodeRanks = this.workGraph.createNodeMap();
    this.nonTightEdges = new EdgeList();
    this.tightEdges = new EdgeList();

    EdgeList orderEdges = new EdgeList();
    EdgeList splitEdges = new EdgeList();

    ElementBuffer eb = new ElementBuffer(this.workGraph);

    // The top and bottom nodes are connected to almost every node, so their edges are hidden while
    // components are computed and the delegate ranks the graph; otherwise everything would fall
    // into one component.
    if(this.topNode != null) {
      // hide the edges of the top node while ranking
      eb.add(this.topNode.edges());
    }
    if(this.bottomNode != null) {
      // hide the edges of the bottom node while ranking
      eb.add(this.bottomNode.edges());
    }

    DataMap arrays = this.workGraph.createNodeMap();
    PortCounter.count(this.workGraph, arrays);

    for(EdgeCursor edges = grph.edges(); edges.ok(); edges.next()) {
      Edge grphEdge = edges.edge();

      Node sourceNode = (Node)this.originalNodes.get(grphEdge.source());
      Node targetNode = (Node)this.originalNodes.get(grphEdge.target());

      if (sourceNode == targetNode) {
        continue;
      }

      int source = arrays.getInt(sourceNode);
      int target = arrays.getInt(targetNode);

      // Temporary edges between representatives give the delegate the original structure to rank;
      // they are recorded in splitEdges and removed again after ranking.
      Edge g1Edge = this.workGraph.createEdge(sourceNode, targetNode);
      splitEdges.add(g1Edge);

      // An edge between different components of the constraint graph is non-tight and is handled
      // with the constraint edges added in initConstraintEdges.
      if (source != target) {
        this.nonTightEdges.add(grphEdge);
        continue;
      }

      this.tightEdges.add(grphEdge);
    }
    // The edges added to connect the graph are also removed after ranking, so they do not stay in
    // the work graph.
    splitEdges.addAll(makeConnected(this.workGraph));

    int maxLayerIndex = this.delegate.assignRanks(this.workGraph, this.nodeRanks, orderEdges);

    for(EdgeCursor orderEdgeCursor = orderEdges.cursor(); orderEdgeCursor.ok(); orderEdgeCursor.next()) {
      Edge orderEdge = orderEdgeCursor.edge();
      // The delegate reports reversed edges in orderEdges; they are turned back so the work graph
      // keeps its direction.
      this.workGraph.reverseEdge(orderEdge);
    }

    for (EdgeCursor splitEdgeCursor = splitEdges.cursor(); splitEdgeCursor.ok(); splitEdgeCursor.next()) {
      Edge splitEdge = splitEdgeCursor.edge();
      this.workGraph.removeEdge(splitEdge);
    }

    eb.flush();

    if (this.topNode != null) {
      // The top node sits above every rank from the delegate and the bottom node one below the
      // highest index, so constraint edges built from nodeRanks treat them as extreme.
      this.nodeRanks.setInt(this.topNode, -1);
    }

    if (this.bottomNode != null) {
      this.nodeRanks.setInt(this.bottomNode, maxLayerIndex + 1);
    }

    this.workGraph.disposeNodeMap(arrays);
  }

  private int assignLayerIndices(GraphData g, DataMap ranks) {
    DataMap distances = this.workGraph.createNodeMap();
    DataMap actualRanks = g.createNodeMap();

    int maxRankIndex = 0;

    DataMap components = this.workGraph.createNodeMap();
    // Each component is solved alone with the other components hidden, so the solver always sees a
    // connected graph.
    int componentCount = PortCounter.count(this.workGraph, components);
    RouteBuilder routeBuilder = new RouteBuilder(this.workGraph, components);

    for (int i = 0; i < componentCount; i++) {
      routeBuilder.add(Integer.valueOf(i));
      // The last argument is Long.MAX_VALUE, used as the limit passed to the solver.
      SimplexSolver.solve(this.workGraph, distances, this.edgeMinLengths, this.edgeCosts, 9223372036854775807L);

      for (NodeCursor rankedNodeCursor = this.workGraph.nodes(); rankedNodeCursor.ok(); rankedNodeCursor.next()) {
        Node rankedNode = rankedNodeCursor.node();
        int distance = distances.getInt(rankedNode);

        NodeStack equivalentNodes = (NodeStack)this.equivalentNodes.get(rankedNode);
        // Only representatives carry a class of original nodes; dummy nodes have none and get no
        // rank.
        if (null != equivalentNodes) {
          NodeCursor ec = equivalentNodes.cursor();
          for (; ec.ok(); ec.next()) {
            Node equivalentNode = ec.node();
            actualRanks.setInt(equivalentNode, distance);
          }
        }
      }
    }

    // The raw solver distances may start anywhere and have gaps; normalizing turns them into
    // consecutive layer indices and gives the highest index.
    maxRankIndex = new RankNormalizer().normalize(g, actualRanks, ranks);

    g.disposeNodeMap(actualRanks);
    this.workGraph.disposeNodeMap(distances);
    this.workGraph.disposeNodeMap(components);

    routeBuilder.finish();

    return maxRankIndex;
  }

  /**
   * Used when there are no constraints and no weights: the delegate ranks each connected component
   * on its own and the largest returned layer index is kept.
   */
  private int layerComponents(GraphData g, DataMap ranks, EdgeList reversedEdges) {
    DataMap components = g.createNodeMap();
    int componentCount = PortCounter.count(g, components);

    int maxRankIndex = 0;
    RouteBuilder routeBuilder = new RouteBuilder(g, components);

    for (int i = 0; i < componentCount; i++) {
      routeBuilder.add(Integer.valueOf(i));
      maxRankIndex = Math.max(maxRankIndex, this.delegate.assignRanks(g, ranks, reversedEdges));
    }

    routeBuilder.finish();
    g.disposeNodeMap(components);

    return maxRankIndex;
  }

  protected void checkNoCycles() {
    // Constraint edges may form cycles, for example a above b and b above a; the simplex ranking
    // cannot satisfy them, so layering is refused.
    if (!GraphTests.hasCycle(this.workGraph)) {
      return;
    }

    throw new IllegalArgumentException("Circular constraints detected");
  }

  private void processConstraints(GraphData g) {
    EdgeMap preSetEdgeLengths = this.workGraph.createEdgeMap();
    this.edgeMinLengths = this.workGraph.createEdgeMap();
    this.edgeCosts = this.workGraph.createEdgeMap();

    EdgeMap2 equivalenceMap = g.getDataProvider(LayoutKeys.EQUIVALENCE_KEY);
    EdgeList newEdges = new EdgeList();

    // nodes constrained to the bottom layer
    DataMap countLeftNodes = this.workGraph.createNodeMap();
    // nodes constrained to the top layer
    DataMap newArray = this.workGraph.createNodeMap();
    DataMap countInNodes = this.workGraph.createNodeMap();
    this.topNode = null;
    this.bottomNode = null;

    for (NodeCursor nodeCursor = g.nodes(); nodeCursor.ok(); nodeCursor.next()) {
      Node n = nodeCursor.node();
      // Every node of g gets a representative, even without constraints, so the later passes can
      // rely on originalNodes being complete.
      Node rn = this.getOrCreateRepresentative(n);

      if (this.layerConstraints == null) {
        continue;
      }

      Object nodeRef;
      if(equivalenceMap != null) {
        nodeRef = equivalenceMap.getObject(n);
      }
      else {
        nodeRef = n;
      }

      // the constraints recorded for this node
      CoordinateList constraints = (CoordinateList)this.layerConstraints.getObject(nodeRef);
      if(constraints == null) {
        continue;
      }

      this.pristine = false;

      for (CoordinateIterator ci = constraints.cursor(); ci.ok(); ci.next()) {
        Object objectValue = ci.current();
        if (!(objectValue instanceof ConstraintRecord)) {
          continue;
        }

        ConstraintRecord record = (ConstraintRecord)objectValue;
        Object nodeTarget = record.getTarget();

        // getting the node pair that should be connected with a constraint edge
        Node tn = this.getOrCreateRepresentative((Node)this.nodeMap.get(nodeTarget));
        int offset = 0;

        switch(record.getKind()) {
          case ConstraintRecord.KIND_EQUAL: {
            if ((rn == null) || (tn == null))  {
              break;
            }

            // both nodes get merged into one representative below
            Edge constraintEdge = this.workGraph.createEdge(rn, tn);
            newEdges.add(constraintEdge);
            preSetEdgeLengths.setBool(constraintEdge, true);
            break;
          }
          case ConstraintRecord.KIND_BELOW: {
            if ((rn == null) || (tn == null)) {
              break;
            }

            offset = record.getAmount();
            Edge edge1 = this.workGraph.createEdge(rn, tn);

            this.edgeCosts.setInt(edge1, offset);
            // A below constraint keeps tn at least the amount below rn; the amount is also used as
            // the edge cost.
            this.edgeMinLengths.setInt(edge1, offset);
            this.rankOffset++;
            break;
          }
          case ConstraintRecord.KIND_ABOVE: {
            if ((rn == null) || (tn == null)) {
              break;
            }

            offset = record.getAmount();
            Edge edge1 = this.workGraph.createEdge(tn, rn);
            this.edgeCosts.setInt(edge1, offset);
            // For an above constraint the amount is used both as the minimum length and as the
            // cost, as in the below case.
            this.edgeMinLengths.setInt(edge1, offset);
            this.rankOffset++;
            break;
          }
          case ConstraintRecord.KIND_PINNED: {
            if (rn == null) {
              break;
            }

            // The first pinned node becomes the top node; any further pinned node is linked to it
            // and merged into it below, so all pinned nodes share one representative.
            if(this.topNode == null) {
              this.topNode = rn;
            }
            else {
              // merged into the top node below
              Edge edge1 = this.workGraph.createEdge(rn, this.topNode);
              newEdges.add(edge1);
              preSetEdgeLengths.setBool(edge1, true);
            }

            newArray.setBool(rn, true);
            break;
          }
          case ConstraintRecord.KIND_SKIP: {
            if(rn == null) {
              break;
            }

            if(this.bottomNode == null) {
              this.bottomNode = rn;
            }
            else {
              // merged into the bottom node below
              Edge edge1 = this.workGraph.createEdge(rn, this.bottomNode);
              newEdges.add(edge1);
              preSetEdgeLengths.setBool(edge1, true);
            }
            countLeftNodes.setBool(rn, true);
            break;
          }
          default:
            break;
        }
      }
    }

    if (this.topNode != null) {
      for (NodeCursor nodeCursor = this.workGraph.nodes(); nodeCursor.ok(); nodeCursor.next()) {
        Node workNode = nodeCursor.node();

        // countInNodes is never set here, so only the pinned nodes themselves are left out of this
        // loop.
        if(!newArray.getBool(workNode) && !countInNodes.getBool(workNode)) {
          // keep every other node below the top node
          Edge edge1 = this.workGraph.createEdge(this.topNode, workNode);
          this.edgeCosts.setInt(edge1, 1);
          this.edgeMinLengths.setInt(edge1, 0);
        }
      }
    }

    if (this.bottomNode != null) {
      for (NodeCursor nodeCursor = this.workGraph.nodes(); nodeCursor.ok(); nodeCursor.next()) {
        Node workNode = nodeCursor.node();

        if(!countLeftNodes.getBool(workNode) && !countInNodes.getBool(workNode)) {
          // keep every other node above the bottom node
          Edge edge1 = this.workGraph.createEdge(workNode, this.bottomNode);
          this.edgeCosts.setInt(edge1, 1);
          this.edgeMinLengths.setInt(edge1, 0);
        }
      }
    }

    EdgeCursor edgeList1;
    for(edgeList1 = newEdges.cursor(); edgeList1.ok(); edgeList1.next()) {
      Edge  edge = edgeList1.edge();

      Node source = edge.source();
      Node target = edge.target();
      this.workGraph.removeEdge(edge);

      // A merge edge whose ends already coincide, such as a node pinned twice, only needs
      // removing.
      if (source == target && preSetEdgeLengths.getBool(edge)) {
        continue;
      }

      // merge the target node into the source node
      EdgeCursor incidentEdgesCursor = new EdgeList(target.outEdges((Edge)null)).cursor();
      Edge iEdge;
      for (; incidentEdgesCursor.ok(); incidentEdgesCursor.next()) {
        iEdge = incidentEdgesCursor.edge();
        this.workGraph.changeEdge(iEdge, source, iEdge.target());
      }

      for(EdgeCursor incidentEdgesCursor2 = new EdgeList(target.inEdges((Edge)null)).cursor(); incidentEdgesCursor2.ok(); incidentEdgesCursor2.next()) {
        iEdge = incidentEdgesCursor2.edge();

        this.workGraph.changeEdge(iEdge, iEdge.source(), source);
      }

      // The merged node's original nodes move to the surviving representative, and originalNodes
      // is updated so later lookups land on the survivor.
      NodeStack repreSetA = (NodeStack)this.equivalentNodes.get(target);
      NodeStack rep = (NodeStack)this.equivalentNodes.get(source);

      if (repreSetA != null) {
        NodeCursor removedNodeCursor;
        for (removedNodeCursor = repreSetA.cursor(); removedNodeCursor.ok(); removedNodeCursor.next()) {
          Node removedNode = removedNodeCursor.node();

          rep.add(removedNode);
          this.originalNodes.set(removedNode, source);
        }
      }

      // If the bottom or top node itself is merged away, the survivor takes its role so the marker
      // never points at a removed node.
      if (target == this.bottomNode) {
        this.bottomNode = source;
      }

      if (target == this.topNode) {
        this.topNode = source;
      }
      this.workGraph.removeNode(target);
    }
    this.workGraph.disposeEdgeMap(preSetEdgeLengths);

    this.workGraph.disposeNodeMap(countLeftNodes);
    this.workGraph.disposeNodeMap(countInNodes);
    this.workGraph.disposeNodeMap(newArray);
  }

  private Node getOrCreateRepresentative(Node source) {
    if (source == null) {
      return null;
    }

    // Lazily creates one work node per original node and starts its equivalence class with that
    // node; null input yields null so unknown targets fall through the callers' null checks.
    Node sourceNode = (Node)this.originalNodes.get(source);
    if(sourceNode == null) {
      sourceNode = this.workGraph.createNode();
      this.originalNodes.set(source, sourceNode);

      NodeStack equivalenceClass;
      equivalenceClass = new NodeStack();

      equivalenceClass.add(source);
      this.equivalentNodes.set(sourceNode, equivalenceClass);
    }

    return sourceNode;
  }

  /**
   * Runs the core layout on the given graph.
   * @param g The graph to be layouted.
   * @param canceller The cancellation token.
   * @param monitor Provides access to a progress display.
   */
  @Override
  public void runCoreLayout(GraphData g, CancellationToken canceller, ProgressMonitor monitor) {
    CoreLayouter layout = new CoreLayouter(this);
    layout.run(g, canceller, monitor);
  }

  /**
   * A layer constraint that is stored in the data provider registered with the key layerConstraintsKey.
   */
  private static class ConstraintRecord {
    /**
     * target node this constraint is relative to
     */
    private Object target;

    /**
     * layer distance between this node and the target node
     */
    private int amount;

    /**
     * constraint kind
     */
    private byte kind;

    /**
     * The priority or weight of the constraint; zero unless given explicitly.
     */
    private int priority = 0;

    public int getPriority() {
      return priority;
    }

    public byte getKind() {
      return kind;
    }

    static final byte KIND_EQUAL = 0;
    static final byte KIND_BELOW = -1;
    static final byte KIND_ABOVE = 1;
    static final byte KIND_PINNED = 2;
    static final byte KIND_SKIP = -2;

    /**
     * Creates a new instance of ConstraintRecord.
     *
     * @param kind   The constraint kind, see KIND_XXX.
     * @param targetNode The node that is the target of this constraint.
     * @param amount The layer distance to the target node.
     */
    public ConstraintRecord(byte kind, Object targetNode, int amount) {
      this(kind, targetNode, amount, 0);
    }

    /**
     * Creates a new instance of ConstraintRecord.
     *
     * @param kind   The constraint kind, see KIND_XXX.
     * @param targetNode The node that is the target of this constraint.
     * @param amount The layer distance to the target node.
     * @param priority The priority or weight of the constraint.
     */
    public ConstraintRecord(byte kind, Object targetNode, int amount, int priority) {
      this.target = targetNode;
      this.amount = amount;
      this.kind = kind;
      this.priority = priority;
    }

    /**
     * The target node.
     *
     * @return Returns the target.
     */
    public Object getTarget() {
      return target;
    }

    /**
     * The amount.
     *
     * @return Returns the amount.
     */
    public int getAmount() {
      return amount;
    }
  }

  /**
   * Records layer constraints used for layering.
   *
   * @see #addAbove
   * @see #addAboveBy
   * @see #addBelow
   * @see #addBelowBy
   * @see #addEqual
   */
  public static interface ConstraintRecording {
    /**
     * Returns the records associated with this recording.
     * @return Returns the records associated with this recording.
     */
    Object getRecords();

    /**
     * Disposes this instance and detaches it from the owning graph.
     */
    void dispose();

    /**
     * Adds an above constraint - the node should be above the target.
     *
     * @param node   The node the constraint is defined for.
     * @param target The target node this constraint is relative to.
     */
    void addAbove(Object node, Object target);

    /**
     * Adds an above constraint - the node should be above the target.
     *
     * @param node   The node the constraint is defined for.
     * @param target The target node this constraint is relative to.
     * @param amount The layer distance.
     */
    void addAboveBy(Object node, Object target, int amount);

    /**
     * Adds an above constraint with priority - the node should be above the target.
     *
     * @param node   The node the constraint is defined for.
     * @param target The target node this constraint is relative to.
     * @param amount The layer distance.
     * @param priority The priority of the constraint.
     */
    void addAboveWithPriority(Object node, Object target, int amount, int priority);

    /**
     * Adds a below constraint - the node should be below the target.
     *
     * @param node   The node the constraint is defined for.
     * @param target The target node this constraint is relative to.
     */
    void addBelow(Object node, Object target);

    /**
     * Adds a below constraint - the node should be below the target.
     *
     * @param node   The node the constraint is defined for.
     * @param target The target node this constraint is relative to.
     * @param amount The layer distance.
     */
    void addBelowBy(Object node, Object target, int amount);

    /**
     * Adds a below constraint with priority - the node should be below the target.
     *
     * @param node   The node the constraint is defined for.
     * @param target The target node this constraint is relative to.
     * @param amount The layer distance.
     * @param priority The priority of the constraint.
     */
    void addBelowWithPriority(Object node, Object target, int amount, int priority);

    /**
     * Adds an equals constraint - the node should be in the same layer as the target.
     *
     * @param node   The node the constraint is defined for.
     * @param target The target node this constraint is relative to.
     */
    void addEqual(Object node, Object target);

    /**
     * Places the node in the topmost layer.
     *
     * @param node The node.
     */
    void pin(Object node);

    /**
     * Places the node in the bottommost layer.
     *
     * @param node The node.
     */
    void unpin(Object node);

    /**
     * Removes all constraints recorded for a node.
     *
     * @param node The node for which the constraints should get removed.
     */
    void clear(Object node);
  }

  /**
   * Creates a recorder that registers its layer constraints at the given graph.
   *
   * @param graph The associated graph.
   * @return A new constraint recording.
   */
  public static final NetworkSimplexLayerer.ConstraintRecording createRecorder(NodeComparator graph) {
    return new ConstraintRecorder(graph);
  }

  /**
   * Implementation for the constraint recording.
   */
  private static class ConstraintRecorder implements ConstraintRecording {
    /**
     * The associated graph.
     */
    private NodeComparator graph;
    /**
     * The map used to store the records.
     */
    private GenericMap store;

    /**
     * Creates a new instance of ConstraintRecorder for a given graph.
     *
     * @param graph The given graph.
     */
    public ConstraintRecorder(NodeComparator graph) {
      this.graph = graph;
      this.store = LabelMapFactory.newGenericMap();

      if (graph != null) {
        // The store is exposed as a constant graph-wide provider under layerConstraintsKey;
        // dispose removes it again.
        graph.addDataProvider(layerConstraintsKey, SelectionHelper.constant((Object)this.store));
      }
    }

    @Override
    public Object getRecords() {
      return this.store;
    }

    @Override
    public void dispose() {
      if (this.graph != null) {
        this.graph.removeDataProvider(layerConstraintsKey);
        this.graph = null;
      }

      this.store = null;
    }

    @Override
    public void addAbove(Object node, Object target) {
      // Records are stored under the target, while the node given here becomes the record's
      // target, so above and below are expressed from the target's side.
      this.addRecord(target, new ConstraintRecord(ConstraintRecord.KIND_ABOVE, node, 1));
    }

    @Override
    public void addAboveBy(Object node, Object target, int offset) {
      this.addRecord(target, new ConstraintRecord(ConstraintRecord.KIND_ABOVE, node, offset));
    }

    @Override
    public void addAboveWithPriority(Object node, Object target, int offset, int priority) {
      this.addRecord(target, new ConstraintRecord(ConstraintRecord.KIND_ABOVE, node, offset, priority));
    }

    @Override
    public void addBelow(Object node, Object target) {
      this.addRecord(target, new ConstraintRecord(ConstraintRecord.KIND_BELOW, node, 1));
    }

    @Override
    public void addBelowBy(Object node, Object target, int offset) {
      this.addRecord(target, new ConstraintRecord(ConstraintRecord.KIND_BELOW, node, offset));
    }

    @Override
    public void addBelowWithPriority(Object node, Object target, int offset, int priority) {
      this.addRecord(target, new ConstraintRecord(ConstraintRecord.KIND_BELOW, node, offset, priority));
    }

    @Override
    public void addEqual(Object node, Object target) {
      this.addRecord(target, new ConstraintRecord(ConstraintRecord.KIND_EQUAL, node, 0));
    }

    @Override
    public void pin(Object node) {
      // Pin and unpin records have no target and are stored under the node itself.
      this.addRecord(node, new ConstraintRecord(ConstraintRecord.KIND_PINNED, null, 0));
    }

    @Override
    public void unpin(Object node) {
      this.addRecord(node, new ConstraintRecord(ConstraintRecord.KIND_SKIP, null, 0));
    }

    @Override
    public void clear(Object node) {
      // Clearing sets the entry to null, which processConstraints reads as a node without
      // constraints.
      this.store.set(node, null);
    }

    private void addRecord(Object source, ConstraintRecord record) {
      CoordinateList list = (CoordinateList)this.store.get(source);
      if (list == null) {
        list = new CoordinateList();
        this.store.set(source, list);
      }

      list.add(record);
    }
  }


  /**
   * The key for the data provider that holds the recorded layer constraints.
   */
  public static final GraphKey<Object> layerConstraintsKey = new GraphKey<>(NetworkSimplexLayerer.class, "LayerConstraintsMementoDpKey");
  private EdgeMap2 layerConstraints;
  private HashMap nodeMap;
  private GraphData workGraph;
  private boolean pristine = true;
  private EdgeMap edgeMinLengths;
  private EdgeMap edgeCosts;

  /**
   * The map from Nodes of the working graph to NodeStacks of nodes in the ranked graph that are represented
   * by this node.
   */
  private DataMap equivalentNodes;
  private DataMap nodeRanks;

  /**
   * Maps original nodes to their representatives in the working graph.
   */
  private DataMap originalNodes;

  /**
   * The key for a data provider with <code>Integer</code> edge weights.
   */
  public static final TypedKey2<Integer> edgeWeightsKey = new TypedKey2<>(
          NetworkSimplexLayerer.class, "EdgeWeightsDpKey");
  private EdgeMap2 edgeWeightsProvider;

  private int rankOffset;

  private EdgeList nonTightEdges;
  private EdgeList tightEdges;
  private boolean iterative;
  private Node topNode;
  private Node bottomNode;
  private NodeStack newNodes;

  /**
   * Joins the connected parts of the graph by an edge from the first node of the first part to the
   * first node of each other part, and returns the added edges.
   */
  private static EdgeList makeConnected(NodeComparator graph) {
    final EdgeList added = new EdgeList();
    final DataMap parts = graph.createNodeMap();
    final int count = PortCounter.count(graph, parts);
    final Node[] firsts = new Node[count];
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      if (firsts[parts.asInt(nc.node())] == null) {
        firsts[parts.asInt(nc.node())] = nc.node();
      }
    }
    graph.disposeNodeMap(parts);
    for (int i = 1; i < count; i++) {
      added.add(graph.createEdge(firsts[0], firsts[i]));
    }
    return added;
  }
}
