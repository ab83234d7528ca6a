/*
 * Lays out a graph's edge labels by running collaborators over a LabelLayoutGraph in a fixed
 * order. The graph is either freshly built from the input or taken from cachedGraph. The order is
 * labelMover, then the optional labelOptimizer, then labelRouter, then a pass that raises each
 * free edge's minimum length from its LabelMetrics and its neighbours' sizes, then labelPlacer.
 * When the edge cache is on, labelCostModel steps run alongside. When contents are fixed,
 * out-edges of placed nodes with degree at least four are split into sides, and groups with no
 * marked edge are realigned. Consecutive compact segments are joined by new proxy edges, which are
 * removed again after placement. Each method reads the shared static LabelLayoutGraph.stop once
 * and leaves its loops early when it is set.
 */
package com.syvoto.layout.labeling;

import com.syvoto.geom.CoordinateIterator;
import com.syvoto.geom.CoordinateList;
import com.syvoto.geom.DataProvider;
import com.syvoto.geom.Edge;
import com.syvoto.geom.EdgeCursor;
import com.syvoto.geom.EdgeList;
import com.syvoto.geom.EdgeMap;
import com.syvoto.geom.LabelMapFactory;
import com.syvoto.geom.LayoutSession;
import com.syvoto.geom.Node;
import com.syvoto.geom.NodeCursor;
import com.syvoto.layout.core.AbstractLayoutStage;
import com.syvoto.layout.core.BoundsCalculator;
import com.syvoto.layout.core.EdgeKeys;
import com.syvoto.layout.core.GraphData;
import com.syvoto.layout.core.LabelSpacing;
import com.syvoto.layout.core.LayoutHost;

class EdgeLabelLayouter extends AbstractLayoutStage {

	/**
	 * Only read when useCachedGraph is true; in that case the mover and the recording steps are
	 * skipped.
	 */
	protected LabelLayoutGraph cachedGraph;

	protected boolean useCachedGraph = false;

	protected boolean calculateLabelSizes = false;

	protected boolean alignOrientations = true;
	protected boolean useEdgeCache = false;

	protected boolean keepLabelPositions = false;

	private boolean contentsFixed;

	/**
	 * Kept equal to the value in labelSpacing by setSpacing; it is also the divisor that turns
	 * pixel costs into minimum edge lengths.
	 */
	protected int spacing;

	protected LabelMover labelMover;

	protected LabelRouter labelRouter;

	protected LabelPlacer labelPlacer;

	protected LabelOptimizer labelOptimizer;

	protected LabelCostModel labelCostModel;

	protected LabelSpacing labelSpacing;

	private LabelEnvironment labelEnvironment;

	/**
	 * Default metrics returned by findLabelMetrics when the layout graph has no per-edge entry.
	 */
	private LabelMetrics labelMetrics;

	/**
	 * Self-loop, parallel-edge and orientation stages are switched off and the component stage on;
	 * a LabelSpacing with no host becomes the spacing delegate that setSpacing later updates.
	 */
	public EdgeLabelLayouter() {
		this.cachedGraph = null;
		this.labelSpacing = null;

		labelMetrics = new LabelMetrics();

		setSelfLoopStageEnabled(false);
		setParallelEdgeStageEnabled(false);
		labelSpacing = new LabelSpacing((LayoutHost) null);
		setSpacingDelegate(labelSpacing);

		setComponentStageEnabled(true);
		if (useEdgeCache) {
			labelCostModel = new LabelCostModel();
		}

		setOrientationStageEnabled(false);
	}

	public void setLabelMetrics(LabelMetrics labelMetrics) {
		this.labelMetrics = labelMetrics;
	}

	public void setCachedGraph(LabelLayoutGraph cachedGraph) {
		this.cachedGraph = cachedGraph;
	}

	public void setLabelEnvironment(LabelEnvironment labelEnvironment) {
		this.labelEnvironment = labelEnvironment;
	}

	public int getSpacing() {
		return spacing;
	}

	public void setSpacing(int spacing) {
		// The delegate is updated together with the field so the core stage and this class see the
		// same spacing.
		this.labelSpacing.setValue(spacing);
		this.spacing = spacing;
	}

