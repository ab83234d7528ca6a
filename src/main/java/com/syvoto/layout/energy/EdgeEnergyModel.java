/*
 * Scores candidate label placements, each a PortSide, as a weighted average of per-candidate
 * terms, so that lower scores mark better candidates. The constructor gives every candidate in the
 * groups a dense index and records its owning group. It takes the largest box area among each
 * group's first candidate, then precomputes a distance-to-edge term and a placement-preference
 * term for each indexed candidate. Callers then add overlap and similarity amounts through the add
 * methods, keyed by that index, before score reads the sums. Any side passed to score or an add
 * method must have been indexed, or the Integer unboxing throws NullPointerException. An optional
 * delegate Energy can be mixed into each score.
 */
package com.syvoto.layout.energy;

import com.syvoto.geom.BendCursor;
import com.syvoto.geom.Bend;
import com.syvoto.geom.PointPath;
import com.syvoto.geom.Bounds2;
import com.syvoto.geom.CoordinateIterator;
import com.syvoto.geom.CoordinateList;
import com.syvoto.geom.Edge;
import com.syvoto.geom.Node;
import com.syvoto.geom.GeometryUtil;
import com.syvoto.geom.Point;
import com.syvoto.geom.TypedPointCursor;
import com.syvoto.geom.BoxPlacement;
import com.syvoto.geom.Vector2D;
import com.syvoto.layout.core.Anchorable;
import com.syvoto.layout.core.BoundsCalculatorCore;
import com.syvoto.layout.core.EdgeLabel;
import com.syvoto.layout.core.EdgeRouter;
import com.syvoto.layout.core.Energy;
import com.syvoto.layout.core.GraphData;
import com.syvoto.layout.core.LabelParams;
import com.syvoto.layout.core.PortSide;
import com.syvoto.layout.core.energy.Element;

import java.util.HashMap;
import java.util.Map;

public class EdgeEnergyModel implements Energy {

    /**
     * Multiplies the edgeLengthSum shortfall in score, further scaled by the side's node factor;
     * the same product enters the normalizing total.
     */
    private double nodeWeight;

    private double angleWeight;

    /**
     * Multiplies the spacingSum shortfall, scaled by the side's spacing factor.
     */
    private double spacingWeight;

    /**
     * Multiplies the portSum shortfall in score.
     */
    private double portWeight;

    /**
     * Multiplies the candidate's area relative to maxSpan.
     */
    private double bendWeight;

    /**
     * Multiplies one over the size of the candidate's owning group.
     */
    private double lengthWeight;

    /**
     * Multiplies labelTerm, the edgeCost result.
     */
    private double crossWeight;

    /**
     * Multiplies edgeTerm, the lengthDeviation result.
     */
    private double overlapWeight;

    /**
     * Multiplies the side's own label cost.
     */
    private double labelWeight;

    /**
     * Share of the delegate's score in the final result; 0 means the delegate is ignored.
     */
    private double blend;

    /**
     * Tolerance for near-zero segment extents, x deltas and angles in degrees; doubled, it pads
     * the label distance in overlapPenalty.
     */
    private final static double SIDE_EPSILON = 0.51;

    /**
     * Added to the label's preferred distance to decide when a candidate counts as next to an end
     * node.
     */
    private static final double MAX_SPAN_UNITS = 15.0;

    /**
     * Distance scale in lengthDeviation, where deviations beyond it score 0, and the floor of
     * penaltyFor.
     */
    private static final double MAX_LENGTH = 100.0;

    /**
     * Value penaltyFor returns when a port option is set without its matching end option.
     */
    private static final double PENALTY_CAP = 50.0;

    /**
     * A port distance within this many units makes routingPenalty return 1 at once.
     */
    private static final double ALIGN_TOLERANCE = 5.0;

    public double getBlend() {
        return blend;
    }

    /**
     * With Flags.mode at zero, values below 0 become 0 and values above 1 become 1, so 1.4 is
     * stored as 1 and 0.3 stays 0.3.
     */
    public void setBlend(final double blend) {
        final int mode = Flags.mode;
        if (blend < 0) {
            this.blend = 0;
            if (mode == 0) {
                return;
            }
        }
        if (blend > 1) {
            this.blend = 1;
            if (mode == 0) {
                return;
            }
        }
        this.blend = blend;
    }

