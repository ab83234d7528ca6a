/*
 * Sweep state that never reports itself done and always has more events, answers every count with
 * zero and priority and side with one, and puts no node on an edge. Only isInside has real
 * content: it delegates to the context last passed to handleEvent, so calling it before
 * handleEvent dereferences a null context.
 */
package com.syvoto.layout.labeling;

import com.syvoto.geom.Node;

class NullCostModel implements SweepState {
	private LabelLayoutContext context;

	@Override
	public boolean hasMoreEvents() {
		return true;
	}

	@Override
	public void handleEvent(LabelLayoutContext node) {
		this.context = node;
	}

	@Override
	public boolean isInside(Node node) {
		return context.containsNode(node);
	}

	@Override
	public int countAbove(Node node) {
		return 0;
	}

	@Override
	public int countLeft(Node node) {
		return 0;
	}

	@Override
	public int countRight(Node node) {
		return 0;
	}

	@Override
	public int countBelow(Node node) {
		return 0;
	}

	@Override
	public boolean isOnEdge(Node node) {
		return false;
	}

	@Override
	public double getPriority() {
		return 1;
	}

	@Override
	public int getSide() {
		return 1;
	}

	@Override
	public void advance() {

	}

	@Override
	public boolean isDone() {
		return false;
	}
}