	public boolean isContentsFixed() {
		return contentsFixed;
	}

	public void setContentsFixed(boolean contentsFixed) {
		this.contentsFixed = contentsFixed;
	}

	public boolean isCalculatingLabelSizes() {
		return calculateLabelSizes;
	}

	public void setCalculatingLabelSizes(boolean calculateLabelSizes) {
		this.calculateLabelSizes = calculateLabelSizes;
	}

	public boolean isOrientationAligned() {
		return alignOrientations;
	}

	public void setOrientationAligned(boolean alignOrientations) {
		this.alignOrientations = alignOrientations;
	}

	public boolean isUsingEdgeCache() {
		return useEdgeCache;
	}

	public void setUsingEdgeCache(boolean useEdgeCache) {
		this.useEdgeCache = useEdgeCache;
	}

	public boolean isKeepingLabelPositions() {
		return keepLabelPositions;
	}

	public void setKeepingLabelPositions(boolean keepLabelPositions) {
		this.keepLabelPositions = keepLabelPositions;
	}

	public LabelMover getLabelMover() {
		return labelMover;
	}

	public void setLabelMover(LabelMover labelMover) {
		this.labelMover = labelMover;
	}

	public LabelRouter getLabelRouter() {
		return labelRouter;
	}

	public void setLabelRouter(LabelRouter labelRouter) {
		this.labelRouter = labelRouter;
	}

	public LabelPlacer getLabelPlacer() {
		return labelPlacer;
	}

	public void setLabelPlacer(LabelPlacer labelPlacer) {
		this.labelPlacer = labelPlacer;
	}

	public LabelOptimizer getLabelOptimizer() {
		return labelOptimizer;
	}

	public void setLabelOptimizer(LabelOptimizer labelOptimizer) {
		this.labelOptimizer = labelOptimizer;
	}

	public LabelCostModel getLabelCostModel() {
		return labelCostModel;
	}

	public void setLabelCostModel(LabelCostModel labelCostModel) {
		this.labelCostModel = labelCostModel;
	}

	private boolean isSingleLabelNode() {
		boolean result = false;
		// True only when the placer is a LabelNode holding zero labels; this decides whether
		// labelOrientation is prepared at the start and finished at the end.
		if (getLabelPlacer() instanceof LabelNode && ((LabelNode) getLabelPlacer()).labelCount() == 0) {
			result = true;
		}
		return result;
	}

	@Override
	protected void prepareLayout(GraphData graph) {
	}

	private LabelMetrics findLabelMetrics(Edge edge, LabelLayoutContext context) {
		// An edge that stands for another is resolved through proxyOf before mapping; the
		// EDGE_METRICS_KEY provider of the layout graph is then consulted, and any miss falls back
		// to the default metrics.
		LabelLayoutGraph lg = context.layoutGraph();
		final Edge aux;
		if (((LabelAware) lg).isProxied(edge)) {
			aux = lg.mapEdge(((LabelAware) lg).proxyOf(edge));
		} else {
			aux = lg.mapEdge(edge);
		}
		if (aux != null) {
			if (lg.getGraph() != null) {
				com.syvoto.geom.EdgeMap2 map = lg.getGraph().getDataProvider(LayoutDataKeys.EDGE_METRICS_KEY);
				if (map != null && map.getObject(aux) != null) {
					return (LabelMetrics) map.getObject(aux);
				}
			}
		}
		return labelMetrics;
	}

