/*
 * Chooses a port side for each end of an edge in the layered layout, and a port point when the
 * constraint is fixed. The candidate constraints come from the edge's PortSideInfo or from the
 * node's port mapping. routeEdge builds a PortSelector for the end node. The selector filters the
 * candidates against the path already recorded for that end, ranks them by priority and hands the
 * winner to applyRoute. applyRoute writes any fixed point into GraphData and turns the
 * constraint's side into a PortLocation. Mapped candidates carry a connection count that pickBest
 * spends, so a selector stops offering a candidate once its count is used up.
 */
package com.syvoto.layering.simplex;

import com.syvoto.geom.CoordinateList;
import com.syvoto.geom.Edge;
import com.syvoto.geom.EdgeMap2;
import com.syvoto.geom.IntMath;
import com.syvoto.geom.Node;
import com.syvoto.geom.Point;
import com.syvoto.layout.core.GraphData;
import com.syvoto.layout.core.GraphKeys2;
import com.syvoto.layout.core.PortConstraint;
import com.syvoto.layout.core.PortLocation;
import com.syvoto.layout.core.PortNodeStore;
import com.syvoto.layout.core.LayoutParams;
import com.syvoto.layout.core.PortSide;
import com.syvoto.layout.core.PortSide2;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

class GroupPositionInfo {
    /**
     * Layout direction code; PortNodeStore.fromCode turns it into the key used to read a
     * constraint's side and coordinates.
     */
    private final byte direction;
    /**
     * Passed to LayoutParams.fromId (the mirror mask) whenever a fixed constraint's coordinates are read.
     */
    private final int groupIndex;
    private final LayerContext context;
    /**
     * Maps a node to its GraphKeys2 candidate set; may be null, and then only PortSideInfo
     * candidates are used.
     */
    private final EdgeMap2 portMapping;

    public GroupPositionInfo(byte direction, int groupIndex, LayerContext context, EdgeMap2 portMapping) {
        this.direction = direction;
        this.groupIndex = groupIndex;
        this.context = context;
        this.portMapping = portMapping;
    }

    /**
     * A new selector is built on every call, so candidate connection counts never carry over
     * between edge ends. The callback hears only about non-null results.
     */
    public PortLocation routeEdge(Edge edge, GraphData graph, SideCallback callback, boolean atSource) {
        PortLocation result = routeWith(edge, graph, createSelector(atSource ? edge.source() : edge.target()), atSource);
        if (result != null && callback != null) {
            callback.setEndPath(edge, atSource, result);
        }
        return result;
    }

    public PortLocation routeEdgeDefault(Edge edge, GraphData graph, boolean atSource) {
        return routeEdge(edge, graph, null, atSource);
    }

    /**
     * For the source end this reads the info's target candidates, and for the target end its
     * source candidates; collectCandidates and getBaseRoute use the same pairing. Null and empty
     * both count as none.
     */
    final boolean hasCandidates(Edge edge, boolean atSource) {
        PortSideInfo info = context.getEdgeInfo(edge);
        Collection<?> collection = atSource ? info.getTargetCandidates() : info.getSourceCandidates();
        return collection != null && !collection.isEmpty();
    }

    private boolean hasMapping(Node node) {
        return portMapping != null && portMapping.getObject(node) != null;
    }

    /**
     * True when either the edge's own candidates or the end node's port mapping can supply a
     * constraint.
     */
    public boolean canRoute(Edge edge, boolean atSource) {
        return hasCandidates(edge, atSource) || hasMapping(atSource ? edge.source() : edge.target());
    }

    /**
     * Ends whose node is a PROXY_FOR_EDGE_AT_GROUP are left alone; otherwise the source is routed
     * before the target, so the callback sees them in that order.
     */
    public void routeBothSides(Edge edge, GraphData graph, SideCallback callback) {
        if ((byte) context.getNodeInfo(edge.source()).getKind().getValue() != (byte) NodeType.PROXY_FOR_EDGE_AT_GROUP.getValue() && canRoute(edge, true)) {
            routeEdge(edge, graph, callback, true);
        }
        if ((byte) context.getNodeInfo(edge.target()).getKind().getValue() != (byte) NodeType.PROXY_FOR_EDGE_AT_GROUP.getValue() && canRoute(edge, false)) {
            routeEdge(edge, graph, callback, false);
        }
    }

