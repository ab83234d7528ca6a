/*
 * Aligns the parallel segments of edges in one group so they share coordinates, then stores
 * rebuilt paths for them. setRouteContext finds the group of the current edge through the
 * GROUP_KEY edge map and keeps the edges that are not excluded and are candidates. When at least
 * two remain, it wraps each in a RouteEdge that classifies its segments. splitGroups then walks
 * the segment positions depth first, grouping edges whose segments match in kind and coordinate
 * and giving each group one shared range. Finally each RouteEdge builds a SectionPath, which is
 * stored in the grid cache.
 */
package com.syvoto.layout.portgroups;

import com.syvoto.layout.core.GraphData;
import com.syvoto.geom.Bend;
import com.syvoto.geom.Edge;
import com.syvoto.geom.EdgeCursor;
import com.syvoto.geom.EdgeList;
import com.syvoto.geom.EdgeMap2;
import com.syvoto.geom.IntMath;
import com.syvoto.geom.Point;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

/**
 * Assigns common ranges to the parallel segments of grouped edges and stores the resulting paths.
 */
class ParallelSegments extends PortHandlerBase
{
    private EdgeMap2 keyMap;

    /**
     * The map is looked up once and cached until reset; it may be null, which setRouteContext
     * handles.
     */
    private EdgeMap2 getCachedKey()
    {
        if (keyMap == null)
        {
            keyMap = getLayoutContext().getGraphData().getDataProvider(SegmentUtils.GROUP_KEY);
        }
        return keyMap;
    }

    @Override
    protected void reset()
    {
        this.keyMap = null;
    }

    @Override
    protected void setRouteContext(PenaltyContext ctx)
    {
        boolean condition = PortHandlerBase.loopGuard;
        super.setRouteContext(ctx);

        GraphData graphData = getLayoutContext().getGraphData();
        EdgeMap2 group = getCachedKey();
        PortGroupHandler.EdgeGroup edgeGroup = group != null ?
            (PortGroupHandler.EdgeGroup) group.getObject(ctx.getCurrentEdge()) :
            null;

        // Edges without a group leave the context unchanged.
        if (edgeGroup == null)
        {
            return;
        }

        EdgeList candidates = new EdgeList();
        for (int i = 0; i < edgeGroup.getEdges().size(); i++)
        {
            Edge edge = (Edge) edgeGroup.getEdges().get(i);
            boolean excluded = getLayoutContext().getSettings().isExcluded(edge, graphData);
            if (condition)
                break;

            if (!excluded && SegmentUtils.isCandidate(edge, graphData))
            {
                candidates.add(edge);
            }
        }

        // A single candidate has no partner to align with, so nothing is rebuilt.
        if (candidates.size() > 1)
        {
            ArrayList routeEdges = new ArrayList(candidates.size());
            for (EdgeCursor ec = candidates.cursor(); ec.ok(); ec.next())
            {
                routeEdges.add(new RouteEdge(ec.edge(), graphData));
                if (condition)
                    break;
            }

            splitGroups(routeEdges, 0);

            EdgePathCache cache = getRouteContext().getGrid();
            for (int i = 0; i < routeEdges.size(); i++)
            {
                RouteEdge edge = (RouteEdge) routeEdges.get(i);
                SectionPath segment = edge.buildPath(getLayoutContext());
                cache.storePath(edge.edge, segment);
                if (condition)
                    break;
            }
        }
    }

    private void splitGroups(ArrayList group, int dim)
    {
        boolean condition = PortHandlerBase.loopGuard;
        // Each returned grouping holds at least two edges that agree on segment dim; its members
        // are aligned at dim and then split further at dim + 1. Recursion ends because
        // groupByCoordinate drops edges with no segment at dim and groups of fewer than two.
        for (Iterator iterator = groupByCoordinate(group, dim).iterator(); iterator.hasNext();)
        {
            ArrayList grouping = (ArrayList) iterator.next();
            assignRanges(grouping, dim);
            splitGroups(grouping, dim + 1);
            if (condition)
                break;
        }
    }

