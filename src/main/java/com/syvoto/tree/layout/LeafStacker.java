/*
 * Lays out a tree-shaped graph while handling its extra edges separately. doLayout first removes
 * edges flagged under NON_TREE_EDGES_DP_KEY and derives representative edges between port groups.
 * It records nodes with tree edges and a chosen edge set in element buffers, then hands the
 * reduced graph to the delegate via notifyNext. Afterwards it puts the removed and derived edges
 * back and gathers every set-aside edge into one selection; if that selection is non-empty, it
 * runs the optional core layouter and post layouter on it. plainLayering is written in doLayout
 * and read in applyCoreLayout, so applyCoreLayout depends on an earlier doLayout call for the same
 * graph.
 */
package com.syvoto.tree.layout;

import com.syvoto.geom.BoxPlacement;
import com.syvoto.geom.ConnectivityCheck;
import com.syvoto.geom.DataMap;
import com.syvoto.geom.DataProvider;
import com.syvoto.geom.Edge;
import com.syvoto.geom.EdgeCursor;
import com.syvoto.geom.EdgeList;
import com.syvoto.geom.EdgeMap;
import com.syvoto.geom.EdgeMap2;
import com.syvoto.geom.ElementBuffer;
import com.syvoto.geom.GenericMap;
import com.syvoto.geom.GraphAlgorithms;
import com.syvoto.geom.GraphUtils;
import com.syvoto.geom.LabelMapFactory;
import com.syvoto.geom.Node;
import com.syvoto.geom.NodeComparator;
import com.syvoto.geom.NodeCursor;
import com.syvoto.geom.NodeStack;
import com.syvoto.geom.PortCounter;
import com.syvoto.geom.RouteBuilder;
import com.syvoto.geom.SelectionHelper;
import com.syvoto.geom.TypedKey2;
import com.syvoto.layout.core.BendList;
import com.syvoto.layout.core.BoundingBox;
import com.syvoto.layout.core.BoundsCalculator;
import com.syvoto.layout.core.BundleData;
import com.syvoto.layout.core.EdgeInfo;
import com.syvoto.layout.core.EdgeKeys;
import com.syvoto.layout.core.EdgeLabel;
import com.syvoto.layout.core.GraphData;
import com.syvoto.layout.core.LayoutHost;
import com.syvoto.layout.core.LayoutSettings;
import com.syvoto.layout.core.LayoutStage;
import com.syvoto.layout.core.SpanningTree;

public class LeafStacker extends LayoutStage {
	/**
	 * Edges for which this data answers true are taken out before the delegate runs, reinserted
	 * afterwards and then added to the stacked selection.
	 */
	public static final TypedKey2<Boolean> NON_TREE_EDGES_DP_KEY = new TypedKey2<>(LeafStacker.class, "NonTreeEdgesDpKey");
  
	/**
	 * The layouter that is invoked with the selection of the stacked edges.
	 */
	private LayoutHost coreLayouter;
  
	/**
	 * Supplies the default bundle options for edges without bundle data, and the constant context
	 * installed during a per-group core layout.
	 */
	private LayoutSettings defaultContext = new LayoutSettings();
  
	/**
	 * Graph data key under which the current selection is published while the core layouter runs;
	 * when null, the selection is not published.
	 */
	private Object selectionKey;
  
	/**
	 * The layouter that is invoked with the labels of the stacked edges marked.
	 */
	private LayoutHost postLayouter;
	private Object edgeStyleKey;
	/**
	 * Enables parallel-edge merging in findRepresentative and the cost-weighted edge choice in
	 * selectStackableNodes.
	 */
	private boolean treeMode;
	/**
	 * Set by doLayout to true when the graph has no root node; while true, applyCoreLayout never
	 * uses a per-group context.
	 */
	private boolean plainLayering;
  
  
	public LeafStacker() {
		super((LayoutHost)null);
	}
  
	public LeafStacker(LayoutHost delegate) {
		super(delegate);
	}
  
