/*
 * Routes the edges of a GraphData in one layout pass: edges whose endpoint groups nest are split
 * at a new zero-size node, their labels and label metrics move onto the new pieces, and an
 * EdgeRouter3 is finally applied to the graph. layout is the only entry point and drives every
 * private helper. It fills the per-run fields graph, routingGraph, costs, pathSegments and
 * pointIndex first and nulls them at the end, so the helpers are valid only while layout runs. It
 * registers its own edge metrics provider for the run and restores the caller's afterwards, and
 * nearly every loop stops early once LabelLayoutGraph.flowFlag is set.
 */
package com.syvoto.layout.labeling;

import com.syvoto.layout.core.AbstractLayoutStage;
import com.syvoto.layout.core.EdgeInfo;
import com.syvoto.layout.core.EdgeKeys;
import com.syvoto.layout.core.EdgeRouter3;
import com.syvoto.layout.core.GraphData;
import com.syvoto.layout.core.LabelCallback;
import com.syvoto.layout.core.LabelParams;
import com.syvoto.layout.core.LabelPosition;
import com.syvoto.layout.core.LayoutHost;
import com.syvoto.layout.core.PortAssignment;
import com.syvoto.layout.core.PortConstraintSet;
import com.syvoto.layout.core.SpanningTree;
import com.syvoto.geom.Edge;
import com.syvoto.geom.EdgeCursor;
import com.syvoto.geom.EdgeList;
import com.syvoto.geom.EdgeMap;
import com.syvoto.geom.EdgeMap2;
import com.syvoto.geom.IntMath;
import com.syvoto.geom.LabelMapFactory;
import com.syvoto.geom.Node;
import com.syvoto.geom.NodeCursor;
import com.syvoto.geom.NodeStack;
import com.syvoto.geom.PortConstraint;
import com.syvoto.geom.SelectionHelper;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;

class OrthogonalLayouter extends AbstractLayoutStage
{

	/**
	 * Group tree used by resolveOverlaps and the path task; built from the graph when null at the
	 * start of layout and reset to null at its end, so a value given to setCosts serves a single
	 * run only.
	 */
	private NodeOrdering costs = null;

	/**
	 * LabelEnvironment built over graph and costs for one run; it records visited, merged and
	 * replaced edges and is committed before routing.
	 */
	private LabelEnvironment routingGraph;

	private GraphData graph;

	private int spacing;

	/**
	 * Passed to SelectionNode.setAlgorithm.
	 */
	private int edgeMode = 1;

	/**
	 * Passed to SelectionNode.setKeepEmpty.
	 */
	private boolean keepBends = true;

	/**
	 * Passed to SelectionNode.setFallbackEnabled.
	 */
	private boolean sortEdges = true;

	/**
	 * Edges of the graph as they were when layout started, before any split; handed to
	 * SelectionNode and LabelKeys2.
	 */
	private EdgeList pathSegments;

	/**
	 * Nodes of the graph as they were when layout started.
	 */
	private NodeStack pointIndex;

	/**
	 * Metrics for every edge without its own entry; getDistance returns this shared instance,
	 * which is why layout stores copies.
	 */
	private LabelMetrics defaultDistance;
	/**
	 * Chooses RoutingStyle mode 1 when true and mode 3 when false.
	 */
	private boolean orthogonal = true;

	private boolean allowCrossing;
	/**
	 * Passed to the edge label layouter as setContentsFixed.
	 */
	private boolean changed;

	public OrthogonalLayouter ( )
	{
		setLabelingEnabled( false );
		setGroupingEnabled( false );
		setPortStage( new PortConstraintSet( ( LayoutHost ) null ) );
		setSelfLoopStageEnabled( true );
		defaultDistance = new LabelMetrics( );
		setSpacing( 25 );
	}

	public boolean isChanged ()
	{
		return changed;
	}

	public void setChanged ( boolean changed )
	{
		this.changed = changed;
	}

	public boolean isOrthogonal ()
	{
		return orthogonal;
	}

	public void setOrthogonal ( boolean orthogonal )
	{
		this.orthogonal = orthogonal;
	}

	public boolean isAllowCrossing ()
	{
		return allowCrossing;
	}

	public void setAllowCrossing ( boolean allowCrossing )
	{
		this.allowCrossing = allowCrossing;
	}

	public void setCosts ( NodeOrdering costs )
	{
		this.costs = costs;
	}

	public LabelMetrics getDefaultDistance ()
	{
		return defaultDistance;
	}

	public void setDefaultDistance ( LabelMetrics defaultDistance )
	{
		this.defaultDistance = defaultDistance;
	}