	@Override
	public void doLayoutCore(GraphData graph) {
		boolean stop = LabelLayoutGraph.stop;
		LayoutSession session = LayoutSession.forGraph(graph);

		// With no edges and at most one node there is nothing to label; a lone node is just
		// centred at the origin.
		if (graph.edgeCount() == 0 && graph.nodeCount() <= 1) {
			if (graph.nodeCount() == 1) graph.setCenterXY(graph.nodes().node(), 0.0D, 0.0D);
			return;
		}
		EdgeList selection = new EdgeList(graph.edges());

		LabelLayoutGraph layoutGraph = null;
		if (useCachedGraph) {
			layoutGraph = cachedGraph;
		} else {
			layoutGraph = new LabelLayoutGraph(graph);
		}
		LabelOrientation labelOrientation = new LabelOrientation();
		if (isSingleLabelNode()) {
			labelOrientation.prepare(graph, spacing);
		}
		// The cost model only starts when LABEL_SIDES data exists, and it must be set whenever the
		// edge cache is turned on, because later steps call it without a null check.
		if (isUsingEdgeCache()) {
			com.syvoto.geom.EdgeMap2 sides = graph.getDataProvider(EdgeKeys.LABEL_SIDES);
			if (sides != null) {
				labelCostModel.start(layoutGraph, sides, spacing);
			}
		}
		session.checkCancelled();
		SideAligner aligner = new SideAligner();
		ExtentTracker tracker = new ExtentTracker();
		tracker.begin(spacing);

		// The aligner and tracker record the input graph here and the routed context later, so
		// each can compare the state before and after routing.
		if (!useCachedGraph) {
			if (alignOrientations) {
				aligner.record(graph);
			}
			if (calculateLabelSizes) {
				tracker.record(graph);
			}

			// labelMover is dereferenced here, so it is required unless the cached graph is used.
			labelMover.setLayerContext(layoutGraph);
			if (graph.nodeCount() != 0) {
				labelMover.layout();
			}
		}

		session.checkCancelled();
		LabelLayoutContext context = null;
		com.syvoto.geom.EdgeMap2 sides = null;
		// The optimizer may replace layoutGraph with its own result; the context, the proxy
		// removal and everything after work on that replacement.
		if (labelOptimizer != null) {
			labelOptimizer.setSpacing(spacing);
			labelOptimizer.attach(layoutGraph);
			labelOptimizer.route();

			layoutGraph = labelOptimizer.getResult();
			if (labelCostModel instanceof LabelCostAdjuster) {
				sides = graph.getDataProvider(EdgeKeys.LABEL_SIDES);
				if (sides != null) {
					((LabelCostAdjuster) labelCostModel).prepareForNodes(labelEnvironment, layoutGraph, sides, selection);
				}
			}
			context = new LabelLayoutContext(layoutGraph);
		} else {
			context = new LabelLayoutContext(layoutGraph);
		}
		labelRouter.init(context);

		EdgeList proxied = new EdgeList();
		if (context.getGraph().nodeCount() != 0) {
			// A temporary MARK map is registered only while the router runs, so the router can
			// flag edges; buildLabelGroups then reads the flags after the provider is removed.
			EdgeMap mark = LabelMapFactory.newEdgeMap();
			context.getGraph().addDataProvider(LayoutKeys.MARK, mark);
			labelRouter.layout();
			context.getGraph().removeDataProvider(LayoutKeys.MARK);
			if (isContentsFixed()) {
				EdgeList edgeList = buildLabelGroups(context, mark);
				proxied.addAll(edgeList);
			}
		}

		if (!useCachedGraph) {
			if (calculateLabelSizes) {
				tracker.record(context);
				tracker.end();
			}
			if (alignOrientations) {
				aligner.record(context);
				aligner.align();
			}
		}

		session.checkCancelled();
		// Every edge not fixed in the context is added to the layout.
		Edge[] edges = context.getGraph().getEdgeArray();
		for (int i = 0; i < edges.length; i++) {
			Edge edge = edges[i];
			if (stop) {
				break;
			}
			if (!context.isFixed(edge)) {
				context.addToLayout(edge);
			}
		}

		GraphData graphNode = (GraphData) context.getGraph();

		EdgeMap labelCostCache = LabelMapFactory.newEdgeMap();

		// For each free edge, a copy of its metrics is cached here, because the second pass and
		// the cost model read them from this map.
		EdgeCursor ec = graphNode.edges();
		do {
			if (!ec.ok() || stop) {
				break;
			}
			Edge e = ec.edge();

			if (!context.isFixed(e)) {
				LabelMetrics labelCost = findLabelMetrics(e, context);
				if (labelCost != null) {
					labelCostCache.put(e, labelCost.copy());
				}
			}
			ec.next();

		} while (!stop);

		if (isUsingEdgeCache()) {
			labelCostModel.setLabelSpaces(labelCostCache);
		}

		if (isUsingEdgeCache()) {
			labelCostModel.setLabelContext(context);
			labelCostModel.updateLabelCounts();
		}

		ec = graphNode.edges();

		do {
			if (!ec.ok() || stop) {
				break;
			}
			Edge e = ec.edge();

			if (!context.isFixed(e)) {
				LabelMetrics originCost = (LabelMetrics) labelCostCache.get(e);
				if (originCost != null) {
					int adjustmentPixel = computeOverlapCost(e, graphNode, context);
					// Each cost is pixels divided by spacing and rounded up. With overlap 10,
					// before 5, after 10, extent 15 and spacing 5, the values are before 3, after
					// 4, extent 5 and outside (10+15+10)/5 = 7.
					int edgeBeforePixel = (int) Math.ceil((adjustmentPixel + originCost.before()) / spacing);
					int edgeAfterPixel = (int) Math.ceil((adjustmentPixel + originCost.after()) / spacing);
					int adjustment = (int) Math.ceil((adjustmentPixel + originCost.extent()) / spacing);
					int outsideAdjustment = (int) Math.ceil((adjustmentPixel + originCost.extent() + originCost.after()) / spacing);
					// The start value is never below the context's current minimum for the edge.
					int verifiedCost = Math.max(edgeBeforePixel, context.minimum(e));
					boolean sourceHasLabel = isLabelMarked(e.source(), context);
					boolean targetHasLabel = isLabelMarked(e.target(), context);
					// A one-pass block: each check can only raise the value, and the first check
					// that raises it ends the block. With the numbers above, a marked source and
					// target give at least 7, only a marked source gives 4, and only a marked
					// target gives 5.
					do {
						if (sourceHasLabel && targetHasLabel && verifiedCost < outsideAdjustment) {
							verifiedCost = outsideAdjustment;
							break;
						}
						if (sourceHasLabel && verifiedCost < edgeAfterPixel) {
							verifiedCost = edgeAfterPixel;
							break;
						}
						if (targetHasLabel && verifiedCost < adjustment) {
							verifiedCost = adjustment;
						}
					} while (false);
					context.setMinimum(e, verifiedCost);
					// The opposite edge gets the same minimum so both directions of the connection
					// agree.
					context.setMinimum(context.getOpposite(e), verifiedCost);
				}
			}
			ec.next();

		} while (!stop);

		session.checkCancelled();

		// Bounds are refreshed after the minimum lengths are set and before the placer runs.
		BoundsCalculator.update(graph, true);

		labelPlacer.begin(spacing);
		labelPlacer.prepare(context);
		labelPlacer.place();

		// The cost model places labels with the orientation helper, and the context is flushed
		// before positions are applied back.
		if (isUsingEdgeCache()) {
			labelCostModel.placeLabels(labelOrientation);
			context.flush();

			labelCostModel.applyPositions();
			labelCostModel.finish();
		}

		// Proxy edges made by swapLabels exist only for placement and are removed from the layout
		// graph afterwards.
		for (ec = proxied.cursor(); ec.ok(); ec.next()) {
			layoutGraph.remove(ec.edge());
			if (stop) {
				break;
			}
		}

		if (labelOptimizer != null) {
			labelOptimizer.computeLayout();
		}
		if (useEdgeCache) {
			labelCostModel.dispose();
		}
		// Only a cached graph is committed, and only a freshly built one has its mover cleaned up,
		// mirroring the setLayerContext call above.
		if (useCachedGraph) {
			context.commit();
		}

		if (!useCachedGraph) {
			labelMover.cleanup();
		}
		context.release();

		if (isSingleLabelNode()) {
			labelOrientation.finish();
		}
	}

