/*
 * Lays out a node's children in one row below the node, moving each child's RoutingResult beside
 * the ones already placed. It then lifts the parent above the highest child and centres it over a
 * reference child or over the children's span. Connector segments are added at a level halfway
 * into the gap. visitNode tags every child with the NORTH side. createContext reads the parent's
 * result from portMap and each child's result from nodeMap.
 */
package com.syvoto.tree.layout;

import com.syvoto.geom.EdgeMap2;
import com.syvoto.geom.Edge;
import com.syvoto.geom.GenericMap;
import com.syvoto.geom.Interval;
import com.syvoto.geom.CoordinateList;
import com.syvoto.geom.Node;
import com.syvoto.layout.core.GraphData;

import java.util.Comparator;

public class LayerLayouter implements LayoutComparable {
	/**
	 * Gap kept between neighbouring children in the row. It is also the distance above the top
	 * where the closing outline starts. Defaults to 30 and the setter rejects negatives.
	 */
	private double margin;

	/**
	 * Vertical gap between the parent's bottom and the highest child top; half of it gives the
	 * connector level y2.
	 */
	private double spacing;

	public LayerLayouter() {
		super();
		this.margin = 30;
		this.spacing = 30;
	}

	public double getSpacing() {
		return spacing;
	}

	/**
	 * Zero is accepted; only negative values throw.
	 */
	public void setSpacing(final double value) {
		if (value < 0) {
			throw new IllegalArgumentException();
		}
		this.spacing = value;
	}

	public double getMargin() {
		return margin;
	}

	public void setMargin(final double value) {
		if (value < 0) {
			throw new IllegalArgumentException();
		}
		this.margin = value;
	}

	/**
	 * Writes the NORTH code as a byte for each direct child only; grandchildren are left
	 * unchanged.
	 */
	@Override
	public void visitNode(final Node n, final GenericMap nodeMap) {
		Edge e = n.firstOutEdge();
		while (e != null) {
			nodeMap.put(e.target(), (byte) (PortSide.NORTH.getValue()));
			e = e.nextOutEdge();
		}
	}

	public Comparator<Object> createComparator() {
		return new EdgeOrderComparator();
	}

	@Override
	public PathVisitor createCallback(
			RoutingStrategy instance, GraphData graph, Node root) {
		return null;
	}

	/**
	 * Delegates to createComparator, so each call returns a new comparator and a subclass override
	 * of createComparator takes effect here.
	 */
	@Override
	public Comparator<Object> getComparator() {
		return createComparator();
	}

	@Override
	public RoutingStrategy.RoutingResult createContext(EdgeMap2 portMap,
			EdgeMap2 nodeMap, GraphData graph, Node n, PortSide side) {
		// arrange children
		RoutingStrategy.RoutingResult result = (RoutingStrategy.RoutingResult) portMap.getObject(n);
		// A leaf returns its result unchanged, with no translation and no outline.
		if (n.outDegree() != 0) {
			Interval xpoints = new Interval(0);
			Interval ypoints = new Interval(0);
			double sp = margin;
			double minY = Double.MAX_VALUE;
			double minH = Double.MAX_VALUE;
			double maxH = -Double.MAX_VALUE;
			Edge c = n.firstOutEdge();
			while (c != null) {
				Node m = c.target();
				CoordinateList points = new CoordinateList();
				graph.getBends(c).clear();
				RoutingStrategy.RoutingResult nc = (RoutingStrategy.RoutingResult) nodeMap.getObject(m);

				nc.translate(0, nc.getInterval(2).distanceTo(xpoints));

				// A copy of the child's border 3 is widened by sp on both sides. The child then
				// moves left by shift minus sp, e.g. shift 50 and sp 30 move it left by 20.
				Interval dx = nc.getInterval(3).copy(false, false);
				dx.extend(sp, sp, false);
				double shift = Math.min(ypoints.distanceTo(dx), nc.getX()
						- ypoints.getEnd());
				nc.translate(-(shift - sp), 0);

				// Everything placed so far is merged into ypoints, so each later child is measured
				// against all earlier ones.
				ypoints.merge(nc.getInterval(1));
				ypoints.merge(new Interval(-Double.MAX_VALUE, 20, nc.getX()));

				// Tracks the highest child top and the horizontal extent of all children, used
				// below to position the parent.
				minY = Math.min(minY, nc.getTop());
				RoutingStrategy.RoutingResult.Bounds bounds = nc.getBounds();
				minH = Math.min(minH, bounds.getMinX());
				maxH = Math.max(maxH, bounds.getMaxX());

				c = c.nextOutEdge();
			}

			// Centres over the reference edge's target if one is found, otherwise over the
			// midpoint of the span, e.g. minH 0 and maxH 200 give d = 100.
			Edge reference = RoutingStrategy.findFirstEdge(result.getNode(), graph);
			double d = 0;
			if (reference != null) {
				d = graph.getCenterX(reference.target());
			} else {
				d = (minH + maxH) * 0.5;
			}

			double dx = d - graph.getCenterX(n);
			double h = result.getBottom();

			// Moves the parent so its bottom sits spacing above minY, e.g. minY 100, bottom 40 and
			// spacing 30 give a vertical shift of 30, leaving the bottom at 70.
			result.translate(dx, minY - h - spacing);

			// h now equals minY - spacing, the parent's new bottom.
			h += minY - h - spacing;

			// The connector level lies midway in the gap between the parent and the children.
			double y2 = minY - spacing * 0.5;
			c = n.firstOutEdge();
			while (c != null) {
				RoutingStrategy.RoutingResult nc = (RoutingStrategy.RoutingResult) nodeMap.getObject(c.target());

				// Two segments leave the child port: one straight up to y2, one to the edge's
				// target x at y2.
				nc.addSegment(nc.getX(), nc.getY(), nc.getX(), y2);
				nc.addConnectorPoint(nc.getX(), y2);

				nc.addSegment(nc.getX(), nc.getY(), graph.getTargetPoint(c).x, y2);
				nc.addConnectorPoint(graph.getTargetPoint(c).x, y2);

				nc.includeBends(graph.getBends(c));
				result.merge(nc);
				c = c.nextOutEdge();
			}

			// Only nodes that have an incoming edge get a closing outline, and sides other than
			// EAST, WEST and SOUTH add nothing.
			if (n.inDegree() > 0)
				switch (side) {
				case EAST:
					result.addConnectorPoint(result.getX(), result.getTop() - getMargin());
					result.addConnectorPoint(result.getRight(), result.getY());
					result.finishConnector();
					break;
				case WEST:
					result.addConnectorPoint(result.getX(), result.getTop() - getMargin());
					result.addConnectorPoint(result.getLeft(), result.getY());
					result.finishConnector();
					break;
				case SOUTH:
					result.addConnectorPoint(result.getX(), result.getTop() - getMargin());
					result.addConnectorPoint(result.getLeft() - getMargin(),
							result.getY());
					result.addConnectorPoint(result.getX(), result.getBottom());
					result.finishConnector();
					break;
				default:
					break;
				}
		}
		return result;
	}

}
