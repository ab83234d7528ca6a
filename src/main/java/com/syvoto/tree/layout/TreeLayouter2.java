/*
 * Lays out a rooted tree one node at a time. For a node, `layoutAt` takes the routing results of
 * its child subtrees, fetched through `getNodeCell`, and places them side by side against a
 * reference line at coordinate 0. It then shifts the parent's result relative to them according to
 * the alignment and, for FORK style, moves the parent further out to make room for a bus. Finally
 * it writes bend points into the inherited graph data for each parent-to-child edge and a
 * connector for the node's incoming edge. The direction chooses between two mirrored branches:
 * horizontal directions stack parent and children along y, vertical ones along x. Since child
 * results are read rather than computed here, a node's children must already have results when the
 * node is laid out.
 */
package com.syvoto.tree.layout;

import com.syvoto.tree.layout.ComparatorProvider;
import com.syvoto.geom.Edge;
import com.syvoto.geom.IntMath;
import com.syvoto.geom.Interval;
import com.syvoto.geom.Node;
import com.syvoto.geom.NodeCursor;
import com.syvoto.geom.Point;
import com.syvoto.layout.core.BendList;
import com.syvoto.layout.core.BoundingBox;
import com.syvoto.layout.core.GraphData;
import com.syvoto.layout.core.PortLocation;
import com.syvoto.layout.core.PortSide2;

import java.util.Comparator;

/**
 * Layout settings are held in mutable fields and read on every `layoutAt` call, so changing them
 * between calls changes the following layouts. The two comparators order edges by the coordinate
 * along which siblings are spread in the current direction.
 */