	/**
	 * For placed nodes with degree at least four, the out-edges are split into sides, and each
	 * side with no marked edge is realigned. All sides of a node are then concatenated and scanned
	 * for swap candidates. The proxy edges created this way are returned.
	 */
	private EdgeList buildLabelGroups(LabelLayoutContext context, EdgeMap mark) {
		boolean stop = LabelLayoutGraph.stop;

		// Used as a plain list holding one EdgeList[] per qualifying node.
		CoordinateList proxies = new CoordinateList();

		for (NodeCursor nc = context.getGraph().nodes(); nc.ok(); nc.next()) {
			Node node = nc.node();
			if (context.isPlaced(node) && node.degree() >= 4) {
				EdgeList[] adjacentList = splitLabelsIntoSides(node, context);
				proxies.add(adjacentList);
			}
			if (stop) {
				break;
			}
		}
		EdgeList proxied = new EdgeList();

		for (CoordinateIterator ci = proxies.cursor(); ci.ok(); ci.next()) {
			EdgeList[] proxyEdges = (EdgeList[]) ci.current();
			EdgeList group = new EdgeList();
			if (stop) {
				// On stop, an empty list is returned and any proxies already made for earlier
				// nodes are not reported.
				return group;
			}
			for (int s = 0; s < proxyEdges.length; s++) {
				boolean allMark = containsMatchingLabel(proxyEdges[s], mark);
				if (!allMark) {
					alignLabelGroup(proxyEdges[s], context);
				}
				group.addAll(proxyEdges[s]);
				if (stop) {
					break;
				}
			}
			EdgeList edgeList = collectSwapCandidates(group, context);
			proxied.addAll(edgeList);
			if (stop) {
				break;
			}
		}
		return proxied;
	}

