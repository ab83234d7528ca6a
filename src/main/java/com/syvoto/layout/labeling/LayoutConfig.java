/*
 * Holds the settings for an edge label layout and, as a LayoutHost, applies them to a GraphData in
 * visitGraph. visitGraph temporarily installs its own orientation and per-node data providers,
 * then lets EdgeKeys prepare group information. It builds either a compact mover and router pair
 * or a planarizing pair that share a sequencer and edge maps, and runs an EdgeLabelLayouter with
 * them. Afterwards it restores groups if asked, disposes every map it created and reinstalls the
 * orientation value that was registered before the call.
 */
package com.syvoto.layout.labeling;

class LayoutConfig implements com.syvoto.layout.core.LayoutHost {

  /**
   * Key under which the partition orientation is read and temporarily overridden for the duration
   * of visitGraph.
   */
  private static final com.syvoto.geom.TypedKey3<com.syvoto.layout.core.PartitionOrientation> defaultKey = com.syvoto.layout.core.PartitionOrientation.PARTITION_ORIENTATION_DP_KEY;
  private com.syvoto.geom.EdgeMap2 nodeKeys;
  private com.syvoto.geom.EdgeMap2 edgeKeys;

  private int spacing = 25;
  private boolean compact;
  private boolean fixedRanks = true;
  private int maxIterations = 50;

  protected short sourceSpacing = 1;
  protected short gapX = 0;
  protected short gapY = 1;
  protected short labelGap = 0;
  private short routing = 2;
  /**
   * visitGraph hands this strategy only to the non-compact PlanarLabelRouter; the constructor sets
   * a DefaultRoutingStrategy.
   */
  protected RoutingStrategy router;
  private boolean alignTop = false;
  private boolean restoreGroups = true;
  private boolean strictRouting = false;
  private boolean keepLabelPositions = false;
  private boolean alternateLabelMode = false;

  private LabelMetrics bounds;
  private com.syvoto.layout.core.PartitionOrientation orientation;
  private boolean extendedRouting;
  private boolean flagDirected;

  /**
   * The orientation given here replaces the graph's own orientation only while visitGraph runs.
   */
  public LayoutConfig(final com.syvoto.layout.core.PartitionOrientation orientation) {
    router = new DefaultRoutingStrategy();
    this.orientation = orientation;
  }

  public LabelMetrics getBounds() {
    return bounds;
  }

  public void setBounds(final LabelMetrics bounds) {
    this.bounds = bounds;
  }

  public boolean isAlternateLabelMode() {
    return alternateLabelMode;
  }

  public void setAlternateLabelMode(final boolean alternateLabelMode) {
    this.alternateLabelMode = alternateLabelMode;
  }

  public boolean isKeepLabelPositions() {
    return keepLabelPositions;
  }

  public void setKeepLabelPositions(final boolean keepLabelPositions) {
    this.keepLabelPositions = keepLabelPositions;
  }

  public boolean isFlagDirected() {
    return flagDirected;
  }

  public void setFlagDirected(final boolean flagDirected) {
    this.flagDirected = flagDirected;
  }

  public boolean isExtendedRouting() {
    return extendedRouting;
  }

  public void setExtendedRouting(final boolean extendedRouting) {
    this.extendedRouting = extendedRouting;
  }

  public int getSpacing() {
    return spacing;
  }

  public void setSpacing(final int spacing) {
    this.spacing = spacing;
  }

  public boolean isCompact() {
    return compact;
  }

  public void setCompact(final boolean compact) {
    this.compact = compact;
  }

  public short getSourceSpacing() {
    return sourceSpacing;
  }

  public void setSourceSpacing(final short spacing) {
    this.sourceSpacing = spacing;
  }

  public short getGapX() {
    return gapX;
  }

  public void setGapX(final short gapX) {
    this.gapX = gapX;
  }

  public short getGapY() {
    return gapY;
  }

  public void setGapY(final short gapY) {
    this.gapY = gapY;
  }

  public short getLabelGap() {
    return labelGap;
  }

  public void setLabelGap(final short labelGap) {
    this.labelGap = labelGap;
  }

  public short getRouting() {
    return routing;
  }

  public void setRouting(final short routing) {
    this.routing = routing;
  }

  public boolean isFixedRankOrder() {
    return fixedRanks;
  }

  public void setFixedRankOrder(final boolean fixedRankOrder) {
    fixedRanks = fixedRankOrder;
  }

  public int getMaxIterations() {
    return maxIterations;
  }

  public void setMaxIterations(final int maxIterations) {
    this.maxIterations = maxIterations;
  }

  public RoutingStrategy getRouter() {
    return router;
  }

  public void setRouter(final RoutingStrategy router) {
    this.router = router;
  }

  public void setAlignTop(final boolean alignTop) {
    this.alignTop = alignTop;
  }

