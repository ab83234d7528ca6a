/*
 * Gathers, for each end of one edge, the port constraints that end may use, and answers which of
 * them fit a routing probe or outline. Every per-end array uses index 0 for the target end and
 * index 1 for the source end. The constructor runs in a fixed order: it collects candidates from
 * the graph's constraint data, the edge's current port location and the node's port group, then
 * derives the available and fixed-only lists, then precomputes absolute points for the fixed ones.
 * Later queries filter the available lists by side alignment between outline nodes and by the
 * probe's range. The group methods adjust port group counts for the same selection.
 */
package com.syvoto.layout.portgroups;

import com.syvoto.annotations.IterableCollections;
import com.syvoto.geom.Bounds2;
import com.syvoto.geom.TypedKey3;
import com.syvoto.geom.Edge;
import com.syvoto.geom.EdgeMap2;
import com.syvoto.geom.GenericMap;
import com.syvoto.geom.LabelMapFactory;
import com.syvoto.geom.Point;
import com.syvoto.layout.core.BoundingBox;
import com.syvoto.layout.core.GraphData;
import com.syvoto.layout.core.PortConstraint;
import com.syvoto.layout.core.PortLocation;
import com.syvoto.layout.core.PortSide3;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

class PortCandidates {
    private static final double EPSILON = 1.0E-6;

    private GraphData layoutGraph;
    private Edge context;

    /**
     * candidates holds the raw list per end, available holds candidates minus the group's removed
     * nodes, and sorted holds only the fixed constraints of available.
     */
    private List<Object>[] candidates;
    private List<Object>[] available;
    private List<Object>[] sorted;

    private PortGroup[] groups;
    /**
     * These maps hold the absolute point of each fixed candidate, keyed by constraint and filled
     * by initPointMaps.
     */
    private HashMap targetPoints;
    private HashMap sourcePoints;

    /**
     * Costs relative to the cheapest source-end candidate; they are filled only when the source
     * end has candidates.
     */
    private GenericMap costs;

    PortCandidates(Edge edge) {
        super();
        this.layoutGraph = (GraphData) edge.getGraph();
        this.context = edge;

        this.available = new List[2];
        this.candidates = new List[2];
        this.sorted = new List[2];
        this.groups = new PortGroup[2];

        // The order matters: prepareCandidates reads the candidates and groups that
        // collectCandidates fills, and initPointMaps reads the sorted lists that prepareCandidates
        // builds.
        collectCandidates(true);
        collectCandidates(false);
        prepareCandidates();
        initPointMaps();
    }

    private void collectCandidates(boolean forTarget) {
        int axis = forTarget ? 0 : 1;

        List candidates = null;

        TypedKey3 key = forTarget ? PortConstraint.TARGET_KEY : PortConstraint.SOURCE_KEY;
        EdgeMap2 portConstraints = layoutGraph.getDataProvider(key);
        if (portConstraints != null) {
            // The provider's value for the edge is treated as an Iterable of port constraints and
            // turned into a list so the location candidate can be appended and removals applied.
            Iterable items = (Iterable) portConstraints.getObject(context);
            if (items != null) {
                candidates = IterableCollections.toList(items);
            }
        }

        PortLocation location = (forTarget) ?
                PortLocation.targetLocation(layoutGraph, context) :
                PortLocation.sourceLocation(layoutGraph, context);
        // The edge's current port location, if any, becomes one more candidate after those from
        // the data provider.
        if (location != null) {
            PortConstraint pc = createCandidate(location, forTarget);
            candidates = candidates == null ? new ArrayList<>(1) : candidates;
            candidates.add(pc);
        }

        com.syvoto.geom.Node node = (forTarget) ? context.target() : context.source();
        PortGroup group = PortGroup.forNode(node);
        groups[axis] = group;

        // With no constraints at all, the end falls back to the group's added nodes, or to null
        // when the node has no group.
        if (candidates == null || candidates.isEmpty()) {
            if (group == null) {
                this.candidates[axis] = null;
                return;
            }
            this.candidates[axis] = group.getAddedNodes();
            return;
        }

        if (group == null) {
            this.candidates[axis] = candidates;
            return;
        }
        candidates.removeAll(group.getRemovedNodes());
        this.candidates[axis] = candidates;
    }