    private PortSelector createSelector(Node node) {
        NodeLayerInfo info = context.getNodeInfo(node);
        // For a proxy node the mapping is looked up on the node its layer info reports as source,
        // not on the proxy itself.
        Node owningNode = ((byte) info.getKind().getValue() == (byte) NodeType.PROXY_FOR_EDGE_AT_GROUP.getValue() ? info.getSourceNode() : node);
        if (portMapping != null) {
            GraphKeys2 keys = (GraphKeys2) portMapping.getObject(owningNode);
            if (keys != null) {
                return new PortSelector(this, keys.iterator());
            }
        }
        // Without a mapping entry the selector has no seeded candidates, so intersectCandidates
        // passes its input through unchanged.
        return new PortSelector(this);
    }

    // Maps both sides to clockwise indices and returns the number of quarter turns from the own side to the
    // constraint's side.
    final int computeSideIndex(int ownSide, int side16, int side32, int side128, int side64, int side255, PortConstraint constraint) {
        // The five sideN parameters translate the side codes 255, 32, 16, 128 and 64 into plain
        // side values; any other code passes through unchanged to the index lookup.
        int targetIndex = 0;
        int sideValue = constraint.getSideFor(PortNodeStore.fromCode(direction)).getValue();
        // In every switch here, when LayoutFlags.FLAG is false each case stops after its own
        // assignment; when it is true, control falls into the later cases too.
        switch (sideValue) {
            case 255:
                sideValue = side255;
                if (!LayoutFlags.FLAG) {
                    break;
                }
            case 32:
                sideValue = side32;
                if (!LayoutFlags.FLAG) {
                    break;
                }
            case 16:
                sideValue = side16;
                if (!LayoutFlags.FLAG) {
                    break;
                }
            case 128:
                sideValue = side128;
                if (!LayoutFlags.FLAG) {
                    break;
                }
            case 64:
                sideValue = side64;
                break;
        }
        // Values 1, 4, 2 and 8 become indices 0 to 3; any other value leaves the index at 0.
        switch (sideValue) {
            case 1:
                targetIndex = 0;
                if (!LayoutFlags.FLAG) {
                    break;
                }
            case 4:
                targetIndex = 1;
                if (!LayoutFlags.FLAG) {
                    break;
                }
            case 2:
                targetIndex = 2;
                if (!LayoutFlags.FLAG) {
                    break;
                }
            case 8:
                targetIndex = 3;
                break;
        }
        int ownIndex = 0;
        sideValue = ownSide;
        switch (sideValue) {
            case 255:
                sideValue = side255;
                if (!LayoutFlags.FLAG) {
                    break;
                }
            case 32:
                sideValue = side32;
                if (!LayoutFlags.FLAG) {
                    break;
                }
            case 16:
                sideValue = side16;
                if (!LayoutFlags.FLAG) {
                    break;
                }
            case 128:
                sideValue = side128;
                if (!LayoutFlags.FLAG) {
                    break;
                }
            case 64:
                sideValue = side64;
                break;
        }
        switch (sideValue) {
            case 1:
                ownIndex = 0;
                if (!LayoutFlags.FLAG) {
                    break;
                }
            case 4:
                ownIndex = 1;
                if (!LayoutFlags.FLAG) {
                    break;
                }
            case 2:
                ownIndex = 2;
                if (!LayoutFlags.FLAG) {
                    break;
                }
            case 8:
                ownIndex = 3;
                break;
        }
        // Wrapping by 4 keeps the result in 0..3. Example: target index 1 and own index 3 give 1 +
        // 4 - 3 = 2 quarter turns.
        if (targetIndex < ownIndex)
            targetIndex += 4;
        return targetIndex - ownIndex;
    }

    private PortLocation routeWith(Edge edge, GraphData graph, PortSelector selector, boolean atSource) {
        return selector.select(edge, atSource, graph);
    }

