/*
 * Arranges a node's children for a tree router in three steps. arrangeChildren places each child
 * route in turn, pushes it away from those already placed and optionally aligns ports by a ratio.
 * It then applies an alignment, builds every child segment to one shared anchor and applies the
 * orientation. Finally assignPorts adds the path into the node, chosen by the side it is attached
 * on and its port location side.
 */
package com.syvoto.tree.layout;

import com.syvoto.layout.core.PortLocation;
import com.syvoto.geom.Node;
import com.syvoto.geom.EdgeCursor;
import com.syvoto.geom.NodeCursor;
import com.syvoto.geom.Interval;
import com.syvoto.geom.Point;
import com.syvoto.geom.Edge;

public class TreeLayouter4 extends AbstractPathRouter {
	private Alignment alignment;

	/**
	 * A value in [0,1] selects a point on each child's port for alignment; any other value,
	 * including the default -1, turns this off.
	 */
	private double ratio;

	/**
	 * When set, the route is shifted by one extra spacing and the shared anchor sits at dx's end
	 * rather than half the box height below it.
	 */
	private boolean mirrored = false;

	public TreeLayouter4() {
		this(RouterOption.DEFAULT);
	}

	public TreeLayouter4(RouterOption option) {
		this(option, Alignment.DEFAULT);
	}

	public TreeLayouter4(RouterOption option, Alignment alg) {
		super(option);
		this.alignment = alg;
		this.ratio = -1.0;
	}

	public Alignment getAlignment() {
		return this.alignment;
	}

	public void setAlignment(Alignment value) {
		this.alignment = value;
	}

	public double getRatio() {
		return this.ratio;
	}

	public void setRatio(double value) {
		this.ratio = value;
	}

	/**
	 * Children are always attached on the NORTH side, whatever the source.
	 */
	@Override
	protected PortSide sideOfChildren(Node source) {
		return PortSide.NORTH;
	}

	public boolean isMirrored() {
		return this.mirrored;
	}

	public void setMirrored(boolean value) {
		this.mirrored = value;
	}

	@Override
	protected EdgeRoute arrangeChildren(Node source, PortSide side) {
		EdgeRoute route = createRoute(source);

		// A leaf only gets its incoming port path.
		if (source.outDegree() == 0) {
			assignPorts(source, side, route);
			return route;
		}

		if (this.mirrored) {
			route.shift(-route.getOffset() - spacing);
		} else {
			route.shift(-route.getOffset());
		}

		// delta is the largest gap between each child's ratio point and its current port offset,
		// e.g. start 10, size 40, ratio 0.5 and offset 20 give |10+20-20| = 10. It widens dx as
		// extra room.
		double delta = 0;
		if (this.hasValidRatio()) {
			NodeCursor master = source.successors();
			while (master.ok()) {
				Node n = master.node();
				EdgeRoute er = new EdgeRoute(layoutSettings, (RoutingStrategy.RoutingResult) resultMap
						.get(n));

				RoutingStrategy.RoutingResult.PortInfo port = er.getPortInfo();
				delta = Math.max(delta, Math.abs(port.getStart() + ratio
						* port.getSize() - er.getPortOffset()));
				master.next();
			}
		}

		Interval yrange = new Interval(-Double.MAX_VALUE, Double.MAX_VALUE, 0);
		Interval dx = new Interval(-Double.MAX_VALUE, Double.MAX_VALUE, delta
				+ spacing);

		EdgeRoute firstRoute = null, lastRoute = null;
		EdgeCursor out = source.outEdges((Edge) null);
		while (out.ok()) {
			Edge ce = out.edge();
			EdgeRoute er = getRoute(ce.target());

			if (firstRoute == null)
				firstRoute = er;
			lastRoute = er;

			// delta is recomputed per child with its sign kept, and the child is placed offset by
			// -delta.
			delta = 0;
			if (this.hasValidRatio()) {
				RoutingStrategy.RoutingResult.PortInfo info = er.getPortInfo();
				delta = info.getSize() * ratio + (info.getStart() - er.getPortOffset());
			}

			er.place(dx, -delta);

			double h = er.getExtent();

			er.getBorder(3).cover(0, h, er.getPosition());

			// The occupied range is widened by spacing before moveAway, so the new child keeps
			// that gap to every earlier child. Its own extent is then added.
			Interval key = yrange.copy(false, false);
			key.extend(spacing, spacing, true);
			er.moveAway(key, spacing);
			yrange.add(0, h, er.getPosition());
			er.mergeInto(yrange);

			er.update();
			out.next();
		}

		EdgeRoute route2 = null;
		// Marked nodes always use the MARKED alignment and ignore the configured one.
		if (RoutingStrategy.isSet(source, markKey)) {
			Alignment.MARKED.apply(route, orientation, spacing);
			route2 = route;
		} else {
			this.alignment.apply(route, orientation, spacing);
			route2 = route;
		}
		route2.update();

		// dx is reused and reset before it serves as the anchor's reference.
		dx.set(-Double.MAX_VALUE, Double.MAX_VALUE, 0);

		// A single anchor instance is shared by every child segment, so all edges meet at one
		// point.
		EdgeRouting.PortAnchor sharedAnchor;
		if (this.mirrored) {
			sharedAnchor = new EdgeRouting.PortAnchor(new Point(0, dx.getEnd()));
		} else {
			sharedAnchor = new EdgeRouting.PortAnchor(new Point(0, dx.getEnd() - route.getBox().getHeight() / 2));
		}

		out = source.outEdges((Edge) null);
		while (out.ok()) {
			Edge ce = out.edge();
			EdgeRoute er = getRoute(ce.target());

			EdgeRouting.SegmentBuilder ch = createSegment(ce, er);
			ch.setAnchor(sharedAnchor);
			ch.setSourceMode(1);
			ch.setTargetMode(0);
			ch.build();
			out.next();
		}

		route.applyOrientation(orientation);

		// The range is widened to include the first and last child positions, using the first
		// child's extent.
		if (firstRoute != null) {
			Interval bounds = new Interval(Math
					.min(route.getMin(), firstRoute.getPosition()), Math.max(route
					.getMax(), lastRoute.getPosition()), firstRoute
					.getExtent());
			route.setRange(bounds);
		}
		assignPorts(source, side, route);
		return route;
	}

