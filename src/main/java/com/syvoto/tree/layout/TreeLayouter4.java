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
	protected PortSide sideOf(Node source) {
		return PortSide.NORTH;
	}

	public boolean isMirrored() {
		return this.mirrored;
	}

	public void setMirrored(boolean value) {
		this.mirrored = value;
	}

	@Override
	protected EdgeRoute layoutNode(Node source, PortSide side) {
		EdgeRoute route = createRoute(source);

		// A leaf only gets its incoming port path.
		if (source.outDegree() == 0) {
			assignPorts(source, side, route);
			return route;
		}

		if (this.mirrored) {
			route.moveY(-route.getMaxY() - SPACING);
		} else {
			route.moveY(-route.getMaxY());
		}

		// delta is the largest gap between each child's ratio point and its current port offset,
		// e.g. start 10, size 40, ratio 0.5 and offset 20 give |10+20-20| = 10. It widens dx as
		// extra room.
		double delta = 0;
		if (this.hasValidRatio()) {
			NodeCursor master = source.successors();
			while (master.ok()) {
				Node n = master.node();
				EdgeRoute er = new EdgeRoute(context, (RoutingStrategy.RoutingResult) secondaryMap
						.getObject(n));

				RoutingStrategy.RoutingResult.Bounds port = er.getBounds();
				delta = Math.max(delta, Math.abs(port.getMinX() + ratio
						* port.getWidth() - er.getConnectorX()));
				master.next();
			}
		}

		Interval yrange = new Interval(-Double.MAX_VALUE, Double.MAX_VALUE, 0);
		Interval dx = new Interval(-Double.MAX_VALUE, Double.MAX_VALUE, delta
				+ SPACING);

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
				RoutingStrategy.RoutingResult.Bounds info = er.getBounds();
				delta = info.getWidth() * ratio + (info.getMinX() - er.getConnectorX());
			}

			er.placeBelow(dx, -delta);

			double h = er.getConnectorY();

			er.addSegment(er.getConnectorX(), 0, er.getConnectorX(), h);

			// The occupied range is widened by spacing before moveAway, so the new child keeps
			// that gap to every earlier child. Its own extent is then added.
			Interval key = yrange.copy(false, false);
			key.extend(SPACING, SPACING, true);
			er.placeRightOf(key, SPACING);
			yrange.add(0, h, er.getConnectorX());
			er.mergeInto(yrange);

			er.updateBounds();
			out.next();
		}

		EdgeRoute route2 = null;
		// Marked nodes always use the MARKED alignment and ignore the configured one.
		if (RoutingStrategy.isSet(source, ROUTING_KEY)) {
			Alignment.MARKED.apply(route, MARGIN, SPACING);
			route2 = route;
		} else {
			this.alignment.apply(route, MARGIN, SPACING);
			route2 = route;
		}
		route2.updateBounds();

		// dx is reused and reset before it serves as the anchor's reference.
		dx = new Interval(-Double.MAX_VALUE, Double.MAX_VALUE, 0);

		// A single anchor instance is shared by every child segment, so all edges meet at one
		// point.
		PortPathFactory.PortAnchor sharedAnchor;
		if (this.mirrored) {
			sharedAnchor = new PortPathFactory.PortAnchor(new Point(0, dx.getValue()));
		} else {
			sharedAnchor = new PortPathFactory.PortAnchor(new Point(0, dx.getValue() - route.getBounds().getHeight() / 2));
		}

		out = source.outEdges((Edge) null);
		while (out.ok()) {
			Edge ce = out.edge();
			EdgeRoute er = getRoute(ce.target());

			PortPathFactory.SegmentBuilder ch = createSegmentBuilder(ce, er);
			ch.addAnchor(sharedAnchor);
			ch.setMode(1);
			ch.addSegment(1);
			ch.build();
			out.next();
		}

		route.addMargin(MARGIN);

		// The range is widened to include the first and last child positions, using the first
		// child's extent.
		if (firstRoute != null) {
			Interval bounds = new Interval(Math
					.min(route.getMinX(), firstRoute.getConnectorX()), Math.max(route
					.getMaxX(), lastRoute.getConnectorX()), firstRoute
					.getConnectorY());
			route.setConnector(bounds);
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

		PortPathFactory.OrientedPathBuilder path = createBuilder(source, group);
		switch (side) {
		case NORTH:
			switch (portLoc.getSide()) {
			case EAST:
				path.turnEast(0, true);
				break;
			case SOUTH:
				path.turnSouth(0, true);
				path.turnWest(0, true);
				break;
			case WEST:
				path.turnWest(0, true);
				break;
			}
			path.endNorth(1);
			break;
		case EAST:
			switch (portLoc.getSide()) {
			case EAST:
				path.turnEast(0, true);
				path.turnNorth(1, true);
				break;
			case SOUTH:
				path.turnSouth(0, true);
				path.turnWest(0, true);
				path.turnNorth(1, true);
				break;
			case WEST:
				path.turnWest(0, true);
				path.turnNorth(1, true);
				break;
			default:
				path.turnNorth(1, true);
				break;
			}
			path.endEast(1);
			break;
		case SOUTH:
			switch (portLoc.getSide()) {
			case NORTH:
				path.turnNorth(0, true);
				path.turnWest(1, true);
				break;
			case EAST:
				path.turnEast(0, true);
				path.turnNorth(0, true);
				path.turnWest(1, true);
				break;
			case SOUTH:
				path.turnSouth(0, true);
				path.turnWest(1, true);
				break;
			default:
				path.turnWest(1, true);
				break;
			}
			path.endSouth(1);
			break;
		case WEST:
			switch (portLoc.getSide()) {
			case NORTH:
				path.turnNorth(0, true);
				break;
			case EAST:
				path.turnEast(0, true);
				path.turnNorth(1, true);
				break;
			case SOUTH:
				path.turnSouth(0, true);
				break;
			}
			path.endWest(1);
			break;
		default:
			break;
		}
		group.updateConnector();
	}
}