	public int getSpacing ()
	{
		return spacing;
	}

	public void setSpacing ( int spacing )
	{
		this.spacing = spacing;
	}

	public int getEdgeMode ()
	{
		return edgeMode;
	}

	public void setEdgeMode ( int edgeMode )
	{
		this.edgeMode = edgeMode;
	}

	public boolean isKeepBends ()
	{
		return keepBends;
	}

	public void setKeepBends ( boolean keepBends )
	{
		this.keepBends = keepBends;
	}

	public boolean isSortEdges ()
	{
		return sortEdges;
	}

	public void setSortEdges ( boolean sortEdges )
	{
		this.sortEdges = sortEdges;
	}

	@Override
	public void doLayoutCore(GraphData data)
    {
        Object oldlist;
        graph = data;
        pointIndex = new NodeStack();
        pathSegments = new EdgeList();
        pointIndex.addAll(new NodeStack(graph.nodes()));
        pathSegments.addAll(new EdgeList(graph.edges()));
        // Keeps the caller's metrics provider so it can be put back after routing; getDistance
        // still reads it in the loop below because the replacement map is registered only
        // afterwards.
        oldlist = graph.getDataProvider(LayoutDataKeys.EDGE_METRICS_KEY);
        EdgeMap newlist = LabelMapFactory.newEdgeMap();
        // Every edge gets its own copy of its metrics, either its override or the default, so
        // propagateDistances can raise values without touching the caller's objects or the shared
        // default.
        EdgeCursor cursor = graph.edges();
        do
        {
            if(!cursor.ok())
                break;
            Edge edge = cursor.edge();
            LabelMetrics metrics = getDistance(edge);
            if(LabelLayoutGraph.flowFlag)
                break;
            if(metrics != null)
                newlist.set(edge, metrics.copy());
            cursor.next();
        } while(!LabelLayoutGraph.flowFlag);
        graph.addDataProvider(LayoutDataKeys.EDGE_METRICS_KEY, newlist);
        EdgeMap lists;
        ArrowStyler arrows;
        EdgeMap2 minimumSizes;
        SpanningTree tree;
        lists = graph.createEdgeMap();
        arrows = null;
        // With per-edge label lists present, ArrowStyler is installed and each edge's labels are
        // copied and sorted by PriorityComparator into lists; edges without a list get no entry.
        EdgeMap2 overrides = graph.getDataProvider(EdgeKeys.LABEL_LIST_KEY);
        if(overrides != null)
        {
            arrows = new ArrowStyler();
            arrows.init(graph);
            cursor = data.edges();
            do
            {
                if(!cursor.ok())
                    break;
                Edge edge = cursor.edge();
                EdgeInfo labels[] = (EdgeInfo[])overrides.getObject(edge);
                if(LabelLayoutGraph.flowFlag)
                    break;
                if(labels != null)
                {
                    ArrayList list = toArrayList(labels);
                    IntMath.sort(list, new PriorityComparator());
                    lists.set(edge, list);
                }
                cursor.next();
            } while(!LabelLayoutGraph.flowFlag);
        }
        // Reused from setCosts when given, otherwise built from the graph.
        if(costs == null)
            costs = TreeBuilder.buildTree(graph);
        // Nodes in leaf groups that the SpanningTree contains are grown to at least their minimum
        // size, each dimension separately: size 30x10 with minimum 20x20 becomes 30x20.
        minimumSizes = graph.getDataProvider(PortAssignment.minimumNodeSize);
        if(minimumSizes != null)
        {
            tree = new SpanningTree(graph);
            for(NodeCursor nodes = graph.nodes(); nodes.ok();)
            {
                Node node = nodes.node();
                TreeNodeItem ordering = costs.sideOf(node);
                if(LabelLayoutGraph.flowFlag)
                    break;
                if((ordering != null) && ordering.isLeaf() && !tree.isGroupNode(node))
                {
                    PortConstraint minimumSize = (PortConstraint)minimumSizes.getObject(node);
                    PortConstraint size = graph.getSize(node);
                    if(minimumSize != null)
                        graph.setSize(node, Math.max(size.width, minimumSize.width), Math.max(size.height, minimumSize.height));
                }
                nodes.next();
                if(LabelLayoutGraph.flowFlag)
                    break;
            }

            tree.dispose();
        }
        // Every edge of the environment's graph is marked visited before any edge is split.
        routingGraph = new LabelEnvironment(graph, costs);
        for(EdgeCursor visited = routingGraph.getGraph().edges(); visited.ok();)
        {
            routingGraph.markVisited(visited.edge());
            visited.next();
            if(LabelLayoutGraph.flowFlag)
                break;
        }

        // Must run after lists and the metrics copies exist, because the split edges take over
        // entries from both maps.
        resolveOverlaps(lists, newlist);
        // Edges of the primary routing result are marked as merged in the environment.
        cursor = PathRouter.routePrimary(routingGraph.getGraph(), routingGraph.getOrdering()).cursor();
        do
        {
        	if(!cursor.ok())
        		break;
	        Edge merged = cursor.edge();
	        routingGraph.markMerged(merged);
	        cursor.next();
        } while(!LabelLayoutGraph.flowFlag);
        EdgeLabelDistributor.distribute(routingGraph, lists, newlist);
        EdgeLabelLayouter edgelabellayouter = new EdgeLabelLayouter();
        edgelabellayouter.setSpacing(spacing);
        edgelabellayouter.setLabelMetrics(defaultDistance);
        edgelabellayouter.setSelfLoopStageEnabled(false);
        edgelabellayouter.setContentsFixed(isChanged());
        edgelabellayouter.setLabelEnvironment(routingGraph);
        // SelectionNode gets the edge snapshot taken before the splits, not the current edges.
        SelectionNode selectionnode = new SelectionNode(routingGraph, pathSegments);
        selectionnode.setAlgorithm(edgeMode);
        selectionnode.setFallbackEnabled(sortEdges);
        selectionnode.setKeepEmpty(keepBends);
        edgelabellayouter.setLabelMover(selectionnode);
        edgelabellayouter.setLabelingEnabled(false);
        edgelabellayouter.setLabelOptimizer(new LabelKeys2(routingGraph, pathSegments));
        ShortestPathTask shortestpathtask = new ShortestPathTask();
        shortestpathtask.setAllowCrossing(allowCrossing);
        shortestpathtask.setTree(costs);
        shortestpathtask.setGraph(routingGraph);
        edgelabellayouter.setLabelRouter(shortestpathtask);
        LabelNode routingStyle = new LabelNode();
        routingStyle.setRouting(orthogonal ? 1 : 3);
        // Registered for this run only and removed again after routing.
        graph.addDataProvider(LabelNode.VALUE_KEY, SelectionHelper.constant(Integer.valueOf(5)));
        edgelabellayouter.setLabelPlacer(routingStyle);
        edgelabellayouter.setKeepingLabelPositions(graph.getDataProvider(EdgeKeys.LABEL_POSITION_KEY) != null);
        edgelabellayouter.setUsingEdgeCache(graph.getDataProvider(EdgeKeys.LABEL_LIST_KEY) != null);
        edgelabellayouter.setLabelCostModel(new LabelCostAdjuster(lists));
        edgelabellayouter.setCalculatingLabelSizes(false);
        edgelabellayouter.setOrientationAligned(true);
        edgelabellayouter.setParallelEdgeStageEnabled(false);
        edgelabellayouter.setCachedGraph(new LabelLayoutGraph(graph));
        // Runs before commit and while routingGraph is still set, removing the extra node of each
        // edge that has cross bends.
        resetEdgeLabels();
        routingGraph.writeBackFaces();
        EdgeRouter3 router = new EdgeRouter3();
        router.apply(graph);
        // Puts the caller's metrics provider back, but removes it again when flowFlag is set; with
        // no earlier provider the run's copy map is simply removed.
        if(oldlist != null)
        {
            graph.addDataProvider(LayoutDataKeys.EDGE_METRICS_KEY, (EdgeMap2)oldlist);
            if(LabelLayoutGraph.flowFlag)
                graph.removeDataProvider(LayoutDataKeys.EDGE_METRICS_KEY);
        } else
        {
            graph.removeDataProvider(LayoutDataKeys.EDGE_METRICS_KEY);
        }
        graph.removeDataProvider(LabelNode.VALUE_KEY);
        if(lists != null)
            graph.disposeEdgeMap(lists);
        if(arrows != null)
            arrows.dispose(graph);
        // Per-run state is dropped so the next call starts fresh and no graph objects stay
        // referenced.
        costs = null;
        routingGraph = null;
        graph = null;
        pathSegments = null;
        pointIndex = null;
    }