  public void setRestoreGroups(final boolean restoreGroups) {
    this.restoreGroups = restoreGroups;
  }

  public void setStrictRouting(final boolean strictRouting) {
    this.strictRouting = strictRouting;
  }

  /**
   * Runs the whole label layout on graphData. The steps are ordered so that every map exists
   * before the components that share it are configured, and is disposed only after doLayout and
   * restore have used it.
   */
  @Override
  public void visitGraph(final com.syvoto.layout.core.GraphData graphData) {
    final boolean t = LabelLayoutGraph.breakFlag;
    // A provider must already be registered under defaultKey, because its value is read without a
    // null check; that value is kept and reinstalled at the end.
    final com.syvoto.layout.core.PartitionOrientation defaultOrientation = (com.syvoto.layout.core.PartitionOrientation) graphData.getDataProvider(defaultKey).getObject(graphData);
    graphData.addDataProvider(defaultKey, com.syvoto.geom.SelectionHelper.constant(orientation));

    // Every node gets the int 5 in this map, which stays published under LabelNode.NODE_DP_KEY
    // until the end of the call.
    final com.syvoto.geom.DataMap labels = graphData.createNodeMap();
    graphData.addDataProvider(LabelNode.NODE_DP_KEY, labels);
    final com.syvoto.geom.NodeCursor nc1 = graphData.nodes();
    while (nc1.ok()) {
      labels.setInt(nc1.node(), 5);
      nc1.next();
      if (t) break;
    }

    final EdgeKeys keys = new EdgeKeys();
    // The metrics provider must be an EdgeMap, or absent, for this cast; BoundsPropagator reads it
    // and writes copied LabelMetrics into it.
    final com.syvoto.geom.EdgeMap metrics = (com.syvoto.geom.EdgeMap) graphData.getDataProvider(LayoutDataKeys.EDGE_METRICS_KEY);

    keys.setListener(new BoundsPropagator(this, graphData, metrics));
    keys.setCompact(compact);
    nodeKeys = graphData.getDataProvider(GroupEdgeInfo.SOURCE_GROUP_DP_KEY);
    edgeKeys = graphData.getDataProvider(GroupEdgeInfo.TARGET_GROUP_DP_KEY);

    // Filled by keys.prepare and then shared by keys.assign, both planar components and
    // keys.restore, so it must stay alive until restore has run.
    final com.syvoto.geom.DataMap ignored = graphData.createNodeMap();

    keys.prepare(graphData, ignored, nodeKeys, edgeKeys, labels);

    final EdgeLabelLayouter layouter = new EdgeLabelLayouter();
    layouter.setSpacing(spacing);
    layouter.setContentsFixed(isFlagDirected());
    layouter.setLabelMetrics(bounds);

    com.syvoto.geom.EdgeMap frozen = null;
    com.syvoto.geom.EdgeMap lastCur = null;
    EdgeSequencer sequencer = null;
    com.syvoto.geom.EdgeMap barriers = null;
    com.syvoto.geom.EdgeMap excluded = null;

    LabelMover labelMover;
    LabelRouter labelRouter;

    // Compact mode: the mover and the router share the edge map lastCur, and the router is bounded
    // with a maximum of 100 and a minimum of 20.
    if (compact) {
      lastCur = graphData.createEdgeMap();

      final SimpleLabelMover simpleMover = new SimpleLabelMover();
      simpleMover.setActive(true);
      simpleMover.setEdgeMap(lastCur);

      labelMover = simpleMover;

      final OrthogonalRouter orthogonalRouter = new OrthogonalRouter();
      orthogonalRouter.setEdgeFilter(lastCur);
      orthogonalRouter.setEdgeSpacing(100);
      orthogonalRouter.setMinSpacing(20);

      labelRouter = orthogonalRouter;
    } else {
      // Non-compact mode: keys.assign fills the sequencer, barriers and excluded before
      // Planarizer2 and PlanarLabelRouter receive the same objects, so both work on one state.
      // frozen is not passed to assign and is shared between the two components in the same way.
      sequencer = new EdgeSequencer(graphData);
      frozen = graphData.createEdgeMap();
      barriers = graphData.createEdgeMap();
      excluded = graphData.createEdgeMap();
      keys.assign(graphData, sequencer, barriers, ignored, excluded);

      final Planarizer2 planarizer = new Planarizer2();
      planarizer.handle(sequencer);
      planarizer.setSelection(barriers);
      planarizer.setSorted(true);
      planarizer.setFactory(ignored);
      planarizer.setFrozen(frozen);
      planarizer.setExcluded(excluded);
      planarizer.setRecordSteps(fixedRanks);
      planarizer.setPinned(keys.getPinned());
      planarizer.setLimit(maxIterations);
      labelMover = planarizer;

      final PlanarLabelRouter planarRouter = new PlanarLabelRouter();
      planarRouter.setStrict(strictRouting);
      planarRouter.setSequencer(sequencer);
      planarRouter.setSelection(barriers);
      planarRouter.setExtended(extendedRouting);
      planarRouter.setFrozen(frozen);
      planarRouter.setFactory(ignored);
      planarRouter.setExcluded(excluded);
      planarRouter.setPinned(keys.getPinned());
      planarRouter.setRouter(router);
      labelRouter = planarRouter;
    }

    final LabelNode localNode = new LabelNode();

    localNode.setSpacing(getSpacing());
    localNode.setGapX(gapX);
    localNode.setLabelGap(labelGap);
    localNode.setRouting((int) routing);
    localNode.setEnabled(true);

    layouter.setLabelMover(labelMover);
    layouter.setLabelRouter(labelRouter);
    layouter.setLabelPlacer(localNode);
    layouter.setLabelCostModel(new EdgeListMerger());

    // The edge cache is used only when a provider for LayoutKeys.edgeLabelLayout is registered on
    // the graph.
    layouter.setUsingEdgeCache(graphData.getDataProvider(com.syvoto.layout.core.EdgeKeys.edgeLabelLayout) != null);
    layouter.setKeepingLabelPositions(keepLabelPositions);
    layouter.setCachedGraph(null);
    layouter.doLayoutCore(graphData);

    // restore reads ignored, so it has to run before that map is disposed below.
    if (restoreGroups) keys.restore(graphData, ignored);

    // Disposal mirrors the branch taken above: each mode releases only the maps it created.
    if (compact) {
      graphData.disposeEdgeMap(lastCur);
    } else {
      sequencer.releaseMaps();
      graphData.disposeEdgeMap(frozen);
      graphData.disposeEdgeMap(barriers);
      graphData.disposeEdgeMap(excluded);
    }

    graphData.disposeNodeMap(ignored);
    keys.cleanup(graphData);
    // The labels provider is removed before its map is disposed. The earlier orientation comes
    // back as a constant provider holding the saved value, not as the earlier provider object.
    graphData.removeDataProvider(LabelNode.NODE_DP_KEY);
    graphData.disposeNodeMap(labels);
    graphData.addDataProvider(defaultKey, com.syvoto.geom.SelectionHelper.constant(defaultOrientation));
    if (com.syvoto.geom.LayoutOptions.state != 0) LabelLayoutGraph.breakFlag = !t;
  }

