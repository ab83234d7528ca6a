/*
 * Keeps the shared state for one routing run over a GraphData: spacing and label settings copied
 * from RoutingFlags, per-node and per-edge maps created from the graph, and label models read from
 * graph attributes. The constructor replaces the graph's EDGE_LABEL_KEY provider with a
 * NodeLabelProvider that wraps the previous one, so segment lengths stored by placeEdgeLabel show
 * up through getEdgeLabelLayout. Callers construct it, run the layout through its lookups and
 * placement methods, then call dispose once, which restores the previous provider and releases the
 * maps.
 */
package com.syvoto.A.C.G;

import com.syvoto.geom.DataMap;
import com.syvoto.geom.DataProvider;
import com.syvoto.geom.EdgeMap2;
import com.syvoto.geom.Edge;
import com.syvoto.geom.EdgeCursor;
import com.syvoto.geom.EdgeList;
import com.syvoto.geom.EdgeMap;
import com.syvoto.geom.LabelMapFactory;
import com.syvoto.geom.LabelModelHolder;
import com.syvoto.geom.Node;
import com.syvoto.geom.WritableMap;
import com.syvoto.layout.core.GraphData;
import com.syvoto.layout.core.GraphKeys;
import com.syvoto.layout.core.LabelCallback;
import com.syvoto.layout.core.LabelParams;
import com.syvoto.layout.core.NodeInsets;

import java.util.Comparator;
import com.syvoto.layering.simplex.RoutingStyle;

/**
 * Holds objects relevant for the layout of edge path and its labels.
 */
class RoutingContext {
  private final GraphData graph;

  /**
   * Per-node cache of NodeLayout objects, filled only through putNodeLabelLayout and read first by
   * getNodeLabelLayout.
   */
  private final DataMap labelCache;

  private final DataMap nodeLabelCache;

  private final EdgeMap nodeLabelMap;

  private final double sideSpacing;

  private final boolean isLabelingEnabled;

  private final double labelSpacing;

  private final double nodeSpacing;

  private final double edgeSpacing;

  private final LabelCallback costModel;

  private final EdgeGroupLayouter edgeLabelingContext;

  private LabelModelHolder targetLabelModel;

  private LabelModelHolder sourceLabelModel;

  private final double minimumDistance;

  /**
   * The provider registered under EDGE_LABEL_KEY before this context replaced it, or null if there
   * was none; dispose puts it back.
   */
  private final EdgeMap2 nodeLabelProvider;

  /**
   * Per-edge SegmentLengths written by placeEdgeLabel; read through NodeLabelProvider when the
   * previous provider has no value for an edge.
   */
  private final EdgeMap labelMapStore;

  private final EdgeMap edgeLabelMap;

  private final SegmentLengths defaultEdgeLabelModel;

  /**
   * Only stored and returned here through setPendingLabelMap and getPendingLabelMap.
   */
  private DataProvider pendingLabelMap;

  private final LabelModel defaultNodeLabelModel;

  private final Comparator<Object> defaultComparator;

  private final byte labelPlacementStyle;

  private final double labelWidthFactor;

  private final double labelHeight;

  private final double labelOffset;

  private static final double SQRT2 = Math.sqrt(2);

  private final boolean allowsLabelOverlap;

