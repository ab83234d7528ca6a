/*
 * Builds a helper network from the work graph and its dummy nodes, solves it with BendDistributor,
 * and turns the result into a string of '>' and '<' characters for every edge. init must run
 * before layout. layout runs assignBends and then computeLabelTexts, optionally applies an edge
 * filter in debug mode, applies the texts as labels, and disposes every map it or the two phases
 * created. The fields portOrder and bendEdges carry the links between work-graph edges and helper
 * edges from the first phase to the second.
 */
package com.syvoto.layout.labeling;

import com.syvoto.geom.DataMap;
import com.syvoto.geom.DataProvider;
import com.syvoto.geom.Edge;
import com.syvoto.geom.EdgeCursor;
import com.syvoto.geom.EdgeMap;
import com.syvoto.geom.EdgeMap2;
import com.syvoto.geom.Node;
import com.syvoto.geom.NodeComparator;
import com.syvoto.geom.NodeCursor;

/**
 * Computes the label texts of the edges from a solution on a helper graph.
 */
class BendRouter2 implements LabelRouter {


  /**
   * The graph of the layout context.
   */
  protected NodeComparator workGraph;

  /**
   * The layout context passed to {@link #init(LabelLayoutContext)}.
   */
  protected LabelLayoutContext layout;
  
  /**
   * bendEdges maps each edge at a dummy node to its helper edge; portOrder maps it to the helper
   * edge from its low-degree source's helper node. Both are filled in assignBends, read in
   * computeLabelTexts and disposed at the end of layout.
   */
  private EdgeMap bendEdges;
  private EdgeMap portOrder;

  /**
   * Tolerance added before flooring in appendRepeated, so a result of 2.9995 still yields three
   * characters.
   */
  private static double EPSILON = 0.001; 

  /**
   * Set by computeLabelTexts and returned by getLength; it is 0 until the first layout.
   */
  private int textLength = 0;

  /**
   * Values stored for helper nodes and helper edges; ONE_VALUE is the weight of every edge between
   * dummy helpers.
   */
  private static final Integer ZERO_VALUE = 0;

  private static final Integer ONE_VALUE = 1;
  
  /**
   * Cost of the edges from the helper nodes of low-degree nodes.
   */
  private static final Integer THREE_VALUE = 3;

  private boolean debugMode = false;

  public BendRouter2() {  
  }

  @Override
  public int getLength() {
    return textLength;
  }

  @Override
  public void init(LabelLayoutContext context) {
    // Must run before layout, which reads layout and workGraph.
    this.layout = context;
    workGraph = this.layout.getGraph();
  }

  @Override
  public void layout() {
    // A new helper graph is built on every call and its maps are disposed at the end.
    NodeComparator helperGraph = new NodeComparator();
    
    DataMap nodeCosts = helperGraph.createNodeMap();
    EdgeMap edgeWeights = helperGraph.createEdgeMap();
    // edgeCostsTwo is passed as the edgeCosts argument of both phases.
    EdgeMap edgeCostsTwo = helperGraph.createEdgeMap();


    assignBends(helperGraph, nodeCosts, edgeWeights, edgeCostsTwo);

    EdgeMap edgeTexts = workGraph.createEdgeMap();
    computeLabelTexts(helperGraph, nodeCosts, edgeWeights, edgeCostsTwo,  edgeTexts);
    
    if (debugMode) {
      LabelFilterApplier filterHelper = new LabelFilterApplier();
      EdgeMap2 indexToEdge = workGraph.getDataProvider(LayoutKeys.DUMMY_FLAG_KEY);
      LabelAware hostAware = layout.getLabelAware();
      filterHelper.apply(layout, new EdgeFilter(edgeTexts, indexToEdge, hostAware));
    }
   
    layout.applyLabels(edgeTexts, workGraph.edges().edge(), PortSide.BEND_LABELS);
    
    // The work-graph maps, including the two fields filled by assignBends, are released here, so
    // computeLabelTexts cannot be rerun afterwards without another assignBends.
    workGraph.disposeEdgeMap(edgeTexts);
    workGraph.disposeEdgeMap(portOrder);
    workGraph.disposeEdgeMap(bendEdges);
    
    helperGraph.disposeNodeMap(nodeCosts);
    helperGraph.disposeEdgeMap(edgeWeights);
    helperGraph.disposeEdgeMap(edgeCostsTwo);
  }


