/*
 * Decides which side of a node's box an edge end, or a group of edges, should use. The evidence is
 * point positions, the first bend segment, neighbour boxes and port constraints. Results are
 * PortSide3 values, and the all-sides value built from ALL_SIDES_MASK is returned when no single
 * side is decided. The byte masks taken by computeFreeRectangle, filterNodesBySide and
 * sideFromMask use 1, 2, 4 and 8 for above, below, right and left. dominantSideOfEdges and
 * computeSide tally scores in the order north, south, west, east and return the highest score.
 */
package com.syvoto.routing.orthogonal;

import com.syvoto.layout.core.BoundingBox;
import com.syvoto.layout.core.BoundsCalculator;
import com.syvoto.layout.core.GraphData;
import com.syvoto.layout.core.PortConstraint;
import com.syvoto.layout.core.PortSide3;
import com.syvoto.geom.CoordinateList;
import com.syvoto.geom.Edge;
import com.syvoto.geom.EdgeCursor;
import com.syvoto.geom.EdgeList;
import com.syvoto.geom.EdgeMap2;
import com.syvoto.geom.NodeComparator;
import com.syvoto.geom.Node;
import com.syvoto.geom.NodeCursor;
import com.syvoto.geom.NodeStack;
import com.syvoto.geom.Point;
import com.syvoto.geom.Rectangle;

class PortSideCalculator {

    /**
     * Union of the four side values; PortSide3.fromValue of it is the undecided answer in
     * sideOfPoint, sideOfPointOnNode and sideFromMask.
     */
    private static final byte ALL_SIDES_MASK = (byte) (
            PortSide3.NORTH.getValue() |
            PortSide3.WEST.getValue() |
            PortSide3.EAST.getValue() |
            PortSide3.SOUTH.getValue());

    /**
     * Tests west, east, north and south in that order, so a point beyond a corner, for example
     * left of and above the box, is reported WEST. A point inside the box or on its border gets
     * all sides. The locals width and height hold the right and bottom coordinates, not sizes.
     */
    public static final PortSide3 sideOfPoint(GraphData graphData, Node node, Point point) {
        BoundingBox box = graphData.getLayout(node);
        final double x = box.getX();
        final double y = box.getY();
        final double width = x + box.getWidth();
        final double height = y + box.getHeight();
        if (point.x < x) {
            return PortSide3.WEST;
        } else if (point.x > width) {
            return PortSide3.EAST;
        } else if (point.y < y) {
            return PortSide3.NORTH;
        } else if (point.y > height) {
            return PortSide3.SOUTH;
        } else {
            return PortSide3.fromValue(ALL_SIDES_MASK);
        }
    }

    /**
     * The switch takes the side of point relative to node, but every comparison below uses the box
     * of nodePoint. A case whose tests all fail runs on into the following case labels. When
     * nothing matches, the method reaches the all-sides result.
     */
    public static final PortSide3 sideOfPointOnNode(GraphData graphData,
                                                    Node node,
                                                    Point point,
                                                    Node nodePoint) {
        BoundingBox box = graphData.getLayout(nodePoint);
        final double x = box.getX();
        final double y = box.getY();
        final double width = x + box.getWidth();
        final double height = y + box.getHeight();
        // unresolved cases fall through to the next check
        switch (sideOfPoint(graphData, node, point).getValue()) {
            case 1:
                if (x < point.x && width < point.x) {
                    return PortSide3.WEST;
                } else if (x > point.x && width > point.x) {
                    return PortSide3.EAST;
                } else if (height < point.y) {
                    return PortSide3.NORTH;
                } else if (y > point.y) {
                    return PortSide3.SOUTH;
                }
            case 2:
                if (x < point.x && width < point.x) {
                    return PortSide3.WEST;
                } else if (x > point.x && width > point.x) {
                    return PortSide3.EAST;
                } else if (height < point.y) {
                    return PortSide3.NORTH;
                } else if (y > point.y) {
                    return PortSide3.SOUTH;
                }
            case 8:
                if (y < point.y && height < point.y) {
                    return PortSide3.NORTH;
                } else if (y > point.y && height > point.y) {
                    return PortSide3.SOUTH;
                } else if (width < point.x) {
                    return PortSide3.WEST;
                } else if (x > point.x) {
                    return PortSide3.EAST;
                }
            case 4:
                if (y < point.y && height < point.y) {
                    return PortSide3.NORTH;
                } else if (y > point.y && height > point.y) {
                    return PortSide3.SOUTH;
                } else if (width < point.x) {
                    return PortSide3.WEST;
                } else if (x > point.x) {
                    return PortSide3.EAST;
                }
                break;
            default:
                break;
        }
        return PortSide3.fromValue(ALL_SIDES_MASK);
    }