public class TreeLayouter2
extends AbstractLayouter
implements LayoutComparable,
ComparatorProvider {
    private static final int SIDE_TOP = 0;
    private static final int SIDE_RIGHT = 1;
    private static final int SIDE_BOTTOM = 2;
    private static final int SIDE_LEFT = 3;
    /**
     * Gap between a parent's result and the children's reference line in horizontal directions,
     * and the gap between siblings along y in vertical ones; `placeEdgeEndpoints` also derives its
     * horizontal split and stub lengths from it. Never negative, because the setter rejects
     * negatives.
     */
    private double nodeSpacing;
    /**
     * Gap between siblings along x in horizontal directions, and the gap between parent and
     * children along x in vertical ones; `placeEdgeEndpoints` also derives its vertical split and
     * stub lengths from it. Never negative.
     */
    private double layerSpacing;
    /**
     * The next four values only size the FORK bus in `layoutAt`: the sloped middle part spans
     * `max(width * edgeFactor, minGap)`, and `subtreeSeparation` and `bendSpacing` are added
     * around it.
     */
    private double subtreeSeparation;
    private double bendSpacing;
    private double edgeFactor;
    private double minGap;
    /**
     * Only a value in [0, 1] turns on scaled child alignment (see `isScaleValid`). The initial -1
     * leaves it off until `setScaleFactor` is called.
     */
    private double scaleFactor = -1.0d;
    /**
     * These three initial values never survive construction: every constructor chains to the
     * nine-argument one, which sets all three through the setters.
     */
    private TreeEdgeDirection direction = TreeEdgeDirection.HORIZONTAL_DOWNWARD;
    private Alignment alignment = Alignment.LEADING;
    private TreeEdgeStyle routingStyle = TreeEdgeStyle.FORK;

    /**
     * Horizontal downward layout, centered parents, FORK edges and 40 for both spacings; the four
     * FORK bus parameters are zero.
     */
    public TreeLayouter2() {
        this(TreeEdgeDirection.HORIZONTAL_DOWNWARD, Alignment.CENTER, TreeEdgeStyle.FORK, 40.0d, 40.0d);
    }

    public TreeLayouter2(TreeEdgeDirection direction, double nodeSpacing, double layerSpacing) {
        this(direction, Alignment.CENTER, TreeEdgeStyle.FORK, nodeSpacing, layerSpacing);
    }

    public TreeLayouter2(TreeEdgeDirection direction, Alignment alignment, double nodeSpacing, double layerSpacing) {
        this(direction, alignment, TreeEdgeStyle.FORK, nodeSpacing, layerSpacing);
    }

    public TreeLayouter2(TreeEdgeDirection direction, Alignment alignment, TreeEdgeStyle routingStyle, double nodeSpacing, double layerSpacing) {
        this(direction, alignment, routingStyle, nodeSpacing, layerSpacing, 0.0d, 0.0d, 0.0d, 0.0d);
    }

    /**
     * Every value goes through its setter. An unlisted enum constant or a negative spacing or
     * separation throws `IllegalArgumentException` here, and a null enum makes the setter's switch
     * throw `NullPointerException`.
     */
    public TreeLayouter2(TreeEdgeDirection direction, Alignment alignment, TreeEdgeStyle routingStyle, double nodeSpacing, double layerSpacing, double subtreeSeparation, double bendSpacing, double edgeFactor, double minGap) {
        this.setDirection(direction);
        this.setAlignment(alignment);
        this.setRoutingStyle(routingStyle);
        this.setNodeSpacing(nodeSpacing);
        this.setLayerSpacing(layerSpacing);
        this.setSubtreeSeparation(subtreeSeparation);
        this.setBendSpacing(bendSpacing);
        this.setEdgeFactor(edgeFactor);
        this.setMinGap(minGap);
    }

    /**
     * Bounds are inclusive, so 0 and 1 both enable scaling while the default -1 does not.
     */
    private boolean isScaleValid() {
        return this.scaleFactor >= 0.0d && this.scaleFactor <= 1.0d;
    }

    /**
     * Builds the routing result for `node` from its children's results and returns it. A leaf
     * returns its own port cell unchanged apart from the incoming-edge connector. Otherwise the
     * children are placed one by one in out-edge order, and the parent's result is shifted by the
     * alignment rule. With FORK style the parent is also pushed further out to fit the bus. The
     * children's merged result is folded into the parent's, and each outgoing edge is routed.
     * `connectionSide` only affects the connector built for the node's first incoming edge.
     */
    @Override
    protected RoutingStrategy.RoutingResult layoutAt(Node node, PortSide connectionSide) {
        BoundingBox nodeBox = this.graph.getLayout(node);
        RoutingStrategy.RoutingResult nodeResult;
        if (node.degree() == 0) {
            nodeResult = this.getPortCell(node);
        } else {
            RoutingStrategy.RoutingResult result = null;
            nodeResult = this.getPortCell(node);
            double min = 0.0d;
            double max = 0.0d;
            // Index of the single middle child for an odd degree, or of the first of the two
            // middle children for an even degree. For example, degree 3 gives 1 and degree 4 gives
            // 1, so children 1 and 2 are averaged.
            int centerIndex = node.degree() % 2 == 1 ? (node.degree() - 1) / 2 : node.degree() / 2 - 1;
            boolean evenCount = node.degree() % 2 == 0;
            if (this.isHorizontal()) {
                boolean downward = this.direction == TreeEdgeDirection.HORIZONTAL_DOWNWARD;
                // Reference line spanning the whole range at value 0. The children are pushed
                // against it from one side and the parent from the other, so the
                // parent-to-children gap is measured from this line.
                Interval interval = new Interval(-Double.MAX_VALUE, Double.MAX_VALUE, 0.0d);
                Interval previousInterval = null;
                double median = 0.0d;
                // The parent uses interval 2 when downward and interval 0 when upward, the
                // opposite index of the one used for the children below, and `nodeSpacing` sets
                // its gap from the line.
                if (downward) {
                    nodeResult.translate(0.0d, nodeResult.getInterval(2).distanceTo(interval) - this.nodeSpacing);
                } else {
                    nodeResult.translate(0.0d, -interval.distanceTo(nodeResult.getInterval(0)) + this.nodeSpacing);
                }
                // With scaling on, the reference line is moved by the largest distance `dt` among
                // the children. `dt` is measured from a child's top (downward) or bottom (upward)
                // edge to the point a fraction `scaleFactor` through its bounds height. For
                // example, scale 0.5, `minY` 10, height 20 and top 10 give |10 + 10 - 10| = 10.
                if (this.isScaleValid()) {
                    double dt = 0.0d;
                    NodeCursor cursor = node.successors();
                    while (cursor.ok()) {
                        RoutingStrategy.RoutingResult childResult = this.getNodeCell(cursor.node());
                        RoutingStrategy.RoutingResult.Bounds nodeOffsets = childResult.getBounds();
                        double distance = downward ? Math.abs(nodeOffsets.getMinY() + this.scaleFactor * nodeOffsets.getHeight() - childResult.getTop()) : Math.abs(childResult.getBottom() - (nodeOffsets.getMaxY() - this.scaleFactor * nodeOffsets.getHeight()));
                        dt = Math.max(dt, distance);
                        cursor.next();
                    }
                    // The sign follows the direction, so the moved line lies on the children's
                    // side of 0.
                    if (downward) {
                        interval.setValue(dt);
                    } else {
                        interval.setValue(-dt);
                    }
                }
                // `y0` and `y1` start at the parent's y and widen to the lowest and highest
                // source-port y of the outgoing edges; only the ON_BUS alignments read them,
                // through `computeOffset`.
                double y0 = this.graph.getY(node);
                double y1 = y0;
                double[] childCoord = new double[node.degree()];
                int i = 0;
                Edge edge = node.firstOutEdge();
                while (edge != null) {
                    RoutingStrategy.RoutingResult childResult2 = this.getNodeCell(edge.target());
                    Point location = this.graph.getSourcePosition(edge);
                    if (y0 > location.getY()) {
                        y0 = location.getY();
                    }
                    if (y1 < location.getY()) {
                        y1 = location.getY();
                    }
                    // Each child is pushed against the reference line. With scaling on,
                    // `nodeDistance` moves it further so that the point at `scaleFactor` of its
                    // height, rather than its edge, lines up with the other children's scaled
                    // points.
                    if (downward) {
                        double nodeDistance = 0.0d;
                        if (this.isScaleValid()) {
                            RoutingStrategy.RoutingResult.Bounds nodeOffsets2 = childResult2.getBounds();
                            nodeDistance = nodeOffsets2.getHeight() * this.scaleFactor + (nodeOffsets2.getMinY() - childResult2.getTop());
                        }
                        childResult2.translate(0.0d, -interval.distanceTo(childResult2.getInterval(0)) - nodeDistance);
                    } else {
                        double nodeDistance2 = 0.0d;
                        if (this.isScaleValid()) {
                            RoutingStrategy.RoutingResult.Bounds nodeOffsets3 = childResult2.getBounds();
                            nodeDistance2 = nodeOffsets3.getHeight() * this.scaleFactor + (childResult2.getBottom() - nodeOffsets3.getMaxY());
                        }
                        childResult2.translate(0.0d, childResult2.getInterval(2).distanceTo(interval) + nodeDistance2);
                    }
                    // Adds a segment at the child's x running along y from the child's y to 0, so
                    // the child's contour reaches the reference line and later siblings are kept
                    // clear of it.
                    childResult2.addSegment(childResult2.getX(), childResult2.getY(), childResult2.getX(), 0.0d);
                    // The first child stays where it is and seeds the accumulated contour from its
                    // interval 1. Each later child is shifted along x until its copied interval 3,
                    // extended by `nodeSpacing` at both ends, clears the contour by
                    // `layerSpacing`. That interval is then merged into the contour, so siblings
                    // are packed left to right in out-edge order.
                    if (previousInterval == null) {
                        previousInterval = childResult2.getInterval(1);
                    } else {
                        Interval childInterval = childResult2.getInterval(3).copy(false, false);
                        childInterval.extend(this.nodeSpacing, this.nodeSpacing, false);
                        childResult2.translate(-previousInterval.distanceTo(childInterval) + this.layerSpacing, 0.0d);
                        previousInterval.merge(childResult2.getInterval(1));
                    }
                    // Recorded after the sibling shift, so `childCoord` and the median below hold
                    // the children's final x values. The FORK step compares them with the source
                    // ports to size the bus.
                    childCoord[i] = childResult2.getX();
                    // `result` becomes the first child's result object and every later child is
                    // merged into it, so it ends up covering all the children.
                    if (result == null) {
                        result = childResult2;
                    } else {
                        result.merge(childResult2);
                    }
                    // median of the child coordinates, averaged over the two middle children for an even count
                    if (evenCount) {
                        // Example with degree 4 and `centerIndex` 1: children at x 0, 50, 100 and
                        // 150 give `median` 50 at i = 1, then (50 + 100) / 2 = 75 at i = 2.
                        if (i == centerIndex) {
                            median = childResult2.getX();
                        } else if (i == centerIndex + 1) {
                            median = (median + childResult2.getX()) * 0.5d;
                        }
                    } else if (i == centerIndex) {
                        median = childResult2.getX();
                    }
                    // Clears whatever bends the edge had before this child was placed; the bends
                    // are rebuilt in the routing loop after the parent has moved.
                    this.updateEdgePath(null, childResult2, edge);
                    edge = edge.nextOutEdge();
                    ++i;
                }
                // Overall x extent of the children's bounds, `min2` to `max2`, used by the
                // LEADING, TRAILING, OFFSET, ON_BUS and default alignments.
                RoutingStrategy.RoutingResult.Bounds nodeBounds = nodeResult.getBounds();
                double min2 = Double.MAX_VALUE;
                double max2 = -Double.MAX_VALUE;
                NodeCursor cursor2 = nodeResult.getNode().successors();
                while (cursor2.ok()) {
                    RoutingStrategy.RoutingResult.Bounds childBounds = this.getNodeCell(cursor2.node()).getBounds();
                    min2 = Math.min(min2, childBounds.getMinX());
                    max2 = Math.max(max2, childBounds.getMaxX());
                    cursor2.next();
                }
                double delta2 = 0.0d;
                // When `RoutingStrategy.findFirstEdge` yields an edge, the parent is centered on
                // that edge's target x and the alignment setting is ignored for this node.
                Edge rootInEdge = RoutingStrategy.findFirstEdge(nodeResult.getNode(), this.graph);
                double dx;
                if (rootInEdge != null) {
                    dx = this.graph.getX(rootInEdge.target()) - nodeBounds.getCenterX();
                } else {
                    // Worked example with children spanning x 0 to 100 and a parent 20 wide at x
                    // 10 to 30 (center 20). MEDIAN moves it by `median` - 20. LEADING moves it by
                    // 0 - 10 = -10. TRAILING moves it by 100 - 30 = 70. TRAILING_OFFSET moves it
                    // by 100 - 10 + `layerSpacing`, placing it past the children. LEADING_OFFSET
                    // moves it by 0 - 30 - `layerSpacing`, placing it before them.
                    switch (this.alignment) {
                        case MEDIAN:
                            dx = median - nodeBounds.getCenterX();
                            break;
                        case LEADING:
                            dx = min2 - nodeBounds.getMinX();
                            break;
                        case TRAILING:
                            dx = max2 - nodeBounds.getMaxX();
                            break;
                        case TRAILING_OFFSET:
                            dx = max2 - nodeBounds.getMinX() + this.layerSpacing;
                            break;
                        case LEADING_OFFSET:
                            dx = min2 - nodeBounds.getMaxX() - this.layerSpacing;
                            break;
                        // The ON_BUS alignments also move the parent along y by `delta2`, placing
                        // it on the bus line derived from `computeOffset` plus half `nodeSpacing`.
                        // Along x it is then put past the children, by the larger of two amounts:
                        // the distance that clears their extent, or the distance that keeps its
                        // shifted and extended contour clear of the children's contour.
                        // `layerSpacing` is added on top.
                        case TRAILING_ON_BUS: {
                            if (downward) {
                                delta2 = this.computeOffset(this.graph.getY(node), y0, y1) - this.nodeSpacing * 0.5d;
                            } else {
                                delta2 = this.computeOffset(this.graph.getY(node), y0, y1) + this.nodeSpacing * 0.5d;
                            }
                            Interval childInterval = result.getInterval(1);
                            Interval nodeInterval = nodeResult.getInterval(3).copy(false, false);
                            nodeInterval.move(delta2);
                            nodeInterval.extend(this.nodeSpacing, this.nodeSpacing, false);
                            dx = Math.max(max2 - nodeBounds.getMinX(), -childInterval.distanceTo(nodeInterval)) + this.layerSpacing;
                            break;
                        }
                        // Mirror of TRAILING_ON_BUS on the leading side: the smaller, more
                        // negative of the two offsets is taken and `layerSpacing` is subtracted,
                        // so the parent ends up before the children.
                        case LEADING_ON_BUS: {
                            if (downward) {
                                delta2 = this.computeOffset(this.graph.getY(node), y0, y1) - this.nodeSpacing * 0.5d;
                            } else {
                                delta2 = this.computeOffset(this.graph.getY(node), y0, y1) + this.nodeSpacing * 0.5d;
                            }
                            Interval childInterval2 = result.getInterval(3);
                            Interval nodeInterval2 = nodeResult.getInterval(1).copy(false, false);
                            nodeInterval2.move(delta2);
                            nodeInterval2.extend(this.nodeSpacing, this.nodeSpacing, true);
                            dx = Math.min(min2 - nodeBounds.getMaxX(), nodeInterval2.distanceTo(childInterval2)) - this.layerSpacing;
                            break;
                        }
                        default:
                            // CENTER and any other value center the parent over the children's
                            // extent. With children spanning 0 to 100 and a parent centered at 20,
                            // `dx` is 50 - 20 = 30.
                            dx = (min2 + max2) * 0.5d - nodeBounds.getCenterX();
                            break;
                    }
                }
                // `delta2` stays 0 except for the ON_BUS alignments, so all other alignments move
                // the parent only along x.
                nodeResult.translate(dx, delta2);
                // FORK sizing. `nodeWidth` is the largest x distance between an edge's source port
                // and its child. A positive width is scaled by `edgeFactor` but kept at least
                // `minGap`, while a zero width (every child straight in line with its port) needs
                // no sloped part. The total gap `delta6` is at least `nodeSpacing`, so the parent
                // is only moved away from the children, by `delta6` - `nodeSpacing`.
                if (this.routingStyle == TreeEdgeStyle.FORK) {
                    int index = 0;
                    double nodeWidth = 0.0d;
                    Edge nodeEdge = nodeResult.getNode().firstOutEdge();
                    while (nodeEdge != null) {
                        nodeWidth = Math.max(nodeWidth, Math.abs(this.graph.getSourcePosition(nodeEdge).x - childCoord[index]));
                        nodeEdge = nodeEdge.nextOutEdge();
                        ++index;
                    }
                    double nodeWidth2 = 0.0d;
                    if (nodeWidth > 0.0d) {
                        nodeWidth2 = Math.max(nodeWidth * this.edgeFactor, this.minGap);
                    }
                    double delta5 = nodeWidth2 + this.subtreeSeparation + this.bendSpacing;
                    double delta6 = Math.max(this.nodeSpacing, delta5);
                    if (downward) {
                        nodeResult.translate(0.0d, -delta6 + this.nodeSpacing);
                    } else {
                        nodeResult.translate(0.0d, delta6 - this.nodeSpacing);
                    }
                    // `firstSegment` and `lastSegment` split the gap left after the sloped part
                    // between the parent side and the child side, each at least its own minimum
                    // but no more than what the other side's minimum leaves. With the defaults
                    // (`nodeSpacing` 40, all bus parameters 0), `delta6` is 40 and both segments
                    // are 20.
                    double firstSegment = Math.min(delta6 - this.bendSpacing - nodeWidth2, Math.max((delta6 - nodeWidth2) * 0.5d, this.subtreeSeparation));
                    double lastSegment = Math.min(delta6 - this.subtreeSeparation - nodeWidth2, Math.max((delta6 - nodeWidth2) * 0.5d, this.bendSpacing));
                    // `max` is the y of the bend under the parent's port and `min` the y of the
                    // bend above the child. With the defaults, `busCenter` is (-40 + 20 - 20) / 2
                    // = -20, so both bends sit at -20, giving a flat bus. With a width of 60,
                    // `edgeFactor` 0.5, `minGap` 5 and both separations 10, `nodeWidth2` is 30 and
                    // `delta6` is 50. Both segments are then 10, `busCenter` is -25, `max` is -40
                    // and `min` is -10.
                    if (downward) {
                        double busCenter = (-delta6 + firstSegment + -lastSegment) * 0.5d;
                        max = busCenter - nodeWidth2 * 0.5d;
                        min = busCenter + nodeWidth2 * 0.5d;
                    } else {
                        double busCenter = (lastSegment + (delta6 - firstSegment)) * 0.5d;
                        max = busCenter + nodeWidth2 * 0.5d;
                        min = busCenter - nodeWidth2 * 0.5d;
                    }
                }
                // Folds the children's combined result into the parent's result, so the returned
                // result covers the whole subtree.
                nodeResult.merge(result);
            } else {
                // Vertical branch: the same steps as the horizontal one with x and y swapped. The
                // children's reference line is at x = 0 and siblings are packed along y with
                // `nodeSpacing`. The parent's gap along x is `layerSpacing`, and for
                // VERTICAL_TO_LEFT the signs are the mirror of HORIZONTAL_DOWNWARD.
                boolean toLeft = this.direction == TreeEdgeDirection.VERTICAL_TO_LEFT;
                Interval interval = new Interval(-Double.MAX_VALUE, Double.MAX_VALUE, 0.0d);
                Interval previousInterval = null;
                double median = 0.0d;
                if (toLeft) {
                    nodeResult.translate(-interval.distanceTo(nodeResult.getInterval(3)) + this.layerSpacing, 0.0d);
                } else {
                    nodeResult.translate(nodeResult.getInterval(1).distanceTo(interval) - this.layerSpacing, 0.0d);
                }
                // Same scaled alignment as the horizontal branch, measured along the children's
                // widths. The sign of `dt` is reversed relative to the horizontal case, with
                // VERTICAL_TO_LEFT taking -`dt`.
                if (this.isScaleValid()) {
                    double dt = 0.0d;
                    NodeCursor cursor = node.successors();
                    while (cursor.ok()) {
                        RoutingStrategy.RoutingResult childResult = this.getNodeCell(cursor.node());
                        RoutingStrategy.RoutingResult.Bounds nodeOffsets = childResult.getBounds();
                        double distance = toLeft ? Math.abs(childResult.getRight() - (nodeOffsets.getMaxX() - this.scaleFactor * nodeOffsets.getWidth())) : Math.abs(nodeOffsets.getMinX() + this.scaleFactor * nodeOffsets.getWidth() - childResult.getLeft());
                        dt = Math.max(dt, distance);
                        cursor.next();
                    }
                    if (toLeft) {
                        interval.setValue(-dt);
                    } else {
                        interval.setValue(dt);
                    }
                }
                double x0 = this.graph.getX(node);
                double x1 = x0;
                double[] childCoord = new double[node.degree()];
                int i = 0;
                Edge edge = node.firstOutEdge();
                while (edge != null) {
                    RoutingStrategy.RoutingResult childResult2 = this.getNodeCell(edge.target());
                    Point location = this.graph.getSourcePosition(edge);
                    if (x0 > location.getX()) {
                        x0 = location.getX();
                    }
                    if (x1 < location.getX()) {
                        x1 = location.getX();
                    }
                    if (toLeft) {
                        double nodeDistance = 0.0d;
                        if (this.isScaleValid()) {
                            RoutingStrategy.RoutingResult.Bounds nodeOffsets2 = childResult2.getBounds();
                            nodeDistance = nodeOffsets2.getWidth() * this.scaleFactor + (childResult2.getRight() - nodeOffsets2.getMaxX());
                        }
                        childResult2.translate(childResult2.getInterval(1).distanceTo(interval) + nodeDistance, 0.0d);
                    } else {
                        double nodeDistance2 = 0.0d;
                        if (this.isScaleValid()) {
                            RoutingStrategy.RoutingResult.Bounds nodeOffsets3 = childResult2.getBounds();
                            nodeDistance2 = nodeOffsets3.getWidth() * this.scaleFactor + (nodeOffsets3.getMinX() - childResult2.getLeft());
                        }
                        childResult2.translate(-interval.distanceTo(childResult2.getInterval(3)) - nodeDistance2, 0.0d);
                    }
                    // Segment at the child's y running along x from the child's x to the reference
                    // line at 0.
                    childResult2.addSegment(childResult2.getX(), childResult2.getY(), 0.0d, childResult2.getY());
                    // Siblings are stacked downward in out-edge order: each later child's interval
                    // 0, extended by `layerSpacing`, is kept `nodeSpacing` clear of the
                    // accumulated interval 2.
                    if (previousInterval == null) {
                        previousInterval = childResult2.getInterval(2);
                    } else {
                        Interval childInterval3 = childResult2.getInterval(0).copy(false, false);
                        childInterval3.extend(this.layerSpacing, this.layerSpacing, false);
                        childResult2.translate(0.0d, -previousInterval.distanceTo(childInterval3) + this.nodeSpacing);
                        previousInterval.merge(childResult2.getInterval(2));
                    }
                    childCoord[i] = childResult2.getY();
                    if (result == null) {
                        result = childResult2;
                    } else {
                        result.merge(childResult2);
                    }
                    // median of the child coordinates, averaged over the two middle children for an even count
                    if (evenCount) {
                        if (i == centerIndex) {
                            median = childResult2.getY();
                        } else if (i == centerIndex + 1) {
                            median = (median + childResult2.getY()) * 0.5d;
                        }
                    } else if (i == centerIndex) {
                        median = childResult2.getY();
                    }
                    this.updateEdgePath(null, childResult2, edge);
                    edge = edge.nextOutEdge();
                    ++i;
                }
                RoutingStrategy.RoutingResult.Bounds nodeBounds = nodeResult.getBounds();
                double min3 = Double.MAX_VALUE;
                double max3 = -Double.MAX_VALUE;
                NodeCursor cursor4 = nodeResult.getNode().successors();
                while (cursor4.ok()) {
                    RoutingStrategy.RoutingResult.Bounds childBounds = this.getNodeCell(cursor4.node()).getBounds();
                    min3 = Math.min(min3, childBounds.getMinY());
                    max3 = Math.max(max3, childBounds.getMaxY());
                    cursor4.next();
                }
                double delta2 = 0.0d;
                // As in the horizontal branch, an edge found by `findFirstEdge` overrides the
                // alignment and centers the parent on that edge's target y.
                Edge rootInEdge = RoutingStrategy.findFirstEdge(nodeResult.getNode(), this.graph);
                double dy;
                if (rootInEdge != null) {
                    dy = this.graph.getY(rootInEdge.target()) - nodeBounds.getCenterY();
                } else {
                    switch (this.alignment) {
                        case MEDIAN:
                            dy = median - nodeBounds.getCenterY();
                            break;
                        case LEADING:
                            dy = min3 - nodeBounds.getMinY();
                            break;
                        case TRAILING:
                            dy = max3 - nodeBounds.getMaxY();
                            break;
                        case TRAILING_OFFSET:
                            dy = max3 - nodeBounds.getMinY() + this.nodeSpacing;
                            break;
                        case LEADING_OFFSET:
                            dy = min3 - nodeBounds.getMaxY() - this.nodeSpacing;
                            break;
                        // The ON_BUS offsets use `computeOffsetWithHook` on x values and half
                        // `layerSpacing`, and `delta2` moves the parent along x instead of y.
                        case TRAILING_ON_BUS: {
                            if (toLeft) {
                                delta2 = this.computeOffsetWithHook(this.graph.getX(node), x0, x1) + this.layerSpacing * 0.5d;
                            } else {
                                delta2 = this.computeOffsetWithHook(this.graph.getX(node), x0, x1) - this.layerSpacing * 0.5d;
                            }
                            Interval nodeInterval = result.getInterval(2);
                            Interval childInterval = nodeResult.getInterval(0).copy(false, false);
                            childInterval.move(delta2);
                            childInterval.extend(this.layerSpacing, this.layerSpacing, false);
                            dy = Math.max(max3 - nodeBounds.getMinY(), -nodeInterval.distanceTo(childInterval)) + this.nodeSpacing;
                            break;
                        }
                        case LEADING_ON_BUS: {
                            if (toLeft) {
                                delta2 = this.computeOffsetWithHook(this.graph.getX(node), x0, x1) + this.layerSpacing * 0.5d;
                            } else {
                                delta2 = this.computeOffsetWithHook(this.graph.getX(node), x0, x1) - this.layerSpacing * 0.5d;
                            }
                            Interval nodeInterval2 = result.getInterval(0);
                            Interval childInterval2 = nodeResult.getInterval(2).copy(false, false);
                            childInterval2.move(delta2);
                            childInterval2.extend(this.layerSpacing, this.layerSpacing, true);
                            dy = Math.min(min3 - nodeBounds.getMaxY(), childInterval2.distanceTo(nodeInterval2)) - this.nodeSpacing;
                            break;
                        }
                        default:
                            dy = (max3 + min3) * 0.5d - nodeBounds.getCenterY();
                            break;
                    }
                }
                // Arguments are swapped compared with the horizontal branch: `delta2` acts on x
                // and the alignment shift `dy` on y.
                nodeResult.translate(delta2, dy);
                // Same bus sizing as horizontal FORK, measured along y, with `layerSpacing` as the
                // minimum gap. VERTICAL_TO_RIGHT moves the parent toward smaller x and
                // VERTICAL_TO_LEFT toward larger x; `max` and `min` here are x values of the two
                // bends.
                if (this.routingStyle == TreeEdgeStyle.FORK) {
                    int index = 0;
                    double nodeWidth = 0.0d;
                    Edge nodeEdge = nodeResult.getNode().firstOutEdge();
                    while (nodeEdge != null) {
                        nodeWidth = Math.max(nodeWidth, Math.abs(this.graph.getSourcePosition(nodeEdge).y - childCoord[index]));
                        nodeEdge = nodeEdge.nextOutEdge();
                        ++index;
                    }
                    double nodeWidth2 = 0.0d;
                    if (nodeWidth > 0.0d) {
                        nodeWidth2 = Math.max(nodeWidth * this.edgeFactor, this.minGap);
                    }
                    double delta5 = nodeWidth2 + this.subtreeSeparation + this.bendSpacing;
                    double delta8 = Math.max(this.layerSpacing, delta5);
                    if (!toLeft) {
                        nodeResult.translate(-delta8 + this.layerSpacing, 0.0d);
                    } else {
                        nodeResult.translate(delta8 - this.layerSpacing, 0.0d);
                    }
                    double firstSegment = Math.min(delta8 - this.bendSpacing - nodeWidth2, Math.max((delta8 - nodeWidth2) * 0.5d, this.subtreeSeparation));
                    double lastSegment = Math.min(delta8 - this.subtreeSeparation - nodeWidth2, Math.max((delta8 - nodeWidth2) * 0.5d, this.bendSpacing));
                    if (!toLeft) {
                        double busCenter = (-delta8 + firstSegment + -lastSegment) * 0.5d;
                        max = busCenter - nodeWidth2 * 0.5d;
                        min = busCenter + nodeWidth2 * 0.5d;
                    } else {
                        double busCenter = (lastSegment + (delta8 - firstSegment)) * 0.5d;
                        max = busCenter + nodeWidth2 * 0.5d;
                        min = busCenter - nodeWidth2 * 0.5d;
                    }
                }
                nodeResult.merge(result);
            }
            // Edges are routed only after the parent has reached its final place. `min` and `max`
            // stay 0 unless FORK style set them, and `buildEdgeBends` reads them only for FORK.
            // Merging each edge afterwards makes the subtree result include the new bends.
            Edge nodeEdge = node.firstOutEdge();
            while (nodeEdge != null) {
                this.routeEdge(nodeBox, this.getNodeCell(nodeEdge.target()), nodeEdge, min, max);
                nodeResult.merge(this.graph, nodeEdge);
                nodeEdge = nodeEdge.nextOutEdge();
            }
        }
        // Only the node's first incoming edge gets a connector, built from its current bend list
        // and the side the caller requested.
        if (node.firstInEdge() != null) {
            BendList edgeBends = this.graph.getBends(node.firstInEdge());
            this.placeEdgeEndpoints(this.graph, node, nodeBox, nodeResult, node.firstInEdge(), edgeBends, connectionSide);
        }
        return nodeResult;
    }

    private boolean isHorizontal() {
        return this.direction == TreeEdgeDirection.HORIZONTAL_DOWNWARD || this.direction == TreeEdgeDirection.HORIZONTAL_UPWARD;
    }

    /**
     * With FORK style the bus offset always follows the parent's y. Otherwise HORIZONTAL_UPWARD
     * uses the lowest source-port y and HORIZONTAL_DOWNWARD the highest. The result is negated, so
     * it is a shift that brings that y to 0.
     */
    private double computeOffset(double parentY, double minY, double maxY) {
        if (TreeEdgeStyle.FORK == this.routingStyle) {
            return -parentY;
        }
        switch (this.direction) {
            case HORIZONTAL_UPWARD: {
                return -minY;
            }
            case HORIZONTAL_DOWNWARD: {
                return -maxY;
            }
            default: {
                return -parentY;
            }
        }
    }

    /**
     * x-axis twin of `computeOffset`: FORK follows the parent's x, VERTICAL_TO_LEFT uses the
     * lowest and VERTICAL_TO_RIGHT the highest source-port x, and the value is negated the same
     * way.
     */
    private double computeOffsetWithHook(double parentX, double minX, double maxX) {
        if (TreeEdgeStyle.FORK == this.routingStyle) {
            return -parentX;
        }
        switch (this.direction) {
            case VERTICAL_TO_LEFT: {
                return -minX;
            }
            case VERTICAL_TO_RIGHT: {
                return -maxX;
            }
            default: {
                return -parentX;
            }
        }
    }

    // leads the connector around the parent node towards the side given by the port location
    protected void placeEdgeEndpoints(GraphData graphData, Node parent, BoundingBox parentBox, RoutingStrategy.RoutingResult result, Edge edge, BendList bends, PortSide connectionSide) {
        // NONE and ANY return before `finishConnector` is called, so no connector is built for
        // them.
        if (connectionSide == PortSide.NONE || connectionSide == PortSide.ANY) {
            return;
        }
        // A missing port location on the edge's target is treated as ANY; its side checks below
        // then match none of the tested sides, so only the fixed points of a branch are added.
        PortLocation portLocation = PortLocation.targetLocation(graphData, edge);
        if (portLocation == null) {
            portLocation = PortLocation.create(PortSide2.ANY, false);
        }
        double minX = parentBox.getX();
        double maxX = minX + parentBox.getWidth();
        double minY = parentBox.getY();
        double maxY = minY + parentBox.getHeight();
        // Splits are half a spacing and stubs a quarter. With `nodeSpacing` 40 and `layerSpacing`
        // 40, `horizontalSplit` and `verticalSplit` are 20 and both stubs are 10. Split points
        // leave room beside the parent box, while stubs stay close to it.
        double horizontalSplit = this.nodeSpacing * 0.5d;
        double verticalSplit = this.layerSpacing * 0.5d;
        double horizontalStub = this.nodeSpacing * 0.25d;
        double verticalStub = this.layerSpacing * 0.25d;
        // The requested side is matched by its numeric value 0 to 3. Within each direction the
        // branch chooses points by which side of the target the port lies on, usually stepping
        // outside the parent box first and then back level with the result's x or y.
        switch (this.direction) {
            case HORIZONTAL_UPWARD: {
                switch (connectionSide.getValue()) {
                    case 0:
                    case 3: {
                        if (portLocation.isRight()) {
                            result.addConnectorPoint(maxX + verticalSplit, result.getY());
                            result.addConnectorPoint(result.getX(), result.getBottom() + horizontalSplit);
                        } else if (portLocation.isTop()) {
                            result.addConnectorPoint(result.getX(), minY - horizontalStub);
                        } else if (portLocation.isBottom()) {
                            result.addConnectorPoint(result.getX(), maxY + horizontalSplit);
                        }
                        // Only for side value 0 are two extra points added, stepping half
                        // `layerSpacing` left of the result's left edge: first at the result's y,
                        // then at its top.
                        if (connectionSide.getValue() == 0) {
                            result.addConnectorPoint(result.getLeft() - verticalSplit, result.getY());
                            result.addConnectorPoint(result.getLeft() - verticalSplit, result.getTop());
                        }
                        break;
                    }
                    case 1: {
                        if (portLocation.isTop()) {
                            result.addConnectorPoint(result.getX(), minY - horizontalStub);
                        } else if (portLocation.isBottom()) {
                            result.addConnectorPoint(result.getX(), result.getBottom() + horizontalSplit);
                        } else if (portLocation.isLeft()) {
                            result.addConnectorPoint(minX - verticalSplit, result.getY());
                            result.addConnectorPoint(result.getX(), result.getBottom() + horizontalSplit);
                        }
                        break;
                    }
                    case 2: {
                        if (portLocation.isRight()) {
                            result.addConnectorPoint(maxX + verticalSplit, result.getY());
                        } else if (portLocation.isTop()) {
                            result.addConnectorPoint(result.getX(), minY - horizontalStub);
                            result.addConnectorPoint(minX - verticalSplit, result.getY());
                        } else if (portLocation.isLeft()) {
                            result.addConnectorPoint(minX - verticalSplit, result.getY());
                        }
                        break;
                    }
                    default: {
                        break;
                    }
                }
                break;
            }
            case HORIZONTAL_DOWNWARD: {
                switch (connectionSide.getValue()) {
                    case 0: {
                        if (portLocation.isRight()) {
                            result.addConnectorPoint(maxX + verticalSplit, result.getY());
                        } else if (portLocation.isBottom()) {
                            result.addConnectorPoint(result.getX(), maxY + horizontalStub);
                            result.addConnectorPoint(minX - verticalSplit, result.getY());
                        } else if (portLocation.isLeft()) {
                            result.addConnectorPoint(minX - verticalSplit, result.getY());
                        }
                        break;
                    }
                    case 1: {
                        if (portLocation.isTop()) {
                            result.addConnectorPoint(result.getX(), minY - horizontalSplit);
                        } else if (portLocation.isBottom()) {
                            result.addConnectorPoint(result.getX(), maxY + horizontalStub);
                        } else if (portLocation.isLeft()) {
                            result.addConnectorPoint(minX - verticalSplit, result.getY());
                            result.addConnectorPoint(result.getX(), result.getTop() - horizontalSplit);
                        }
                        break;
                    }
                    case 2:
                    case 3: {
                        if (portLocation.isRight()) {
                            result.addConnectorPoint(maxX + verticalSplit, result.getY());
                            result.addConnectorPoint(result.getX(), result.getTop() - horizontalSplit);
                        } else if (portLocation.isTop()) {
                            result.addConnectorPoint(result.getX(), minY - horizontalSplit);
                        } else if (portLocation.isBottom()) {
                            result.addConnectorPoint(result.getX(), maxY + horizontalStub);
                        }
                        // In the downward direction side value 2 plays that role, ending level
                        // with the result's bottom rather than its top.
                        if (connectionSide.getValue() == 2) {
                            result.addConnectorPoint(result.getLeft() - verticalSplit, result.getY());
                            result.addConnectorPoint(result.getLeft() - verticalSplit, result.getBottom());
                        }
                        break;
                    }
                    default: {
                        break;
                    }
                }
                break;
            }
            case VERTICAL_TO_LEFT: {
                switch (connectionSide.getValue()) {
                    case 0:
                    case 3: {
                        if (portLocation.isRight()) {
                            result.addConnectorPoint(result.getRight() + verticalSplit, result.getY());
                        } else if (portLocation.isBottom()) {
                            result.addConnectorPoint(result.getX(), maxY + horizontalSplit);
                            result.addConnectorPoint(result.getRight() + verticalSplit, result.getY());
                        } else if (portLocation.isLeft()) {
                            result.addConnectorPoint(minX - verticalStub, result.getY());
                        }
                        // In the vertical directions the extra pair for side 3 (to left) or side 1
                        // (to right) steps above the result's top by half `nodeSpacing`.
                        if (connectionSide.getValue() == 3) {
                            result.addConnectorPoint(result.getX(), result.getTop() - horizontalSplit);
                            result.addConnectorPoint(result.getLeft(), result.getTop() - horizontalSplit);
                        }
                        break;
                    }
                    case 1: {
                        if (portLocation.isTop()) {
                            result.addConnectorPoint(result.getX(), minY - horizontalSplit);
                        } else if (portLocation.isBottom()) {
                            result.addConnectorPoint(result.getX(), maxY + horizontalSplit);
                        } else if (portLocation.isLeft()) {
                            result.addConnectorPoint(minX - verticalStub, result.getY());
                            result.addConnectorPoint(result.getX(), minY - horizontalSplit);
                        }
                        break;
                    }
                    case 2: {
                        if (portLocation.isRight()) {
                            result.addConnectorPoint(result.getRight() + verticalSplit, result.getY());
                        } else if (portLocation.isTop()) {
                            result.addConnectorPoint(result.getX(), minY - horizontalSplit);
                            result.addConnectorPoint(result.getRight() + verticalSplit, result.getY());
                        } else if (portLocation.isLeft()) {
                            result.addConnectorPoint(minX - verticalStub, result.getY());
                        }
                        break;
                    }
                    default: {
                        break;
                    }
                }
                break;
            }
            case VERTICAL_TO_RIGHT: {
                switch (connectionSide.getValue()) {
                    case 0:
                    case 1: {
                        if (portLocation.isRight()) {
                            result.addConnectorPoint(maxX + verticalStub, result.getY());
                        } else if (portLocation.isBottom()) {
                            result.addConnectorPoint(result.getX(), maxY + horizontalSplit);
                            result.addConnectorPoint(result.getLeft() - verticalSplit, result.getY());
                        } else if (portLocation.isLeft()) {
                            result.addConnectorPoint(minX - verticalSplit, result.getY());
                        }
                        if (connectionSide.getValue() == 1) {
                            result.addConnectorPoint(result.getX(), result.getTop() - horizontalSplit);
                            result.addConnectorPoint(result.getRight(), result.getTop() - horizontalSplit);
                        }
                        break;
                    }
                    case 2: {
                        if (portLocation.isRight()) {
                            result.addConnectorPoint(maxX + verticalStub, result.getY());
                        } else if (portLocation.isTop()) {
                            result.addConnectorPoint(result.getX(), minY - horizontalSplit);
                            result.addConnectorPoint(result.getLeft() - verticalSplit, result.getY());
                        } else if (portLocation.isLeft()) {
                            result.addConnectorPoint(result.getLeft() - verticalSplit, result.getY());
                        }
                        break;
                    }
                    case 3: {
                        if (portLocation.isTop()) {
                            result.addConnectorPoint(result.getX(), minY - horizontalSplit);
                        } else if (portLocation.isBottom()) {
                            result.addConnectorPoint(result.getX(), maxY + horizontalSplit);
                        } else if (portLocation.isRight()) {
                            result.addConnectorPoint(maxX + verticalStub, result.getY());
                            result.addConnectorPoint(result.getX(), minY - horizontalSplit);
                        }
                        break;
                    }
                    default: {
                        break;
                    }
                }
                break;
            }
            default: {
                break;
            }
        }
        // Reached for every requested side other than NONE and ANY, including unmatched side
        // values, where no point was added before it.
        result.finishConnector();
    }

    /**
     * The `nodeBox` and `nodeResult` arguments are not used; only the edge's bend list is emptied.
     */
    protected void updateEdgePath(BoundingBox nodeBox, RoutingStrategy.RoutingResult nodeResult, Edge edge) {
        this.graph.getBends(edge).clear();
    }

    /**
     * Zero gaps matter only for FORK, and this is called only for other styles, so they never
     * reach a FORK bend.
     */
    protected void resetEdgeRoute(BoundingBox nodeBox, RoutingStrategy.RoutingResult nodeResult, Edge edge) {
        this.buildEdgeBends(nodeResult, edge, 0.0d, 0.0d);
    }

    /**
     * `buildEdgeBends` clears the bend list before adding to it, so when the reset runs first for
     * non-FORK styles, only the second call's bends remain.
     */
    protected void routeEdge(BoundingBox nodeBox, RoutingStrategy.RoutingResult nodeResult, Edge edge, double minGap, double maxGap) {
        if (this.routingStyle != TreeEdgeStyle.FORK) {
            this.resetEdgeRoute(nodeBox, nodeResult, edge);
        }
        this.buildEdgeBends(nodeResult, edge, minGap, maxGap);
    }

    /**
     * Writes the bends of one parent-to-child edge for the current style and grows `nodeResult` to
     * include them. STRAIGHT leaves the list untouched, which after `updateEdgePath` is empty.
     * POLYLINE clears it and adds no bend.
     */
    private void buildEdgeBends(RoutingStrategy.RoutingResult nodeResult, Edge edge, double min, double max) {
        if (this.routingStyle == TreeEdgeStyle.STRAIGHT) {
            return;
        }
        BendList bendList = this.graph.getBends(edge);
        bendList.clear();
        // FORK gives two bends: one level with the source port at bus value `max`, then one level
        // with the child at `min`. Horizontal directions use x from the port and the child,
        // vertical ones use y.
        if (this.routingStyle == TreeEdgeStyle.FORK) {
            Point point = this.graph.getSourcePosition(edge);
            if (this.direction == TreeEdgeDirection.HORIZONTAL_UPWARD) {
                bendList.addPoint(point.x, max);
                bendList.addPoint(nodeResult.getX(), min);
            } else if (this.direction == TreeEdgeDirection.HORIZONTAL_DOWNWARD) {
                bendList.addPoint(point.x, max);
                bendList.addPoint(nodeResult.getX(), min);
            } else if (this.direction == TreeEdgeDirection.VERTICAL_TO_LEFT) {
                bendList.addPoint(max, point.y);
                bendList.addPoint(min, nodeResult.getY());
            } else {
                bendList.addPoint(max, point.y);
                bendList.addPoint(min, nodeResult.getY());
            }
        } else if (this.routingStyle == TreeEdgeStyle.FORK_AT_ROOT) {
            Point point = this.graph.getSourcePosition(edge);
            if (this.direction == TreeEdgeDirection.HORIZONTAL_UPWARD) {
                bendList.addPoint(nodeResult.getX(), point.y);
            } else if (this.direction == TreeEdgeDirection.HORIZONTAL_DOWNWARD) {
                bendList.addPoint(nodeResult.getX(), point.y);
            } else if (this.direction == TreeEdgeDirection.VERTICAL_TO_LEFT) {
                bendList.addPoint(point.x, nodeResult.getY());
            } else {
                bendList.addPoint(point.x, nodeResult.getY());
            }
        }
        nodeResult.includeBends(bendList);
    }

    public TreeEdgeDirection getDirection() {
        return this.direction;
    }

    /**
     * Any direction outside the four listed throws `IllegalArgumentException`, and null throws
     * `NullPointerException` from the switch.
     */
    public void setDirection(TreeEdgeDirection direction2) {
        switch (direction2) {
            case HORIZONTAL_UPWARD: 
            case HORIZONTAL_DOWNWARD: 
            case VERTICAL_TO_LEFT: 
            case VERTICAL_TO_RIGHT: {
                this.direction = direction2;
                return;
            }
        }
        throw new IllegalArgumentException();
    }

    public Alignment getAlignment() {
        return this.alignment;
    }

    /**
     * Any alignment outside the eight listed throws `IllegalArgumentException`.
     */
    public void setAlignment(Alignment alignment2) {
        switch (alignment2) {
            case CENTER: 
            case MEDIAN: 
            case LEADING: 
            case TRAILING: 
            case TRAILING_OFFSET: 
            case LEADING_OFFSET: 
            case TRAILING_ON_BUS: 
            case LEADING_ON_BUS: {
                this.alignment = alignment2;
                return;
            }
        }
        throw new IllegalArgumentException();
    }

    /**
     * The side is derived only from the direction's code; the `parent` argument is not read.
     */
    @Override
    protected PortSide sideOf(Node parent) {
        return PortSide.fromValue(this.direction.getCode());
    }

    public TreeEdgeStyle getRoutingStyle() {
        return this.routingStyle;
    }

    /**
     * Any routing style outside the four listed throws `IllegalArgumentException`.
     */
    public void setRoutingStyle(TreeEdgeStyle routingStyle2) {
        switch (routingStyle2) {
            case FORK: 
            case STRAIGHT: 
            case FORK_AT_ROOT: 
            case POLYLINE: {
                this.routingStyle = routingStyle2;
                return;
            }
        }
        throw new IllegalArgumentException();
    }

    public double getNodeSpacing() {
        return this.nodeSpacing;
    }

    /**
     * Rejects only negative values; zero lets parent and children, or siblings, touch.
     */
    public void setNodeSpacing(double nodeSpacing2) {
        if (nodeSpacing2 < 0.0d) {
            throw new IllegalArgumentException();
        }
        this.nodeSpacing = nodeSpacing2;
    }

    public double getSubtreeSeparation() {
        return this.subtreeSeparation;
    }

    public void setSubtreeSeparation(double subtreeSeparation2) {
        if (subtreeSeparation2 < 0.0d) {
            throw new IllegalArgumentException();
        }
        this.subtreeSeparation = subtreeSeparation2;
    }

    public double getBendSpacing() {
        return this.bendSpacing;
    }

    public void setBendSpacing(double bendSpacing2) {
        if (bendSpacing2 < 0.0d) {
            throw new IllegalArgumentException();
        }
        this.bendSpacing = bendSpacing2;
    }

    public double getEdgeFactor() {
        return this.edgeFactor;
    }

    /**
     * No range check here or in `setMinGap`. Both feed `max(width * edgeFactor, minGap)` in FORK
     * sizing, so negative values can make the sloped span zero or negative.
     */
    public void setEdgeFactor(double edgeFactor2) {
        this.edgeFactor = edgeFactor2;
    }

    public double getMinGap() {
        return this.minGap;
    }

    public void setMinGap(double minGap2) {
        this.minGap = minGap2;
    }

    public double getLayerSpacing() {
        return this.layerSpacing;
    }

    public void setLayerSpacing(double layerSpacing2) {
        if (layerSpacing2 < 0.0d) {
            throw new IllegalArgumentException();
        }
        this.layerSpacing = layerSpacing2;
    }

    /**
     * Horizontal directions spread siblings along x, so they compare edge targets by x; vertical
     * directions compare them by y.
     */
    public Comparator<Object> getComparator() {
        return this.isHorizontal() ? xComparator : yComparator;
    }

    @Override
    public Comparator<Object> comparator() {
        return this.getComparator();
    }

    public double getScaleFactor() {
        return this.scaleFactor;
    }

    /**
     * No range check: any value outside [0, 1], such as the initial -1, simply turns scaled
     * alignment off.
     */
    public void setScaleFactor(double d) {
        this.scaleFactor = d;
    }

    /**
     * Orders edges by the coordinate of their target nodes, read from the graph data of the first
     * edge's graph. Both arguments must be edges of a graph that is a `GraphData`, or the casts
     * throw `ClassCastException`.
     */
    static final class PositionComparator
    implements Comparator<Object> {
        /**
         * True compares target y, false target x; sign reverses the order when set to -1.
         */
        private final boolean byY;
        private int sign = 1;

        public final int getSign() {
            return this.sign;
        }

        public final void setSign(int sign) {
            this.sign = sign;
        }

        PositionComparator(boolean byY) {
            this.byY = byY;
        }

        /**
         * For targets at y 10 and 30 with `byY` true, `compareDoubles` ranks the first edge lower;
         * with `sign` set to -1 the result flips, so edges sort in descending order.
         */
        @Override
        public final int compare(Object arg1, Object arg2) {
            Edge e1 = (Edge)arg1;
            Edge e2 = (Edge)arg2;
            GraphData graphData = (GraphData)e1.getGraph();
            int comp = this.byY ? IntMath.compareDoubles(graphData.getY(e1.target()), graphData.getY(e2.target())) : IntMath.compareDoubles(graphData.getX(e1.target()), graphData.getX(e2.target()));
            return this.sign * comp;
        }
    }

    /**
     * Shared by every layouter instance, so a sign change on either comparator would affect all of
     * them.
     */
    private static final Comparator<Object> yComparator = new PositionComparator(true);
    private static final Comparator<Object> xComparator = new PositionComparator(false);
}