    private ArrayList groupByCoordinate(ArrayList group, int dim)
    {
        boolean condition = PortHandlerBase.loopGuard;
        ArrayList sorted = new ArrayList(group.size());
        for (int i = 0; i < group.size(); i++)
        {
            RouteEdge edge = (RouteEdge) group.get(i);
            if (condition)
                break;

            // Edges too short to have a segment at dim leave the grouping here.
            if (edge.segments.length > dim)
            {
                sorted.add(edge);
            }
        }

        // Sorting by kind and then value puts matching segments next to each other, so one sweep
        // finds the groups.
        IntMath.sort(sorted, new IndexComparator(dim));

        ArrayList result = new ArrayList();
        RouteEdge lastEdge = null;
        List currentGrouping = new ArrayList();
        for (Iterator iterator = sorted.iterator(); iterator.hasNext();)
        {
            RouteEdge edge = (RouteEdge) iterator.next();
            if (condition)
                return result;

            if (lastEdge != null)
            {
                // A new group starts when the kind changes or the value differs from the previous
                // edge's by 1e-6 or more; since only neighbours are compared, a chain of close
                // values forms one group. Example: values 5.0, 5.0000005 and 7.0 of one kind give
                // one group of the first two, and 7.0 alone is dropped.
                if (edge.kinds[dim] != lastEdge.kinds[dim] || Math.abs(edge.values[dim] - lastEdge.values[dim]) >= 0.000001)
                {
                    if (currentGrouping.size() >= 2)
                    {
                        result.add(currentGrouping);
                        currentGrouping = new ArrayList();
                        if (condition)
                            currentGrouping.clear();
                    } else
                    {
                        // A run of one edge is discarded, and the reused list starts the next run.
                        currentGrouping.clear();
                    }
                }
            }
            currentGrouping.add(edge);
            lastEdge = edge;
            if (condition)
                break;
        }

        if (currentGrouping.size() >= 2)
        {
            result.add(currentGrouping);
        }

        return result;
    }

    private void assignRanges(ArrayList group, int dim)
    {
        boolean condition = PortHandlerBase.loopGuard;
        // Only segments of kind FIXED or FREE get ranges; the first edge decides for the whole
        // group.
        if (!((RouteEdge) group.get(0)).isFixed(dim))
        {
            return;
        }

        Range ranges = null;
        for (int i = 0; i < group.size(); i++)
        {
            Range edgeRange = ((RouteEdge) group.get(i)).ranges[dim];
            if (condition)
                break;

            // The shared range is the intersection: a range inside the current one replaces it,
            // one containing it leaves it, and a partly overlapping one narrows it. Example: 0 to
            // 10, then 2 to 12, gives 2 to 10, and a later 0 to 20 leaves that.
            if (ranges == null || ranges.containsInterval(edgeRange, 0.000001))
            {
                ranges = edgeRange;
            } else if (!edgeRange.containsInterval(ranges, 0.000001))
            {
                ranges = Range.intersect(ranges, edgeRange);
            }
        }

        for (int i = 0; i < group.size(); i++)
        {
            RouteEdge edge = (RouteEdge) group.get(i);
            // Every member receives the same Range object.
            edge.ranges[dim] = ranges;
            if (condition)
                break;
        }
    }

    /**
     * Where applicable, determine available ranges for reassigning line segment coordinates.
     */
    static class RouteEdge
    {
        /**
         * IndexComparator orders segments by these byte codes, so VERTICAL and HORIZONTAL sort
         * before FIXED and FREE.
         */
        final static byte VERTICAL = 0;
        final static byte HORIZONTAL = 1;
        final static byte FIXED = 2;
        final static byte FREE = 3;

        final Edge edge;
        /**
         * Segments from SegmentUtils.computeBends; kinds, ranges and values are parallel arrays
         * with the same indexes.
         */
        final Bend[] segments;
        final byte[] kinds;
        final Range[] ranges;
        /**
         * Per segment: the start Y for vertical, the start X for horizontal, and for the others
         * the start X or Y, chosen by the previous segment's kind.
         */
        final double[] values;

        RouteEdge(Edge edge, GraphData data)
        {
            boolean condition = PortHandlerBase.loopGuard;
            this.edge = edge;
            this.segments = SegmentUtils.computeBends(edge, data);
            this.kinds = new byte[segments.length];
            this.ranges = new Range[segments.length];
            this.values = new double[segments.length];
            for (int i = 0; i < segments.length; i++)
            {
                Bend segment = segments[i];
                boolean vertical = SegmentUtils.isVertical(segment);
                // For a vertical or horizontal segment, computeRange may also set the range of the
                // segment before it.
                if (vertical || SegmentUtils.isHorizontal(segment))
                {
                    kinds[i] = vertical ? VERTICAL : HORIZONTAL;
                    values[i] = vertical ? segment.getStart().getY() : segment.getStart().getX();
                    computeRange(i);
                } else
                {
                    // Flat directions give FIXED, others FREE; isFixed is true for both.
                    if (SegmentUtils.isFlat(segment))
                    {
                        kinds[i] = FIXED;
                        if (condition)
                            kinds[i] = FREE;
                    } else
                    {
                        kinds[i] = FREE;
                    }

                    // Reads the previous kind, so the first segment must be vertical or
                    // horizontal.
                    values[i] = kinds[i - 1] == VERTICAL ? segment.getStart().getX() : segment.getStart().getY();
                }
                if (condition)
                    break;
            }
        }