  /**
   * The four maps created from the graph here belong to this context and are released only in
   * dispose.
   */
  public RoutingContext(final GraphData g, final RoutingFlags flags) {
    graph = g;
    edgeLabelMap = g.createEdgeMap();
    labelCache = g.createNodeMap();
    nodeLabelCache = g.createNodeMap();
    nodeLabelMap = g.createEdgeMap();
    // A fixed value; it does not come from the flags.
    minimumDistance = 2;
    costModel = new DefaultLabelCost();
    edgeLabelingContext = new EdgeGroupLayouter(g, this);
    defaultNodeLabelModel = flags.getDefaultNodeLabelModel();
    defaultComparator = flags.getDefaultComparator();
    labelPlacementStyle = (byte) flags.getLabelPlacementStyle().getValue();
    labelWidthFactor = flags.getLabelWidthFactor();
    labelOffset = flags.getLabelOffset();
    labelHeight = flags.getLabelHeight();
    // The source model is wrapped only when the graph carries that attribute; otherwise it stays
    // null and getSourceLabelModel returns null.
    if (g.getDataProvider(GraphKeys.SOURCE_LABEL_MODEL) != null) {
      sourceLabelModel = LabelModelHolder.of(g, GraphKeys.SOURCE_LABEL_MODEL);
      if (RoutingFlags.flag != 0) {
        sourceLabelModel = null;
      }
    } else {
      sourceLabelModel = null;
    }
    if (g.getDataProvider(GraphKeys.TARGET_LABEL_MODEL) != null) {
      targetLabelModel = LabelModelHolder.of(g, GraphKeys.TARGET_LABEL_MODEL);
      if (RoutingFlags.flag != 0) {
        targetLabelModel = null;
      }
    } else {
      targetLabelModel = null;
    }
    // The existing provider must be read before the new one is installed: if the order were
    // swapped, nodeLabelProvider would point at the wrapper itself and its get would call itself
    // without end.
    nodeLabelProvider = g.getDataProvider(RoutingFlags.EDGE_LABEL_KEY);
    labelMapStore = LabelMapFactory.newEdgeMap();
    g.addDataProvider(RoutingFlags.EDGE_LABEL_KEY, new NodeLabelProvider(this));
    defaultEdgeLabelModel = flags.getDefaultEdgeLabelModel();
    nodeSpacing = flags.getNodeSpacing();
    labelSpacing = flags.getLabelSpacing();
    edgeSpacing = flags.getEdgeSpacing();
    sideSpacing = flags.getSideSpacing();
    allowsLabelOverlap = flags.allowsLabelOverlap();
    isLabelingEnabled = flags.isLabelingEnabled();
  }

  public Edge layoutEdge(final Edge edge) {
    return this.getEdgeLabelingContext().getOriginalEdge(edge);
  }

  /**
   * Starts from the node's current bounds and lets a PortRouter adjust them: overlaps are resolved
   * only when overlap is allowed, and grid alignment only runs when NodeMargins is enabled for the
   * graph. The result is not cached; callers store it with putNodeLabelLayout.
   */
  public NodeLayout createNodeLabelLayout(final Node node) {
    final GraphData graphData = getGraph();
    final NodeLayout layout = new NodeLayout();
    layout.setBounds(graphData.getBounds(node));
    final PortRouter edgeRouter = new PortRouter(node, graphData, getNodeLabelCache(), getNodeLabelMap());
    if (allowsOverlap()) {
      edgeRouter.resolveOverlaps(layout);
    }
    if (NodeInsets.hasInsets(graphData)) {
      edgeRouter.alignToGrid(layout);
    }
    return layout;
  }

  /**
   * A cached layout wins. For an uncached node, the node's parameters must provide
   * DecompositionInfo under DECOMPOSITION_KEY. When that info has size 0, the layout is built from
   * the edge at the info's index on its path; otherwise an empty layout is returned. Neither new
   * layout is put into the cache.
   */
  public NodeLayout getNodeLabelLayout(final Node node) {
    final NodeLayout layout = (NodeLayout) this.labelCache.get(node);
    if (layout != null) {
      return layout;
    }
    final EdgeMap2 decomposition = node.getGraph().getDataProvider(Decomposer.DECOMPOSITION_KEY);
    final DecompositionInfo info = (DecompositionInfo) decomposition.getObject(node);
    if (0 == info.getType()) {
      final Edge edge = info.getFirst().getEdge(info.getSecond());
      return new NodeLayout(this.getGraph(), edge);
    }
    return new NodeLayout();
  }

  public void putNodeLabelLayout(final Node node, final NodeLayout nodeLayout) {
    labelCache.set(node, nodeLayout);
  }

  /**
   * The first parameter is an Edge despite its name. Its segment lengths are looked up once and
   * then applied to every edge in the list.
   */
  public void layoutEdges(final Edge node, final EdgeList edges) {
    final SegmentLengths lengths = getEdgeLabelLayout(node);
    for (final EdgeCursor ec = edges.cursor(); ec.ok(); ec.next()) {
      final Edge edge = ec.edge();
      placeEdgeLabel(node, lengths, edge);
      if (RoutingFlags.flag != 0) {
        break;
      }
    }
  }

  public void putEdgeLabelLayout(final Edge edge, final SegmentLengths segmentLengths) {
    labelMapStore.set(edge, segmentLengths);
  }