    public EdgeEnergyModel(final Element[] groups, final GraphData graph) {
        nodeWeight = 3;
        angleWeight = 3;
        spacingWeight = 1.5;
        portWeight = 1;
        bendWeight = 1;
        lengthWeight = 2;
        crossWeight = 1;
        overlapWeight = 1;
        labelWeight = 1;
        blend = 0.1;
        // Both maps must be created before indexNodes fills them.
        nodeIndex = new HashMap();
        nodeOwner = new HashMap();
        // This stays 0 when no group holds a candidate or every first candidate has zero area.
        maxSpan = maxEdgeSpan(groups);
        // Indexing has to come before the arrays are sized and before initializeTerms, which looks
        // up indices and writes these arrays; new Java arrays start at zero, so every sum begins
        // empty.
        final int nodeCount = indexNodes(groups);
        edgeLengthSum = new double[nodeCount];
        angleSum = new double[nodeCount];
        spacingSum = new double[nodeCount];
        portSum = new double[nodeCount];
        edgeTerm = new double[nodeCount];
        labelTerm = new double[nodeCount];
        initializeTerms(groups, graph);
    }

    public double getNodeWeight() {
        return nodeWeight;
    }

    public void setNodeWeight(final double nodeWeight) {
        this.nodeWeight = nodeWeight;
    }

    public double getOverlapWeight() {
        return overlapWeight;
    }

    public void setOverlapWeight(final double overlapWeight) {
        this.overlapWeight = overlapWeight;
    }

    public double getSpacingWeight() {
        return spacingWeight;
    }

    public void setSpacingWeight(final double spacingWeight) {
        this.spacingWeight = spacingWeight;
    }

    public double getBendWeight() {
        return bendWeight;
    }

    public void setBendWeight(final double bendWeight) {
        this.bendWeight = bendWeight;
    }

    public double getLengthWeight() {
        return lengthWeight;
    }

    public void setLengthWeight(final double lengthWeight) {
        this.lengthWeight = lengthWeight;
    }

    public double getCrossWeight() {
        return crossWeight;
    }

    public void setCrossWeight(final double crossWeight) {
        this.crossWeight = crossWeight;
    }

    public double getLabelWeight() {
        return labelWeight;
    }

    public void setLabelWeight(final double labelWeight) {
        this.labelWeight = labelWeight;
    }

    public double getAngleWeight() {
        return angleWeight;
    }

    public void setAngleWeight(final double angleWeight) {
        this.angleWeight = angleWeight;
    }

    public double getPortWeight() {
        return portWeight;
    }

    public void setPortWeight(final double portWeight) {
        this.portWeight = portWeight;
    }

    @Override
    public double score(final PortSide side) {
        // Summing every weight, with node and spacing scaled as in their terms, makes the final
        // division a normalized average of the weighted terms.
        final double totalWeight = nodeWeight * side.getNodeFactor() + spacingWeight * side.getSpacingFactor() + crossWeight + lengthWeight + bendWeight + overlapWeight + labelWeight + angleWeight + portWeight;
        // All weights zero would divide by zero, so the score is 0 instead.
        if (totalWeight == 0) {
            return 0;
        }
        double result = side.getLabelCost() * labelWeight;
        // Each accumulated sum counts only by its shortfall below 1: a sum of 0.3 adds 0.7 times
        // the weight, while a sum of 1 or more adds nothing.
        final int index = (Integer)nodeIndex.get(side);
        result += labelTerm[index] * crossWeight;
        result += edgeTerm[index] * overlapWeight;
        result += ((spacingSum[index] > 1) ? 0 : (1 - spacingSum[index])) * spacingWeight * side.getSpacingFactor();
        result += ((edgeLengthSum[index] > 1) ? 0 : (1 - edgeLengthSum[index])) * nodeWeight * side.getNodeFactor();
        result += ((angleSum[index] > 1) ? 0 : (1 - angleSum[index])) * angleWeight;
        result += ((portSum[index] > 1) ? 0 : (1 - portSum[index])) * portWeight;
        // Candidates in larger groups get a smaller term; a group of 4 sides adds 0.25 times
        // lengthWeight.
        result += 1.0 / ((Element)nodeOwner.get(side)).getEdges().size() * lengthWeight;
        // Area relative to the largest first-candidate area; a 20 by 10 box with maxSpan 400 gives
        // 0.5.
        result += side.getRay().getWidth() * side.getRay().getHeight() / maxSpan * bendWeight;
        result /= totalWeight;
        // With blend 0.1 the result is 10 percent delegate score and 90 percent own score.
        if (delegate != null && blend > 0) {
            result = delegate.score(side) * blend + result * (1 - blend);
        }
        return result;
    }

