/*
 * Assigns layers to the selected nodes of a graph while keeping the existing layers of nodeContext
 * in their order, then lays out every other group of nodes on its own. route builds a separate
 * graph in a NodeComparator. That graph has one pseudo node per existing layer, chained by
 * high-cost edges, and one pseudo node per selected node of the group holding the fixed nodes,
 * linked by low-cost, weight-counted edges to pseudo nodes created before it. balanceNodes marks
 * new edges to drop, and PermutationEvaluator.computeWeightedCost gives each pseudo node a level.
 * These levels decide where empty layers are inserted and which layer each selected node joins.
 * Groups without fixed nodes are routed by componentLayerer into sub-contexts and merged back by
 * componentMerger.
 */
package com.syvoto.layering.simplex;

import com.syvoto.geom.Bounds;
import com.syvoto.geom.DataMap;
import com.syvoto.geom.Edge;
import com.syvoto.geom.EdgeCursor;
import com.syvoto.geom.EdgeList;
import com.syvoto.geom.EdgeMap;
import com.syvoto.geom.EdgeMap2;
import com.syvoto.geom.ElementBuffer;
import com.syvoto.geom.GraphTests;
import com.syvoto.geom.IntMath;
import com.syvoto.geom.LabelMapFactory;
import com.syvoto.geom.LayoutSession;
import com.syvoto.geom.Node;
import com.syvoto.geom.NodeComparator;
import com.syvoto.geom.NodeCursor;
import com.syvoto.geom.SimplexSolver;
import com.syvoto.geom.PortCounter;
import com.syvoto.geom.RouteBuilder;
import com.syvoto.geom.CycleFinder;
import com.syvoto.layout.core.GraphData;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Map;

/**
 * Layers the graph incrementally, keeping the relative order of the already layered nodes.
 */
public class IncrementalLayerer implements StageLayouter {
  /**
   * Slack below this value counts as zero in balanceNodes, so an edge whose slack falls within
   * 0.001 of zero is collected.
   */
  private static final double EPSILON = 0.001;

  // Configured dependency instances

  /**
   * Layouter for weakly connected components of the graph
   */
  private StageLayouter componentLayerer = new SweepOrderer(null);
  /**
   * Merges each separately routed group into the main layer context after componentLayerer has
   * handled it; it is replaced through configure or setComponentMerger.
   */
  private BucketStrategy componentMerger = new DefaultBucketStrategy();

  public IncrementalLayerer() {}

  /**
   * Configures this instance with values extracted from the given <code>map</code>.
   * Values missing from the map leave the current settings unchanged.
   */
  void configure(Map<Object,Object> map) {
    // Entries of the wrong type, or null, are skipped by the instanceof checks, so the setters'
    // null checks are never triggered from here.
    Object o;
    o = map.get("IncrementalLayerer.separateComponentsLayerer");
    if (o instanceof StageLayouter) {
      setComponentLayerer((StageLayouter)o);
    }
    o = map.get("IncrementalLayerer.layeredComponentsMerger");
    if (o instanceof BucketStrategy) {
      setComponentMerger((BucketStrategy)o);
    }
  }

