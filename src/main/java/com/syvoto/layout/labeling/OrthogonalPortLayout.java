/*
 * Builds an auxiliary graph for one face of the parent graph, used to choose port sides at
 * weighted cost. Nodes of the parent graph first get layer indices; then every route dummy node
 * gets a chain of auxiliary nodes, one per layer it spans, and the sentinel gets a left and a
 * right outer chain. Chain nodes are linked in order at weight 0, and every parent edge adds one
 * cross edge per layer it crosses between the chains on its two sides, weighted by the left and
 * right filters. Each cross edge remembers its parent edge, and finishLayout disposes the maps
 * once the caller is done.
 */
package com.syvoto.layout.labeling;

import com.syvoto.geom.EdgeCursor;
import com.syvoto.geom.EdgeList;
import com.syvoto.geom.EdgeMap;
import com.syvoto.geom.DataMap;
import com.syvoto.geom.Edge;
import com.syvoto.geom.Node;
import com.syvoto.geom.NodeCursor;
import com.syvoto.geom.NodeComparator;
import com.syvoto.geom.DataProvider;
import com.syvoto.geom.NodeStack;
import java.util.ArrayList;
import java.util.List;

class OrthogonalPortLayout extends LabelLayoutGraph {
	/**
	 * Weight of cross edges whose edge or mirror is in the left filter, against 1 for right-filter
	 * edges and 10 otherwise.
	 */
	public static final double PENALTY = 100;
	private DataMap layers;
	private LabelLayoutGraph parent;
	private NodeComparator layoutGraph;
	private DummyNodeMap outerFaceVectors;
	/**
	 * First layer of each dummy node's chain; subtracting it turns a layer into a position in that
	 * chain.
	 */
	private DummyNodeMap nodeRanks;
	private DummyNodeMap nodePorts;
	/**
	 * Links each cross edge of the auxiliary graph back to the parent edge it was made for.
	 */
	private EdgeMap mirroredEdges;
	private List<Object> leftVector;
	private List<Object> rightVector;
	private final DataMap labels;
	private EdgeSequencer portAssignment;
	private EdgeMap edgeValues;
	private EdgeMap rightFilter;
	private EdgeMap leftFilterMap;
	protected int layerCount = 0;

	public OrthogonalPortLayout(
		LabelLayoutGraph parent,
		EdgeSequencer portAssignment) {
		super(new NodeComparator());
		this.leftFilterMap = null;
		this.rightFilter = null;
		this.parent = parent;
		layoutGraph = this.parent.getGraph();
		this.portAssignment = portAssignment;

		layers = layoutGraph.createNodeMap();

		leftVector = new ArrayList<Object>();
		rightVector = new ArrayList<Object>();

		labels = super.getGraph().createNodeMap();

		edgeValues = super.getGraph().createEdgeMap();

		outerFaceVectors = this.parent.createMap();
		nodePorts = this.parent.createMap();

		mirroredEdges = super.getGraph().createEdgeMap();
	}
	public void setLeftFilter(EdgeMap leftFilter) {
		this.leftFilterMap = leftFilter;
	}

	public void setRightFilter(EdgeMap rightFilter) {
		this.rightFilter = rightFilter;
	}

