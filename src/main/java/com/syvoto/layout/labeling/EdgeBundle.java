/*
 * Holds a list of edges plus an array copy of it, along with an index, a weight and an int flag
 * set. The array is rebuilt from the list by the single-edge constructor and by addEdge, so it
 * stays in step with the list only while edges are added through addEdge.
 */
package com.syvoto.layout.labeling;

import com.syvoto.geom.Edge;
import com.syvoto.geom.EdgeCursor;
import com.syvoto.geom.EdgeList;

/**
 * A bundle of edges with an index, a weight and flags.
 */
class EdgeBundle {

	/**
	 * The edges this bundle contains.
	 */
	public EdgeList edges;
	/**
	 * The contained edges as an array.
	 */
	public Edge[] edgeArray;
	/**
	 * The index of this bundle.
	 */
	public int index;
	/**
	 * The weight of this bundle.
	 */
	public int weight;
	/**
	 * Flags of this bundle.
	 */
	public int flags = 0;

	public static final int SIDE_NONE = 0;
	public static final int SIDE_FIRST = 1;
	public static final int SIDE_SECOND = 2;

	/**
	 * Creates an empty edge bundle with the given index.
	 */
	public EdgeBundle(int index) {
		// edgeArray stays null here until the first addEdge call, so getEdgeArray returns null for
		// a bundle built this way that is still empty.
		edges = new EdgeList();
		this.index = index;
	}

	/**
	 * Creates a new edge bundle that contains only the given edge.
	 * @param e the edge for the bundle
	 * @param bundleIndex the index of the bundle
	 */
	public EdgeBundle(Edge e, int bundleIndex) {
		edges = new EdgeList();
		index = bundleIndex;
		edges.add(e);
		edgeArray = edges.toArray(new Edge[1]);
	}

	/**
	 * Returns the index of this bundle.
	 * @return the index of this bundle.
	 */
	public int getIndex() {
		return index;
	}

	/**
	 * Sets the index for this bundle.
	 * @param index the new index
	 */
	public void setIndex(int index) {
		this.index = index;
	}

	/**
	 * Adds a new edge to this bundle.
	 * @param e the edge to add
	 */
	public void addEdge(Edge e) {
		edges.add(e);
		// The whole array is rebuilt on every addition, sized to the current list; edges added
		// straight to the public edges list do not show up in it.
		edgeArray = edges.toArray(new Edge[edges.size()]);
	}

	/**
	 * Iterate over all edges within this bundle.
	 * @return a cursor over all edges.
	 */
	public EdgeCursor getEdgeIterator() {
		return edges.cursor();
	}

	/**
	 * Returns the edges within this bundle as an array.
	 * @return the array of the edges of this bundle.
	 */
	public Edge[] getEdgeArray() {
		return this.edgeArray;
	}

	/**
	 * Returns the weight of this bundle.
	 * @return the weight of this bundle
	 */
	public int getWeight() {
		return weight;
	}

	/**
	 * Sets the weight of this bundle.
	 * @param weight the new weight to set
	 */
	public void setWeight(int weight) {
		this.weight = weight;
	}

	/**
	 * Returns the first edge of this bundle unless it is the given edge, else the second one.
	 * @param e the edge to exclude
	 * @return the other edge of this bundle
	 */
	public Edge getOtherEdge(Edge e) {
		// If e is not in the bundle, the first edge is returned; if e is the only edge of a
		// one-edge bundle, index 1 is out of range and an ArrayIndexOutOfBoundsException follows.
		if (edgeArray[0] != e)
			return edgeArray[0];
		return edgeArray[1];
	}
}
