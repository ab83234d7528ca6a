package com.syvoto.layout.labeling;

import com.syvoto.graph.base.CoordinateIterator;

/**
 * Delegates graph queries to the wrapped graph and rewraps any graph objects it hands out through
 * the wrapper factory.
 */
abstract class AbstractLabelGraph implements GraphView {

	protected WrappedLabelGraph wrappedGraph;

	protected GraphWrapperFactory wrapperFactory;

	public AbstractLabelGraph() {
	}

	public WrappedLabelGraph getWrappedGraph() {
		return wrappedGraph;
	}

	public void setWrappedGraph(WrappedLabelGraph wrappedGraph) {
		this.wrappedGraph = wrappedGraph;
	}

	public GraphWrapperFactory getWrapperFactory() {
		return wrapperFactory;
	}

	public void setWrapperFactory(GraphWrapperFactory wrapperFactory) {
		this.wrapperFactory = wrapperFactory;
	}

	@Override
	public CoordinateIterator coordinates() {
		CoordinateIterator cursor = wrappedGraph.coordinates();
		return new MappedLabelCursor(this, cursor);
	}

	@Override
	public int size() {
		return wrappedGraph.size();
	}

	@Override
	public GraphView view() {
		WrappedLabelGraph wrapped = (WrappedLabelGraph) wrappedGraph.view();
		// The view is wrapped again so callers keep working with the same kind of wrapper.
		return (GraphView) wrapperFactory.wrap(wrapped);
	}

	@Override
	public boolean isValid() {
		return wrappedGraph.isValid();
	}

	@Override
	public boolean isClosed() {
		return wrappedGraph.isClosed();
	}

	/**
	 * Forwards all cursor moves unchanged; only current() wraps the element, which must be a
	 * WrappedLabelGraph or the cast fails.
	 */
	static class MappedLabelCursor implements CoordinateIterator {
		CoordinateIterator cursor;

		private final AbstractLabelGraph owner;

		public MappedLabelCursor(AbstractLabelGraph owner, CoordinateIterator iterator) {
			this.owner = owner;
			this.cursor = iterator;
		}

		@Override
		public void advance() {
			this.cursor.advance();
		}

		@Override
		public boolean hasMore() {
			return this.cursor.hasMore();
		}

		@Override
		public void rewind() {
			this.cursor.rewind();
		}

		@Override
		public int index() {
			return this.cursor.index();
		}

		@Override
		public void remove() {
			this.cursor.remove();
		}

		@Override
		public void close() {
			this.cursor.close();
		}

		@Override
		public Object current() {
			WrappedLabelGraph wrapped = (WrappedLabelGraph) this.cursor.current();
			return this.owner.wrapperFactory.wrap(wrapped);
		}
	}
}
