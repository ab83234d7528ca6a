/*
 * Adds a heuristic penalty to path ends that reach into the box around the current edge path, when
 * node and edge paths overlap. onInit decides whether the penalty is active and derives the edge
 * path's x and y spans and boxes, widened by the margin and the router insets of the source node.
 * It then registers the handler as a listener on the layout graph, and onRoutingStart and
 * onRoutingEnd remove it again. While registered, onChange marks path ends skipped when they
 * cannot be charged, and calculateHeuristic applies the penalty to the rest.
 */
package com.syvoto.layout.portgroups;

import com.syvoto.layout.core.EdgeRouter;
import com.syvoto.layout.core.LabelSide;
import com.syvoto.geom.Bounds2;

import java.util.List;

/**
 * Punishes path ends that intersect the area between source and target of the current edge.
 */
class SourceTargetPenalty extends PortHandlerBase implements EdgeChangeListener
{
    private boolean active;
    private final static double EPSILON = 0.000001;
    private double margin;
    private Range sourceRange;
    private Range targetRange;
    private Range sourceBox;
    private Range targetBox;
    private double penaltyValue;

    @Override
    protected void setLayoutContext(LayoutContext ctx)
    {
        super.setLayoutContext(ctx);
        // The margin is read once per layout context and widens both boxes built in onInit.
        this.margin = getLayoutContext().getSettings().getMargin();
    }

    @Override
    protected void reset()
    {
        super.reset();
        this.sourceRange = null;
        this.targetRange = null;
        this.sourceBox = null;
        this.targetBox = null;
    }

    @Override
    protected void onInit(PenaltyContext ctx)
    {
        // Even when inactive, the handler registers as a listener, so onChange can mark every path
        // end skipped.
        this.active = boundsOverlap();

        if (active)
        {
            Bounds2 bounds = ctx.getEdgePath().getBounds();
            EdgeRouter router = EdgeRouter.forNode(
                getLayoutContext().getGraphData(),
                ctx.getCurrentEdge().source());

            // sourceRange holds the edge path's x span and targetRange its y span.
            this.sourceRange = new Range(bounds.getX(), bounds.getX() + bounds.getWidth());
            this.targetRange = new Range(bounds.getY(), bounds.getY() + bounds.getHeight());
            // Example: bounds x 10, width 20, margin 5, router left 2 and right 3 give a box from
            // 3 to 38.
            this.sourceBox = new Range(
                bounds.getX() - margin - router.left,
                bounds.getX() + bounds.getWidth() + margin + router.right);
            this.targetBox = new Range(
                bounds.getY() - margin - router.top,
                bounds.getY() + bounds.getHeight() + margin + router.bottom);

            // The penalty is capped at twice the maximum intersection penalty.
            this.penaltyValue = Math.min(
                ctx.getSettings().getPenaltySettings().getIntersectionPenalty(),
                2f * ctx.getSettings().getPenaltySettings().getMaxIntersectionPenalty());
        }
        ctx.getLayoutGraph().addListener(this);
    }

    @Override
    protected void onRoutingStart(PenaltyContext ctx)
    {
        super.onRoutingStart(ctx);
        getRouteContext().getLayoutGraph().removeListener(this);
    }

    @Override
    protected void onRoutingEnd(PenaltyContext ctx)
    {
        super.onRoutingEnd(ctx);
        getRouteContext().getLayoutGraph().removeListener(this);
    }

    @Override
    protected double calculateHeuristic(PathEnd path)
    {
        // All conditions must hold for the penalty; the partner's blocked state is checked only
        // when a partner exists.
        if (active && (path.getPartner() == null || !path.getPartner().isBlocked()) &&
            hasCrossingEdges(path.getNode()) && isOnCorrectSide(path) && isInBox(path))
        {
            recordPenalty("HEUR Punish intersecting source and target", penaltyValue, true);
            return penaltyValue;
        } else
        {
            return 0;
        }
    }

    /**
     * Returns whether the probe position of the path end does not lie beyond the bounds of the edge path, seen from the side of the
     * path end.
     */
    private boolean isOnCorrectSide(PathEnd path)
    {
        LabelSide side = path.getSide();
        // Horizontal sides compare against the x span, the others against the y span.
        Range sourceRange = side.isHorizontal() ? this.sourceRange : this.targetRange;
        // Right and down ends must not lie past the span's maximum, other sides not before its
        // minimum; the bounds themselves count as inside.
        return side == LabelSide.right || side == LabelSide.down ? path.getProbe().getPosition() <= sourceRange.getMax() : path.getProbe()
            .getPosition() >= sourceRange.getMin();
    }

    private boolean isInBox(PathEnd path)
    {
        // The probe's range must cover the box on the other axis, within EPSILON.
        Range range = path.getSide().isHorizontal() ? targetBox : sourceBox;

        return path.getProbe().getRange().containsInterval(range, EPSILON);
    }

    @Override
    public void onChange(PathEnd path, PenaltyContext ctx, ChangeType type)
    {
        if (!active)
        {
            path.setSkipped(true);
        } else
        {
            // Only additions and changes are checked; other change types leave the skip flag as it
            // is.
            if (((byte) type.getValue()) == ((byte) ChangeType.ADDED.getValue()) || ((byte) type.getValue()) == ((byte) ChangeType.CHANGED.getValue()))
            {
                PathEnd partner = path.getPartner();
                if (partner != null && partner.isBlocked())
                {
                    path.setSkipped(true);
                    if (!PortHandlerBase.loopGuard)
                        return;
                }

                // Ends whose node lists lack the current edge's source node are skipped as well.
                if (!hasCrossingEdges(path.getNode()))
                {
                    path.setSkipped(true);
                }
            }
        }
    }

    @Override
    protected boolean isApplicable(PathEnd end)
    {
        boolean supported = end.getEdge() != null;
        // Path ends without an edge never qualify; with one, they qualify when the penalty is
        // inactive or the end is blocked.
        return (!active || end.isBlocked()) && supported;
    }

    /**
     * Returns whether the bounds of the node path and the edge path overlap.
     *
     * @return true if both bounds overlap, false otherwise.
     */
    private boolean boundsOverlap()
    {
        Bounds2 nodeBounds = getRouteContext().getNodePath().getBounds();
        Bounds2 edgeBounds = getRouteContext().getEdgePath().getBounds();

        // Touching counts as overlap through the 1e-6 tolerance: node bounds ending at x 10 and
        // edge bounds starting at 10 give 10 > 10 - 1e-6.
        return nodeBounds.x + nodeBounds.width > edgeBounds.x - EPSILON && nodeBounds.y + nodeBounds.height > edgeBounds.y -
            EPSILON && nodeBounds.x < edgeBounds.x + edgeBounds.width + EPSILON && nodeBounds.y < edgeBounds.y +
            edgeBounds.height + EPSILON;

    }

    /**
     * Tests whether the source node of the current edge is contained in one of the two node lists of the given path.
     *
     * @return true if either list contains the source node.
     */
    private boolean hasCrossingEdges(Node path)
    {
        // Both lists must be present on the node, since contains is called on each.
        List sourceCrossings = getSourceCrossings(path);
        List targetCrossings = getTargetCrossings(path);

        com.syvoto.geom.Node source = getRouteContext().getCurrentEdge().source();
        return sourceCrossings.contains(source) || targetCrossings.contains(source);
    }

    private List<Object> getSourceCrossings(Node path)
    {
        return (List<Object>) path.getData(PenaltyKeys.PATH_KEY);
    }

    private List<Object> getTargetCrossings(Node path)
    {
        return (List<Object>) path.getData(PenaltyKeys.TARGET_KEY);
    }
}