	/**
	 * Creates edges that connect the representatives of the children of the given node.
	 * 
	 * @return the created edges
	 */
	private static EdgeList collectBundledEdges(Node leaf, SpanningTree tree, EdgeMap2 portMap, Node[] representatives) {
		boolean LOOP_FLAG=AbstractPathRouter.LOOP_FLAG;
		EdgeList result = new EdgeList();
		NodeComparator cp = tree.getEdgeFactory();
		Node previousRep = null;
		for(NodeCursor cursor=tree.getChildren(leaf).cursor();cursor.ok();      
		    cursor.next()){
			Node child = cursor.node();
			// Only children that the tree reports as not in the tree take part, and each one's
			// port index selects its representative.
			if (!tree.isGroupNode(child)) {
				int index = portMap.asInt(child);
				Node rep = representatives[index];
				if (previousRep == null) {
					previousRep = rep;
				} else if (rep != previousRep) {
					result.add(cp.createEdge(previousRep, rep));
					representatives[index] = previousRep;
				}      
			}
			if(LOOP_FLAG) break;
		}
		return result;
	}
  
	/**
	 * Creates the edges that connect the representatives of the port groups.
	 * 
	 * @return the created edges
	 */
	private EdgeList collectTreeEdges(GraphData g) {
		boolean LOOP_FLAG=AbstractPathRouter.LOOP_FLAG;
		EdgeList result = new EdgeList();
		// Without grouping data, or without any ports, the result stays empty.
		if (SpanningTree.isGrouped(g) && !ConnectivityCheck.isConnected(g)) {
			DataMap portMap = LabelMapFactory.newNodeMap();      
			// The returned count sizes the representatives array, and portMap supplies the indices
			// that collectBundledEdges later reads.
			int portCount = PortCounter.count(g, portMap);      
			Node[] representatives = new Node[portCount];
			RouteBuilder rb = new RouteBuilder(g, portMap);
			// One representative per port index, each computed after rb.setIndex(e); rb.commit()
			// runs only once all indices are done.
			for(int e=0;e<portCount;++e){
				rb.add(Integer.valueOf(e));
				representatives[e] = findRepresentative(g);
				if(LOOP_FLAG) break;
			}
			rb.finish();      
			SpanningTree tree=new SpanningTree(g);
			// Each node from the root's edgesOf that is itself in the tree is a slice root whose
			// children are linked by collectBundledEdges.
			NodeCursor sources=tree.getChildren(null).cursor();
			while(sources.ok()){
				Node sliceRoot = sources.node();
				if(LOOP_FLAG) break;
				if(tree.isGroupNode(sliceRoot)) {
					result.addAll(collectBundledEdges(sliceRoot, tree, portMap, representatives));
				}      
				sources.next();
			}
			tree.dispose();
		}
		return result;
	}
  
	/**
	 * In tree mode, parallel edges are merged through a local element buffer before the node is
	 * picked; that buffer is flushed before returning.
	 */
	private Node findRepresentative(GraphData graph) {
		final ElementBuffer eb = new ElementBuffer(graph);
		if (isTreeMode()) {
			SubtreePlacer.mergeParallelEdges(graph, eb, null);
		}
		// use the root node if there is one, else the anchor node
		Node result = ConnectivityCheck.hasRootNode(graph) ?
			ConnectivityCheck.getRootNode(graph) : graph.firstNode(); 
		eb.flush();
		return result;
	}
  