	/**
	 * Copies the array in order into a presized list; copying stops early when flowFlag is set.
	 */
	private static ArrayList toArrayList (Object[] objects)
	{
		ArrayList result = new ArrayList( objects.length );
		for (int i = 0; i < objects.length && !LabelLayoutGraph.flowFlag; i++)
			result.add( objects[i] );
		return result;
	}

	/**
	 * For each edge for which the environment reports a cross-bend list, removes from the graph
	 * the target node of the first edge in that list.
	 */
	void resetEdgeLabels ()
	{
		EdgeCursor cursor = graph.edges( );
		while (cursor.ok( ))
		{
			Edge edge = cursor.edge( );
			EdgeList bends = routingGraph.getCrossBends( edge );
			if (bends != null)
			{
				Edge primary = bends.firstEdge( );
				graph.removeNode( primary.target( ) );
			}
			cursor.next( );
			if (LabelLayoutGraph.flowFlag)
				break;
		}
	}

	/**
	 * Installed around the run only when label lists exist; after the base adjustment a center
	 * preference sets CENTER and returns, otherwise a side preference sets SIDE, and when flowFlag
	 * is set a centered style can still be switched to SIDE.
	 */
	private static class ArrowStyler extends LabelCallback
	{

		@Override
		protected LabelParams adjust (LabelParams style)
		{
			LabelParams result = super.adjust( style );
			if (result.isCentered( ))
			{
				result.setPosition( LabelParams.ON_EDGE );
				if(!LabelLayoutGraph.flowFlag)
					return result;
			}
			if (result.isLeft( ) || result.isRight( ))
				result.setPosition( LabelParams.LEFT | LabelParams.RIGHT );
			return result;
		}

	}