	private static boolean containsMatchingLabel(EdgeList edges, EdgeMap mark) {
		boolean stop = LabelLayoutGraph.stop;
		// Despite the local name, true is returned as soon as any one edge is marked; a list with
		// no marked edge yields false.
		EdgeCursor ac = edges.cursor();
		while (ac.ok()) {
			boolean allMark = mark.asBoolean(ac.edge());
			if (stop)
				return allMark;
			if (allMark) {
				return true;
			}
			ac.next();
			if (stop) {
				break;
			}
		}
		return false;
	}

	/**
	 * Builds a segment for each edge in order and tests each neighbouring pair, then the last
	 * against the first. Each accepted pair adds one new proxy edge. Fewer than two edges yields
	 * an empty list.
	 */
	private EdgeList collectSwapCandidates(EdgeList edges, LabelLayoutContext context) {
		boolean stop = LabelLayoutGraph.stop;
		EdgeList proxied = new EdgeList();
		if (edges.size() < 2) {
			return proxied;
		}

		LabelSegment previous = null;
		LabelSegment start = null;

		EdgeCursor ac = edges.cursor();
		while (ac.ok()) {
			LabelSegment current = new LabelSegment(ac.edge(), context);
			if (stop) {
				break;
			}
			if (previous == null) {
				start = current;
			} else if (canSwapLabels(previous, current, context)) {
				Edge partner = swapLabels(previous, current, context);
				proxied.add(partner);
			}
			previous = current;
			ac.next();

			if (stop) {
				break;
			}
		}
		// close the cycle between the last and the first segment
		if (canSwapLabels(previous, start, context)) {
			Edge partner = swapLabels(previous, start, context);
			proxied.add(partner);
		}

		return proxied;
	}

	private static boolean canSwapLabels(LabelSegment i, LabelSegment j, LabelLayoutContext context) {
		// Both segments must be compact, the second edge may carry at most one label, and both
		// must end on the same side.
		return i.isCompact() && j.isCompact() && context.sizeOf(j.getEdge()) <= 1 && j.getEndSide().matches(i.getEndSide());
	}

	private static Edge swapLabels(LabelSegment i, LabelSegment j, LabelLayoutContext context) {
		boolean stop = LabelLayoutGraph.stop;
		// The new edge runs from the end node of j's chain to that of i, and it is registered as
		// standing for whatever j's edge stands for.
		Edge edge = context.getGraph().createEdge(j.getPath(), i.getPath());

		LabelLayoutGraph layoutGraph = context.layoutGraph();
		layoutGraph.setProxy(((LabelAware) layoutGraph).proxyOf(j.getEdge()), edge);

		LabelSide endSide = j.getEndSide();

		// The text is one symbol for the shared end side: "<" left, ">" right, "^" top, "_"
		// bottom.
		if (LabelSide.LEFT.matches(endSide)) {
			context.setText(edge, "<");
			if (!stop)
				return placeSwapEdge(context, edge);
		}
		if (LabelSide.RIGHT.matches(endSide)) {
			context.setText(edge, ">");
			if (!stop) {
				return placeSwapEdge(context, edge);
			}
		}
		if (LabelSide.TOP.matches(endSide)) {
			context.setText(edge, "^");
			if (!stop)
				return placeSwapEdge(context, edge);
		}
		if (LabelSide.BOTTOM.matches(endSide)) {
			context.setText(edge, "_");
		}
		return placeSwapEdge(context, edge);
	}