    /**
     * For a label candidate, finds the smallest distance from any point Distances.corners gives
     * for the box to any segment of the edge's full path, then compares it with the label's
     * preferred distance. With Flags.mode at zero, a nearest distance of 30 against a preferred 10
     * gives a deviation of 20 and a result of 0.8. A deviation above 100 gives 0, as does a path
     * with a single point, where d stays at Double.MAX_VALUE. Owners that are not labels give 0.
     */
    private double lengthDeviation(final GraphData graph, final PortSide side) {
        final int mode = Flags.mode;
        final Object sideOwner = side.getOwner();
        if (sideOwner instanceof EdgeLabel) {
            final EdgeLabel label = (EdgeLabel)sideOwner;
            final BoxPlacement sideRay = side.getRay();
            final Point refSegment[] = Distances.corners(sideRay);
            double d = Double.MAX_VALUE;
            final PointPath bends = graph.getFullPath(resolveEdge(sideOwner, graph));
            final TypedPointCursor end = bends.typedIterator();
            // The first point becomes the segment start and the cursor moves on, so end.point() is
            // the second point.
            Point start = end.point();
            end.next();
            outer:
            while (true) {
                // newMin doubles as the loop flag: 1 while the cursor still has a point, 0 once
                // the path is used up, which ends the scan.
                int newMin = end.ok() ? 1 : 0;
                segments:
                while (newMin != 0) {
                    final Bend segment = new Bend(start, end.point());
                    for (int i = 0; i < refSegment.length; ++i) {
                        final double segmentDist = Distances.distance(segment, refSegment[i]);
                        // Three-way comparison of this distance with the best so far; only a
                        // strictly smaller one replaces d.
                        newMin = (segmentDist < d) ? -1 : ((segmentDist == d) ? 0 : 1);
                        if (mode != 0) {
                            continue segments;
                        }
                        if (newMin < 0) {
                            d = segmentDist;
                        }
                        if (mode != 0) {
                            break;
                        }
                    }
                    start = end.point();
                    end.next();
                    if (mode == 0) {
                        // Going back to the outer loop re-tests the cursor, so each pass handles
                        // exactly one segment.
                        continue outer;
                    }
                    break;
                }
                // A negative preferred distance is treated as 0.
                final double deviation = Math.abs(d - Math.max(0, label.getLabelParams().getDistance()));
                if (deviation > EdgeEnergyModel.MAX_LENGTH) {
                    return 0;
                }
                return 1 - deviation / EdgeEnergyModel.MAX_LENGTH;
            }
        }
        return 0;
    }

    /**
     * Adds up the segment lengths of the edge's full path; with Flags.mode at zero an empty path
     * gives 0.
     */
    private static double totalEdgeLength(final GraphData graph, final Edge edge) {
        final int mode = Flags.mode;
        final PointPath bends = graph.getFullPath(edge);
        double length = 0;
        final BendCursor cursor = bends.segmentIterator();
        while (cursor.ok()) {
            final double sum = length + cursor.bend().length();
            if (mode != 0) {
                return sum;
            }
            length = sum;
            cursor.next();
            if (mode != 0) {
                break;
            }
        }
        return length;
    }

    private static Edge resolveEdge(final Object sideOwner, final GraphData graph) {
        // The cast needs an EdgeLabel owner; both callers check instanceof before calling.
        return graph.getEdgeFor((EdgeLabel)sideOwner);
    }