    final PortLocation applyRoute(GraphData graph, Edge edge, PortConstraint constraint, boolean atSource) {
        // The own side is always the NORTH value, so the result counts turns from north. The two
        // ends swap what codes 16, 32 and 255 translate to: SOUTH, NORTH, SOUTH at the source and
        // NORTH, SOUTH, NORTH at the target.
        int sideIndex = atSource
                ? computeSideIndex(PortSide.NORTH.getValue(), PortSide.SOUTH.getValue(), PortSide.NORTH.getValue(),
                        PortSide.WEST.getValue(), PortSide.EAST.getValue(), PortSide.SOUTH.getValue(), constraint)
                : computeSideIndex(PortSide.NORTH.getValue(), PortSide.NORTH.getValue(), PortSide.SOUTH.getValue(),
                        PortSide.WEST.getValue(), PortSide.EAST.getValue(), PortSide.NORTH.getValue(), constraint);
        // Only fixed constraints change GraphData; free ones just yield a side.
        if (constraint.isFixed()) {
            Point point = new Point(
                    constraint.getX(PortNodeStore.fromCode(direction), LayoutParams.fromId(groupIndex)),
                    constraint.getY(PortNodeStore.fromCode(direction), LayoutParams.fromId(groupIndex)));
            if (atSource) {
                graph.setSourcePoint(edge, point);
                if (LayoutFlags.FLAG) {
                    graph.setTargetPoint(edge, point);
                }
            } else {
                graph.setTargetPoint(edge, point);
            }
        }
        // Example: index 2 gives SOUTH; any value outside 1..3 falls to NORTH.
        switch (sideIndex) {
            case 1:
                return PortLocation.create(PortSide2.EAST, constraint.isFixed());
            case 2:
                return PortLocation.create(PortSide2.SOUTH, constraint.isFixed());
            case 3:
                return PortLocation.create(PortSide2.WEST, constraint.isFixed());
            default:
                return PortLocation.create(PortSide2.NORTH, constraint.isFixed());
        }
    }

    /**
     * Mutable wrapper that lets a selector track how many connections of a mapped candidate are
     * still unused.
     */
    private static final class PortCandidate implements GraphKeys2.Candidate {
        final PortConstraint constraint;
        private final int connections;
        /**
         * Starts at the connection count; pickBest decrements it each time this constraint is
         * chosen.
         */
        int remaining;

        PortCandidate(GraphKeys2.Candidate candidate) {
            constraint = candidate.getCandidate();
            remaining = candidate.getConnections();
            connections = candidate.getConnections();
        }

        @Override
        public final int getConnections() {
            return connections;
        }

        @Override
        public final PortConstraint getCandidate() {
            return constraint;
        }
    }

    /**
     * Orders candidates by ascending priority, then by preferred-side value, then by position
     * along that side.
     */
    private static class CandidateComparator implements Comparator<Object> {
        @Override
        public int compare(Object first, Object second) {
            PortCandidate firstCandidate = (PortCandidate) first, secondCandidate = (PortCandidate) second;
            PortConstraint firstConstraint = firstCandidate.getCandidate();
            PortConstraint secondConstraint = secondCandidate.getCandidate();
            int result = IntMath.compareDoubles(firstConstraint.getCost(), secondConstraint.getCost());
            if (result != 0) {
                return result;
            }
            int side = firstConstraint.getSide().getValue();
            int sideResult = IntMath.compareInts(side, secondConstraint.getSide().getValue());
            if (sideResult != 0) {
                return sideResult;
            }
            // North sorts by x ascending, south by x descending, east by y ascending, and every
            // other side by y descending.
            if (side == PortSide.NORTH.getValue())
                return IntMath.compareDoubles(firstConstraint.getX(), secondConstraint.getX());
            if (side == PortSide.SOUTH.getValue())
                return IntMath.compareDoubles(secondConstraint.getX(), firstConstraint.getX());
            if (side == PortSide.EAST.getValue())
                return IntMath.compareDoubles(firstConstraint.getY(), secondConstraint.getY());
            return IntMath.compareDoubles(secondConstraint.getY(), firstConstraint.getY());
        }
    }

    /**
     * Holds the mapped candidates of one node, sorted by CandidateComparator, plus a lookup from
     * each constraint to its PortCandidate for counting.
     */
    private static class PortSelector {
        private final CoordinateList candidates;
        private final HashMap candidateMap;
        private final GroupPositionInfo owner;

        public PortSelector(GroupPositionInfo owner) {
            this(owner, null);
        }

