/*
 * Routes the child edges of a tree node, giving each child the east or west side in turn and, when
 * leftRight is set, the north side to the last child. placeLabels picks a side for every child and
 * stores the route from getPortRoute in the given map. The inherited graphData field is set only
 * during that call, and placeNodeLabels reads it, so placeNodeLabels only works while placeLabels
 * is running. placeNodeLabels stacks the child routes against shared top, bottom, left and right
 * intervals, then adds the bends to the parent's port through applySide.
 */
package com.syvoto.tree.layout;

import com.syvoto.layout.core.BoundingBox;
import com.syvoto.layout.core.GraphData;
import com.syvoto.layout.core.PortLocation;
import com.syvoto.tree.layout.PortPathFactory.OrientedPathBuilder;
import com.syvoto.tree.layout.PortPathFactory.SegmentBuilder;
import com.syvoto.geom.DataProvider;
import com.syvoto.geom.Edge;
import com.syvoto.geom.EdgeCursor;
import com.syvoto.geom.EdgeMap2;
import com.syvoto.geom.GenericMap;
import com.syvoto.geom.Interval;
import com.syvoto.geom.Node;
import com.syvoto.geom.Point;
import com.syvoto.geom.TypedKey;

import java.util.Comparator;

/**
 * {@link AbstractPathRouter} that places the children of a node alternately on both sides
 * and can put the last child on the {@link PortSide#NORTH} side.
 */
public class LeftRightLabelPlacer extends AbstractPathRouter {
	/**
	 * When true, the last child of a node goes to the north side and does not take part in the
	 * east/west alternation, both in placeLabels and in placeNodeLabels.
	 */
	private boolean leftRight = true;
	/**
	 * Gap added on both sides of the intervals that child routes are placed beside or aligned
	 * against; must be non-negative.
	 */
	private double labelDistance = 20;
	/**
	 * Clearance passed to alignTo and subtracted from the north child's extent; must be
	 * non-negative.
	 */
	private double labelOffset = 20;

	/**
	 * Key for {@link Boolean} values that choose, for each child node, the side on which it
	 * is placed.
	 */
	public static final TypedKey<Boolean> LEFT_RIGHT_KEY = new TypedKey<Boolean>(
			LeftRightLabelPlacer.class, "LeftRightDpKey");

	public LeftRightLabelPlacer() {
		this(RouterOption.DEFAULT);
	}

	public LeftRightLabelPlacer(RouterOption orientation) {
		super(orientation);
	}

	public double getLabelDistance() {
		return this.labelDistance;
	}

	public void setLabelDistance(double dist) {
		if (dist < 0) {
			throw new IllegalArgumentException();
		}
		this.labelDistance = dist;
	}

	public double getLabelOffset() {
		return this.labelOffset;
	}

	public void setLabelOffset(double offset) {
		if (offset < 0) {
			throw new IllegalArgumentException();
		}
		this.labelOffset = offset;
	}

	@Override
	public void setDistance(double d) {
		// One distance drives all three spacings, and a negative value makes the label setters
		// throw.
		super.setDistance(d);
		this.setLabelDistance(d);
		this.setLabelOffset(d);
	}

	@Override
	public void visitNode(Node root, GenericMap labelMap) {
		// graphData is shared with placeNodeLabels through the inherited field, and the finally
		// block clears it even when routing throws.
		graphData = (GraphData) root.getGraph();
		try {
			int edgeCount = root.outDegree();

			int lastIndex = edgeCount - 1;
			boolean leftSide = true;
			int i = 0;
			EdgeMap2 direction = graphData.getDataProvider(LEFT_RIGHT_KEY);
			for (Edge edge = root.firstOutEdge(); edge != null; edge = edge.nextOutEdge(), ++i) {
				final Node child = edge.target();

				// When a LEFT_RIGHT_KEY map exists, its value replaces the toggled flag for every
				// child, so the alternation only applies when no map is present.
				if (null != direction) {
					leftSide = direction.asBoolean(child);
				}

				byte side;
				// With three children, no map and leftRight true, the sides are EAST, WEST, NORTH;
				// with leftRight false they are EAST, WEST, EAST.
				if (leftRight && i == lastIndex) {
					side = (byte) PortSide.NORTH.getValue();
				} else if (leftSide) {
					side = (byte) PortSide.EAST.getValue();
				} else {
					side = (byte) PortSide.WEST.getValue();
				}
				leftSide = !leftSide;
				labelMap.put(child, side);
			}
		} finally {
			graphData = null;
		}
	}

	@Override
	protected PortSide sideOf(Node node) {
		// Sides are chosen per child in placeLabels, so this inherited per-node lookup is not
		// supported here.
		throw new IllegalStateException("Should not be called");
	}

