/*
 * The hierarchic layouter. Its core ranks the nodes per the layering strategy (given layers under
 * LAYERING_KEY win; in INCREMENTAL mode with hints the unmarked nodes keep the layers of the drawing
 * and IncrementalLayerer inserts the nodes marked LAYER_INCREMENTALLY under INCREMENTAL_HINTS_KEY),
 * turns the edges that point up, splits long edges (LongEdgeRouter), orders the layers
 * (LayerSequencer), places the nodes along the layers with the node placer and the node/edge
 * distances, restores the edges inside a layer, stacks the layers with room for the edge channels,
 * routes the pieces and the edges inside a layer (LayerEdgeRouter), joins the pieces back, restores
 * the turned edges and routes self-loops. The orientation and the other stages are the
 * AbstractLayoutStage's.
 */
package com.syvoto.layering.simplex;

import com.syvoto.geom.Bounds2;
import com.syvoto.geom.DataMap;
import com.syvoto.geom.Edge;
import com.syvoto.geom.EdgeCursor;
import com.syvoto.geom.EdgeList;
import com.syvoto.geom.EdgeMap;
import com.syvoto.geom.EdgeMap2;
import com.syvoto.geom.ElementBuffer;
import com.syvoto.geom.Node;
import com.syvoto.geom.NodeCursor;
import com.syvoto.geom.Point;
import com.syvoto.geom.TypedKey;
import com.syvoto.layout.core.AbstractLayoutStage;
import com.syvoto.layout.core.Anchorable;
import com.syvoto.layout.core.BendList;
import com.syvoto.layout.core.GraphData;
import com.syvoto.layout.core.PortLocation;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public class SimplexLayouter extends AbstractLayoutStage {
  /**
   * Node key: the layer (an int, lowest on top) a node must be placed in.
   */
  public static final TypedKey<Integer> LAYERING_KEY = LayerIdAssigner.LAYER_ID_DP_KEY;

  /**
   * Node key: the IncrementalHint of a node; in INCREMENTAL mode LAYER_INCREMENTALLY nodes get a new
   * layer and place, SEQUENCE_INCREMENTALLY nodes get a new place in their layer, and the other nodes
   * keep the layers of the drawing. Without this key, INCREMENTAL mode recomputes the layers and
   * keeps only the order of the nodes in them.
   */
  public static final TypedKey<IncrementalHint> INCREMENTAL_HINTS_KEY =
      new TypedKey<IncrementalHint>(SimplexLayouter.class, "IncrementalHintsDpKey");

  private final EdgeRouterSettings layeringConfig = new EdgeRouterSettings();
  private final VerticalAlignment verticalAlignment = new VerticalAlignment();
  private final PlacementStrategy nodePlacer = new LayerNodePlacer();
  private final List<FamilyOrderer> orderers = new ArrayList<FamilyOrderer>();
  private LayoutMode layoutMode = LayoutMode.FROM_SCRATCH;
  private LayeringStrategy layeringStrategy = LayeringStrategy.HIERARCHICAL_OPTIMAL;
  private RouteMode routeMode = RouteMode.COMPACT;
  private double nodeToNodeDistance = 30;
  private double nodeToEdgeDistance = 15;
  private double edgeToEdgeDistance = 15;
  private double minimumLayerDistance = 20;

  public SimplexLayouter() {
  }

  /**
   * The edge layout: routing style, segment lengths and least slope.
   */
  public EdgeRouterSettings getLayeringConfig() {
    return layeringConfig;
  }

  public VerticalAlignment getVerticalAlignment() {
    return verticalAlignment;
  }

  public PlacementStrategy getNodePlacer() {
    return nodePlacer;
  }

  public void setLayoutMode(LayoutMode layoutMode) {
    this.layoutMode = layoutMode;
  }

  public void setLayeringStrategy(LayeringStrategy layeringStrategy) {
    this.layeringStrategy = layeringStrategy;
  }

  /**
   * TOPMOST puts the horizontal edge segments right below the first segment of the upper layer,
   * COMPACT centres them in their channel.
   */
  public void setRouteMode(RouteMode routeMode) {
    this.routeMode = routeMode;
  }

  public double getNodeToNodeDistance() {
    return nodeToNodeDistance;
  }

  public void setNodeToNodeDistance(double distance) {
    this.nodeToNodeDistance = checked(distance);
  }

  public double getNodeToEdgeDistance() {
    return nodeToEdgeDistance;
  }

  public void setNodeToEdgeDistance(double distance) {
    this.nodeToEdgeDistance = checked(distance);
  }

  public void setEdgeToEdgeDistance(double distance) {
    this.edgeToEdgeDistance = checked(distance);
  }

  /**
   * The least free space between two layers.
   */
  public void setMinimumLayerDistance(double distance) {
    this.minimumLayerDistance = checked(distance);
  }

  private static double checked(double distance) {
    if (distance < 0) {
      throw new IllegalArgumentException("Negative distance: " + distance);
    }
    return distance;
  }

  /**
   * Returns a new orderer whose wishes this layouter follows while it lays out the given graph.
   */
  public FamilyOrderer createFamilyOrderer(GraphData graph) {
    final FamilyOrderer orderer = new FamilyOrderer(this, graph);
    orderers.add(orderer);
    return orderer;
  }

  void removeFamilyOrderer(FamilyOrderer orderer) {
    orderers.remove(orderer);
  }

  @Override
  public void doLayoutCore(GraphData graph) {
    if (graph.isEmpty()) {
      return;
    }
    final EdgeList selfLoops = new EdgeList();
    for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
      if (ec.edge().isSelfLoop()) {
        selfLoops.add(ec.edge());
      }
    }
    for (EdgeCursor ec = selfLoops.cursor(); ec.ok(); ec.next()) {
      graph.hideEdge(ec.edge());
    }
    final LayerEdgeRouter router = new LayerEdgeRouter(layeringConfig, edgeToEdgeDistance, routeMode);
    final EdgeMap edgeInfos = graph.createEdgeMap();
    for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
      edgeInfos.set(ec.edge(), new EdgeInfo(graph, ec.edge(), router));
    }
    final DataMap nodeInfos = graph.createNodeMap();
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      final PathRouter.LayerNode info = new PathRouter.LayerNode(null, null, null);
      info.setElement(nc.node());
      nodeInfos.set(nc.node(), info);
    }
    final PathRouter.ItemMap layerContext = new PathRouter.ItemMap(nodeInfos, edgeInfos);
    final LayoutContext layers = new PathRouter.NodeList(layerContext);
    final DataMap fixed = graph.createNodeMap();
    assignLayers(graph, layers, layerContext, fixed);

    final EdgeList reversed = new EdgeList();
    final EdgeList flat = new EdgeList();
    for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
      final Edge edge = ec.edge();
      final int sourceLayer = layerContext.getNodeInfo(edge.source()).getWidth();
      final int targetLayer = layerContext.getNodeInfo(edge.target()).getWidth();
      if (sourceLayer > targetLayer) {
        reversed.add(edge);
        ((EdgeInfo) edgeInfos.get(edge)).reversed = true;
      } else if (sourceLayer == targetLayer) {
        flat.add(edge);
      }
    }
    for (EdgeCursor ec = reversed.cursor(); ec.ok(); ec.next()) {
      graph.reverseEdge(ec.edge());
    }
    for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
      ((EdgeInfo) edgeInfos.get(ec.edge())).fixPorts(ec.edge(), ec.edge());
    }
    for (EdgeCursor ec = flat.cursor(); ec.ok(); ec.next()) {
      graph.hideEdge(ec.edge());
    }
    final Pieces pieces = new Pieces(graph, nodeInfos, edgeInfos);
    new LongEdgeRouter().routeLongEdges(graph, layers, layerContext, pieces);

    final LayerSequencer sequencer = new LayerSequencer();
    sequencer.setFixedNodes(layoutMode == LayoutMode.INCREMENTAL ? fixed : null);
    sequencer.setOrderers(orderers);
    sequencer.route(graph, layers, layerContext);

    nodePlacer.placeWithKeys(graph, layerContext, layers, new Distances(layerContext));
    for (EdgeCursor ec = flat.cursor(); ec.ok(); ec.next()) {
      graph.restoreEdge(ec.edge());
    }
    stackLayers(graph, layers, layerContext, router.measureChannels(graph, layers, layerContext), router);
    router.routeAll(graph, layerContext);
    new LongEdgeRouter().collapseBendChains(graph, layerContext);

    for (EdgeCursor ec = reversed.cursor(); ec.ok(); ec.next()) {
      final Edge edge = ec.edge();
      final List<Point> points = new ArrayList<Point>();
      points.add(graph.getSourcePosition(edge));
      final BendList bends = graph.getBends(edge);
      for (int i = 0; i < bends.size(); i++) {
        points.add(bends.getPoint(i));
      }
      points.add(graph.getTargetPosition(edge));
      Collections.reverse(points);
      graph.reverseEdge(edge);
      graph.setPathFromSet(edge, new com.syvoto.geom.CoordinateList(points));
    }
    for (EdgeCursor ec = selfLoops.cursor(); ec.ok(); ec.next()) {
      graph.restoreEdge(ec.edge());
      router.routeSelfLoop(graph, ec.edge());
    }
    router.postProcess(graph, layerContext);
    graph.disposeNodeMap(fixed);
    graph.disposeNodeMap(nodeInfos);
    graph.disposeEdgeMap(edgeInfos);
  }

  /**
   * Fills the layers: given layers, else (INCREMENTAL) the drawing's layers for the unmarked nodes
   * plus the insertion of the marked ones, else the layering strategy. Marks in fixed the nodes that
   * keep their place in INCREMENTAL mode, and files them into their layers by their x.
   */
  private void assignLayers(GraphData graph, LayoutContext layers, LayerContext layerContext, DataMap fixed) {
    final DataMap layerIds = graph.createNodeMap();
    final EdgeList ignored = new EdgeList();
    final EdgeMap2 hints = graph.getDataProvider(INCREMENTAL_HINTS_KEY);
    final List<Node> marked = new ArrayList<Node>();
    final ElementBuffer markedBuffer = new ElementBuffer(graph);
    if (layoutMode == LayoutMode.INCREMENTAL) {
      for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
        final Object hint = hints == null ? null : hints.getObject(nc.node());
        fixed.setBool(nc.node(), hint == null || hint == IncrementalHint.NONE);
        if (hint == IncrementalHint.LAYER_INCREMENTALLY && graph.getDataProvider(LAYERING_KEY) == null) {
          marked.add(nc.node());
        }
      }
      markedBuffer.add(marked);
    }
    final Edge[] edges = graph.getEdgeArray();
    final Node[] sources = new Node[edges.length];
    for (int i = 0; i < edges.length; i++) {
      sources[i] = edges[i].source();
    }
    if (!graph.isEmpty()) {
      if (graph.getDataProvider(LAYERING_KEY) != null) {
        new LayerIdAssigner().countLayers(graph, layerIds, ignored);
      } else if (layoutMode == LayoutMode.INCREMENTAL && hints != null) {
        new ScaledNodeAligner().countLayers(graph, layerIds, ignored);
      } else {
        rank(graph, layerIds, ignored);
      }
    }
    // a layerer may leave the edges it turned turned; the layouter turns edges itself
    for (int i = 0; i < edges.length; i++) {
      if (edges[i].source() != sources[i]) {
        graph.reverseEdge(edges[i]);
      }
    }
    int min = Integer.MAX_VALUE;
    int max = Integer.MIN_VALUE;
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      min = Math.min(min, layerIds.getInt(nc.node()));
      max = Math.max(max, layerIds.getInt(nc.node()));
    }
    for (int i = 0; min <= max && i <= max - min; i++) {
      layers.insertLayer(PlacementMode.NORMAL, i);
    }
    final Node[] nodes = graph.getNodeArray();
    if (layoutMode == LayoutMode.INCREMENTAL) {
      java.util.Arrays.sort(nodes, (a, b) -> Double.compare(graph.getCenterX(a), graph.getCenterX(b)));
    }
    for (Node node : nodes) {
      layers.getLayer(layerIds.getInt(node) - min).addNodeToLayer(node);
    }
    graph.disposeNodeMap(layerIds);
    markedBuffer.flush();
    if (!marked.isEmpty()) {
      final DataMap selection = graph.createNodeMap();
      for (Node node : marked) {
        selection.setBool(node, true);
      }
      graph.addDataProvider(LayoutFlags.selectorKey, selection);
      new IncrementalLayerer().route(graph, layers, layerContext);
      graph.removeDataProvider(LayoutFlags.selectorKey);
      graph.disposeNodeMap(selection);
      for (int i = layers.getLayerCount() - 1; i >= 0; i--) {
        if (layers.getLayer(i).getKind().isEmpty()) {
          layers.removeLayer(i);
        }
      }
    }
  }

  private void rank(GraphData graph, DataMap layerIds, EdgeList ignored) {
    switch (layeringStrategy) {
      case HIERARCHICAL_OPTIMAL:
        new NetworkSimplexLayerer().assignRanks(graph, layerIds, ignored);
        break;
      case HIERARCHICAL_TOPMOST:
      case HIERARCHICAL_DOWNSHIFT:
      case HIERARCHICAL_TIGHT_TREE:
        final SimplexRankAssigner ranks = new SimplexRankAssigner();
        ranks.setRankingStrategy(layeringStrategy == LayeringStrategy.HIERARCHICAL_TOPMOST ? RerankingMode.NO_RERANKING
            : layeringStrategy == LayeringStrategy.HIERARCHICAL_DOWNSHIFT ? RerankingMode.DOWN_SHIFT : RerankingMode.TIGHT_TREE);
        ranks.assignRanks(graph, layerIds, ignored);
        break;
      case BFS:
        new CoreNodeLayerer().countLayers(graph, layerIds, ignored);
        break;
      case FROM_SKETCH:
        new ScaledNodeAligner().countLayers(graph, layerIds, ignored);
        break;
      case USER_DEFINED:
        new LayerIdAssigner().countLayers(graph, layerIds, ignored);
        break;
      default:
        throw new IllegalStateException("No layering for " + layeringStrategy);
    }
  }

  /**
   * Gives each layer the height of its highest node (labels included where they count), at least the
   * minimum layer height, puts the layers below each other with the channel heights between them, at
   * least the minimum layer distance, and aligns the nodes inside their layer.
   */
  private void stackLayers(GraphData graph, LayoutContext layers, LayerContext layerContext, double[] channels,
                           LayerEdgeRouter router) {
    final double[] tops = new double[channels.length];
    final double[] heights = new double[channels.length];
    double top = 0;
    for (int i = 0; i < layers.getLayerCount(); i++) {
      double height = verticalAlignment.getMinimumLayerHeight();
      for (NodeCursor nc = layers.getLayer(i).getKind().cursor(); nc.ok(); nc.next()) {
        final double[] ext = extension(graph, nc.node());
        height = Math.max(height, graph.getHeight(nc.node()) + ext[1] + ext[3]);
      }
      for (NodeCursor nc = layers.getLayer(i).getKind().cursor(); nc.ok(); nc.next()) {
        final Node node = nc.node();
        final double[] ext = extension(graph, node);
        final double y = LayerNodePlacer.isDummy(layerContext, node) ? top + height / 2
            : top + ext[1] + verticalAlignment.getAlignment() * (height - graph.getHeight(node) - ext[1] - ext[3]);
        graph.setLocation(node, graph.getX(node), y);
      }
      top += height;
      if (i < channels.length) {
        tops[i] = top;
        heights[i] = Math.max(minimumLayerDistance, channels[i]);
        top += heights[i];
      }
    }
    router.setChannels(tops, heights);
  }

  /**
   * How far the node's labels reach beyond its box: left, top, right, bottom (0 unless labels count).
   */
  private double[] extension(GraphData graph, Node node) {
    final double[] ext = new double[4];
    if (!verticalAlignment.includesLabels()) {
      return ext;
    }
    for (Anchorable label : graph.getNodeLabels(node)) {
      final Bounds2 box = label.getBox().getBounds();
      ext[0] = Math.max(ext[0], graph.getX(node) - box.getX());
      ext[1] = Math.max(ext[1], graph.getY(node) - box.getY());
      ext[2] = Math.max(ext[2], box.getX() + box.getWidth() - graph.getX(node) - graph.getWidth(node));
      ext[3] = Math.max(ext[3], box.getY() + box.getHeight() - graph.getY(node) - graph.getHeight(node));
    }
    return ext;
  }

  /**
   * The least free space between two neighbours of a layer: node to node, node to edge (a dummy
   * stands for an edge) or edge to edge, raised by the nodes' border distances and label extents.
   */
  private final class Distances implements LayoutVisitor {
    private final LayerContext layerContext;
    private final BorderDistanceCalculator borders = new BorderDistanceCalculator();

    Distances(LayerContext layerContext) {
      this.layerContext = layerContext;
    }

    @Override
    public void prepareLayout(GraphData graph, LayoutContext layoutContext, LayerContext context) {
      borders.prepareLayout(graph, layoutContext, context);
    }

    @Override
    public void applyLayout(GraphData graph, LayoutContext layoutContext, LayerContext context) {
      borders.applyLayout(graph, layoutContext, context);
    }

    @Override
    public double measureSpan(GraphData graph, PlacementCallbacks layer, LayerContext context, Node left, Node right) {
      final boolean leftEdge = LayerNodePlacer.isDummy(layerContext, left);
      final boolean rightEdge = LayerNodePlacer.isDummy(layerContext, right);
      final double distance = leftEdge && rightEdge ? edgeToEdgeDistance : leftEdge || rightEdge ? nodeToEdgeDistance
          : Math.max(nodeToNodeDistance, verticalAlignment.getMinimumDistance());
      return Math.max(distance, borders.measureSpan(graph, layer, context, left, right))
          + extension(graph, left)[2] + extension(graph, right)[0];
    }
  }

  /**
   * Creates the pieces of the long edges: dummy nodes filed into their layers and the edges between
   * them, keeping fixed ports at the original ends.
   */
  private static final class Pieces implements SideCallback {
    private final GraphData graph;
    private final DataMap nodeInfos;
    private final EdgeMap edgeInfos;

    Pieces(GraphData graph, DataMap nodeInfos, EdgeMap edgeInfos) {
      this.graph = graph;
      this.nodeInfos = nodeInfos;
      this.edgeInfos = edgeInfos;
    }

    @Override
    public Node createNode(PlacementCallbacks layer, Object key) {
      return createDummyNode(layer, key instanceof Edge ? (Edge) key : null, null);
    }

    @Override
    public Node createDummyNode(PlacementCallbacks layer, Edge edge, SpanInfo owner) {
      final Node node = graph.createNode();
      graph.setSize(node, 0, 0);
      nodeInfos.set(node, new Dummy(edge, owner, node));
      layer.addNodeToLayer(node);
      return node;
    }

    @Override
    public Edge createEdge(Node source, Node target, Edge original, boolean atSource, boolean atTarget) {
      final Edge piece = graph.createEdge(source, target);
      final EdgeInfo info = (EdgeInfo) edgeInfos.get(original);
      edgeInfos.set(piece, info);
      info.fixPorts(atSource ? original : null, atTarget ? original : null, piece);
      return piece;
    }

    @Override
    public void setEndPath(Edge edge, boolean atSource, PortLocation location) {
      final EdgeInfo info = (EdgeInfo) edgeInfos.get(edge);
      if (atSource) {
        info.sourceLocation = location;
      } else {
        info.targetLocation = location;
      }
    }

    @Override
    public void setLength(Edge edge, double length) {
      ((EdgeInfo) edgeInfos.get(edge)).length = length;
    }
  }

  /**
   * A bend dummy of a long edge: its kind is BEND and its listener the edge it stands for.
   */
  private static final class Dummy extends PathRouter.AbstractLayerNode {
    private final Edge edge;

    Dummy(Edge edge, SpanInfo owner, Node node) {
      super(null, owner);
      this.edge = edge;
      setElement(node);
    }

    @Override
    public NodeType getKind() {
      return NodeType.BEND;
    }

    @Override
    public Edge getListener() {
      return edge;
    }
  }

  /**
   * The port data of an edge: the port locations at its original ends and, for a fixed location, the
   * x offset of the stored port, which the router keeps.
   */
  private final class EdgeInfo implements PortSideInfo {
    private final LayerEdgeRouter router;
    private final Double sourceOffset;
    private final Double targetOffset;
    PortLocation sourceLocation;
    PortLocation targetLocation;
    boolean reversed;
    double length;

    EdgeInfo(GraphData graph, Edge edge, LayerEdgeRouter router) {
      this.router = router;
      this.sourceLocation = PortLocation.sourceLocation(graph, edge);
      this.targetLocation = PortLocation.targetLocation(graph, edge);
      this.sourceOffset = sourceLocation != null && sourceLocation.isFixed() && graph.getSourcePoint(edge) != null
          ? Double.valueOf(graph.getSourcePoint(edge).getX()) : null;
      this.targetOffset = targetLocation != null && targetLocation.isFixed() && graph.getTargetPoint(edge) != null
          ? Double.valueOf(graph.getTargetPoint(edge).getX()) : null;
    }

    /**
     * Hands the fixed port offsets of the original (turned) edge to the router for the given edge.
     */
    void fixPorts(Edge edge, Edge piece) {
      fixPorts(edge, edge, piece);
    }

    /**
     * Fixes the offset of the current source end when atSource is not null, of the current target
     * end when atTarget is not null; a turned edge's current source is its original target.
     */
    void fixPorts(Edge atSource, Edge atTarget, Edge piece) {
      final Double top = reversed ? targetOffset : sourceOffset;
      final Double bottom = reversed ? sourceOffset : targetOffset;
      if (atSource != null && top != null) {
        router.fixPort(piece, true, top.doubleValue());
      }
      if (atTarget != null && bottom != null) {
        router.fixPort(piece, false, bottom.doubleValue());
      }
    }

    @Override
    public PortLocation getSourcePath() {
      return sourceLocation;
    }

    @Override
    public PortLocation getTargetPath() {
      return targetLocation;
    }

    @Override
    public Collection<Object> getSourceCandidates() {
      return Collections.emptyList();
    }

    @Override
    public Collection<Object> getTargetCandidates() {
      return Collections.emptyList();
    }

    @Override
    public Object sourcePortId() {
      return null;
    }

    @Override
    public Object targetPortId() {
      return null;
    }

    @Override
    public Object getSourceGroupId() {
      return null;
    }

    @Override
    public Object getTargetGroupId() {
      return null;
    }

    @Override
    public Edge next() {
      return null;
    }

    @Override
    public Edge getAnchorNode() {
      return null;
    }

    @Override
    public double getLength() {
      return length;
    }

    @Override
    public boolean isFixed() {
      return sourceOffset != null || targetOffset != null;
    }

    @Override
    public boolean isRouted() {
      return false;
    }

    @Override
    public boolean isReversed() {
      return reversed;
    }

    @Override
    public EdgeRouterSettings getSettings() {
      return layeringConfig;
    }
  }
}