    /**
     * Gives the divisor for the distance ratios in routingPenalty. An edge 800 long gives max(160,
     * 100) = 160, and one 300 long gives max(60, 100) = 100, so with a graph and edge the result
     * is at least 100.
     */
    final static double penaltyFor(final GraphData graph, final Edge edge, final LabelParams params) {
        if (params.isAtSourcePort() && !params.isAtSource() || params.isAtTargetPort() && !params.isAtTarget()) {
            return EdgeEnergyModel.PENALTY_CAP;
        }
        if (graph == null || edge == null) {
            return EdgeEnergyModel.MAX_LENGTH;
        }
        return Math.max(totalEdgeLength(graph, edge) * 0.2, EdgeEnergyModel.MAX_LENGTH);
    }

    /**
     * Without a graph or edge the result is 50 for a port option lacking its end option, and 100
     * otherwise.
     */
    final static double defaultPenalty(final LabelParams params) {
        return penaltyFor(null, null, params);
    }

    /**
     * The result is stored in labelTerm. When both position and side are restricted, routing
     * counts once and overlap twice: routing 0.6 and overlap 0.9 give (0.6 + 1.8) / 3 = 0.8. When
     * neither is restricted the result is 1, and owners that are not labels give 0.
     */
    private double edgeCost(final GraphData graph, final PortSide side) {
        final Object sideOwner = side.getOwner();
        if (sideOwner instanceof EdgeLabel) {
            final LabelParams params = ((EdgeLabel)sideOwner).getLabelParams();
            final Edge edge = resolveEdge(sideOwner, graph);
            // true when only some of the placement options along the edge are enabled
            final boolean positionRestricted = !(params.isAtSource() && params.isAtCenter() && params.isAtTarget() || !params.isAtSource() && !params.isAtCenter() && !params.isAtTarget() && !params.isAtSourcePort() && !params.isAtTargetPort());
            // true when only some of the side options relative to the edge are enabled
            final boolean sideRestricted = !(params.isRight() && params.isLeft() && params.isCentered() || !params.isRight() && !params.isLeft() && !params.isCentered());
            if (positionRestricted && sideRestricted) {
                return (routingPenalty(graph, edge, side, params) + 2.0 * overlapPenalty(graph, edge, side, params)) / 3.0;
            }
            if (positionRestricted) {
                return routingPenalty(graph, edge, side, params);
            }
            if (sideRestricted) {
                return overlapPenalty(graph, edge, side, params);
            }
            return 1;
        }
        return 0;
    }

    /**
     * Starts at 1 and multiplies in a distance-over-penalty ratio for each enabled placement
     * option, returning 1 minus the product. A candidate close enough to any checked anchor
     * returns 1 at once. For example, with only the source option, distance 0, penalty 100 and a
     * gap of 40 to the source node, the product is 0.4 and the result is 0.6.
     */
    private double routingPenalty(final GraphData graph, final Edge edge, final PortSide side, final LabelParams params) {
        double result = 1;
        final double treshold = EdgeEnergyModel.MAX_SPAN_UNITS + Math.max(0, params.getDistance());
        final double penalty = penaltyFor(graph, edge, params);
        final BoxPlacement ray = side.getRay();
        if (params.isAtSourcePort()) {
            // The first point of the clipped path is used, or the edge's source position when
            // clipping leaves no points.
            final PointPath bounds = BoundsCalculatorCore.clip(graph.getBends(edge), graph.getLayout(edge.source()), graph.getLayout(edge.target()), 0.0);
            final double dist = Distances.distance(ray, (bounds.size() > 0) ? bounds.first() : graph.getSourcePosition(edge));
            if (Math.abs(dist) <= EdgeEnergyModel.ALIGN_TOLERANCE) {
                return 1;
            }
            result *= dist / penalty;
        }
        if (params.isAtTargetPort()) {
            final PointPath bounds = BoundsCalculatorCore.clip(graph.getBends(edge), graph.getLayout(edge.source()), graph.getLayout(edge.target()), 0.0);
            final double dist = Distances.distance(ray, (bounds.size() > 0) ? bounds.last() : graph.getTargetPosition(edge));
            if (Math.abs(dist) <= EdgeEnergyModel.ALIGN_TOLERANCE) {
                return 1;
            }
            result *= dist / penalty;
        }
        if (params.isAtSource()) {
            final double diff = Distances.distance(EdgeRouter.nodeBounds(graph, edge.source()), ray);
            if (diff <= treshold) {
                return 1;
            }
            // Gaps of penalty or more leave the product unchanged, so they count like a ratio of
            // 1.
            if (diff < penalty) {
                result *= diff / penalty;
            }
        }
        if (params.isAtTarget()) {
            final double diff = Distances.distance(EdgeRouter.nodeBounds(graph, edge.target()), ray);
            if (diff <= treshold) {
                return 1;
            }
            if (diff < penalty) {
                result *= diff / penalty;
            }
        }
        if (params.isAtCenter()) {
            final PointPath bends = graph.getFullPath(edge);
            // Picks the middle segment: 5 points make 4 segments, and floor(4 * 0.5) is 2.
            final int segmentIndex = (int)Math.floor((bends.size() - 1) * 0.5);
            final Bend segment = bends.segmentAt(segmentIndex);
            final double origin = Distances.distance(ray, Point.midpoint(segment.getStart(), segment.getEnd()));
            result *= origin / penalty;
        }
        return 1 - result;
    }