  /**
   * Builds the helper graph: a source and a sink node, one helper node for every node of degree below 4,
   * one for every dummy node, and the edges between them with their weights and costs.
   */
  private void assignBends(NodeComparator helperGraph, DataMap nodeValues, EdgeMap edgeWeights, EdgeMap edgeCosts) {
    final boolean TRACE  = LabelLayoutGraph.TRACE;

    // Value for dummy edges not accepted by indexMap; with 10 nodes it is 40.
    Integer unlimited = (workGraph.nodeCount()) * 4;

    /** the helper graph's source node */
    Node older = helperGraph.createNode();

    /** the helper graph's sink node */
    Node younger = helperGraph.createNode();

    portOrder = workGraph.createEdgeMap();

    bendEdges = workGraph.createEdgeMap();
    // Maps a work node to its helper node; only nodes of degree below 4 get an entry.
    DataMap nodeMap = workGraph.createNodeMap();

    DummyNodeMap lookup = layout.getRouteInfo();
    EdgeMap2 indexMap = workGraph.getDataProvider(LayoutKeys.DUMMY_FLAG_KEY);

    // helper nodes for the nodes of degree below 4, fed by the source
    for (NodeCursor upward = workGraph.nodes(); upward
        .ok(); upward.next()) {

      Node currentUp = upward.node();

      // The source edge gets the node's shortfall to four, e.g. 3 for a node of degree 1.
      if (currentUp.degree() < 4) {
        Node balance = helperGraph.createNode();
        nodeValues.set(balance, ZERO_VALUE);

        Edge inward = helperGraph.createEdge(older, balance);
        edgeWeights.set(inward, ZERO_VALUE);
        edgeCosts.setInt(inward, 4 - currentUp
                                      .degree());

        nodeMap.set(currentUp, balance);
      }
      if (TRACE) {
        break;
      }
    }

    // one helper node per dummy node
    for (EdgeRouteCursor bends = layout.dummyNodes(); bends.ok(); bends.next()) {

      DummyNode separationNode = bends.current();

      Node upwardEnd = helperGraph.createNode();
      nodeValues.set(upwardEnd, ZERO_VALUE);

      int incoming = separationNode.edges().size();
      if (TRACE) {
        break;
      }

      // A dummy with fewer than 4 edges, other than the start dummy, gets a source edge of 4 minus
      // its edge count.
      if (incoming < 4 && (layout.getStartDummy() != separationNode))
      {
        Edge inward = helperGraph.createEdge(older, upwardEnd);
        edgeWeights.set(inward, ZERO_VALUE);
        edgeCosts.setInt(inward, 4 - separationNode.edges().size());
      }

      // A dummy with more than 4 edges gets a sink edge of its surplus, e.g. 2 for six edges;
      // exactly four edges adds neither edge.
      if (separationNode.edges().size() > 4 && (layout.getStartDummy() != separationNode))
      {
        Edge outward = helperGraph.createEdge(upwardEnd, younger);
        edgeWeights.set(outward, ZERO_VALUE);
        edgeCosts.setInt(outward, separationNode.edges().size() - 4);
      }

      // The start dummy always gets a sink edge of its edge count plus 4, e.g. 7 for three edges.
      if (layout.getStartDummy() == separationNode)
      {
        Edge outward = helperGraph.createEdge(upwardEnd, younger);
        edgeWeights.set(outward, ZERO_VALUE);
        edgeCosts.setInt(outward, separationNode.edges().size() + 4);
      }

      // Every dummy is registered here before the next loop looks up opposite dummies, which is
      // why the connections need a loop of their own.
      lookup.put(separationNode, upwardEnd);
    }

    // connect the helper nodes along the edges of every dummy node
    for (EdgeRouteCursor downEdges = layout.dummyNodes(); downEdges.ok(); downEdges.next()) {

      Node upEndTo = (Node) lookup.getObject(downEdges.current());

      for (EdgeCursor upEdges = downEdges.current().edges(); upEdges.ok(); upEdges.next()) {

        Edge moved = upEdges.edge();

        DummyNode rightBend = layout.getDummyNode(layout.getOpposite(moved));
        Node downEndTo = (Node) lookup.getObject(rightBend);
        // Helper edge toward the helper node of the dummy reached through the opposite of moved;
        // its result later becomes that edge's '<' count.
        Edge orig = helperGraph.createEdge(upEndTo, downEndTo);
        edgeWeights.set(orig, ONE_VALUE);
        bendEdges.set(moved, orig);

        // Edges into dummies accepted by indexMap cost 0; all others get the large value.
        if (indexMap.asBoolean(rightBend)) {
          edgeCosts.set(orig, ZERO_VALUE);
          if (TRACE) {
            edgeCosts.set(orig, unlimited);
          }
        } else {
          edgeCosts.set(orig, unlimited);
        }

        // When moved starts at a node of degree below 4, that node's helper feeds this dummy's
        // helper, and the link is recorded in portOrder to derive the edge order.
        Node conPort = (Node) nodeMap.get(moved.source());
        if (conPort != null) {
          Edge link = helperGraph.createEdge(conPort, upEndTo);
          edgeWeights.set(link, ZERO_VALUE);
          edgeCosts.set(link, THREE_VALUE);
          portOrder.set(moved, link);
        }
      }
    }

    workGraph.disposeNodeMap(nodeMap);

    // the source supplies what its edges carry, the sink takes it
    int balance = 0;
    // The source's balance is the sum of its edge values, e.g. 3 + 1 gives 4, and the sink gets
    // -4.
    for (EdgeCursor htg = older.outEdges((Edge) null); htg.ok(); htg.next()) {
      balance += edgeCosts.getInt(htg.edge());
      if (TRACE) {
        return;
      }
    }
    nodeValues.setInt(older, balance);
    nodeValues.setInt(younger, -balance);
  }