    private PortConstraint createCandidate(PortLocation location, boolean forTarget) {
        // A location on any side maps to PortSide3.ANY; otherwise the side code is narrowed to a
        // byte before PortSide3.fromValue reads it.
        int code = location.isAnySide() ? PortSide3.ANY.getValue() : (int) (byte) location.getSide().getCode();
        // A fixed location takes the edge's current end point coordinates with cost 0.0; a free
        // one carries only its side.
        if (location.isFixed()) {
            Point location2 = forTarget ? layoutGraph.getTargetPoint(context) :
                    layoutGraph.getSourcePoint(context);
            return PortConstraint.create(location2.getX(), location2.getY(), PortSide3.fromValue(code), 0.0);
        } else {
            return PortConstraint.create(PortSide3.fromValue(code));
        }
    }

    public void prepareCandidates() {

        if (candidates[0] != null) {

            available[0] = new ArrayList<>(candidates[0]);

            if (groups[0] != null) {
                // Applies to whichever list collectCandidates stored, including the group's
                // added-nodes fallback, which was not filtered there.
                available[0].removeAll(groups[0].getRemovedNodes());
            }

            this.sorted[0] = filterPreferred(available[0]);
        } else {
            // An end with no candidates gets empty lists rather than null, so later iteration
            // needs no null checks.
            available[0] = Collections.EMPTY_LIST;
            sorted[0] = Collections.EMPTY_LIST;
        }

        if (candidates[1] != null) {

            available[1] = new ArrayList<>(candidates[1]);

            if (groups[1] != null) {
                available[1].removeAll(groups[1].getRemovedNodes());
            }

            sorted[1] = filterPreferred(available[1]);

            // Relative costs are computed only for the source end.
            initCosts(available[1]);
        } else {
            available[1] = Collections.EMPTY_LIST;
            sorted[1] = Collections.EMPTY_LIST;
        }
    }

    private void initCosts(List<Object> sources) {
        this.costs = LabelMapFactory.newGenericMap();

        // Finds the minimum cost; for example, costs 3, 1 and 2 give oldmin 1 and stored relative
        // costs 2, 0 and 1.
        double oldmin = Double.MAX_VALUE;
        double newmin;
        int sign = 0;

        for (Iterator it = sources.iterator(); it.hasNext(); ) {
            PortConstraint constraint = (PortConstraint) it.next();
            newmin = constraint.getCost();
            sign = newmin < oldmin ? -1 : newmin == oldmin ? 0 : 1;

            if (sign < 0) {
                oldmin = constraint.getCost();
            }
        }

        // costs are stored relative to the cheapest candidate
        for (Iterator it = sources.iterator(); it.hasNext(); ) {
            PortConstraint constraint = (PortConstraint) it.next();

            this.costs.setDouble(constraint, constraint.getCost() - oldmin);
        }
    }

    public double getCost(PortConstraint constraint) {
        return costs.getDouble(constraint);
    }

    public List<Object> filterPreferred(List<Object> candidates) {
        if (candidates != null) {

            // Keeps only fixed constraints, in input order; a null input yields an empty list.
            List<Object> filtered = new ArrayList<>(candidates.size());

            for (PortConstraint pc : (List<PortConstraint>) (List) candidates) {
                if (pc.isFixed()) {
                    filtered.add(pc);
                }
            }
            return filtered;
        }
        return Collections.EMPTY_LIST;
    }

    public List<Object> filterCompatible(List<Object> constraints, Node source, Node target, boolean forTarget) {
        if (constraints != null && !constraints.isEmpty()) {
            List<Object> filtered = null;

            for (Iterator it = constraints.iterator(); it.hasNext(); ) {
                PortConstraint constraint = (PortConstraint) it.next();
                // The first argument is the node at the outline's end (its first node for the
                // target, its last for the source), and the second is that node's neighbour.
                if (isAligned(forTarget ? source : target, forTarget ? target : source, constraint)) {
                    // The list is created lazily, so an input where every constraint is rejected
                    // returns the shared empty list.
                    filtered = filtered != null ? filtered : new ArrayList<>(5);
                    filtered.add(constraint);
                }
            }

            if (filtered != null) {
                return filtered;
            }
        }
        return Collections.EMPTY_LIST;
    }

    public List<Object> getCandidates(Outline outline, boolean forTarget) {
        // The outline must hold at least two path ends.
        int index = outline.size();
        // uses the first two or the last two path ends of the outline
        PathEnd sourceEnd = outline.get(forTarget ? 0 : index - 2);
        PathEnd targetEnd = outline.get(forTarget ? 1 : index - 1);

        return selectCandidates(sourceEnd.getNode(), targetEnd.getNode(), targetEnd.getProbe(), forTarget);
    }