	/**
	 * Walks the edges from last to first, skipping self-loops. When the group
	 * GroupUtil.commonGroup returns for the two endpoint groups is one endpoint's own group, the
	 * edge becomes source, new zero-size node, target; the node gets a child group under a copy of
	 * that group, labels and metrics move to the two new edges, and the environment learns of the
	 * replacement before the old edge is removed. Edges whose common group is neither endpoint
	 * group are left as they are.
	 */
	private void resolveOverlaps (EdgeMap labelInfos, EdgeMap labelParams)
	{
		EdgeCursor cursor = graph.edges( );

		for (cursor.toLast( ); cursor.ok( ) && !LabelLayoutGraph.flowFlag; cursor.prev( ))
		{
			Edge edge = cursor.edge( );
			if (edge.source( ) == edge.target( ))
				continue;
			TreeNodeItem sSize = costs.sideOf( edge.source( ) );
			TreeNodeItem tSize = costs.sideOf( edge.target( ) );
			GraphView minimum = TreeUtils.commonAncestor( sSize, tSize );
			if (minimum == sSize)
			{
				TreeNodeItem clone = sSize.copy( );
				Node node = graph.createNode( );
				graph.setSize( node, 0, 0 );
				clone.addChild( costs.createChild( clone, null, node ) );
				Edge newEdge1 = graph.createEdge( edge.source( ), node );
				Edge newEdge2 = graph.createEdge( node, edge.target( ) );
				EdgeList newEdges = new EdgeList( );
				newEdges.addLast( newEdge1 );
				newEdges.addLast( newEdge2 );
				distributeEdges( edge, newEdges, labelInfos, false );
				propagateDistances( edge, newEdges, labelParams );
				routingGraph.replaceEdge( edge, newEdges );
				graph.removeEdge( edge );
				continue;
			}
			// Same split when the target's group is the common one; when both endpoints share one
			// group object the source branch above already handled it.
			if (minimum == tSize)
			{
				TreeNodeItem clone = tSize.copy( );
				Node node = graph.createNode( );
				graph.setSize( node, 0, 0 );
				clone.addChild( costs.createChild( clone, null, node ) );
				Edge newEdge1 = graph.createEdge( edge.source( ), node );
				Edge newEdge2 = graph.createEdge( node, edge.target( ) );
				EdgeList newEdges = new EdgeList( );
				newEdges.addLast( newEdge1 );
				newEdges.addLast( newEdge2 );
				distributeEdges( edge, newEdges, labelInfos, false );
				propagateDistances( edge, newEdges, labelParams );
				routingGraph.replaceEdge( edge, newEdges );
				graph.removeEdge( edge );
				continue;
			}
		}
	}

