/*
 * Carries the state for routing one edge: the layout graph, the layout context, a grid cache, and
 * two growing node sets, one for the source side and one for the target side. setCurrentEdge seeds
 * both sets with the nodes adjacent to the edge's ends and fetches the edge's penalty settings, so
 * it must run before any node accessor. Each set is kept both as a list, for order and index
 * access, and as a hash set, for deduplication. A lazily computed path node per side is dropped
 * whenever a new node joins.
 */
package com.syvoto.layout.portgroups;

import com.syvoto.geom.Bounds2;
import com.syvoto.geom.Edge;
import com.syvoto.geom.EdgeCursor;
import com.syvoto.geom.EdgeList;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Provides information for a edge path being constructed or assembled.
 */
public class PenaltyContext {

	private final LayoutGraph graph;
	private final LayoutContext dataProvider;
	private final double nodeSize;
	private final EdgePathCache grid;
	private EdgeList layout;
	private Edge currentEdge;
	private Set<Object> nodeSet;
	private Set<Object> edgeSet;
	private List<Object> nodeList;
	private List<Object> edgeList;
	private Node nodePath;
	private Node edgePath;
	private PenaltySettings settings; 
	private long startTime;
	private long endTime;

	protected PenaltyContext(LayoutGraph graph, LayoutContext dataProvider) {
		this.graph = graph;
		this.dataProvider = dataProvider;
		Bounds2 bounds = dataProvider.getSettings().getNodeHelper().getBounds();
		// Example: helper bounds 20 wide and 10 high give a node size of 30.
		nodeSize = bounds.getWidth() + bounds.getHeight();
		grid = new EdgePathCache(dataProvider);
	}

    /**
     * Get the layout graph for which penalties should be calculated.
     *
     * @return the layout graph for which penalties should be calculated
     */
    public LayoutGraph getLayoutGraph() {
        return graph;
    }

    /**
     * Get the context data provider for this instance.
     *
     * @return the context data provider for this instance
     */
    public LayoutContext getDataProvider() {
        return dataProvider;
    }

    /**
     * Get the layout of the graph.
     *
     * @return a cursor over the edges of the layout
     */
    public EdgeCursor getLayout() {
        // Requires setLayout first, since before that the list is null.
        return layout.cursor();
    }

	protected void setLayout(EdgeList edgePathList) {
		this.layout = edgePathList;
	}

	/**
	 * Get the currently routed edge.
	 *
	 * @return the currently routed edge
	 */
	public Edge getCurrentEdge() {
		return currentEdge;
	}

	protected void setCurrentEdge(Edge edge) {
		currentEdge = edge;

		// Index 0 of each list is the first adjacent node, which ReentryPenalty uses as its grid
		// reference.
		nodeList = new ArrayList<Object>(dataProvider.getSettings().getNodeHelper().getAdjacentNodes(edge.source()));
		nodeSet = new HashSet<Object>(nodeList);
		// The cached path nodes are cleared so they are rebuilt for the new edge.
		nodePath = null;

		edgeList = new ArrayList<Object>(dataProvider.getSettings().getNodeHelper().getAdjacentNodes(edge.target()));
		edgeSet =  new HashSet<Object>(edgeList);
		edgePath = null;

		// Settings are looked up per edge, and the handlers shown read them afterwards in their
		// onInit.
		settings = dataProvider.getSettings().getPenaltySettings(edge);
	}

	public PenaltySettings getSettings() {
		return settings;
	}

	/**
	 * Get the number of source nodes for the currently routed edge.
	 *
	 * @return the number of nodes
	 */
	public int getNodeCount() {
        return nodeList.size();
	}

	public void addNode(Node node) {
		// A node already present is ignored, which keeps the list free of duplicates and leaves
		// the cached path valid.
		if (nodeSet.add(node)) {
			nodeList.add(node);
			nodePath = null;
		}
	}

	public Node getNodeAt(int index) {
        return (Node)nodeList.get(index);
	}

	public boolean containsNode(Node node) {
		return nodeSet.contains(node);
	}

	public Node getNodePath() {
	    if (nodePath == null) {
	        // Recomputed only when the list has changed since the last call.
	        nodePath = Node.centerOf(nodeList);
	    }
	    return nodePath;
	}

	/**
	 * Get the number of target nodes for the currently routed edge.
	 *
	 * @return the number of nodes
	 */
	public int getEdgeCount() {
	    return edgeList.size();
	}

	public void addEdgeNode(Node node) {
		if (edgeSet.add(node)) {
			edgeList.add(node);
			edgePath = null;
		}
	}

	public Node getEdgeNodeAt(int index) {
		return (Node)edgeList.get(index);
	}

	public boolean containsEdgeNode(Node node) {
		return edgeSet.contains(node);
	}

	public Node getEdgePath() {
	    if (edgePath == null) {
	    	edgePath = Node.centerOf(edgeList);
	    }
	    return edgePath;
	}

	/**
	 * Get the width plus height of the node helper's bounds.
	 * 
	 * @return the node size
	 */
	double getNodeSize() {
		return nodeSize;
	}

	/**
     * Get the grid.
	 *
     * @return the grid
	 */
	public EdgePathCache getGrid() {
		return grid;
	}

	void setStartTime(long startTime) {
		this.startTime = startTime;
	}

	long getStartTime() {
		return startTime;
	}

	void setEndTime(long endTime) {
		this.endTime = endTime;
	}

	long getEndTime() {
		return endTime;
	}
}