        /**
         * Lookup in candidateMap relies on PortConstraint equality, so a constraint listed twice
         * keeps only its last wrapper in the map, while both wrappers stay in the list.
         */
        PortSelector(GroupPositionInfo owner, Iterator iterator) {
            this.owner = owner;
            candidates = new CoordinateList();
            candidateMap = new HashMap();
            if (iterator != null) {
                while (iterator.hasNext()) {
                    GraphKeys2.Candidate entry = (GraphKeys2.Candidate) iterator.next();
                    PortCandidate candidate = new PortCandidate(entry);
                    candidates.add(candidate);
                    candidateMap.put(entry.getCandidate(), candidate);
                    // With LayoutFlags.FLAG set, only the first entry is taken and the constructor
                    // returns before the sort.
                    if (LayoutFlags.FLAG) {
                        return;
                    }
                    if (LayoutFlags.FLAG) break;
                }
                // Sorting fixes the order in which intersectCandidates returns constraints, and
                // that order decides ties in pickBest.
                candidates.sort(new CandidateComparator());
            }
        }

        /**
         * The path recorded for this end acts as a filter: a candidate must match its side and,
         * for a fixed point, its exact coordinates. Without candidates the path, possibly null, is
         * returned as is.
         */
        final PortLocation select(Edge edge, boolean atSource, GraphData graph) {
            PortLocation baseRoute = getBaseRoute(edge, atSource);
            Point point = atSource ? graph.getSourcePoint(edge) : graph.getTargetPoint(edge);
            Collection candidates = collectCandidates(edge, atSource);
            if (candidates != null && !candidates.isEmpty()) {
                Collection allowed = filterByFit(candidates, baseRoute, point);
                // No candidate agrees with the recorded path, so a non-null path wins over the
                // candidates.
                if (allowed.isEmpty()) {
                    if (baseRoute != null) {
                        return baseRoute;
                    }
                    PortLocation routed = tryRoute(candidates, graph, edge, atSource);
                    if (routed != null) {
                        return routed;
                    }
                    PortConstraint best = pickBest(allowed);
                    return owner.applyRoute(graph, edge, best, atSource);
                } else {
                    PortLocation routed = null;
                    // A recorded path limits the choice to fitting candidates; only when there is
                    // none may the mapped order in tryRoute decide.
                    if (baseRoute == null) {
                        routed = tryRoute(candidates, graph, edge, atSource);
                    }
                    if (routed != null) {
                        return routed;
                    }
                    // Falls back to the constraint with the smallest priority value among those
                    // that fit.
                    PortConstraint best = pickBest(allowed);
                    return owner.applyRoute(graph, edge, best, atSource);
                }
            }
            return baseRoute;
        }

        /**
         * Runs only when the edge itself lists candidates for this end. They are narrowed to the
         * mapped ones, in sorted order, before the best is taken. Returns null when nothing is
         * left or every choice is used up.
         */
        private PortLocation tryRoute(Collection<Object> collection, GraphData graph, Edge edge, boolean atSource) {
            if (owner.hasCandidates(edge, atSource)) {
                PortConstraint best = pickBest(intersectCandidates(collection));
                if (best != null) {
                    return owner.applyRoute(graph, edge, best, atSource);
                }
            }
            return null;
        }

        /**
         * Same crossed pairing as hasCandidates: the source end reads the target path.
         */
        private PortLocation getBaseRoute(Edge edge, boolean atSource) {
            return atSource
                    ? owner.context.getEdgeInfo(edge).getTargetPath()
                    : owner.context.getEdgeInfo(edge).getSourcePath();
        }

        /**
         * With no recorded path every candidate is kept.
         */
        private Collection<Object> filterByFit(Collection<Object> collection, PortLocation location, Point point) {
            Collection allowed = new ArrayList();
            for (Object obj : collection) {
                PortConstraint constraint = (PortConstraint) obj;
                if (location == null || fitsStyle(constraint, location, point)) {
                    allowed.add(constraint);
                }
                if (LayoutFlags.FLAG) break;
            }
            return allowed;
        }