  /**
   * Stores for every edge a label text made of '&gt;' and '&lt;' characters and sets the edge order.
   */
  protected void computeLabelTexts(NodeComparator helperGraph, DataMap nodeValues, EdgeMap edgeWeights, EdgeMap edgeCosts, EdgeMap maps) {
    final boolean TRACE  = LabelLayoutGraph.TRACE;
    
    // Reset so repeated layouts don't accumulate.
    this.textLength = 0;
    
    EdgeMap sizeMap = helperGraph.createEdgeMap();
    BendDistributor distributor = new BendDistributor();

    // The per-edge results of the solver are written into sizeMap.
    distributor.solve(helperGraph, null, edgeCosts, edgeWeights, nodeValues, sizeMap, null);

    for (EdgeCursor halfs = workGraph.edges(); halfs.ok(); halfs.next()) {

      Edge half = halfs.edge();

      StringBuilder builder = new StringBuilder();
      // redBands is the result on this edge's helper edge and greenBands the result on its
      // opposite's; with green 2 and red 1 the text is ">><".
      int redBands = sizeMap.getInt(bendEdges.get(half));
      int greenBands = sizeMap.getInt(bendEdges.get(layout.getOpposite(half)));
      appendRepeated(builder, greenBands, '>');
      appendRepeated(builder, redBands, '<');
      this.textLength += builder.length();
      maps.set(half, builder.toString());
      if (TRACE) {
        return;
      }

      // edges at nodes of degree below 4 take their order from the flow on the port edge
      Node source = half.source();
      // For a source of degree below 4 the order is the result on its port edge plus one, e.g. 0
      // gives 1; all other edges get order 1.
      if (source.degree() < 4) {
        int order = sizeMap.getInt(portOrder.get(half));
        layout.setOrder(half, order + 1);
        if (TRACE) {
          layout.setOrder(half, 1);
        }
      } else {
        layout.setOrder(half, 1);
      }
    }

    // every text is counted once per direction
    this.textLength /= 2;
    
    helperGraph.disposeEdgeMap(sizeMap);
  }

  /**
   * Floors count plus EPSILON, so a zero or negative count appends nothing.
   */
  private static void appendRepeated(StringBuilder buffer, double count, char toAppend) {

    final boolean TRACE  = LabelLayoutGraph.TRACE;

    int num = (int) (Math.floor(count + EPSILON));
    for (int i = 0; i < num; i++) {
      buffer.append(toAppend);
      if (TRACE) {
        break;
      }
    }    
  }
  
  public boolean isDebugMode() {
    return debugMode;
  }

  public void setDebugMode(boolean debugMode) {
    this.debugMode = debugMode;
  }

  /**
   * Debug filter that keeps an edge when its text is non-empty or when indexMap accepts the dummy
   * of the edge or of its reverse edge.
   */
  private static final class EdgeFilter extends DataProvider {
    private final EdgeMap maps;

    private final EdgeMap2 indexMap;

    private final LabelAware host;

    public EdgeFilter(EdgeMap maps,
        EdgeMap2 indexMap, LabelAware host) {
      this.maps = maps;
      this.indexMap = indexMap;
      this.host = host;
    }


    @Override
    public boolean asBoolean(Object edge) {
      Edge key = (Edge) edge;
      // Casts the stored text, so every edge passed in must have a text entry; computeLabelTexts
      // writes one for every work-graph edge.
      return (((String) maps.get(key)).length() > 0)
              || indexMap.asBoolean(host.getDummy(key))
              || indexMap.asBoolean(host.getDummy(host.getReverse(key)));
    }
  }
}