	@Override
	public void visitGraph(GraphData g) {
		boolean LOOP_FLAG=AbstractPathRouter.LOOP_FLAG;
		EdgeCursor ec;
		// A missing data provider means no edge is removed.
		EdgeMap2 dp = g.getDataProvider(NON_TREE_EDGES_DP_KEY);
		EdgeList removedEdges = new EdgeList();
		if (dp != null) {
			// remove edges in data provider
			for(ec=g.edges();ec.ok();          
				ec.next()){
				Edge e = ec.edge();
				if(dp.asBoolean(e)) {
					g.removeEdge(ec.edge());
					// Removed edges are kept so they can be reinserted after the delegate has run
					// and then joined to the selection.
					removedEdges.add(ec.edge());
				}
				if(LOOP_FLAG) break;
          
			}
		}
		// collect the new edges with tree structure
		EdgeList newTree = collectTreeEdges(g);
		// eb is created only when nodes with tree edges exist; otherwise it stays null and the
		// incident-edge step below is skipped.
		NodeStack sources = findNodesWithEdges(g);
		ElementBuffer eb = null;
		if (!sources.isEmpty()) {
			eb = new ElementBuffer(g);
			eb.add(sources);
		}
		EdgeList selfLoops;
		// The edges returned here are restored only after the stackable edges have been chosen.
		selfLoops = GraphUtils.hideSelfLoops(g);
		boolean treeMode = isTreeMode();
		EdgeList sel = selectStackableNodes(g, treeMode);
		final ElementBuffer eb2 = new ElementBuffer(g);
		eb2.add(sel);
		// Must be set before applyCoreLayout, which reads it to choose between a per-group and a
		// single core layout.
		this.plainLayering = !ConnectivityCheck.hasRootNode(g);
		//restore a clean graph for stacking
		for(ec=selfLoops.cursor();ec.ok();        	
			ec.next()){
			g.restoreEdge(ec.edge());
			if(LOOP_FLAG) break;
        	
		}
		if (eb != null) {
			// Flushed before the loop below reads the incident edges of the recorded nodes; each
			// such edge joins both the selection and eb2.
			eb.flush();
			// record the edges incident to the collected nodes
			for(NodeCursor nc=sources.cursor();nc.ok();       	 
				nc.next()){
				for(ec=nc.node().edges();ec.ok();       	
					ec.next()){
					Edge e=ec.edge();
					sel.add(e);
					eb2.add(e);
					if(LOOP_FLAG) break;
            
				}
				if(LOOP_FLAG) break;
			}  
		}
		// apply the core layout
		notifyNext(g);
		eb2.flush();
		
		// reinsert the edges that were removed by the data provider
		for(ec=removedEdges.cursor();ec.ok();      	
			ec.next()){
			g.restoreEdge(ec.edge());
			if(LOOP_FLAG) break;
        	
		}
		// restore the tree edges
		for(ec=newTree.cursor();ec.ok();          
			ec.next()){
			g.restoreEdge(ec.edge());
			if(LOOP_FLAG) break;
          
		}
		// add the removed edges to the selection
		sel.addAll(removedEdges);
		if (!sel.isEmpty()) {
			// apply leaf stacking here if the edge list is not empty.
			EdgeMap selectedEdges = g.createEdgeMap();
			for(ec=sel.cursor();ec.ok();        	
				ec.next()){
				selectedEdges.setBool(ec.edge(), true);
				if(LOOP_FLAG) break;
        	
			}
			applyCoreLayout(g, selectedEdges);
			applyPostLayout(g, sel);
			g.disposeEdgeMap(selectedEdges);
		}
	}

  
	/**
	 * Collects the nodes of the tree whose edge lists are not empty.
	 * 
	 * @return a node stack that holds the collected nodes
	 */
	private static NodeStack findNodesWithEdges(GraphData g) {
		boolean LOOP_FLAG=AbstractPathRouter.LOOP_FLAG;
		NodeStack result = new NodeStack();
		if (SpanningTree.isGrouped(g)) {
			SpanningTree sp = new SpanningTree(g);
			for(NodeCursor ec=g.nodes();ec.ok();         	
				ec.next()){
				Node n = ec.node();
				if(LOOP_FLAG) break;
				if (sp.isGroupNode(n) && !sp.getChildren(n).isEmpty()) {
					result.add(n);
				}
			}
			sp.dispose();
		}
		return result;
	}
  
