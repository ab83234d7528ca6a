/*
 * Configures the inherited layouter for grid placement: the constructor installs a range, a grid
 * routing policy, a port constraint and a placement callback, then sets the aspect ratio to 1.0
 * and the grid size to 20. Both setters validate their argument and then push the value into
 * whichever of those components are present, checking each by type, so a component of another type
 * does not receive the value.
 */
package com.syvoto.layout.labeling;

import com.syvoto.routing.orthogonal.ChannelEdgeRouter;
import com.syvoto.layout.core.PortList;
import com.syvoto.layout.core.LabelSpacing;


/**
 * Layouter that works on a grid of a given size and aims at a given aspect ratio.
 */
public class GridSnapSettings extends PortList {
	public GridSnapSettings() {
		add(new Range(0, Integer.MAX_VALUE));
		GridRouting routing = new GridRouting();
		routing.setEnabled(true);
		routing.setMode(GroupLayoutStyle.NORMAL_TREE);
		setRoutingPolicy(routing);
		// The setters below run last because they configure the components through instanceof
		// checks on the current routing policy, port constraint and placement.
		add(new Constraint((ChannelEdgeRouter) null));
		add(new PortList.Callback((LabelSpacing) null));

		setAspectRatio(1.0);
		setGridSize(20);
	}

	/**
	 * Returns the size of the grid.
	 * @return the current grid size
	 */
	public int getGridSize() {
		return gridSize;
	}

	/**
	 * Specifies the size of the grid and passes it on to the routing policy, the port
	 * constraint and the placement.
	 * @param gridSize the grid size; must be at least <code>1</code>
	 * @throws IllegalArgumentException if <code>gridSize</code> is smaller than <code>1</code>
	 */
	public void setGridSize(final int gridSize) {
		try {
			// check arguments
			if (gridSize < 1) {
				throw new IllegalArgumentException(
						"Illegal value for grid size: " + gridSize);
			}
		}
		catch (final IllegalArgumentException e) {
			throw e;
		}

		// The value is stored before the components are updated; with the default of 20 the grid
		// routing gets cell size 20, and the port constraint span gets spacing 40 and grid spacing
		// 20.
		this.gridSize = gridSize;

		if (getRoutingPolicy() instanceof GridRouting) {
			((GridRouting) getRoutingPolicy()).setCellSize(gridSize);
		}
		if (getPortConstraint() instanceof PortList.Constraint) {
			final PortList.Constraint prov = (PortList.Constraint) getPortConstraint();
			prov.getSpan().setSpacing(2 * gridSize);
			prov.getSpan().setGridSpacing(gridSize);
		}

		final PortList.Holder placement = getPlacement();
		try {
			// A Binding placement gets a new GridInfo at offset 0, 0 on every call and, with
			// LabelLayoutGraph.enabled unset, the method returns there, so the Callback branch is
			// reached only for other placements.
			if (placement instanceof PortList.Binding) {
				((PortList.Binding) placement).getTarget().add(new GridInfo(0.0, 0.0, gridSize));
				if (!LabelLayoutGraph.enabled) {
					return;
				}
			}
			if (placement instanceof PortList.Callback) {
				((PortList.Callback) placement).setScale(0.125);
			}
		}
		catch (final IllegalArgumentException e) {
			throw e;
		}
	}

	/**
	 * Returns the targeted aspect ratio of the entire drawing.
	 * @return the aspect ratio
	 */
	public double getAspectRatio() {
		return aspectRatio;
	}

	/**
	 * Sets the targeted aspect ratio of the entire drawing.
	 * @param aspectRatio the ratio of width to height: <code>width&nbsp;:&nbsp;height</code>. Must
	 * be greater than zero.
	 * @throws IllegalArgumentException if <code>aspectRatio</code> is smaller than or equal to zero
	 */
	public void setAspectRatio(final double aspectRatio) {
		try {
			if (aspectRatio <= 0.0) {
				throw new IllegalArgumentException(
						"Aspect ratio must be greater than zero: " + aspectRatio);
			}
		}
		catch (final IllegalArgumentException e) {
			throw e;
		}

		// The ratio becomes a preferred width-by-height dimension with a height of 1, so 1.5
		// yields 1.5 by 1.0.
		this.aspectRatio = aspectRatio;
		if (getPortConstraint() instanceof PortList.Constraint) {
			((PortList.Constraint) getPortConstraint()).getSpan()
					.setPreferredRatio(new com.syvoto.geom.PortConstraint(aspectRatio, 1.0));
		}
		try {
			if (getPlacement() instanceof PortList.Callback) {
				((PortList.Callback) getPlacement()).setScale(0.125);
			}
		}
		catch (final IllegalArgumentException e) {
			throw e;
		}
	}

	/**
	 * Last values accepted by the setters; package-private, so other classes of this package can
	 * read them directly.
	 */
	int gridSize;
	double aspectRatio;
	int gridOffsetX;
	int gridOffsetY;
}