    /**
     * For paths with two or more segments, with Flags.mode at zero, it checks each segment. A
     * segment counts when it lies within the threshold, its bounds overlap the candidate's on the
     * relevant axis, and the side is allowed. An aligned segment scores 1 and any other counted
     * segment 0.5, and the maximum over all segments is returned. A one-segment path instead gives
     * 1 or 0 by isSideAllowed alone.
     */
    private double overlapPenalty(final GraphData graph, final Edge edge, final PortSide side, final LabelParams params) {
        final int mode = Flags.mode;
        final PointPath bends = graph.getFullPath(edge);
        if (bends.size() - 1 > 1) {
            double overlap = 0;
            int i = 0;
            // A negative label distance uses a fixed 40; otherwise distance 10 gives 10 + 1.02 =
            // 11.02.
            final double treshold = (params.getDistance() < 0) ? 40 : (params.getDistance() + SIDE_EPSILON * 2);
            final BendCursor cursor = bends.segmentIterator();
            while (cursor.ok()) {
                final Bend segment = cursor.bend();
                final double o = Distances.distance(side.getRay(), segment);
                if (mode != 0) {
                    return o;
                }
                if (o < treshold && intervalsOverlap(side.getBounds(), segment) && isSideAllowed(side, segment)) {
                    if (isAligned(segment, side)) {
                        overlap = Math.max(overlap, 1);
                        if (mode != 0) {
                            overlap = Math.max(overlap, 0.5);
                        }
                    }
                    else {
                        overlap = Math.max(overlap, 0.5);
                    }
                }
                cursor.next();
                ++i;
                if (mode != 0) {
                    break;
                }
            }
            return overlap;
        }
        return isSideAllowed(side, bends.segmentAt(0)) ? 1 : 0;
    }

    /**
     * Compares the candidate's x and y spans with the segment's bounding box. When the candidate
     * starts first, touching edges count; otherwise the overlap must be strict. A near-horizontal
     * segment, height under 0.51, is judged on x alone, a near-vertical one on y alone, and any
     * other segment needs overlap on either axis.
     */
    private static boolean intervalsOverlap(final Bounds2 bounds, final Bend segment) {
        final Bounds2 rect = segment.getBounds();
        final boolean overlapX = (bounds.getX() < rect.getX()) ? (bounds.getX() + bounds.getWidth() >= rect.getX()) : (rect.getX() + rect.getWidth() > bounds.getX());
        final boolean overlapY = (bounds.getY() < rect.getY()) ? (bounds.getY() + bounds.getHeight() >= rect.getY()) : (rect.getY() + rect.getHeight() > bounds.getY());
        if (rect.getHeight() < EdgeEnergyModel.SIDE_EPSILON) {
            return overlapX;
        }
        if (rect.getWidth() < EdgeEnergyModel.SIDE_EPSILON) {
            return overlapY;
        }
        return overlapX || overlapY;
    }