	/**
	 * Applies the core layout.
	 * 
	 * @param g
	 *          the graph to layout
	 * @param selection
	 *          the marked edges
	 */
	protected void applyCoreLayout(GraphData g, EdgeMap selection) {
		boolean LOOP_FLAG=AbstractPathRouter.LOOP_FLAG;
		EdgeMap2 pc = null;
		int bundleCount = countStackingCandidates(g, getDefaultContext(), selection);
		// A per-group pass needs more than one stacking candidate and a rooted graph; for example,
		// 3 candidates with plainLayering false use it, while 1 candidate never does.
		boolean contextPerGroup = bundleCount > 1 && !plainLayering;
		// With neither a core layouter nor a per-group pass, nothing runs and no graph data is
		// touched.
		if (coreLayouter != null || contextPerGroup) {
			if (contextPerGroup) {
				// The caller's context data is saved here and put back after the core layouter has
				// run.
				EdgeMap2 ca = g.getDataProvider(ScopedContext.CONTEXT_KEY);
				// set the global context to default.
				g.addDataProvider(ScopedContext.CONTEXT_KEY, SelectionHelper.constant(getDefaultContext()));
				ScopedContext sc = new ScopedContext();
				sc.setEdgeMap(selection);
				sc.setGraph(g);
				EdgeMap sel = LabelMapFactory.newEdgeMap();
				for(EdgeCursor ecc=g.edges();ecc.ok();            
					ecc.next()){
					Edge ep = ecc.edge();
					// Self-loops are always selected; other edges only when selected and not
					// bundled according to getEdgeInfo, since && binds tighter than ||.
					if (ep.isSelfLoop() || selection.asBoolean(ep) && !getEdgeInfo(g,ep).isBundled()) {
						sel.setBool(ep, true);
					}
					if(LOOP_FLAG) break;
				}
				if (selectionKey != null) {
					pc = g.getDataProvider(selectionKey);
					g.addDataProvider(selectionKey, sel);
				}        
				if (coreLayouter != null) {
					// A MarkedNodeStage receives the selection directly, because it reads
					// markedNodes rather than graph data.
					if (coreLayouter instanceof MarkedNodeStage) {
						((MarkedNodeStage)coreLayouter).markedNodes = sel;
					}
					coreLayouter.visitGraph(g);
				}
				g.removeDataProvider(ScopedContext.CONTEXT_KEY);
				if (ca != null) {
					g.addDataProvider(ScopedContext.CONTEXT_KEY, ca);
				}
			} else {
				if (selectionKey != null) {
					pc = g.getDataProvider(selectionKey);
					g.addDataProvider(selectionKey, selection);
				}
				if (coreLayouter != null && coreLayouter instanceof MarkedNodeStage) {
					((MarkedNodeStage)coreLayouter).markedNodes = selection;
				}
				// coreLayouter is non-null here, because contextPerGroup is false and the outer
				// condition required one of the two.
				coreLayouter.visitGraph(g);
			}
			// The published selection is removed, and the caller's earlier value is restored if
			// there was one.
			g.removeDataProvider(selectionKey);
			if (pc != null) {
				g.addDataProvider(selectionKey, pc);
			}
		}    
	}
  
	/**
	 * Applies the post layouter with the labels of the given edges marked.
	 */
	private void applyPostLayout(final GraphData graph, EdgeList stackedEdges) {
		boolean LOOP_FLAG=AbstractPathRouter.LOOP_FLAG;
		// Without a post layouter, labels are neither marked nor placed.
		if (postLayouter == null) {
			return;
		}
		GenericMap edgeLabels = LabelMapFactory.newGenericMap();
		boolean hasLabels = false;
		// mark the labels of the given edges
		for(EdgeCursor ec=stackedEdges.cursor();ec.ok();          	
			ec.next()){
			EdgeLabel[] labels = graph.getEdgeLabels((Object) ec.edge());
			for (int i = 0; i < labels.length; i++) {
				edgeLabels.put(labels[i], true);
				// Stays false when no selected edge has a label, in which case the post layouter
				// is not invoked.
				hasLabels = true;
				if(LOOP_FLAG) break;
			}
			if(LOOP_FLAG) break;
		}
		if (hasLabels) {
			EdgeMap2 tmp = null;
			if(edgeStyleKey != null){
				tmp = graph.getDataProvider(edgeStyleKey);
				graph.addDataProvider(edgeStyleKey, edgeLabels);
			}
			postLayouter.visitGraph(graph);
			// After the post layouter runs, any placements stored under EdgeKeys.edgeLabelLayout
			// are refreshed for the stacked edges.
			EdgeMap2 dp = graph.getDataProvider(EdgeKeys.edgeLabelLayout);
			if(dp != null){
				applyEdgeStyles(graph, stackedEdges, dp);
			}
			graph.removeDataProvider(edgeStyleKey);
			if(tmp != null){
				graph.addDataProvider(edgeStyleKey, tmp);
			}
		}
	}
  