	/**
	 * Splits the old edge's label list between the first and last new edge. With sourceIsEdge
	 * false, labels at the source or at both ends go to the first edge and all others to the last;
	 * with it true, labels at both ends or at the target go to the last. For [atSource, center,
	 * atTarget] and false, the first edge gets [atSource] and the last [center, atTarget], each
	 * keeping the sorted order.
	 */
	private void distributeEdges (Edge oldEdge, EdgeList newEdges, EdgeMap labelParams, boolean sourceIsEdge)
	{
		ArrayList list = (ArrayList) labelParams.getObject( oldEdge );
		// A missing or empty list leaves the new edges without any entry.
		if (list == null || list.isEmpty( ))
			return;
		ArrayList sourceList = new ArrayList( );
		ArrayList targetList = new ArrayList( );
		Iterator it = list.iterator( );
		while (it.hasNext( ))
		{
			EdgeInfo info = (EdgeInfo) it.next( );
			LabelParams style = info.getParams( );
			if (LabelLayoutGraph.flowFlag)
				return;
			if (sourceIsEdge)
			{
				if (style.isAtEnds( ) || style.isAtTarget( ))
					targetList.add( info );
				else
					sourceList.add( info );
			}
			else if (style.isAtSource( ) || style.isAtEnds( ))
				sourceList.add( info );
			else
				targetList.add( info );
			if (LabelLayoutGraph.flowFlag)
				break;
		}

		// Both new edges get a list here, even when one side received no labels.
		labelParams.set( newEdges.firstEdge( ), sourceList );
		labelParams.set( newEdges.lastEdge( ), targetList );
	}

	/**
	 * Returns the edge's entry from the current metrics provider, else the shared defaultDistance
	 * instance itself.
	 */
	private LabelMetrics getDistance (Edge source)
	{
		EdgeMap2 overrides = graph.getDataProvider( LayoutDataKeys.EDGE_METRICS_KEY );
		if (overrides != null && overrides.getObject( source ) != null)
			return (LabelMetrics) overrides.getObject( source );
		else
			return defaultDistance;
	}

	/**
	 * Gives each new edge the old edge's metrics. An existing entry keeps the larger general
	 * distance, and takes the larger source distance only on the first edge and the larger target
	 * distance only on the last. A missing entry gets a copy whose source distance is zeroed
	 * except on the first edge and target distance except on the last: old source 10 and target 8
	 * over two edges give (10, 0) and (0, 8).
	 */
	private void propagateDistances (Edge oldEdge, EdgeList newEdges, EdgeMap labelInfos)
	{
		LabelMetrics distance = (LabelMetrics) labelInfos.getObject( oldEdge );
		if (distance == null)
			return;
		int index = 0;
		EdgeCursor cursor = newEdges.cursor( );
		do
		{
			if(!cursor.ok())
				return;
			Edge newEdge = cursor.edge();
			LabelMetrics newDistance = (LabelMetrics)labelInfos.getObject(newEdge);
			if(newDistance != null)
			{
				newDistance.setDistance(Math.max(newDistance.getDistance(), distance.getDistance()));
				if(index == 0)
					newDistance.setSourceDistance(Math.max(newDistance.getSourceDistance(), distance.getSourceDistance()));
				if(index == newEdges.size() - 1)
					newDistance.setTargetDistance(Math.max(newDistance.getTargetDistance(), distance.getTargetDistance()));
			}
			else
			{
				newDistance = distance.copy();
				if(index > 0)
					newDistance.setSourceDistance(0.0D);
				if(index < newEdges.size() - 1)
					newDistance.setTargetDistance(0.0D);
				labelInfos.set(newEdge, newDistance);
			}
			cursor.next();
			index++;
		} while(!LabelLayoutGraph.flowFlag);
	}

	/**
	 * Orders labels by ascending priority value, so after sorting, labels at the source come
	 * first, then labels at both ends, then all others; equal priorities compare as 0.
	 */
	static class PriorityComparator implements Comparator<Object>
	{

		private static final int PRIORITY_OTHER = 0;
		private static final int PRIORITY_ARROW_ENDS = 1;
		private static final int PRIORITY_PLAIN = 2;

		@Override
		public int compare (Object leftObject, Object rightObject)
		{
			EdgeInfo left = (EdgeInfo) leftObject;
			EdgeInfo right = (EdgeInfo) rightObject;

			LabelParams leftStyle = left.getParams( );
			LabelParams rightStyle = right.getParams( );

			int leftPriority = priority( leftStyle );
			int rightPriority = priority( rightStyle );
			if (leftPriority < rightPriority)
				return -1;
			if (leftPriority > rightPriority)
				return 1;
			else
				return 0;
		}

		private int priority (LabelParams style)
		{
			if (style.isAtEnds( ))
				return PRIORITY_ARROW_ENDS;
			if (style.isAtSource( ) || style.isAtEnds( ))
				return PRIORITY_OTHER;
			else
				return PRIORITY_PLAIN;
		}

	}

}
