/*
 * Base of the path-search cost calculators. It holds the layout context and the route context of
 * the edge being routed, offers neutral hooks for per-edge setup and teardown, and maps the batch
 * cost call onto the single-segment method. The record methods are the cost logging hooks; they
 * log nothing here.
 */
package com.syvoto.layout.portgroups;

/**
 * Base class of the penalty calculators used by the path search.
 */
public abstract class PortHandlerBase {

    /**
     * Stays false; the loops of the calculators stop early when it is set.
     */
    public static boolean loopGuard;

    private LayoutContext layoutContext;
    private PenaltyContext routeContext;

    protected LayoutContext getLayoutContext() {
        return layoutContext;
    }

    protected PenaltyContext getRouteContext() {
        return routeContext;
    }

    protected void setLayoutContext(LayoutContext context) {
        this.layoutContext = context;
    }

    protected void setRouteContext(PenaltyContext context) {
        this.routeContext = context;
    }

    /**
     * Called once per edge after the route context is set.
     */
    protected void onInit(PenaltyContext context) {
    }

    protected void onRoutingStart(PenaltyContext context) {
    }

    protected void onRoutingEnd(PenaltyContext context) {
    }

    protected void onRoutingCancelled(PenaltyContext context) {
    }

    /**
     * The cost of reaching the given path end, charged once per path end.
     */
    protected double calculateCost(PathEnd pathEnd) {
        return 0.0;
    }

    /**
     * The cost of extending the path end by one segment into the given node.
     */
    protected double calculateSegmentCost(PathEnd pathEnd, Node node, Probe probe, EdgeSegment segment, double precedingCost) {
        return 0.0;
    }

    /**
     * Computes the cost of every probe with the single-segment method; costs[i] pairs probes[i]
     * with segments[i] and precedingCosts[i].
     */
    void calculateSegmentCosts(PathEnd pathEnd, Node node, Probe[] probes, EdgeSegment[] segments, double[] costs, double[] precedingCosts) {
        for (int i = 0; i < probes.length; i++) {
            costs[i] = calculateSegmentCost(pathEnd, node, probes[i], segments[i], precedingCosts[i]);
            if (loopGuard) {
                return;
            }
        }
    }

    /**
     * A lower bound of the remaining cost from the given path end.
     */
    protected double calculateHeuristic(PathEnd pathEnd) {
        return 0.0;
    }

    /**
     * Whether this calculator prices the given path end.
     */
    protected boolean isApplicable(PathEnd pathEnd) {
        return true;
    }

    /**
     * Drops both contexts; subclasses call super and also clear their own per-edge state.
     */
    protected void reset() {
        this.layoutContext = null;
        this.routeContext = null;
    }

    void recordPenalty(String name, double cost, boolean heuristic) {
    }

    void recordPenaltyFlag(String name, double cost, boolean heuristic) {
    }
}