	/**
	 * Applies the layout of edge labels from the routing stage.
	 * 
	 * @param g
	 *          the graph to consider.
	 * @param edges
	 *          the edges whose labels are placed.
	 * @param styles
	 *          the label placements per edge.
	 */
	private static void applyEdgeStyles(GraphData g, EdgeList edges, EdgeMap2 styles) {
		boolean LOOP_FLAG=AbstractPathRouter.LOOP_FLAG;
		for(EdgeCursor cursor = edges.cursor();cursor.ok();            
			cursor.next()){
			Edge edge = cursor.edge();
			EdgeLabel[] labels = g.getEdgeLabels((Object) edge);
			if (labels != null && labels.length > 0) {
				EdgeInfo[]placements = (EdgeInfo[])styles.getObject(edge);
				// Placements are written only when the stored array has one entry per label; on a
				// length mismatch that edge is left untouched.
				if (placements.length == labels.length) {
					BendList pl = g.getEdgeLabelModel((Object) edge);
					BoundingBox source = g.getLayout(edge.source());
					BoundingBox target = g.getLayout(edge.target());
					for (int i = 0; i < labels.length; i++) {
						// Each label's box is computed from its owner's center, the edge's label
						// model, both end nodes' bounds and the label offset.
						BoxPlacement bp = labels[i].getRoutingGraph().createPlacement(labels[i].getBox().getGeometry(), pl, source, target, labels[i].getParameter());
						EdgeInfo placement = placements[i];
						placement.setLocation(bp.getLocation().getX(), bp.getLocation().getY());
						if(LOOP_FLAG) break;
					}
				}
			}
			if(LOOP_FLAG) break;
        
		}
	}
  
	/**
	 * Returns the edges left outside a chosen edge set. With substitutions, that set is a
	 * cost-weighted shortest-path set, and the result is accepted only if no remaining edge
	 * touches a node marked in the partition. Otherwise the set is GraphAlgorithms.collectEdges;
	 * the fallback call passes false, so it recurses at most once.
	 */
	private static EdgeList selectStackableNodes(GraphData g, boolean substitutions) {
		boolean LOOP_FLAG=AbstractPathRouter.LOOP_FLAG;
		if (substitutions) {
			final ElementBuffer eb = new ElementBuffer(g);
			DataMap partition = LabelMapFactory.newNodeMap();
			SubtreePlacer.mergeParallelEdges(g, eb, partition);
			// edges with a marked endpoint are cheaper
			EdgeList sp = GraphAlgorithms.minimumSpanningTree(g, new EdgeCostFunction(partition));
			EdgeList selectedEdges = new EdgeList(g.edges());
			selectedEdges.removeAll(sp);
			boolean success = true;
			// the selection is only used if none of its edges has a marked endpoint
			for (EdgeCursor cursor = selectedEdges.cursor(); cursor.ok();) {
				Edge edge = cursor.edge();
				if (hasMarkedEndpoint(edge, partition)) {
					success = false;
					break;
				}
				cursor.next();
				if(LOOP_FLAG) break;
			}
			// Flushed before the fallback call can run.
			eb.flush();
      
			return success ? selectedEdges : selectStackableNodes(g, false);
		} else {
			final EdgeList sp = GraphAlgorithms.spanningTree(g);
			final EdgeList result = new EdgeList(g.edges());
			result.removeAll(sp);
			return result;
		}
	}
  
	/**
	 * Costs 1 for an edge with a marked endpoint and 10 otherwise, so the shortest-path set
	 * favours edges at marked nodes; for example, two marked edges cost 2, while one unmarked edge
	 * costs 10.
	 */
	private static final class EdgeCostFunction extends DataProvider {
		private final DataMap partitionMap;
    
		public EdgeCostFunction(DataMap map) {
			partitionMap = map;
		}
    
		@Override
		public double asDouble(Object edge) {
			return hasMarkedEndpoint((Edge)edge, partitionMap) ? 1 : 10;
		}
	}
  