    /**
     * Builds the gap between node and the union box of nodes on the given side, spanning both
     * extents across it. For example, with side 4, a node right edge at 100 and obstacles starting
     * at x 160, the frame starts at x 100 with width 60. The size is not clamped, so overlapping
     * boxes give a negative width or height. An unknown side returns the Rectangle as constructed.
     */
    public static final Rectangle computeFreeRectangle(GraphData graphData,
                                                       Node node,
                                                       NodeStack nodes,
                                                       byte side) {
        int flag = RoutingConstants.FLAG;
        Rectangle obsBounds =
                BoundsCalculator.calculateBounds(graphData, nodes.cursor());

        Rectangle obstacle = new Rectangle();
        double start;
        double end;
        // 1: area above the node, 2: below it, 8: left of it, 4: right of it
        switch (side) {
            case 1:
                start = Math.min(graphData.getX(node), obsBounds.getX());
                end = obsBounds.getY() + obsBounds.getHeight();
                obstacle.setFrame(start, end,
                        Math.max(graphData.getX(node) + graphData.getWidth(node),
                                obsBounds.getX() + obsBounds.getWidth()) - start,
                        graphData.getY(node) - end);
                if (flag == 0) {
                    return obstacle;
                }
            case 2:
                start = Math.min(graphData.getX(node), obsBounds.getX());
                end = graphData.getY(node) + graphData.getHeight(node);
                obstacle.setFrame(start, end,
                        Math.max(graphData.getX(node) + graphData.getWidth(node),
                                obsBounds.getX() + obsBounds.getWidth()) - start,
                        obsBounds.getY() - end);
                if (flag == 0) {
                    return obstacle;
                }
            case 8:
                start = obsBounds.getX() + obsBounds.getWidth();
                end = Math.min(obsBounds.getY(), graphData.getY(node));
                obstacle.setFrame(start, end,
                        graphData.getX(node) - (obsBounds.getX() + obsBounds.getWidth()),
                        Math.max(graphData.getY(node) + graphData.getHeight(node),
                                obsBounds.getY() + obsBounds.getHeight()) - end);
                if (flag == 0) {
                    return obstacle;
                }
            case 4:
                start = graphData.getX(node) + graphData.getWidth(node);
                end = Math.min(obsBounds.getY(), graphData.getY(node));
                obstacle.setFrame(start, end,
                        obsBounds.getX() - start,
                        Math.max(graphData.getY(node) + graphData.getHeight(node),
                                obsBounds.getY() + obsBounds.getHeight()) - end);
                break;
            default:
                break;
        }
        return obstacle;
    }

    /**
     * Keeps the nodes whose boxes lie wholly on the given side of node with a gap of at least
     * minArcLength. For example, with side 2, a node bottom at 50 and minArcLength 10, a box whose
     * top is at 60 is kept and one at 55 is not. Matches are collected into a new stack.
     */
    public static final NodeStack filterNodesBySide(GraphData graphData,
                                                    Node node,
                                                    NodeStack nodes,
                                                    byte side,
                                                    double minArcLength) {
        int flag = RoutingConstants.FLAG;
        BoundingBox box =  graphData.getLayout(node);
        final double bleft = box.getX();
        final double bup = box.getY();
        final double bright = bleft + box.getWidth();
        final double bdown = bup + box.getHeight();
        NodeStack filteredNodes = new NodeStack();
        NodeCursor it = nodes.cursor();
        while (it.ok()) {
            Node other = it.node();
            BoundingBox obox = graphData.getLayout(other);
            // 1: above the node, 2: below it, 8: left of it, 4: right of it
            switch (side) {
                case 1:
                    if (!(bup - minArcLength >= obox.getY() + obox.getHeight())) {
                        break;
                    }
                    filteredNodes.add(other);
                    if (flag == 0) {
                        break;
                    }
                case 2:
                    if (!(bdown + minArcLength <= obox.getY())) {
                        break;
                    }
                    filteredNodes.add(other);
                    if (flag == 0) {
                        break;
                    }
                case 8:
                    if (!(bleft - minArcLength >= obox.getX() + obox.getWidth())) {
                        break;
                    }
                    filteredNodes.add(other);
                    if (flag == 0) {
                        break;
                    }
                case 4:
                    if (bright + minArcLength <= obox.getX()) {
                        filteredNodes.add(other);
                    }
                    break;
                default:
                    break;
            }
            it.next();
            if (flag != 0) {
                break;
            }
        }
        return filteredNodes;
    }