  @Override
  public void route(GraphData gd, LayoutContext nodeContext, LayerContext layerContext) {
    // Without a selector map there is nothing to layer incrementally, and the existing layers stay
    // untouched.
    EdgeMap2 selector = gd.getDataProvider(LayoutFlags.selectorKey);
    if (selector == null) {
        return;
    }
    // Selected nodes keep graph cursor order, which matters later because each one is only linked
    // to pseudo nodes created before it.
    ArrayList<Node> selectedNodes = new ArrayList<>(64);
    for (NodeCursor nodeCursor = gd.nodes(); nodeCursor.ok(); nodeCursor.next()) {
      Node n = nodeCursor.node();
      if (selector.asBoolean(n)) {
          selectedNodes.add(n);
      }
    }
    NodeComparator nc = new NodeComparator();
    LayoutSession.forGraph(gd).attach(nc);

    // PortCounter.count writes a group number per node into densityParts and returns the number of
    // groups; layers maps each group number to itself until groups touching fixed nodes are
    // redirected.
    DataMap densityParts = gd.createNodeMap();
    int[] layers = new int[PortCounter.count(gd, densityParts)];
    for (int i = 0; i < layers.length; i++) {
      layers[i] = i;
    }

    // Indexed by node index, this holds the pseudo node standing for each node in the nc graph, or
    // null for nodes without one.
    Node[] vNode2baseNode = new Node[gd.nodeCount()];
    EdgeMap allEdgeWeights = nc.createEdgeMap();
    EdgeMap allEdgeUnits = nc.createEdgeMap();
    DataMap origNodeToPseudoNode = nc.createNodeMap();
    Node[] pseudoNodes = new Node[nodeContext.getLayerCount()];
    // The group number of the first node of layer 0 becomes the single id for all groups
    // containing an already layered node; it is -1 when nodeContext has no layers.
    int lastFixedNodesLayer = nodeContext.getLayerCount() > 0 ? densityParts.getInt(nodeContext.getLayer(0).getKind().firstNode()) : -1;
    EdgeList fixedEdges = new EdgeList();
    for (int i = 0; i < pseudoNodes.length; i++) {
      Node pseudoNode = nc.createNode();
      pseudoNodes[i] = pseudoNode;
      int ctr = 0;
      // For layer i, ctr sums the degrees of its nodes, and every node of the layer maps to the
      // same pseudo node.
      for (Bounds elmBounds = nodeContext.getLayer(i).getKind().firstCell(); elmBounds != null; elmBounds = elmBounds.next()) {
        Node n = (Node) elmBounds.value();
        ctr += n.degree();
        vNode2baseNode[n.index()] = pseudoNode;
        int layerId = densityParts.getInt(n);
        layers[layerId] = lastFixedNodesLayer;
      }
      if (i > 0) {
        Node lastPseudoNode = pseudoNodes[i - 1];
        // Consecutive layer pseudo nodes are chained from the earlier to the later layer with unit
        // 1 and a weight equal to the later layer's degree sum; e.g. a layer of two nodes with
        // degrees 3 and 2 gives weight 5.
        Edge hold = nc.createEdge(lastPseudoNode, pseudoNode);
        fixedEdges.add(hold);
        allEdgeUnits.set(hold, 1);
        allEdgeWeights.set(hold, ctr);
      }
    }
    {
      // Every node of a redirected group now carries lastFixedNodesLayer, so the later checks and
      // the skip in the final loop treat all these groups as one.
      for (NodeCursor nodeCursor = gd.nodes(); nodeCursor.ok(); nodeCursor.next()) {
          Node n = nodeCursor.node();
        int layerIndex = densityParts.getInt(n);
        if (layers[layerIndex] == lastFixedNodesLayer) {
          densityParts.setInt(n, lastFixedNodesLayer);
        }
      }
    }

    ArrayList<Edge> newEdges = new ArrayList<>(selectedNodes.size() + 32);
    for (Iterator it = selectedNodes.iterator(); it.hasNext(); ) {
      Node n = (Node) it.next();
      // Only selected nodes in the merged fixed group get a pseudo node; selected nodes of other
      // groups are left to componentLayerer.
      if (densityParts.getInt(n) == lastFixedNodesLayer) {
        Node pseudoNode = nc.createNode();
        vNode2baseNode[n.index()] = pseudoNode;
        // Pseudo edges point down like the layer chain (the solver puts a target at least one level
        // below its source): to the target's pseudo node for an out edge, from the source's for an
        // in edge; self-loops and neighbours without a pseudo node are skipped.
        Edge outEd = n.firstOutEdge();
        while (outEd != null) {
          if (!outEd.isSelfLoop()) {
            Node pseudoTarget = vNode2baseNode[outEd.target().index()];
            if (pseudoTarget != null) {
              Edge hold = pseudoNode.getEdgeTo(pseudoTarget);
              // A repeated link between the same two pseudo nodes in the same direction only
              // raises the weight by one, so no parallel edge is added and units stay 1.
              if (hold == null) {
                hold = nc.createEdge(pseudoNode, pseudoTarget);
                newEdges.add(hold);
                allEdgeWeights.set(hold, 1);
                allEdgeUnits.set(hold, 1);
              } else {
                allEdgeWeights.set(hold, allEdgeWeights.getInt(hold) + 1);
              }
            }
          }
          outEd = outEd.nextOutEdge();
        }
        Edge inEd = n.firstInEdge();
        while (inEd != null) {
          if (!inEd.isSelfLoop()) {
            Node pseudoSource = vNode2baseNode[inEd.source().index()];
            if (pseudoSource != null) {
              Edge hold = pseudoSource.getEdgeTo(pseudoNode);
              if (hold == null) {
                hold = nc.createEdge(pseudoSource, pseudoNode);
                newEdges.add(hold);
                allEdgeWeights.set(hold, 1);
                allEdgeUnits.set(hold, 1);
              } else {
                allEdgeWeights.set(hold, allEdgeWeights.getInt(hold) + 1);
              }
            }
          }
          inEd = inEd.nextInEdge();
        }
      }
    }
    EdgeMap fixedOrderMap = LabelMapFactory.newEdgeMap();
    // Fixed chain edges cost maxRandom times a new edge, with maxRandom one more than the pseudo
    // node count; with 7 pseudo nodes a chain edge costs 8 and a new edge 1, so balanceNodes
    // handles chain edges first.
    int dashedEdgeCost = 1;
    int maxRandom = nc.nodeCount() + 1;
    int fixedEdgeCost = dashedEdgeCost * maxRandom;

    for (EdgeCursor ec = fixedEdges.cursor(); ec.ok(); ec.next()) {
      Edge e = ec.edge();
      fixedOrderMap.set(e, fixedEdgeCost);
    }
    EdgeMap mappedEdges;
    {
      for (int i = 0; i < newEdges.size(); i++) {
        Edge e = newEdges.get(i);
        fixedOrderMap.set(e, dashedEdgeCost);
      }
      mappedEdges = LabelMapFactory.newEdgeMap();
      // Marked new edges are taken out of the nc graph before levels are computed.
      balanceNodes(nc, mappedEdges, fixedOrderMap);
    }

    EdgeList deletedEdges = new EdgeList();
    {
      for (Iterator it2 = newEdges.iterator(); it2.hasNext(); ) {
        Edge e = (Edge) it2.next();
        boolean flag = mappedEdges.getBoolean(e);
        if (flag) {
          nc.removeEdge(e);
          deletedEdges.add(e);
        }
      }
    }

    // Writes a level for each nc node into origNodeToPseudoNode, read back with getInt below,
    // using the weights and units built above.
    SimplexSolver.solve(nc, origNodeToPseudoNode, allEdgeUnits, allEdgeWeights, Long.MAX_VALUE);

    for (EdgeCursor edgeCursor = deletedEdges.cursor(); edgeCursor.ok(); edgeCursor.next()) {
      nc.removeEdge(edgeCursor.edge());
    }
    // Levels are shifted so that the smallest becomes layer 0.
    int lowestLevel = Integer.MAX_VALUE;
    for (NodeCursor nodeCursor = nc.nodes(); nodeCursor.ok(); nodeCursor.next()) {
      Node n = nodeCursor.node();
      lowestLevel = Math.min(lowestLevel, origNodeToPseudoNode.getInt(n));
    }
    int layerId = 0;
    // Walks the fixed layers in order, inserting empty NORMAL layers until each sits at its
    // normalized level; e.g. levels 0 and 2 keep layer 0, insert one layer at index 1 and move the
    // second fixed layer to index 2.
    for (int i = 0; i < pseudoNodes.length; i++) {
      Node pseudoNode = pseudoNodes[i];
      int levelAtFixedNode = origNodeToPseudoNode.getInt(pseudoNode) - lowestLevel;
      while (levelAtFixedNode > layerId) {
        nodeContext.insertLayer(PlacementMode.NORMAL, layerId);
        layerId++;
      }
      layerId++;
    }
    for (Node n : selectedNodes) {
      if (densityParts.getInt(n) == lastFixedNodesLayer) {
        Node pseudoNode = vNode2baseNode[n.index()];
        if (pseudoNode != null) {
          int level = origNodeToPseudoNode.getInt(pseudoNode);
          layerId = level - lowestLevel;
          // Appends layers at the end until layerId is a valid index, so a level past the last
          // fixed layer still has a layer to join.
          while (layerId >= nodeContext.getLayerCount()) {
            nodeContext.insertLayer(PlacementMode.NORMAL, nodeContext.getLayerCount());
          }
          nodeContext.getLayer(layerId).addNodeToLayer(n);
        } else {
          // Without a pseudo node the node goes to layer 0, which is created first when the
          // context has no layers.
          if (nodeContext.getLayerCount() == 0) {
            nodeContext.insertLayer(PlacementMode.NORMAL, 0);
          }
          nodeContext.getLayer(0).addNodeToLayer(n);
        }
      }
    }

    RouteBuilder childFinder = new RouteBuilder(gd, densityParts);

    // lay out every component without fixed nodes on its own and merge it into the result
    for (int i = 0; i < layers.length; i++) {
      // Groups redirected to the fixed id are skipped; every other entry still holds its own
      // index, so each remaining group is routed once, in ascending order, into a fresh
      // sub-context and merged back.
      int component = layers[i];
      if (component == lastFixedNodesLayer) {
          continue;
      }
      childFinder.add(Integer.valueOf(component));
      LayoutContext componentLayout = nodeContext.createEmpty();
      componentLayerer.route(gd, componentLayout, layerContext);
      componentMerger.applyEdgeStep(gd, layerContext, componentLayout, nodeContext);
    }
    childFinder.finish();
    // The map is released only after childFinder.finish, since the RouteBuilder was built on it.
    gd.disposeNodeMap(densityParts);
  }

