/*
 * Puts a GroupingDelegate in front of a core LayoutHost, defaulting to DefaultForceLayouter when
 * none is given. The core layouter is stored as the delegate's next host, and visitGraph hands the
 * graph first to this host's own next and then to the delegate.
 */
package com.syvoto.layout.force;

import com.syvoto.layout.core.LayoutStage;
import com.syvoto.layout.core.GraphData;
import com.syvoto.layout.core.GroupingDelegate;
import com.syvoto.layout.core.LabelPlacer;
import com.syvoto.layout.core.LayoutHost;

public class CompositeLayouter extends LayoutStage {

	private LayoutHost coreLayouter;
	private GroupingDelegate groupingHelper;

	public CompositeLayouter() {
		this((LayoutHost) null);
	}

	public CompositeLayouter(LayoutHost layouter) {
		super((LayoutHost) null);
		if (layouter == null)
			layouter = new DefaultForceLayouter();

		// The grouping delegate must exist before setCoreLayouter, which stores the core layouter
		// as its next host.
		groupingHelper = new GroupingDelegate((LayoutHost) null);
		setCoreLayouter(layouter);
	}

	@Override
	public void visitGraph(GraphData graph) {
		LayoutHost next = getNext();
		if (next != null) {
			next.visitGraph(graph);
		}

		groupingHelper.visitGraph(graph);
	}

	public LabelPlacer getGrouping() {
		return groupingHelper.getGrouping();
	}

	public void setGrouping(LabelPlacer grouping) {
		groupingHelper.setGrouping(grouping);
	}

	/**
	 * Reads the core layouter from the grouping delegate, so it reflects whatever setCoreLayouter
	 * last set there.
	 */
	public LayoutHost getCoreLayouter() {
		return groupingHelper.getNext();
	}

	public void setCoreLayouter(LayoutHost coreLayouter) {
		groupingHelper.setNext(coreLayouter);
	}
}