	private static Edge placeSwapEdge(LabelLayoutContext context, Edge edge) {
		// Both end nodes are refreshed after placing, so their state reflects the new edge.
		context.place(edge);
		context.refresh(edge.source());
		context.refresh(edge.target());
		return edge;
	}

	private void alignLabelGroup(EdgeList group, LabelLayoutContext context) {
		boolean stop = LabelLayoutGraph.stop;
		// Groups of fewer than three edges are left unchanged.
		if (group.size() < 3) {
			return;
		}

		boolean simple = true;
		EdgeCursor ac = group.cursor();
		do {
			if (!ac.ok() || stop) {
				break;
			}
			Edge edge = ac.edge();
			// A group is simple only if every edge ends at a placed node of degree two and has an
			// orientation of at most two symbols.
			simple = (simple && context.isPlaced(edge.target()) && context.getOrientation(edge).length() <= 2 && edge.target().degree() == 2);

			ac.next();
		} while (!stop);

		if (simple) {
			int index = 0;
			// Directions count from the middle index: for five edges the pivot is 2, giving −2,
			// −1, 0, 1, 2, and only the middle edge keeps a single symbol.
			int pivot = group.size() / 2;

			EdgeCursor ec = group.cursor();
			do {
				if (!ec.ok() || stop) {
					break;
				}
				Edge edge = ec.edge();

				String symbol = computeSideSymbol(edge, index - pivot, context);
				context.setText(edge, symbol);
				context.place(edge);

				ec.next();
				index += 1;
			} while (!stop);
		}
	}

	// keeps the first side symbol and appends a turn depending on the position relative to the middle of the group
	private static String computeSideSymbol(Edge edge, int direction, LabelLayoutContext context) {
		// The orientation must be non-empty, or substring throws. Examples: "<" with a negative
		// direction gives "<_"; "^" with a positive one gives "^>"; any other first symbol gives
		// ">" or "<" appended.
		String result = context.getOrientation(edge).substring(0, 1);
		if (direction == 0)
			return result;
		if ("<".equals(result))
			return result + ((direction < 0) ? "_" : "^");
		if (">".equals(result))
			return result + ((direction < 0) ? "^" : "_");
		if ("^".equals(result)) {
			return result + ((direction < 0) ? "<" : ">");
		}
		return result + ((direction < 0) ? ">" : "<");
	}

	private static EdgeList[] splitLabelsIntoSides(Node node, LabelLayoutContext context) {
		boolean stop = LabelLayoutGraph.stop;

		// At most four sides are filled; with more than four labelled out-edges the surplus ones
		// stay on the fourth side.
		EdgeList[] result = new EdgeList[4];
		for (int i = 0; i < result.length; i++) {
			result[i] = new EdgeList();
			if (stop)
				break;
		}
		int group = 0;

		// The cursor starts at the first labelled out-edge, and cyclicNext wraps around, so each
		// of the outDegree edges is visited once. With label counts 2, 0, 1, 0, 3 from that start,
		// the sides become {e0, e1}, {e2, e3}, {e4} and an empty fourth.
		EdgeCursor ec = node.outEdges(findFirstLabel(node, context));
		int index = 0;

		while (index < node.outDegree()) {
			Edge edge = ec.edge();
			// every further edge with labels starts the next side, up to the fourth
			if (index > 0 && context.sizeOf(edge) != 0 && group < result.length - 1)
				group++;
			result[group].add(edge);

			ec.cyclicNext();
			index++;
			if (stop) {
				break;
			}
		}

		return result;
	}

	private static Edge findFirstLabel(Node node, LabelLayoutContext context) {
		boolean stop = LabelLayoutGraph.stop;
		// Returns the first out-edge carrying at least one label, or null when none does.
		EdgeCursor ec = node.outEdges(null);

		while (ec.ok()) {
			Edge last = ec.edge();
			if (context.sizeOf(last) > 0) {
				return last;
			}
			ec.next();
			if (stop) {
				break;
			}
		}

		return null;
	}

