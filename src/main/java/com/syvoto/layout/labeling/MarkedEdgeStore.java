/*
 * Adds marks to the layout context in two ways. Edge marks are a boolean in per-edge state
 * objects, which this class makes MarkedState by overriding createState. Node marks reuse the
 * inherited node level: a node counts as marked exactly when its level is 3.
 */
package com.syvoto.layout.labeling;

import com.syvoto.geom.Edge;
import com.syvoto.geom.Node;
import com.syvoto.geom.NodeComparator;

/**
 * Layout context that can mark edges and nodes.
 */
class MarkedEdgeStore extends com.syvoto.layout.labeling.LabelLayoutContext {
	/**
	 * A node whose level is set to 3 by any code reads as marked, and setting another level clears
	 * the mark.
	 */
	private static final int MARKED_LEVEL = 3;

	public MarkedEdgeStore(NodeComparator graph) {
		super(graph);
	}

	public boolean isMarked(Edge e) {
		// The cast relies on stateOf returning a state made by createState.
		return ((com.syvoto.layout.labeling.MarkedEdgeStore.MarkedState) stateOf(e)).isMarked();
	}

	public void markEdge(Edge e) {
		((com.syvoto.layout.labeling.MarkedEdgeStore.MarkedState) stateOf(e)).setMarked(true);
	}

	@Override
	protected com.syvoto.layout.labeling.LabelLayoutContext.BaseState createState() {
		return new com.syvoto.layout.labeling.MarkedEdgeStore.MarkedState(this);
	}

	public static class MarkedState extends com.syvoto.layout.labeling.LabelLayoutContext.BaseState {
		/**
		 * Starts false; markEdge only sets it, and clearing it goes through setMarked on the
		 * state.
		 */
		private boolean marked;
		private final com.syvoto.layout.labeling.MarkedEdgeStore owner;

		public boolean isMarked() {
			return marked;
		}

		public void setMarked(boolean marked) {
			this.marked = marked;
		}

		MarkedState(com.syvoto.layout.labeling.MarkedEdgeStore owner) {
			super(owner);
			this.owner = owner;
		}
	}

	public boolean isMarkedNode(Node v) {
		return levelOf(v) == MARKED_LEVEL;
	}

	public void markNode(Node v) {
		setLevel(v, MARKED_LEVEL);
	}
}