  /**
   * Marks edges in <code>mappedEdges</code>: self-loops first, then the edges whose slack
   * drops below {@link #EPSILON}, taken in descending order of <code>fixedOrderMap</code>.
   */
  private static void balanceNodes(NodeComparator acceptedEdges, EdgeMap mappedEdges, EdgeMap2 fixedOrderMap) {
    // For a tree, the method returns without writing any entry to mappedEdges.
    if (GraphTests.isAcyclic(acceptedEdges)) {
        return;
    }

    ElementBuffer allEdges = new ElementBuffer(acceptedEdges);
    EdgeMap slack = LabelMapFactory.newEdgeMap();
    // Each edge starts unmarked, with its cost as slack; self-loops are marked at once and put in
    // allEdges.
    for (EdgeCursor ec = acceptedEdges.edges(); ec.ok(); ec.next()) {
      Edge e = ec.edge();
      slack.setDouble(e, fixedOrderMap.asDouble(e));
      mappedEdges.set(e, false);
      if (e.isSelfLoop()) {
        allEdges.add(e);
        mappedEdges.set(e, true);
      }
    }
    EdgeList toCrush = new EdgeList();
    // Each round subtracts the smallest slack among the edges reported by SourceFinder.findSources
    // from all of them, and collects those below EPSILON. The minimum edge always reaches 0, so
    // every round collects at least one; e.g. slacks 8, 1, 1 become 7, 0, 0.
    while (true) {
      EdgeList activeAndFrozen = CycleFinder.findCycle(acceptedEdges, true);
      if (activeAndFrozen.isEmpty()) {
          break;
      }
      EdgeCursor ec;
      double minimumSlack = Double.MAX_VALUE;
      for (ec = activeAndFrozen.cursor(); ec.ok(); ec.next()) {
        Edge e = ec.edge();
        double s = slack.getDouble(e);
        if (s < minimumSlack) {
          minimumSlack = s;
        }
      }
      for (ec = activeAndFrozen.cursor(); ec.ok(); ec.next()) {
        Edge e = ec.edge();
        double s = slack.getDouble(e);
        slack.setDouble(e, s - minimumSlack);
        if (s - minimumSlack < EPSILON) {
          allEdges.add(e);
          toCrush.add(e);
        }
      }
    }

    // Descending cost puts the fixed chain edges ahead of new edges; each collected edge leaves
    // allEdges and, if the nc graph is then no tree, is put back and marked.
    toCrush.sort(new DescendingValueComparator(fixedOrderMap));
    for (EdgeCursor ec = toCrush.cursor(); ec.ok(); ec.next()) {
      Edge e = ec.edge();
      allEdges.remove(e);
      if (!GraphTests.isAcyclic(acceptedEdges)) {
        allEdges.add(e);
        mappedEdges.set(e, true);
      }
    }
    allEdges.flush();
  }

  /**
   * Returns the layouter for weakly connected components of the graph.
   * By default, {@link SweepOrderer} is used.
   */
  public StageLayouter getComponentLayerer() {
    return componentLayerer;
  }

  /**
   * Null is rejected here and the field starts non-null, so componentLayerer is never null;
   * setComponentMerger keeps the same rule.
   */
  public void setComponentLayerer(StageLayouter layerer) {
    if(layerer == null) {
        throw new IllegalArgumentException();
    }
    componentLayerer = layerer;
  }

  public BucketStrategy getComponentMerger() {
    return componentMerger;
  }

  public void setComponentMerger(BucketStrategy merger) {
    if(merger == null) {
        throw new IllegalArgumentException();
    }
    componentMerger = merger;
  }

  private static final class DescendingValueComparator implements Comparator<Object> {
    private final EdgeMap2 values;

    public DescendingValueComparator(EdgeMap2 values) {
      this.values = values;
    }

    @Override
    public final int compare(Object o1, Object o2) {
      // Negating both values reverses the order so that larger values sort first; e.g. 8 and 1
      // compare as -8 and -1, placing 8 ahead.
      return IntMath.compareDoubles(-values.asDouble(o1), -values.asDouble(o2));
    }

  }
}