    public List<Object> selectCandidates(Node source, Node target, Probe probe, boolean forTarget) {
        int axis = forTarget ? 0 : 1;

        if (available[axis] == null) {
            return Collections.EMPTY_LIST;
        }

        // An empty available list is returned itself without filtering; hasCandidates treats the
        // same case as reachable.
        if (available[axis].isEmpty()) {
            return available[axis];
        }

        List filtered = filterCompatible(available[axis], source, target, forTarget);

        if (filtered.isEmpty()) {
            return Collections.EMPTY_LIST;
        }

        List<Object> selected = new ArrayList<>(filtered.size());
        Range range = probe.getRange();

        for (Iterator it = filtered.iterator(); it.hasNext(); ) {
            PortConstraint constraint = (PortConstraint) it.next();

            // Free constraints are accepted whatever the probe. A fixed one is accepted only when
            // the probe's range has zero length and its minimum equals the point's coordinate
            // along the probe (y for a vertical probe, x otherwise).
            if (!constraint.isFixed()) {
                selected.add(constraint);
            } else {

                Point location = getPoint(constraint, forTarget);
                double sortV = probe.isVertical() ? location.getY() : location.getX();

                com.syvoto.geom.Node node = forTarget ? context.target() : context.source();
                // An offset beyond half the end node's layout size lies outside that node, so the
                // point must also be inside the outline's end node; for example, a node 40 wide
                // with offset x 25 exceeds 20 + EPSILON.
                if (isOutsideBounds(constraint.getX(), constraint.getY(), node, layoutGraph)) {

                    boolean result = (forTarget ? source : target)
                            .getBounds().contains(location.getX(), location.getY());
                    if (result && range.getLength() == 0.0d &&
                            range.getMin() == sortV) {
                        selected.add(constraint);
                    }
                } else {

                    if (range.getLength() == 0.0d &&
                            range.getMin() == sortV) {
                        selected.add(constraint);
                    }
                }
            }
        }

        return Collections.unmodifiableList(selected);
    }

    /**
     * Reports whether some available constraint can be reached through the probe; an end with a
     * null or empty available list counts as reachable.
     */
    boolean hasCandidates(Probe probe, boolean forTarget) {
        int axis = forTarget ? 0 : 1;

        if (available[axis] == null) {
            return true;
        }

        if (available[axis].isEmpty()) {
            return true;
        }

        com.syvoto.geom.Node node = forTarget ? context.target() : context.source();
        Bounds2 bb = layoutGraph.getBounds(node);
        Range pos;
        int cid = -1;

        // The probe's position picks the side of the end node that faces it. For a node at x 100
        // with width 50, a vertical probe at 90 gives WEST and one at 160 gives EAST. A probe at
        // 120 crosses the node, so cid stays -1 and the method returns false.
        if (probe.isVertical()) {
            pos = new Range(bb.getY(), bb.getY() + bb.getHeight());

            if (bb.getX() >= probe.getPosition()) {
                cid = PortSide3.WEST.getValue();

            }
            else if (bb.getX() + bb.getWidth() <= probe.getPosition()) {
                cid = PortSide3.EAST.getValue();
            }
        } else {
            pos = new Range(bb.getX(), bb.getX() + bb.getWidth());

            if (bb.getY() >= probe.getPosition()) {
                cid = PortSide3.NORTH.getValue();

            }
            else if (bb.getY() + bb.getHeight() <= probe.getPosition()) {
                cid = PortSide3.SOUTH.getValue();
            }
        }

        if (cid != -1) {
            for (Iterator it = available[axis].iterator(); it.hasNext(); ) {
                PortConstraint candidate = (PortConstraint) it.next();

                if (candidate.hasSide(PortSide3.fromValue(cid))) {
                    // A fixed candidate needs its absolute point inside the probe's range; a free
                    // one needs the probe's range to overlap the node's extent along the probe,
                    // using the 1.0 argument.
                    if (candidate.isFixed()) {
                        Point p = getPoint(candidate, forTarget);
                        double sortV = probe.isVertical() ? p.getY() : p.getX();
                        if (probe.getRange().contains(sortV)) {
                            return true;
                        }
                    } else {
                        if (probe.getRange().overlaps(pos, 1.0)) {
                            return true;
                        }
                    }
                }
            }
        }

        return false;
    }

    /**
     * x and y are offsets from the node's center, checked against half its layout width and height
     * plus EPSILON.
     */
    private boolean isOutsideBounds(double x, double y, com.syvoto.geom.Node node, GraphData layoutGraph) {
        BoundingBox bb = layoutGraph.getLayout(node);

        double right = bb.getWidth() * 0.5d;
        double bottom = bb.getHeight() * 0.5d;

        return Math.abs(x) > right + EPSILON || Math.abs(y) > bottom + EPSILON;
    }