    private static boolean isAligned(final Bend overlapSegment, final PortSide side) {
        final BoxPlacement ray = side.getRay();
        // An up vector of (0, -1) counts as aligned without an angle test.
        if (ray.getUpX() == 0 && ray.getUpY() == -1) {
            return true;
        }
        // This vector is perpendicular to the up vector, along the box's baseline; alignment means
        // it lies within 0.51 degrees of the segment direction, either way round.
        final Vector2D normal = new Vector2D(-ray.getUpY(), ray.getUpX());
        final Vector2D dir = overlapSegment.direction();
        final double angle = Math.toDegrees(Vector2D.angle(normal, dir));
        return angle < EdgeEnergyModel.SIDE_EPSILON || Math.abs(angle - 180) < EdgeEnergyModel.SIDE_EPSILON || Math.abs(angle - 360) < EdgeEnergyModel.SIDE_EPSILON;
    }

    /**
     * Decides whether the candidate lies on a side of the segment that the label's parameters
     * permit; owners that are not labels always pass. top is set when left or right placement is
     * enabled, and then right and horizontal read isRight and isLeft; otherwise they read isAbove
     * and isBelow. left is always false, so its clauses never hold.
     */
    private static boolean isSideAllowed(final PortSide side, final Bend overlapSegment) {
        if (!(side.getOwner() instanceof EdgeLabel)) {
            return true;
        }
        final EdgeLabel label = (EdgeLabel)side.getOwner();
        final LabelParams params = label.getLabelParams();
        final BoxPlacement ray = side.getRay();
        final Point midPoint = ray.getCenter();
        final boolean sideStraightTop = overlapSegment.getDeltaY() < 0;
        final boolean sideStraightBottom = overlapSegment.getDeltaY() > 0;
        final boolean sideLeftRight = overlapSegment.getDeltaX() < -EdgeEnergyModel.SIDE_EPSILON;
        final boolean sideRightLeft = overlapSegment.getDeltaX() > EdgeEnergyModel.SIDE_EPSILON;
        // An x delta within plus or minus 0.51 makes the segment count as near-vertical.
        final boolean sideTopBottom = !sideLeftRight && !sideRightLeft;
        final boolean top = params.isLeft() || params.isRight();
        final boolean bottom = !top;
        final boolean left = false;
        final boolean right = top ? params.isRight() : params.isAbove();
        final boolean horizontal = top ? params.isLeft() : params.isBelow();
        final boolean vertical = params.isCentered();
        // A candidate meeting the segment, under the -1.02 margin of this test, passes only when
        // centered placement is enabled.
        if (BoxPlacement.intersects(ray, overlapSegment, -1.02)) {
            return vertical;
        }
        if (sideTopBottom) {
            // For near-vertical segments the side is decided by comparing the candidate's center x
            // with the segment's start x, and for the top case also by the segment's y direction.
            final double segmentX = overlapSegment.getStart().getX();
            final double currentX = midPoint.getX();
            return (right && bottom && currentX < segmentX) || (right && left && currentX > segmentX) || (right && top && sideStraightBottom && currentX < segmentX) || (right && top && sideStraightTop && currentX > segmentX) || (horizontal && bottom && currentX > segmentX) || (horizontal && left && currentX < segmentX) || (horizontal && top && sideStraightBottom && currentX > segmentX) || (horizontal && top && sideStraightTop && currentX < segmentX);
        }
        // The line's origin is the segment start for sideLeftRight segments and its end otherwise;
        // orientation is then taken from it.
        final Point leftPoint = sideLeftRight ? overlapSegment.getStart() : overlapSegment.getEnd();
        final Point rightPoint = sideLeftRight ? overlapSegment.getEnd() : overlapSegment.getStart();
        final int o = orientation(leftPoint.x, leftPoint.y, rightPoint.x, rightPoint.y, midPoint.x, midPoint.y);
        // Only a positive orientation counts as on top; collinear and negative results take the
        // other branch.
        final boolean onTop = o > 0;
        if (onTop) {
            if ((bottom && right) || (left && right) || (top && sideLeftRight && right) || (top && sideRightLeft && horizontal)) {
                return true;
            }
        }
        else if ((bottom && horizontal) || (left && horizontal) || (top && sideLeftRight && horizontal) || (top && sideRightLeft && right)) {
            return true;
        }
        return false;
    }