  /**
   * Keeps the minimum first segment only where the piece starts at the original source, or at a
   * copied target with out-degree 2. The minimum last segment is kept only where the piece ends at
   * the original target, or at a copied source with in-degree 2. For an edge split into three
   * pieces, the first keeps minFirst, the last keeps minLast, and the middle gets 0 for both.
   */
  public void placeEdgeLabel(final Edge originalEdge, final SegmentLengths modelLengths, final Edge edge) {
    double sourceLength = 0;
    final Node source = edge.source();
    final Node target = edge.target();
    if (source.equals(originalEdge.source()) || this.edgeLabelingContext.isCopiedTarget(source) && 2 == source.outDegree()) {
      sourceLength = modelLengths.getMinFirstSegment();
      if (RoutingFlags.flag != 0) {
        sourceLength = 0;
      }
    }
    double targetLength = 0;
    if (target.equals(originalEdge.target()) || this.edgeLabelingContext.isCopiedSource(target) && 2 == target.inDegree()) {
      targetLength = modelLengths.getMinLastSegment();
      if (RoutingFlags.flag != 0) {
        targetLength = 0;
      }
    }
    // The copy matters because modelLengths may be the shared default model; setting values on it
    // directly would change the lengths of every edge that falls back to it.
    final SegmentLengths targetModel = modelLengths.copy();
    targetModel.setMinFirstSegment(sourceLength);
    targetModel.setMinLastSegment(targetLength);
    this.putEdgeLabelLayout(edge, targetModel);
  }

  public boolean isLabelledNode(final Node node) {
    final LabelModel nodeLabelCostModel = getNodeLabelCostModel(node);
    return nodeLabelCostModel instanceof InterpolatedLabelModel && isAtNodeLabel((InterpolatedLabelModel) nodeLabelCostModel);
  }

  /**
   * Compares the two codes after casting each to byte.
   */
  public boolean isAtNodeLabel(final InterpolatedLabelModel dynamicNodeModel) {
    return (byte) dynamicNodeModel.getPortLocation().getCode() == (byte) PortLocation.AT_NODE.getCode();
  }

  void setPendingLabelMap(final DataProvider pendingLabelMap) {
    this.pendingLabelMap = pendingLabelMap;
  }

  public double getLabelOffset() {
    return this.labelOffset;
  }

  public double getLabelWidthFactor() {
    return this.labelWidthFactor;
  }

  /**
   * Falls back to the default model when the attribute is missing or has no value for the edge.
   * Because the constructor installs NodeLabelProvider under this key, values stored by
   * placeEdgeLabel are found here.
   */
  public SegmentLengths getEdgeLabelLayout(final Edge edge) {
    final EdgeMap2 labelmap = graph.getDataProvider(RoutingFlags.EDGE_LABEL_KEY);
    return labelmap == null || labelmap.getObject(edge) == null ? this.defaultEdgeLabelModel : (SegmentLengths) labelmap.getObject(edge);
  }

  /**
   * Uses the same fallback rule as getEdgeLabelLayout, but under NODE_LABEL_KEY.
   */
  public LabelModel getNodeLabelCostModel(final Node node) {
    final EdgeMap2 labelmap = graph.getDataProvider(RoutingFlags.NODE_LABEL_KEY);
    return labelmap == null || labelmap.getObject(node) == null ? defaultNodeLabelModel : (LabelModel) labelmap.getObject(node);
  }

  /**
   * Restores EDGE_LABEL_KEY to its state before construction, either the saved provider or no
   * attribute, then releases the maps created in the constructor. The context should not be used
   * afterwards.
   */
  public void dispose() {
    edgeLabelingContext.dispose();
    if (sourceLabelModel != null) {
      sourceLabelModel.dispose();
    }
    if (targetLabelModel != null) {
      targetLabelModel.dispose();
    }
    if (nodeLabelProvider != null) {
      graph.addDataProvider(RoutingFlags.EDGE_LABEL_KEY, nodeLabelProvider);
      if (RoutingFlags.flag != 0) {
        graph.removeDataProvider(RoutingFlags.EDGE_LABEL_KEY);
      }
    } else {
      graph.removeDataProvider(RoutingFlags.EDGE_LABEL_KEY);
    }
    graph.disposeNodeMap(labelCache);
    graph.disposeNodeMap(nodeLabelCache);
    graph.disposeEdgeMap(nodeLabelMap);
    graph.disposeEdgeMap(edgeLabelMap);
  }

  public double getMinimumDistance() {
    return this.minimumDistance;
  }