    /**
     * Only the fixed candidates in the sorted lists get points, so getPoint yields null for free
     * constraints.
     */
    private void initPointMaps() {
        List<Object> targetCandidates = sorted[0];
        List<Object> sourceCandidates = sorted[1];

        if (targetCandidates != null) {
            targetPoints = new HashMap<>(targetCandidates.size());
            for (Iterator it = targetCandidates.iterator(); it.hasNext(); ) {
                PortConstraint candidate = (PortConstraint) it.next();
                Point offsetPoint1 = offsetPoint(candidate, context.target());
                targetPoints.put(candidate, offsetPoint1);
            }
        }

        if (sourceCandidates != null) {
            sourcePoints = new HashMap<>(sourceCandidates.size());
            for (Iterator it = sourceCandidates.iterator(); it.hasNext(); ) {
                PortConstraint candidate = (PortConstraint) it.next();
                Point offsetPoint1 = offsetPoint(candidate, context.source());
                sourcePoints.put(candidate, offsetPoint1);
            }
        }

    }

    public List<Object> getAvailable(boolean forTarget) {
        return available[forTarget ? 0 : 1];
    }

    public List<Object> getSorted(boolean forTarget) {
        return sorted[forTarget ? 0 : 1];
    }

    /**
     * Looks up the precomputed absolute point; it returns null for constraints that are not in
     * this end's fixed list.
     */
    public Point getPoint(PortConstraint portConstraint, boolean forTarget) {
        Point point = null;

        if (forTarget && targetPoints != null) {
            point = (Point) targetPoints.get(portConstraint);
        } else if (!forTarget && sourcePoints != null) {
            point = (Point) sourcePoints.get(portConstraint);
        }

        return point;
    }

    /**
     * Decrements the group's count for every constraint that selectCandidates accepts for this
     * outline end; addToGroup increments over the same selection.
     */
    public void removeFromGroup(Outline outline, boolean forTarget) {
        int axis = forTarget ? 0 : 1;

        PortGroup portGroup = groups[axis];

        if (portGroup != null) {
            List sortedCandidates = getCandidates(outline, forTarget);

            for (Iterator it = sortedCandidates.iterator(); it.hasNext(); ) {
                PortConstraint candidate = (PortConstraint) it.next();
                portGroup.decrementCount(candidate);
            }
        }
    }

    public void addToGroup(Outline outline, boolean forTarget) {
        int axis = forTarget ? 0 : 1;

        PortGroup portGroup = groups[axis];

        if (portGroup != null) {
            List sortedCandidates = getCandidates(outline, forTarget);

            for (Iterator it = sortedCandidates.iterator(); it.hasNext(); ) {
                PortConstraint candidate = (PortConstraint) it.next();
                portGroup.incrementCount(candidate);
            }
        }
    }

    /**
     * A side constraint holds only when the two nodes touch along that side within EPSILON; for
     * example, NORTH needs the source's top to match the target's bottom. Any other side value
     * returns true.
     */
    private static boolean isAligned(Node source, Node target, PortConstraint portConstraint) {
        if (portConstraint.getSide().getValue() == PortSide3.NORTH.getValue()) {
            return (Math.abs(source.getMinY() - target.getMaxY()) < EPSILON);
        } else if (portConstraint.getSide().getValue() == PortSide3.SOUTH.getValue()) {
            return (Math.abs(source.getMaxY() - target.getMinY()) < EPSILON);
        } else if (portConstraint.getSide().getValue() == PortSide3.EAST.getValue()) {
            return (Math.abs(source.getMaxX() - target.getMinX()) < EPSILON);
        } else if (portConstraint.getSide().getValue() == PortSide3.WEST.getValue()) {
            return (Math.abs(source.getMinX() - target.getMaxX()) < EPSILON);
        }
        return true;
    }

    /**
     * Turns a constraint's center-relative offset into absolute coordinates; for example, center
     * (100, 50) with offset (-20, 0) gives (80, 50).
     */
    private static Point offsetPoint(PortConstraint candidate, com.syvoto.geom.Node node) {
        GraphData graph = (GraphData) node.getGraph();

        Point point = graph.getCenter(node);
        double x = point.getX() + candidate.getX();
        double y = point.getY() + candidate.getY();

        return new Point(x, y);
    }
}