    // Side of (px, py) relative to the line from (x1, y1) to (x2, y2); collinear points give
    // -1 before the segment, 0 on it and 1 beyond its end.
    final static int orientation(final double x1, final double y1, final double x2, final double y2, final double px, final double py) {
        final double dx1 = x2 - x1;
        final double dy1 = y2 - y1;
        final double dx2 = px - x1;
        final double dy2 = py - y1;
        // Cross product: for the line (0,0) to (10,0) and point (5,2), area = 5*0 - 2*10 = -20,
        // giving -1, while (5,-2) gives 1.
        double area = dx2 * dy1 - dy2 * dx1;
        // For collinear points, the dot product with the line sorts them: non-positive means at or
        // before the start, and a negative second dot product means strictly between the ends,
        // which is reported as 0.
        if (area == 0 && ((area = dx2 * dx1 + dy2 * dy1) > 0 && ((area = (dx2 - dx1) * dx1 + (dy2 - dy1) * dy1) < 0))) {
            area = 0;
        }
        return (area < 0) ? -1 : ((area > 0) ? 1 : 0);
    }

    /**
     * With Flags.mode at zero, it stores lengthDeviation in edgeTerm and edgeCost in labelTerm for
     * every candidate of every group; it relies on indexNodes having filled nodeIndex.
     */
    private void initializeTerms(final Element[] groups, final GraphData graph) {
        final int mode = Flags.mode;
        int i = 0;
        while (i < groups.length) {
            final CoordinateIterator sideIterator = groups[i].getEdges().cursor();
            while (true) {
                if (sideIterator.ok()) {
                    final PortSide side = (PortSide)sideIterator.current();
                    final int index = (Integer)nodeIndex.get(side);
                    edgeTerm[index] = lengthDeviation(graph, side);
                    labelTerm[index] = edgeCost(graph, side);
                    sideIterator.next();
                    if (mode != 0) {
                        break;
                    }
                    continue;
                }
                ++i;
                break;
            }
            if (mode != 0) {
                return;
            }
        }
    }

    /**
     * Numbers candidates consecutively across groups from 0: groups of 3 and 2 sides get indices 0
     * to 2 and 3 to 4, returning 5. A side equal to one already indexed overwrites its map entries
     * while the count still grows.
     */
    private int indexNodes(final Element[] groups) {
        final int mode = Flags.mode;
        int nodeCount = 0;
        int i = 0;
        while (i < groups.length) {
            final Element group = groups[i];
            final CoordinateIterator sideIterator = group.getEdges().cursor();
            while (true) {
                if (sideIterator.ok()) {
                    final PortSide side = (PortSide)sideIterator.current();
                    nodeIndex.put(side, nodeCount++);
                    nodeOwner.put(side, group);
                    sideIterator.next();
                    if (mode != 0) {
                        break;
                    }
                    continue;
                }
                ++i;
                break;
            }
            if (mode != 0) {
                return nodeCount;
            }
        }
        return nodeCount;
    }

    /**
     * Adds the overlap ratio of the candidate's box with the given box to edgeLengthSum, which
     * score weighs by nodeWeight.
     */
    public void addEdgeLength(final PortSide side, final Node label, final Bounds2 box) {
        final int index = (Integer)nodeIndex.get(side);
        final double dist = OverlapCalculator.overlapRatioWithRect(side.getRay(), box);
        edgeLengthSum[index] += dist;
    }

    /**
     * Adds the branch box's overlap ratio with the box to portSum.
     */
    public void addPathLength(final PortSide side, final BoxPlacement branch, final Bounds2 box) {
        final int index = (Integer)nodeIndex.get(side);
        final double dist = OverlapCalculator.overlapRatioWithRect(branch, box);
        portSum[index] += dist;
    }