	/**
	 * orig is added to outerFace only for the duration of this call and removed at the end, so the
	 * caller's list comes back unchanged.
	 */
	public void layoutFace(Edge orig, EdgeList outerFace) {
		NodeComparator orthG = super.getGraph();
		List<Object> outerFaceVector;

		outerFace.add(orig);
		for (EdgeCursor ec = outerFace.cursor(); ec.ok(); ec.next()) {
			layoutGraph.hideEdge(ec.edge());
		}
		// Layers are assigned between the two passes over the face edges, and every later step
		// reads them through getIndex.
		layerCount = assignLayers(layers);
		for (EdgeCursor ec = outerFace.cursor(); ec.ok(); ec.next()) {
			layoutGraph.restoreEdge(ec.edge());
		}

		nodeRanks = parent.createMap();

		EdgeRouteCursor erc = parent.routeCursor();
		DummyNode d = null, run = null;
		// create outerFaceVectors...
		for (; erc.ok(); erc.next()) {
			d = erc.current();
			// A chain covers from the lowest source layer to the highest target layer of the
			// dummy's edges; for layers 2 to 5 it gets 3 nodes labelled 2, 3 and 4 and rank 2.
			int min = Integer.MAX_VALUE;
			int max = 0;
			run = d;
			for (EdgeCursor ec1 = run.edges(); ec1.ok(); ec1.next()) {
				Edge e1 = ec1.edge();
				Node source = e1.source();
				Node target = e1.target();
				min = Math.min(min, getIndex(source));
				max = Math.max(max, getIndex(target));
			}
			nodeRanks.put(d, min);

			// The sentinel gets no chain of its own; its span is added to the shared left and
			// right outer chains, labelled with "LO" or "RO" and the layer.
			if (d == parent.getSentinel()) {
				for (int i = 0; i < max - min; i++) {
					Node l = orthG.createNode();
					leftVector.add(l);
					labels.put(l, "LO" + (min + i));

					Node r = orthG.createNode();
					rightVector.add(r);
					labels.put(r, "RO" + (min + i));
				}
			} else {
				// setting up the outerFaceVectors
				outerFaceVector = new ArrayList<Object>(max - min);
				for (int i = 0; i < max - min; i++) {
					Node n = orthG.createNode();
					labels.put(n, min + i);
					outerFaceVector.add(n);
				}
				setOuterFaceVectors(d, outerFaceVector);
			}
		}

		erc = parent.routeCursor();
		for (; erc.ok(); erc.next()) {

			d = erc.current();

			run = d;

			if (run.equals(parent.getSentinel()))
				continue;

			// generate edges for outer face vector...
			outerFaceVector = getOuterFaceVectors(d);
			for (int j = 1; j < outerFaceVector.size(); j++) {
				Edge weight =
					orthG.createEdge(
						(Node) outerFaceVector.get(j - 1),
						(Node) outerFaceVector.get(j));
				setWeight(weight, 0);
			}
		}

		// add edges between vector points of left and right vectors...
		for (int j = 1; j < leftVector.size(); j++) {
			Edge weight =
				orthG.createEdge(
					(Node) leftVector.get(j - 1),
					(Node) leftVector.get(j));
			setWeight(weight, 0);
		}
		for (int j = 1; j < rightVector.size(); j++) {
			Edge weight =
				orthG.createEdge(
					(Node) rightVector.get(j - 1),
					(Node) rightVector.get(j));
			setWeight(weight, 0);
		}

		// create edges in between...
		for (EdgeCursor ec = layoutGraph.edges(); ec.ok(); ec.next()) {
			Edge orig2 = ec.edge();
			Edge flipped = ((PortLayoutGraph) parent).mirror(ec.edge());
			DummyNode d1, d2;
			d1 = ((PortLayoutGraph) parent).getDummyNode(orig2);
			d2 = ((PortLayoutGraph) parent).getDummyNode(flipped);
			List<Object> v1, v2;

			v1 = getVectorsFor(orig2);
			v2 = getVectorsFor(flipped);

			// Edges with no chain on a side fall back to the left outer chain for the edge and the
			// right one for its mirror.
			if (v1 == null)
				v1 = leftVector;

			if (v2 == null)
				v2 = rightVector;

			int rank2 = nodeRanks.getInt(d1);
			int rank3 = nodeRanks.getInt(d2);

			int min = Math.min(getIndex(orig2.source()), getIndex(orig2.target()));
			int max = Math.max(getIndex(orig2.source()), getIndex(orig2.target()));
			// One cross edge per crossed layer: with rank2 = 2 and layer k = 3, the edge starts at
			// position 1 of v1.
			for (int k = min; k < max; k++) {
				Edge weight = orthG.createEdge(
					(Node) v1.get(k - rank2),
					(Node) v2.get(k - rank3));

				// The right filter is checked first, so an edge in both filters gets weight 1, not
				// PENALTY.
				if (rightFilter != null && rightFilter.asBoolean(orig2)) {
					setWeight(weight, 1);
				} else if (leftFilterMap != null
					&& (leftFilterMap.asBoolean(orig2)
						|| leftFilterMap.asBoolean(flipped))) {
					setWeight(weight, PENALTY);
				} else {
					setWeight(weight, 10);
				}

				setMirroredEdge(weight, orig2);
			}
		}

		parent.finish();

		// restore orig outer face
		outerFace.remove(orig);
	}
	protected void setPort(DummyNode d, Node p) {
		nodePorts.put(d, p);

	}
	protected Node getPort(DummyNode d) {
		return (Node) nodePorts.getObject(d);
	}
	protected Edge getMirroredEdge(Edge e) {
		return (Edge) mirroredEdges.get(e);
	}
	protected void setMirroredEdge(Edge e, Edge g) {
		mirroredEdges.set(e, g);
	}
	public void setAllWeights(double v) {
		for (EdgeCursor ec = getGraph().edges(); ec.ok(); ec.next()) {
			edgeValues.setWeight(ec.current(), v);
		}
	}
	protected EdgeMap getEdgeValues() {
		return edgeValues;
	}
	protected double getWeight(Edge e) {
		return edgeValues.getWeight(e);
	}
	protected void setWeight(Edge e, double v) {
		edgeValues.setWeight(e, v);
	}