	private boolean isLabelMarked(Node node, LabelLayoutContext context) {
		// A node counts as marked when the context has placed it, or otherwise when the mover
		// holds it.
		if (context.isPlaced(node)) {
			return true;
		}

		if (getLabelMover() != null) {
			return getLabelMover().holds(node);
		}
		return false;
	}

	/**
	 * Adds half the width of each placed neighbour on a left or right side, and half the height
	 * for other sides. Neighbours are reached over the source's other out-edges and the target's
	 * other in-edges, each end only if it has a label. Each addition is truncated to int: a width
	 * of 41 adds 20, and a height of 30 adds 15.
	 */
	private int computeOverlapCost(Edge current, GraphData graph, LabelLayoutContext layout) {
		boolean stop = LabelLayoutGraph.stop;
		int cost = 0;
		EdgeCursor ec;

		if (layout.hasLabel(current.source())) {
			ec = current.source().outEdges(null);
			while (ec.ok()) {
				Edge out = ec.edge();
				Node other = out.target();
				if (out != current && layout.isPlaced(other)) {
					LabelSide side = layout.sideOf(out);
					cost = (int) (cost + ((LabelSide.LEFT.matches(side) || LabelSide.RIGHT.matches(side)) ? (
							graph.getWidth(other) * 0.5D) : graph.getHeight(other) * 0.5D));
				}
				ec.next();
				if (stop) {
					return cost;
				}
			}
		}
		if (!layout.hasLabel(current.target())) {
			return cost;
		}
		ec = current.target().inEdges(null);
		while (ec.ok()) {
			Edge in = ec.edge();
			Node other = in.source();
			if (in != current && layout.isPlaced(other)) {
				LabelSide side = layout.sideOf(in);
				cost = (int) (cost + ((LabelSide.LEFT.matches(side) || LabelSide.RIGHT.matches(side)) ? (
						graph.getWidth(other) * 0.5D) : graph.getHeight(other) * 0.5D));
			}
			ec.next();
			if (stop) {
				break;
			}
		}
		return cost;
	}

	/**
	 * Follows an edge through a chain of labelled nodes to the first unlabelled one. It records
	 * the concatenated orientation symbols, whether the chain is compact, and the first and last
	 * sides.
	 */
	private static class LabelSegment {
		private final Node path;
		private String text;
		private final boolean compact;
		private final LabelSide endSide;
		private final LabelSide startSide;
		private final Edge edge;

		LabelSegment(Edge edge, LabelLayoutContext context) {
			boolean stop = LabelLayoutGraph.stop;
			this.edge = edge;
			text = context.getOrientation(edge);
			Edge advance = edge;

			// follow the chain through labelled nodes and collect their texts
			while (context.hasLabel(advance.target())) {
				Edge nextEdge = context.getOpposite(advance);
				if (stop) {
					break;
				}
				// At each labelled node, the step leaves by the out-edge that is not the opposite
				// of the incoming one: the last out-edge when the first is the opposite, otherwise
				// the first.
				advance = (advance.target().firstOutEdge() == nextEdge) ? advance.target().lastOutEdge() : advance.target().firstOutEdge();

				text += context.getOrientation(advance);
			}
			this.path = advance.target();

			// Compact means the end node has degree two and the text has fewer than three symbols,
			// or exactly three with equal first and last: "<^<" is compact, "<^>" is not.
			this.compact = (this.path.degree() == 2 && (
					text.length() < 3 || (text.length() == 3 && text.charAt(0) == text.charAt(2))));

			this.startSide = LabelSide.of(text.charAt(0));
			// An empty orientation text would make these charAt calls throw.
			this.endSide = LabelSide.of(text.charAt(text.length() - 1));
		}

		public Edge getEdge() {
			return this.edge;
		}

		public LabelSide getStartSide() {
			return this.startSide;
		}

		public LabelSide getEndSide() {
			return this.endSide;
		}

		public boolean isCompact() {
			return this.compact;
		}

		public String getText() {
			return this.text;
		}

		public Node getPath() {
			return this.path;
		}
	}
}