    /**
     * Adds the current ratio minus the free ratio, so the sum can shrink: free 0.2 and current 0.5
     * add 0.3.
     */
    public void addAngleDelta(final PortSide side, final Node label, final Bounds2 freeSide, final Bounds2 currentSide) {
        final int index = (Integer)nodeIndex.get(side);
        final BoxPlacement sideRay = side.getRay();
        final double fromAngle = OverlapCalculator.overlapRatioWithRect(sideRay, freeSide);
        final double toAngle = OverlapCalculator.overlapRatioWithRect(sideRay, currentSide);
        angleSum[index] += toAngle - fromAngle;
    }

    public void addSpacing(final PortSide side, final Edge via, final Bend overlapSegment) {
        final int index = (Integer)nodeIndex.get(side);
        double dist = OverlapCalculator.segmentSimilarity(side.getRay(), overlapSegment);
        if (side.getOwner() != null && side.getOwner() instanceof EdgeLabel) {
            final EdgeLabel label = (EdgeLabel)side.getOwner();
            // the label's own edge counts half
            if (via.getGraph() != null && via.getGraph() instanceof GraphData && via.equals(((GraphData)via.getGraph()).getEdgeFor(label))) {
                dist /= 2.0;
            }
        }
        spacingSum[index] += dist;
    }

    /**
     * Label owners add the full similarity and, with Flags.mode at zero, stop there. Anchorable
     * owners add a third: similarity 0.6 adds 0.198.
     */
    public void addPortTerm(final PortSide side, final BoxPlacement branch, final Bend cutSegment) {
        final double distance = OverlapCalculator.segmentSimilarity(branch, cutSegment);
        final int index = (Integer)nodeIndex.get(side);
        if (side.getOwner() instanceof EdgeLabel) {
            portSum[index] += distance;
            if (Flags.mode == 0) {
                return;
            }
        }
        if (side.getOwner() instanceof Anchorable) {
            portSum[index] += distance * 0.33;
        }
    }

    /**
     * Each pair scoring above 0.5 adds 0.1 to both portSums, which shrinks their port shortfall in
     * score; exactly 0.5 adds nothing.
     */
    public void addCrossingBonus(final PortSide first, final PortSide second, final double energy) {
        if (energy > 0.5) {
            portSum[(int)nodeIndex.get(first)] += 0.1;
            portSum[(int)nodeIndex.get(second)] += 0.1;
        }
    }

    /**
     * With Flags.mode at zero, only the first candidate of each group is measured and empty groups
     * are skipped.
     */
    private double maxEdgeSpan(final Element[] groups) {
        final int mode = Flags.mode;
        double maxSpan = 0;
        for (int i = 0; i < groups.length; ++i) {
            final CoordinateList sides = groups[i].getEdges();
            if (!sides.isEmpty()) {
                final PortSide side = (PortSide)sides.first();
                final double span = side.getRay().getWidth() * side.getRay().getHeight();
                if (span > maxSpan) {
                    maxSpan = span;
                }
            }
            if (mode != 0) {
                break;
            }
        }
        return maxSpan;
    }

    /**
     * A null delegate turns blending off in score.
     */
    public void setDelegate(final Energy delegate) {
        this.delegate = delegate;
    }

    /**
     * Maps each candidate side to its Integer slot in the per-candidate arrays.
     */
    private Map<Object, Object> nodeIndex;

    /**
     * Maps each candidate side to the group whose edge count score uses.
     */
    private Map<Object, Object> nodeOwner;

    /**
     * Sum of addEdgeLength overlap ratios per candidate.
     */
    private double[] edgeLengthSum;

    /**
     * Running net of addAngleDelta changes per candidate.
     */
    private double[] angleSum;

    /**
     * Sum of addSpacing similarities per candidate.
     */
    private double[] spacingSum;

    /**
     * Shared by addPathLength, addPortTerm and addCrossingBonus.
     */
    private double[] portSum;

    /**
     * Largest first-candidate area over all groups, dividing each area in score.
     */
    private double maxSpan;

    /**
     * lengthDeviation result per candidate, fixed at construction.
     */
    private double[] edgeTerm;

    /**
     * edgeCost result per candidate, fixed at construction.
     */
    private double[] labelTerm;

    /**
     * Optional second energy whose score is blended in.
     */
    private Energy delegate;
}