    /**
     * Requires at least two bends and reads only the first segment. A vertical segment (equal x)
     * gives NORTH when the first bend is above the node's center and SOUTH otherwise. Any other
     * segment gives WEST or EAST by the first bend's x against the center x. A first bend exactly
     * at the center therefore yields SOUTH or EAST.
     */
    public static final PortSide3 sideOfBends(GraphData graphData, Node node, CoordinateList bends) {
        final Point first = (Point) bends.get(0);
        final Point second = (Point) bends.get(1);
        if (first.x == second.x) {
            if (first.y < graphData.getCenterY(node)) {
                return PortSide3.NORTH;
            }
            return PortSide3.SOUTH;
        }
        if (first.x < graphData.getCenterX(node)) {
            return PortSide3.WEST;
        }
        return PortSide3.EAST;
    }

    /**
     * For each edge, takes the box at its source end when isSource is true, otherwise at its
     * target end. One vote goes to each direction in which that box lies wholly outside node, so a
     * diagonal box scores two directions. With no edges, or only overlapping boxes, all scores
     * stay 0 and NORTH is returned.
     */
    public static final PortSide3 dominantSideOfEdges(GraphData graphData,
                                                      Node node,
                                                      EdgeList edges,
                                                      boolean isSource) {
        int flag = RoutingConstants.FLAG;
        BoundingBox box = graphData.getLayout(node);
        final double bleft = box.getX();
        final double bup = box.getY();
        final double bright = bleft + box.getWidth();
        final double bdown = bup + box.getHeight();
        double plus = 1.0;
        double[] side = new double[4];
        EdgeCursor it = edges.cursor();
        while (it.ok()) {
            Edge edge = it.edge();
            BoundingBox box2 =
                    graphData.getLayout((isSource ? edge.source() : edge.target()));
            if (box2.getY() + box2.getHeight() < bup) {
                side[0] += plus;
            }
            if (box2.getY() > bdown) {
                side[1] += plus;
            }
            if (box2.getX() + box2.getWidth() < bleft) {
                side[2] += plus;
            }
            if (box2.getX() > bright) {
                side[3] += plus;
            }
            it.next();
            if (flag != 0) {
                break;
            }
        }
        // The comparisons are strict, so ties keep the earlier side; scores of 2, 2, 0, 1 give
        // NORTH.
        double maxSide = side[0];
        PortSide3 dominantSide = PortSide3.NORTH;
        if (side[1] > maxSide) {
            maxSide = side[1];
            dominantSide = PortSide3.SOUTH;
        }
        if (side[2] > maxSide) {
            maxSide = side[2];
            dominantSide = PortSide3.WEST;
        }
        if (side[3] > maxSide) {
            maxSide = side[3];
            dominantSide = PortSide3.EAST;
        }
        return dominantSide;
    }

    /**
     * Falls back to the first listed constraint when every one is fixed. Returns null when there
     * is no provider for that end, when the edge has no entry, or when the entry is empty. Each
     * element is cast to PortConstraint.
     */
    private static PortConstraint findPortConstraint(Edge edge, boolean isSource, NodeComparator graph) {
        int flag = RoutingConstants.FLAG;
        EdgeMap2 map =
                graph.getDataProvider(isSource ? PortConstraint.SOURCE_KEY : PortConstraint.TARGET_KEY);
        if (map != null && map.getObject(edge) != null) {
            PortConstraint r = null;
            // prefers the first constraint without a fixed position
            for (PortConstraint constraints :
                    (Iterable<PortConstraint>) map.getObject(edge)) {
                if (flag != 0) {
                    return r;
                }
                if (r == null) {
                    r = constraints;
                }
                if (!constraints.isFixed()) {
                    r = constraints;
                    break;
                }
            }
            return r;
        }
        return null;
    }

    /**
     * A constraint allowing every side expresses no preference, so computeSide ignores such
     * constraints.
     */
    private static boolean hasAllSides(PortConstraint pc) {
        return (pc.hasSide(PortSide3.EAST) &&
                pc.hasSide(PortSide3.WEST) &&
                pc.hasSide(PortSide3.NORTH) &&
                pc.hasSide(PortSide3.SOUTH));
    }