	@Override
	protected EdgeRoute layoutNode(Node parent, PortSide side) {
		EdgeRoute edgeRoute = createRoute(parent);
		EdgeRoute topRoute = createRoute(parent);

		// A leaf has no child routes, but applySide still adds the bends that lead to its own
		// port.
		if (parent.outDegree() == 0) {
			applySide(parent, side, edgeRoute);
			return edgeRoute;
		}

		final Edge firstEdge = parent.firstOutEdge();
		if (firstEdge == null) {
			return edgeRoute;
		}

		double maxY = Double.NEGATIVE_INFINITY;
		double minY = Double.POSITIVE_INFINITY;
		double minX = Double.POSITIVE_INFINITY;
		double maxX = Double.NEGATIVE_INFINITY;

		final EdgeMap2 direction = graphData.getDataProvider(LEFT_RIGHT_KEY);

		// bounds of the points of all edges
		Point targetPos;
		// Only minY, minX and maxX come from the edge points; maxY is collected from the child
		// extents in the loop below.
		for (Edge e = firstEdge; e != null; e = e.nextOutEdge()) {
			targetPos = pointOf(e);
			if (minY > targetPos.getY()) {
				minY = targetPos.getY();
			}
			if (minX > targetPos.getX()) {
				minX = targetPos.getX();
			}
			if (maxX < targetPos.getX()) {
				maxX = targetPos.getX();
			}
		}

		// Top and bottom start at the route length, and each placed child is passed to adjust
		// against one of them, so later children are aligned clear of earlier ones; left and right
		// hold the x bounds.
		Interval top = new Interval(-Double.MAX_VALUE, Double.MAX_VALUE, topRoute
				.getMaxY());
		Interval bottom = new Interval(-Double.MAX_VALUE, Double.MAX_VALUE, topRoute
				.getMaxY());
		Interval left = new Interval(-Double.MAX_VALUE, Double.MAX_VALUE, minX);
		Interval right = new Interval(-Double.MAX_VALUE, Double.MAX_VALUE, maxX);

		boolean placeInDown = true;
		final int edgeCount = parent.outDegree();
		final int lastIndex = edgeCount - 1;

		int i = 0;
		for (EdgeCursor c = parent.outEdges((Edge) null); c.ok(); c.next(), ++i) {
			Edge e = c.edge();
			Node child = e.target();
			if (null != direction) {
				placeInDown = direction.asBoolean(child);
			}
			final EdgeRoute edgeRoute1 = getRoute(child);

			if (leftRight && i == lastIndex) {
				// The north child is shifted so that its anchor sits at the x of its edge point.
				edgeRoute1
						.setX(pointOf(e).getX()
								- (edgeRoute1.getConnectorX() - edgeRoute1.getMinX()));

				Interval collision = bottom.copy(false, false);
				collision.extend(labelDistance, labelDistance, true);
				Interval bBox = top.copy(false, false);
				bBox.extend(labelDistance, labelDistance, true);
				// Its extent is the smaller north distance to the top and bottom intervals, each
				// widened by labelDistance, minus labelOffset.
				edgeRoute1.setY(Math.min(edgeRoute1.distanceTo((byte) PortSide.NORTH
						.getValue(), bBox), edgeRoute1.distanceTo((byte) PortSide.NORTH
						.getValue(), collision))
						- labelOffset);
				SegmentBuilder builder = createSegmentBuilder(e, edgeRoute1);
				edgeRoute1.updateBounds();
				builder.build();

			} else if (placeInDown) {
				// Placed beyond left with a gap of labelDistance and aligned to top widened by
				// labelDistance; top then goes to adjust so the next child on this side is placed
				// past this one.
				edgeRoute1.placeLeftOf(left, this.labelDistance);
				SegmentBuilder builder = createSegmentBuilder(e, edgeRoute1);
				builder.setMode(0);
				edgeRoute1.updateBounds();

				Interval collision = top.copy(false, false);
				collision.extend(this.labelDistance, this.labelDistance, true);

				edgeRoute1.placeBelow(collision, labelOffset);
				builder.build();
				edgeRoute1.extend(top);
				// The toggle only matters when there is no LEFT_RIGHT_KEY map, because the map
				// overwrites it for the next child.
				placeInDown = !placeInDown;

			} else {
				// Mirror of the branch above, using right and bottom, and calling setAxis(0) on
				// the builder in place of setMode(0).
				edgeRoute1.placeRightOf(right, this.labelDistance);
				SegmentBuilder builder = createSegmentBuilder(e, edgeRoute1);
				builder.setMode(0);
				edgeRoute1.updateBounds();

				Interval collision = bottom.copy(false, false);
				collision.extend(this.labelDistance, this.labelDistance, true);
				edgeRoute1.placeBelow(collision, labelOffset);
				builder.build();
				edgeRoute1.extend(bottom);
				placeInDown = !placeInDown;
			}
			// maxY grows with every child's extent, so the final height runs from the lowest edge
			// point to the farthest child.
			maxY = Math.max(maxY, edgeRoute1.getMaxY());
			edgeRoute.addChild(edgeRoute1);

		}
		// For edge points with x from 10 to 50, minY 5 and a largest extent of 40, the bounds are
		// x 10, y 5, width 40, height 35.
		edgeRoute.addSegment(minX, minY, maxX, maxY);
		applySide(parent, side, edgeRoute);
		return edgeRoute;
	}