  /**
   * Prefers the values of the previously registered provider and falls back to the locally stored segment lengths.
   */
  private static final class NodeLabelProvider extends DataProvider {
    private final RoutingContext routingContext;

    /**
     * A non-null value from the provider that was registered earlier takes precedence over the
     * locally stored lengths.
     */
    @Override
    public Object getObject(final Object node) {
      if (routingContext.nodeLabelProvider != null && routingContext.nodeLabelProvider.getObject(node) != null) {
        return routingContext.nodeLabelProvider.getObject(node);
      }
      return routingContext.labelMapStore.get(node);
    }

    public NodeLabelProvider(final RoutingContext routingContext) {
      this.routingContext = routingContext;
    }

  }

  /**
   * A node counts as fixed when its model is not an InterpolatedLabelModel, or when its placement
   * is DISTRIBUTED.
   */
  public boolean isNodeLabelFixed(final Node node) {
    final LabelModel nodeLabelCostModel = getNodeLabelCostModel(node);
    return !(nodeLabelCostModel instanceof InterpolatedLabelModel) || (byte) ((InterpolatedLabelModel) nodeLabelCostModel).getPlacement().getValue() == (byte) LabelPosition.DISTRIBUTED.getValue();
  }

  public double getEdgeSpacing() {
    return this.edgeSpacing;
  }

  /**
   * Uses the same fallback rule: the default comparator applies when the attribute or the node's
   * entry is null.
   */
  public Comparator<Object> getNodeLabelComparator(final Node node) {
    final EdgeMap2 labelmap = graph.getDataProvider(RoutingFlags.NODE_COMPARATOR_KEY);
    return labelmap == null || labelmap.getObject(node) == null ? defaultComparator : (Comparator) labelmap.getObject(node);
  }

  public double getLabelSpacing() {
    return this.labelSpacing;
  }

  public EdgeMap getEdgeLabelMap() {
    return this.edgeLabelMap;
  }

  public boolean isLabelingEnabled() {
    return this.isLabelingEnabled;
  }

  /**
   * Moves labels that have a preferred side (the source port) to the source end; otherwise,
   * labels that need adjustment (at the target port) go to the target end.
   */
  private static class DefaultLabelCost extends LabelCallback {
    @Override
    protected LabelParams adjust(final LabelParams params) {
      final LabelParams amendedParams = super.adjust(params);
      if (amendedParams.hasPreferredSide()) {
        amendedParams.setAlong(LabelParams.AT_SOURCE);
        if (RoutingFlags.flag == 0) {
          return amendedParams;
        }
      }
      if (amendedParams.needsAdjustment()) {
        amendedParams.setAlong(LabelParams.AT_TARGET);
      }
      return amendedParams;
    }

  }

  /**
   * Scales half the label height by the square root of two; for a height of 10 this gives about
   * 7.07.
   */
  public double getLabelHalfHeight() {
    return 0.5 * this.labelHeight * SQRT2;
  }

  public EdgeGroupLayouter getEdgeLabelingContext() {
    return this.edgeLabelingContext;
  }

  DataProvider getPendingLabelMap() {
    return pendingLabelMap;
  }

  public boolean allowsOverlap() {
    return allowsLabelOverlap;
  }

  /**
   * Returns null when the graph had no SOURCE_LABEL_MODEL attribute at construction.
   */
  public WritableMap getSourceLabelModel() {
    return sourceLabelModel != null ? sourceLabelModel.getModel() : null;
  }

  public GraphData getGraph() {
    return graph;
  }

  public double getNodeSpacing() {
    return nodeSpacing;
  }

  /**
   * Compares the byte stored from the flags' label placement style with the OCTILINEAR routing
   * style value.
   */
  public boolean isOctilinear() {
    return this.getLabelPlacementStyle() == (byte) RoutingStyle.OCTILINEAR.getValue();
  }

  public WritableMap getTargetLabelModel() {
    return targetLabelModel != null ? targetLabelModel.getModel() : null;
  }

  public DataMap getNodeLabelCache() {
    return nodeLabelCache;
  }

  public byte getLabelPlacementStyle() {
    return labelPlacementStyle;
  }

  public double getSideSpacing() {
    return sideSpacing;
  }

  public LabelCallback getCostModel() {
    return costModel;
  }

  public EdgeMap getNodeLabelMap() {
    return nodeLabelMap;
  }

}