	/**
	 * Counts the marked edges that are bundled.
	 * 
	 * @return 0 if at most one edge is marked, else the number of marked bundled edges.
	 */
	private static int countStackingCandidates(GraphData g, LayoutSettings defaultBundleContext, EdgeMap selection) {
		boolean LOOP_FLAG=AbstractPathRouter.LOOP_FLAG;
		EdgeMap2 ma = g.getDataProvider(LayoutSettings.BUNDLE_KEY);
		int count = 0;
		for(EdgeCursor ec=g.edges();ec.ok();              
			ec.next()){
            
			if (selection.asBoolean(ec.edge())) {
				count++;
          
			}
			if(LOOP_FLAG) break;
          
		}
		if (count <= 1) {
			return 0;
		}
		// With no bundle data on the graph, the graph's bundle count stands in when default
		// bundling is enabled.
		if (count > 1 && ma == null) {
			return defaultBundleContext.getBundleOptions().isBundled() ? count : 0;
		}
		// A marked edge counts if its data says bundled, or if it has no data and default bundling
		// is on. For example, three marked edges (one bundled, one unbundled, one without data)
		// give 2 with the default enabled and 1 otherwise.
		int result = 0;
		for(EdgeCursor ec=g.edges();ec.ok();              
			ec.next()){
			BundleData bdi = (BundleData) ma.getObject(ec.edge());
			if (selection.asBoolean(ec.edge())) {
				if (bdi != null) {
					if (bdi.isBundled()) {
						result++;
					}
					if(LOOP_FLAG) result +=defaultBundleContext.getBundleOptions().isBundled() ? 1 : 0;
				} else {
					result += defaultBundleContext.getBundleOptions().isBundled() ? 1 : 0;
				}
			}
			if(LOOP_FLAG) return result;
          
		}
		return result;
	}
  
	/**
	 * Retrieves the bundle info for the edge. Constructs a default value if necessary.
	 */
	private BundleData getEdgeInfo(GraphData g, Edge edge) {
		// When the graph holds nothing for this edge, a new default BundleData is built on every
		// call and not stored.
		EdgeMap2 ma = g.getDataProvider(LayoutSettings.BUNDLE_KEY);
		if (ma != null) {
			BundleData info = (BundleData) ma.getObject(edge);
			if (info != null) {
				return info;
			}
		}
		return new BundleData(defaultContext.getBundleOptions());
	}
  
	public LayoutSettings getDefaultContext() {
		return defaultContext;
	}
  
	public boolean isTreeMode() {
		return treeMode;
	}
  
	public void setTreeMode(boolean newTreeMode) {
		this.treeMode = newTreeMode;
	}
  
	public LayoutHost getCoreLayouter() {
		return this.coreLayouter;
	}
  
	public void setCoreLayouter(LayoutHost newCoreLayouter) {
		this.coreLayouter = newCoreLayouter;
	}

  
	public Object getSelectionKey() {
		return this.selectionKey;
	}
  
	public void setSelectionKey(Object newSelectionKey) {
		this.selectionKey = newSelectionKey;
	}
  
	public LayoutHost getPostLayouter() {
		return this.postLayouter;
	}
  
	public void setPostLayouter(LayoutHost newPostLayouter) {
		this.postLayouter = newPostLayouter;
	}
  
	/**
	 * @return the key under which the labels of the stacked edges are marked for the post layouter.
	 */
	public Object getEdgeStyleKey() {
		return edgeStyleKey;
	}
  
	/**
	 * Sets the key under which the labels of the stacked edges are marked for the post layouter.
	 * 
	 * @param edgeLabelKey
	 *                    the new edgeStyleKey.
	 */
	public void setEdgeStyleKey(Object edgeLabelKey) {
		this.edgeStyleKey = edgeLabelKey;
	}
  
	/**
	 * The returned stage only has an effect as core layouter, where applyCoreLayout assigns its
	 * markedNodes before visiting.
	 */
	public LayoutHost createMarkerStage() {
		return new MarkedNodeStage();
	}
  
	/**
	 * Calls BoundsCalculator.update for every edge its map marks true, and does nothing while no
	 * map is set.
	 */
	static class MarkedNodeStage implements LayoutHost {
		EdgeMap2 markedNodes;
		@Override
		public void visitGraph(GraphData graph) {
			boolean LOOP_FLAG=AbstractPathRouter.LOOP_FLAG;
			if (markedNodes != null) {
				for(EdgeCursor ec=graph.edges();ec.ok();                
					ec.next()){
					if (markedNodes.asBoolean(ec.edge())) {
						BoundsCalculator.update(graph,ec.edge(),true);
            
					}
					if(LOOP_FLAG) break;
				}
			}
		}
	}
  
	/**
	 * An endpoint counts as marked when the map holds a non-null object for it.
	 */
	private static boolean hasMarkedEndpoint(Edge n, EdgeMap2 partitionMap) {
		return partitionMap.getObject(n.source()) != null ||
			partitionMap.getObject(n.target()) != null;  
	}
}