        /**
         * If no mapped candidates remain, because none were given or all were used up, the input
         * comes back unchanged. Otherwise the result holds only mapped constraints that also
         * appear in the input, in sorted order.
         */
        private Collection<Object> intersectCandidates(Collection<Object> collection) {
            ArrayList list = new ArrayList();
            if (candidates.isEmpty()) {
                return collection;
            }
            HashSet set = new HashSet(collection);
            for (Object obj : candidates) {
                PortCandidate candidate = (PortCandidate) obj;
                PortConstraint constraint = candidate.constraint;
                if (set.contains(constraint)) {
                    list.add(constraint);
                }
                if (LayoutFlags.FLAG) break;
            }
            return list;
        }

        /**
         * Non-fixed constraints get position 0,0 here, but that value is compared only when the
         * constraint is fixed.
         */
        private boolean fitsStyle(PortConstraint constraint, PortLocation location, Point point) {
            int side = constraint.getSideFor(PortNodeStore.fromCode(owner.direction)).getValue();
            double x = constraint.isFixed() ? constraint.getX(PortNodeStore.fromCode(owner.direction), LayoutParams.fromId(owner.groupIndex)) : 0.0;
            double y = constraint.isFixed() ? constraint.getY(PortNodeStore.fromCode(owner.direction), LayoutParams.fromId(owner.groupIndex)) : 0.0;
            // A fixed-point path needs a fixed constraint exactly at the end's current point,
            // compared with ==; a path bound to one side needs the same side code.
            return (!location.isFixed() || (constraint.isFixed() && (x == point.x && y == point.y)))
                    && (location.isAnySide() || side == (byte) location.getSide().getCode());
        }

        /**
         * Picks the constraint with the smallest priority value; on ties the earliest in iteration
         * order stays, because the test is strict.
         */
        private PortConstraint pickBest(Collection<Object> collection) {
            PortConstraint best = null;
            // Starts at minus Double.MAX_VALUE, so a constraint whose priority is Double.MAX_VALUE
            // can never be chosen.
            double bestScore = -1.7976931348623157E308;
            Iterator<Object> iterator = collection.iterator();
            PortCandidate candidate;
            while (true) {
                if (iterator.hasNext()) {
                    PortConstraint constraint = (PortConstraint) iterator.next();
                    PortCandidate entry = (PortCandidate) candidateMap.get(constraint);
                    candidate = entry;
                    if (LayoutFlags.FLAG) {
                        break;
                    }
                    // Constraints without a wrapper come from PortSideInfo and are always
                    // eligible; mapped ones are eligible only while connections remain.
                    if (candidate == null || entry.remaining > 0) {
                        double score = -constraint.getCost();
                        if (score > bestScore) {
                            bestScore = score;
                            best = constraint;
                        }
                    }
                    if (!LayoutFlags.FLAG) {
                        continue;
                    }
                }
                // After the loop the winner's wrapper is looked up again so its count can be
                // spent; a null best finds no wrapper.
                candidate = (PortCandidate) candidateMap.get(best);
                break;
            }
            if (candidate != null) {
                candidate.remaining--;
                // An exhausted candidate leaves the sorted list, so intersectCandidates no longer
                // offers it; it stays in candidateMap, where the remaining check keeps it out.
                if (candidate.remaining <= 0) {
                    candidates.remove(candidate);
                }
            }
            return best;
        }

        /**
         * The edge's own candidates take precedence; the mapping is consulted only when they are
         * null or empty.
         */
        private Collection<Object> collectCandidates(Edge edge, boolean atSource) {
            PortSideInfo info = owner.context.getEdgeInfo(edge);
            Collection<Object> collection = atSource ? info.getTargetCandidates() : info.getSourceCandidates();
            if (collection == null || collection.isEmpty()) {
                // Looks up the end node itself, not the owner node that createSelector uses for a
                // proxy.
                GraphKeys2 keys = lookupPort(atSource ? edge.source() : edge.target(), owner.portMapping);
                if (keys != null) {
                    collection = new ArrayList<>();
                    Iterator iterator = keys.iterator();
                    while (iterator.hasNext()) {
                        GraphKeys2.Candidate entry = (GraphKeys2.Candidate) iterator.next();
                        if (LayoutFlags.FLAG) {
                            return collection;
                        }
                        collection.add(entry.getCandidate());
                    }
                }
            }
            return collection;
        }

        private GraphKeys2 lookupPort(Node node, EdgeMap2 mapping) {
            return mapping == null ? null : (GraphKeys2) mapping.getObject(node);
        }
    }
}