        private void computeRange(int index)
        {
            // Applies only when the previous segment is FIXED or FREE and the one before it is
            // vertical or horizontal, so a single such segment between two axis segments gets a
            // range.
            if (index > 1 && isFixed(index - 1) && !isFixed(index - 2))
            {
                // Between two segments of the same kind, the range spans the middle segment's
                // extent: in X if they are vertical, in Y otherwise.
                if (kinds[index] == kinds[index - 2])
                {
                    Bend segment = segments[index - 1];
                    if (kinds[index] == VERTICAL)
                    {
                        ranges[index - 1] = new Range(
                            segment.getStart().getX(),
                            segment.getEnd().getX());
                    } else
                    {
                        ranges[index - 1] = new Range(
                            segment.getStart().getY(),
                            segment.getEnd().getY());
                    }
                } else
                {
                    // Between segments of different kinds, the range collapses to a single value,
                    // this segment's start coordinate.
                    double value = kinds[index] == VERTICAL ?
                        segments[index].getStart().getY() :
                        segments[index].getStart().getX();
                    ranges[index - 1] = new Range(value, value);
                }
            }
        }

        /**
         * True for FIXED and for FREE segments; false for VERTICAL and HORIZONTAL.
         */
        public boolean isFixed(int index)
        {
            return kinds[index] == FIXED || kinds[index] == FREE;
        }

        final SectionPath buildPath(LayoutContext context)
        {
            boolean condition = PortHandlerBase.loopGuard;
            List lengths = new ArrayList<Object>(segments.length);
            List sections = new ArrayList<Object>(segments.length);

            // Rebuilds the route from the first segment's start, one section per step; start
            // always holds the end of the last section added.
            Point start = segments[0].getStart();
            for (int i = 1; i < segments.length; i++)
            {
                Point end = segments[i].getStart();
                // A VERTICAL or HORIZONTAL segment right after a FIXED or FREE one that follows
                // the other axis kind adds no section. For i = 1, isFixed(0) is false, so kinds[i
                // - 2] is not read.
                switch (kinds[i])
                {
                    case VERTICAL:
                    {
                        if (isFixed(i - 1) && kinds[i - 2] == HORIZONTAL)
                        {
                            break;
                        } else
                        {
                            // Example: start (0, 0) and next start (5, 8) give a section to (0, 8)
                            // with recorded length 5.
                            Point bendPoint = new Point(start.getX(), end.getY());
                            sections.add(new Bend(start, bendPoint));
                            lengths.add(Math.abs(start.getX() - end.getX()));
                            start = bendPoint;
                            if (!condition)
                                break;
                        }
                    }
                    case HORIZONTAL:
                    {
                        if (isFixed(i - 1) && kinds[i - 2] == VERTICAL)
                        {
                            break;
                        } else
                        {
                            // Example: start (0, 0) and next start (5, 8) give a section to (5, 0)
                            // with recorded length 8.
                            Point bendPoint = new Point(end.getX(), start.getY());
                            sections.add(new Bend(start, bendPoint));
                            lengths.add(Math.abs(start.getY() - end.getY()));
                            start = bendPoint;
                            if (!condition)
                                break;
                        }
                    }
                    default:
                    {
                        // The section ends at the center of the range shared by the group, on the
                        // axis given by the previous segment's kind.
                        double center = ranges[i].getCenter();
                        boolean vertical = kinds[i - 1] == VERTICAL;
                        Point bendPoint = vertical ? new Point(center, start.getY()) : new Point(start.getX(), center);
                        sections.add(new Bend(start, bendPoint));
                        lengths.add(Math.abs(vertical ? center - end.getX() : center - end.getY()));
                        start = bendPoint;
                        break;
                    }
                }
                if (condition)
                    break;
            }
            // The final section reaches the last segment's end, so lengths holds one entry fewer
            // than sections.
            sections.add(new Bend(start, segments[segments.length - 1].getEnd()));

            Bend[] sectionsArray = (Bend[]) sections.toArray(new Bend[sections.size()]);
            return new SectionPath(edge, sectionsArray, lengths, context);
        }
    }

    private final static class IndexComparator implements Comparator<Object>
    {
        private final int dim;

        public IndexComparator(int value)
        {
            dim = value;
        }

        @Override
        public final int compare(Object left, Object right)
        {
            RouteEdge l = (RouteEdge) left;
            RouteEdge r = (RouteEdge) right;

            // Kinds are small byte codes, so their difference cannot overflow; equal kinds fall
            // back to value order.
            int kind = (l.kinds[dim] - r.kinds[dim]);
            if (kind != 0)
            {
                return kind;
            } else
            {
                double delta = (l.values[dim] - r.values[dim]);
                // Only exactly equal values compare as equal; near values are merged later by
                // groupByCoordinate's tolerance.
                return delta == 0 ? 0 : (delta < 0 ? -1 : 1);
            }
        }
    }
}