    /**
     * Reads the first edge's target-end constraint as node's own preference and adds a vote to
     * each side it names. Each edge then adds votes from its source-end constraint and from the
     * position of its source box relative to node. Finally, 0.5 goes to one pair of opposite sides
     * to settle ties.
     */
    public static final PortSide3 computeSide(GraphData graphData, Node node, EdgeList edges) {
        int flag = RoutingConstants.FLAG;
        BoundingBox box = graphData.getLayout(node);
        final double bleft = box.getX();
        final double bup = box.getY();
        final double bright = bleft + box.getWidth();
        final double bdown = bup + box.getHeight();
        double sidePlus = 1.0;
        double[] side = new double[4];
        PortConstraint pc = findPortConstraint(edges.firstEdge(), false, graphData);

        if (pc != null && !hasAllSides(pc)) {
            if (pc.hasSide(PortSide3.NORTH)) side[0] += sidePlus;
            if (pc.hasSide(PortSide3.SOUTH)) side[1] += sidePlus;
            if (pc.hasSide(PortSide3.WEST)) side[2] += sidePlus;
            if (pc.hasSide(PortSide3.EAST)) side[3] += sidePlus;
        }
        scoring:
        {
            EdgeCursor it = edges.cursor();
            while (it.ok()) {
                Edge edge = it.edge();
                pc = findPortConstraint(edge, true, graphData);
                if (flag != 0) {
                    side[1] += 0.5;
                    break scoring;
                }
                if (pc != null && !hasAllSides(pc)) {
                    // Sides are mirrored, because a source port on SOUTH leaves downward and
                    // reaches node from above; that scores NORTH.
                    if (pc.hasSide(PortSide3.SOUTH)) side[0] += sidePlus;
                    if (pc.hasSide(PortSide3.NORTH)) side[1] += sidePlus;
                    if (pc.hasSide(PortSide3.EAST)) side[2] += sidePlus;
                    if (pc.hasSide(PortSide3.WEST)) side[3] += sidePlus;
                }
                BoundingBox box2 = graphData.getLayout(edge.source());
                if (box2.getY() + box2.getHeight() < bup) {
                    side[0] += sidePlus;
                }
                if (box2.getY() > bdown) {
                    side[1] += sidePlus;
                }
                if (box2.getX() + box2.getWidth() < bleft) {
                    side[2] += sidePlus;
                }
                if (box2.getX() > bright) {
                    side[3] += sidePlus;
                }
                it.next();
                if (flag != 0) {
                    break;
                }
            }
            // slight preference for the axis along which the neighbours are spread
            if (isMoreSpreadVertical(graphData, edges)) {
                side[2] += 0.5;
                side[3] += 0.5;
                if (flag == 0) {
                    break scoring;
                }
            }
            side[0] += 0.5;
            side[1] += 0.5;
        }
        double maxSide = side[0];
        PortSide3 dominantSide = PortSide3.NORTH;
        if (side[1] > maxSide) {
            maxSide = side[1];
            dominantSide = PortSide3.SOUTH;
        }
        if (side[2] > maxSide) {
            maxSide = side[2];
            dominantSide = PortSide3.WEST;
        }
        if (side[3] > maxSide) {
            maxSide = side[3];
            dominantSide = PortSide3.EAST;
        }
        return dominantSide;
    }

    /**
     * Averages the source-node centers, then sums the squared deviations on each axis and returns
     * true when the y sum is larger. For example, sources at (0,0) and (0,100) give a mean of
     * (0,50), varX 0 and varY 5000, so the result is true. Equal spreads return false. An empty
     * list makes the means NaN, the second loop does not run, and false is returned.
     */
    static final boolean isMoreSpreadVertical(GraphData graphData, EdgeList edges) {
        int flag = RoutingConstants.FLAG;
        EdgeCursor it;
        double centerX = 0.0;
        double centerY = 0.0;
        it = edges.cursor();
        averaging:
        {
            while (it.ok()) {
                Edge edge = it.edge();
                centerX += graphData.getCenterX(edge.source());
                centerY += graphData.getCenterY(edge.source());
                it.next();
                if (flag != 0) {
                    break averaging;
                }
            }
            centerX /= (double) edges.size();
            centerY /= (double) edges.size();
        }

        // compare the variances of the source centers in both directions
        double varX = 0.0;
        double varY = 0.0;
        it = edges.cursor();
        while (it.ok()) {
            double difX = centerX - graphData.getCenterX(it.edge().source());
            varX += difX * difX;
            double difY = centerY - graphData.getCenterY(it.edge().source());
            varY += difY * difY;
            it.next();
            if (flag != 0) {
                return false;
            }
        }
        return varY > varX;
    }

    /**
     * Maps a single-direction mask to the opposite side: 1 (above) gives SOUTH, 2 (below) gives
     * NORTH, 4 (right) gives WEST and 8 (left) gives EAST. Combined or unknown masks give all
     * sides.
     */
    public static final PortSide3 sideFromMask(byte side) {
        switch (side) {
            case 1: return PortSide3.SOUTH;
            case 2: return PortSide3.NORTH;
            case 4: return PortSide3.WEST;
            case 8: return PortSide3.EAST;
            default: return PortSide3.fromValue(ALL_SIDES_MASK);
        }
    }

    /**
     * Uses exact double equality with no tolerance; 0.0 equals -0.0 and NaN never equals anything.
     */
    public static final boolean sameX(Point a, Point b) {
        return a.x == b.x;
    }

    public static final boolean sameY(Point a, Point b) {
        return a.y == b.y;
    }

}