	private void applySide(Node parent, PortSide side, EdgeRoute edgeRoute) {
		// A node without a parent has no incoming port, so no connecting bends are added.
		if (null == parent.firstInEdge()) {
			// we're done if we're in the root...
			return;
		}

		PortLocation location = getPortLocation(parent);

		OrientedPathBuilder builder = createBuilder(parent, edgeRoute);

		// The bends depend on the requested side together with the side of the parent's port;
		// pairs that are not listed add no bends, but the route is still finished.
		switch (side) {
		case NORTH:
			switch (location.getSide()) {
			case EAST:
				builder.turnEast(0, true);
				break;
			case SOUTH:
				builder.turnSouth(0, true);
				builder.turnEast(0, true);
				break;
			case WEST:
				builder.turnWest(0, true);
				break;
			default:
				break;
			}
			break;
		case EAST:
			switch (location.getSide()) {
			case NORTH:
				builder.turnNorth(0, true);
				break;
			case SOUTH:
				builder.turnSouth(0, true);
				break;
			case WEST:
				builder.turnWest(0, true);
				builder.turnNorth(1, true);
				break;
			default:
				break;
			}
			break;
		case SOUTH:
			switch (location.getSide()) {
			case NORTH:
				builder.turnNorth(0, true);
				builder.turnWest(1, true);
				break;
			case SOUTH:
				builder.turnSouth(0, true);
				builder.turnEast(1, true);
				break;
			case WEST:
				builder.turnWest(1, true);
				break;
			default:
				builder.turnEast(1, true);
				break;
			}
			break;
		case WEST:
			switch (location.getSide()) {
			case NORTH:
				builder.turnNorth(0, true);
				break;
			case EAST:
				builder.turnEast(0, true);
				builder.turnNorth(0, true);
				break;
			case SOUTH:
				builder.turnSouth(0, true);
				break;
			default:
				break;
			}
			break;
		default:
			break;
		}
		edgeRoute.updateConnector();
	}

	/**
	 * Returns whether the last child is placed on the north side instead of taking part in
	 * the alternating placement.
	 */
	public boolean isLeftRight() {
		return this.leftRight;
	}

	/**
	 * Determines whether the last child is placed on the north side instead of taking part in
	 * the alternating placement.
	 */
	public void setLeftRight(boolean leftRight) {
		this.leftRight = leftRight;
	}

	@Override
	public Comparator<Object> getComparator() {
		return new DirectionComparator(this);
	}

	/**
	 * Creates a data provider that tells for a node whether it lies on the positive side of
	 * the layout direction of the router that the given provider holds for its parent.
	 */
	public static final EdgeMap2 createDirectionFilter(EdgeMap2 layout) {
		return new DirectionFilter(layout);
	}

	private static final class DirectionFilter extends DataProvider {
		private EdgeMap2 layout;

		public DirectionFilter(EdgeMap2 layout) {
			this.layout = layout;
		}

		@Override
		public boolean asBoolean(final Object entry) {
			Node child = (Node) entry;
			// The reference node is the child's parent, and the vector runs from it to the child.
			Node root = child.firstInEdge().source();
			GraphData graphData = (GraphData) child.getGraph();

			BoundingBox childBox = graphData.getLayout(child);
			BoundingBox rootBox = graphData.getLayout(root);

			Point direction = new Point(childBox.getX() - rootBox.getX(), childBox.getY()
					- rootBox.getY());
			Object obj = this.layout.getObject(root);
			// The result is true only when projecting onto the layout of the router stored for
			// that node gives a positive x; any other stored object gives false.
			if (obj instanceof AbstractPathRouter) {
				return AbstractPathRouter.project(
						((AbstractPathRouter) obj).getLayout(), direction).getX() > 0.0;
			}
			return false;
		}

	}

	private static final class DirectionComparator implements Comparator<Object> {
		private final LeftRightLabelPlacer owner;

		public DirectionComparator(LeftRightLabelPlacer owner) {
			this.owner = owner;
		}

		@Override
		public final int compare(Object edge1, Object edge2) {
			Node child1 = ((Edge) edge1).target();
			Node child2 = ((Edge) edge2).target();
			GraphData graph = (GraphData) child1.getGraph();

			// The vector runs from the center of child1 to the center of child2.
			Point direction = new Point(graph.getCenterX(child2)
					- graph.getCenterX(child1), graph.getCenterY(child2)
					- graph.getCenterY(child1));

			// If the projected y is positive, edge1 sorts before edge2; if it is zero, the two
			// edges count as equal.
			final Point test = AbstractPathRouter.project(this.owner.context, direction);
			if (test.getY() == 0.0) {
				return 0;
			}
			return test.getY() > 0.0 ? -1 : 1;
		}

	}

}