  /**
   * Listener given to EdgeKeys that carries label metrics from an edge over to the edges that
   * replace it in a route; its other callbacks do nothing.
   */
  private static class BoundsPropagator implements LabelLayoutListener {

    private final com.syvoto.layout.core.GraphData graph;
    private final com.syvoto.geom.EdgeMap metricsByEdge;
    private final LayoutConfig config;

    BoundsPropagator(final LayoutConfig config, final com.syvoto.layout.core.GraphData graph, final com.syvoto.geom.EdgeMap metricsByEdge) {
      this.config = config;
      this.graph = graph;
      this.metricsByEdge = metricsByEdge;
    }

    @Override
    public void addRouteBends(final com.syvoto.geom.Edge route, final DummyNode[] bends2, final DummyNode[] bends1) {
    }

    /**
     * If route has metrics, each edge in edges takes the larger center of itself and route. Only
     * the first edge also takes the larger top, and only the last the larger bottom; a single edge
     * takes both. For example, route center 10, top 4 and first edge center 6, top 8 gives that
     * edge center 10, top 8. Edges without metrics get settings1.copy(). Nothing changes if route
     * has no metrics or edges is empty.
     */
    @Override
    public void addRoute(final com.syvoto.geom.Edge route, final com.syvoto.geom.Edge[] edges) {
      final boolean t = LabelLayoutGraph.breakFlag;
      final LabelMetrics settings1 = metricsByEdge == null ? null : (LabelMetrics) metricsByEdge.get(route);
      if (settings1 != null) {
        for (int i = 0; i < edges.length; i++) {
          final com.syvoto.geom.Edge edge = edges[i];
          final LabelMetrics settings2 = (LabelMetrics) metricsByEdge.get(edge);
          if (settings2 != null) {
            settings2.setCenter(Math.max(settings2.getCenter(), settings1.getCenter()));
            if (i == 0)
              settings2.setTop(Math.max(settings2.getTop(), settings1.getTop()));
            if (i == edges.length - 1)
              settings2.setBottom(Math.max(settings2.getBottom(), settings1.getBottom()));

            if (t) metricsByEdge.set(edge, settings1.copy());

          } else
            metricsByEdge.set(edge, settings1.copy());
          if (t) break;
        }
      }
    }

    @Override
    public void addRouteReversed(final com.syvoto.geom.Edge[] edges, final com.syvoto.geom.Edge edge2) {
    }

    @Override
    public void removeRoute(final com.syvoto.geom.Edge edge1, final DummyNode[] bends2, final DummyNode[] bends1) {
    }
  }
}