	/**
	 * Both bounds are inclusive, so 0 and 1 count as valid.
	 */
	private boolean hasValidRatio() {
		return ratio >= 0 && ratio <= 1;
	}

	/**
	 * Nodes with no incoming edge get no path. Otherwise turns are added by the pairing of side
	 * and port location, e.g. EAST with SOUTH adds south, west and north, then ends east. Unlisted
	 * pairings add nothing before the end call, and commit always runs.
	 */
	private void assignPorts(Node source, PortSide side, EdgeRoute group) {
		if (source.firstInEdge() == null) {
			return;
		}

		PortLocation portLoc = getPortLocation(source);

		EdgeRouting.OrientedPathBuilder path = createPath(source, group);
		switch (side) {
		case NORTH:
			switch (portLoc.getSide()) {
			case EAST:
				path.addEast(0, true);
				break;
			case SOUTH:
				path.addSouth(0, true);
				path.addWest(0, true);
				break;
			case WEST:
				path.addWest(0, true);
				break;
			}
			path.endNorth(1);
			break;
		case EAST:
			switch (portLoc.getSide()) {
			case EAST:
				path.addEast(0, true);
				path.addNorth(1, true);
				break;
			case SOUTH:
				path.addSouth(0, true);
				path.addWest(0, true);
				path.addNorth(1, true);
				break;
			case WEST:
				path.addWest(0, true);
				path.addNorth(1, true);
				break;
			default:
				path.addNorth(1, true);
				break;
			}
			path.endEast(1);
			break;
		case SOUTH:
			switch (portLoc.getSide()) {
			case NORTH:
				path.addNorth(0, true);
				path.addWest(1, true);
				break;
			case EAST:
				path.addEast(0, true);
				path.addNorth(0, true);
				path.addWest(1, true);
				break;
			case SOUTH:
				path.addSouth(0, true);
				path.addWest(1, true);
				break;
			default:
				path.addWest(1, true);
				break;
			}
			path.endSouth(1);
			break;
		case WEST:
			switch (portLoc.getSide()) {
			case NORTH:
				path.addNorth(0, true);
				break;
			case EAST:
				path.addEast(0, true);
				path.addNorth(1, true);
				break;
			case SOUTH:
				path.addSouth(0, true);
				break;
			}
			path.endWest(1);
			break;
		default:
			break;
		}
		group.commit();
	}
}