	protected void setLabel(Node n, Object l) {
		labels.put(n, l);
	}
	protected Object getLabel(Node n) {
		return labels.getObject(n);
	}
	protected int getRank(DummyNode d) {
		return nodeRanks.getInt(d);
	}
	protected int getIndex(Node d) {
		return layers.getInt(d);
	}
	private List<Object> getOuterFaceVectors(DummyNode n) {
		return (List<Object>) outerFaceVectors.getObject(n);
	}
	private void setOuterFaceVectors(DummyNode n, List<Object> v) {
		outerFaceVectors.put(n, v);
	}
	/**
	 * Prefers the chain of the edge's dummy node; without one, port index 1 picks the left outer
	 * chain and any other index the right.
	 */
	protected List<Object> getVectorsFor(Edge orig) {
		List<Object> v = getOuterFaceVectors(((PortLayoutGraph) parent).getDummyNode(orig));

		if (v != null) {
			return v;
		}

		if (portAssignment.portIndex(orig) == 1) {
			return leftVector;
		} else {
			return rightVector;
		}
	}

	protected List<Object> getLeftVector() {
		return leftVector;
	}

	protected List<Object> getRightVector() {
		return rightVector;
	}

	protected boolean isOuterFaceVector(List<Object> v) {
		if (v.equals(leftVector) || v.equals(rightVector)) {
			return true;
		}

		return false;
	}

	protected List<Object> getOppositeVector(List<Object> l) {
		if (l.equals(leftVector)) {
			return rightVector;
		}

		if (l.equals(rightVector)) {
			return leftVector;
		}

		// Only the two outer chains have an opposite; a dummy node's chain ends up here.
		throw new RuntimeException("given vector equals neither the left nor the right outer face vector!");
	}

	/**
	 * Nodes are handled in the order of the traversal stack, where LayerFilter lets through only
	 * edges with port index 1; each node gets one more than the highest layer among its neighbors,
	 * so neighbors at 0 and 2 give 3. Returns the highest layer given.
	 */
	int assignLayers(DataMap map) {
		int max = 0;
		int layer;

		NodeStack s;
		s = TraversalRunner.traverse(
					layoutGraph,
					new LayerFilter(this));

		NodeCursor nc;
		Node n;
		// clear map (initialize all nodes with -1 indicating unvisited state)
		for (nc = s.cursor(); nc.ok(); nc.next()) {
			// Marking every node -1 first means a neighbor not yet handled adds nothing, so a node
			// with no handled neighbor lands on layer 0.
			map.put(nc.current(), -1);
		}

		for (nc = s.cursor(); nc.ok(); nc.next()) {
			n = nc.node();
			layer = -1;
			// map[n] = highest layer among the neighbors of n + 1
			for (NodeCursor m = n.neighbors(); m.ok(); m.next()) {
				layer = Math.max(layer, map.getInt(m.current()));
			}

			map.put(n, layer + 1);
			max = Math.max(max,layer+1);
		}

		return max;
	}

	@Override
	public void finishLayout() {
		NodeComparator g = super.getGraph();
		layoutGraph.disposeNodeMap(layers);
		g.disposeEdgeMap(edgeValues);
		((PortLayoutGraph) parent).disposeMap(outerFaceVectors);
		((PortLayoutGraph) parent).disposeMap(nodeRanks);
		((PortLayoutGraph) parent).disposeMap(nodePorts);
		g.disposeEdgeMap(mirroredEdges);
		g.disposeNodeMap(labels);
		super.finishLayout();
	}
	private final static class LayerFilter extends DataProvider {
		public LayerFilter(OrthogonalPortLayout flow) {
			owner = flow;
		}
		@Override
		public boolean asBoolean(Object p_e) {
			return (owner.portAssignment.portIndex((Edge) p_e) == 1);
		}
		private final OrthogonalPortLayout owner;
	}

}
