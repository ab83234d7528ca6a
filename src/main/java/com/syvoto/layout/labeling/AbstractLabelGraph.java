/*
 * Presents a wrapped TreeNodeItem as a GraphView. size, isEmpty, isClosed and the point cursor all
 * go straight to the wrapped item. parent() and each element the cursor yields are mapped back
 * through wrapperFactory.getAttribute, so callers get wrapper objects rather than raw items. Both
 * fields have to be set before any of these methods runs, or a NullPointerException follows.
 */
package com.syvoto.layout.labeling;

import com.syvoto.geom.CoordinateIterator;

abstract class AbstractLabelGraph implements GraphView {

	protected TreeNodeItem wrappedGraph;

	protected GraphWrapperFactory wrapperFactory;

	public AbstractLabelGraph() {
	}

	public TreeNodeItem getWrappedGraph() {
		return wrappedGraph;
	}

	public void setWrappedGraph(TreeNodeItem wrappedGraph) {
		this.wrappedGraph = wrappedGraph;
	}

	public GraphWrapperFactory getWrapperFactory() {
		return wrapperFactory;
	}

	public void setWrapperFactory(GraphWrapperFactory wrapperFactory) {
		this.wrapperFactory = wrapperFactory;
	}

	@Override
	public CoordinateIterator points() {
		// The wrapped cursor is kept for movement and removal, and only the objects it yields are
		// translated.
		CoordinateIterator cursor = wrappedGraph.points();
		return new MappedLabelCursor(this, cursor);
	}

	@Override
	public int size() {
		return wrappedGraph.size();
	}

	@Override
	public GraphView parent() {
		// The wrapped parent is looked up in the factory, so the result is whatever wrapper the
		// factory has stored for it, cast to GraphView.
		TreeNodeItem wrapped = (TreeNodeItem) wrappedGraph.parent();
		return (GraphView) wrapperFactory.getAttribute(wrapped);
	}

	@Override
	public boolean isEmpty() {
		return wrappedGraph.isEmpty();
	}

	@Override
	public boolean isClosed() {
		return wrappedGraph.isClosed();
	}

	/**
	 * Every move goes to the wrapped cursor, so position, size and removal follow the wrapped
	 * graph exactly; only current() maps its element through the owner's factory.
	 */
	static class MappedLabelCursor implements CoordinateIterator {
		CoordinateIterator cursor;

		private final AbstractLabelGraph owner;

		public MappedLabelCursor(AbstractLabelGraph owner, CoordinateIterator iterator) {
			this.owner = owner;
			this.cursor = iterator;
		}

		@Override
		public void next() {
			this.cursor.next();
		}

		@Override
		public boolean ok() {
			return this.cursor.ok();
		}

		@Override
		public void toFirst() {
			this.cursor.toFirst();
		}

		@Override
		public int size() {
			return this.cursor.size();
		}

		@Override
		public void remove() {
			this.cursor.remove();
		}

		@Override
		public void toLast() {
			this.cursor.toLast();
		}

		@Override
		public void prev() {
			this.cursor.prev();
		}

		@Override
		public Object current() {
			// The factory is read from the owner on each call, so swapping the owner's factory
			// takes effect on the next element.
			TreeNodeItem wrapped = (TreeNodeItem) this.cursor.current();
			return this.owner.wrapperFactory.getAttribute(wrapped);
		}
	}
}
