/*
 * Charges the bend cost to path-end segments whose way is obstructed by the bend nodes stored on
 * the path's node under PenaltyKeys.PATH_KEY. onInit reads the cost and the bounds of the current
 * edge path. calculateSegmentCosts fetches the bends for the node and either records a zero
 * penalty and stops or defers to the inherited implementation. calculateSegmentCost then decides
 * per segment from its kind and the geometry of each bend, and reset drops the bends and bounds
 * kept between these calls.
 */
package com.syvoto.layout.portgroups;

import com.syvoto.layout.core.BoundingBox;
import com.syvoto.layout.core.LabelSide;
import com.syvoto.geom.Bounds2;

import java.util.List;

/**
 * Penalizes segments with respect to the bends within the node to edge distance.
 */
class BendPenalty extends PortHandlerBase
{
    private double bendCost;
    private boolean enabled;
    private List<Object> bends;
    private Bounds2 bounds;

    @Override
    protected void reset()
    {
        super.reset();
        this.bends = null;
        this.bounds = null;
    }

    @Override
    protected void onInit(PenaltyContext ctx)
    {
        super.onInit(ctx);
        this.bendCost = ctx.getSettings().getPenaltySettings().getBendCost();
        // A cost of zero or below disables the penalty entirely.
        this.enabled = bendCost > 0;
        this.bounds = ctx.getEdgePath().getBounds();
    }

    @Override
    void calculateSegmentCosts(PathEnd path,
                               Node edge, Probe[] foreignProbes, EdgeSegment[] segments, double[] foreignMapping,
                               double[] threshold)
    {
        if (!enabled)
        {
            recordPenaltyFlag("punish bends in node to edge distance", 0, false);
            return;
        }
        // Bends are refetched for every path end and kept in the field for calculateSegmentCost;
        // the list must not be null.
        bends = bendsOf(path.getNode());
        if (bends.isEmpty())
        {
            recordPenaltyFlag("punish bends in node to edge distance", 0, false);
            if (!PortHandlerBase.loopGuard)
                return;
        }
        super.calculateSegmentCosts(path, edge, foreignProbes, segments,
            foreignMapping, threshold);
    }

    @Override
    protected double calculateSegmentCost(PathEnd path,
                                          Node edge, Probe foreignProbe, EdgeSegment segment, double currentSegmentCost)
    {
        boolean condition = PortHandlerBase.loopGuard;
        byte kind = (byte) segment.getType().getValue();
        double result = 0;

        // END and STRAIGHT segments never pay, STRAIGHT_BENDING always pays the full bend cost,
        // and the other kinds pay depending on the bends.
        if ((kind == (byte) SegmentType.END.getValue()) || (kind == (byte) SegmentType.STRAIGHT.getValue()))
        {
            result = 0;
        } else if (kind == (byte) SegmentType.STRAIGHT_BENDING.getValue())
        {
            result = bendCost;
        } else if (kind == (byte) SegmentType.U_TURN.getValue())
        {
            // A U-turn pays when some bend's bounds contain the edge path bounds or the path end's
            // probe does not cross that bend; the cost is bendCost once, however many bends match.
            for (com.syvoto.geom.Node bend : (List<com.syvoto.geom.Node>) (List) bends)
            {
                if (condition)
                    break;
                if (isInBounds(bend) || !crossesBend(path.getProbe(), path.getSide(), bend))
                {
                    result = bendCost;
                    if (!condition)
                        break;
                }
            }
        } else
        {
            // Other kinds pay under the same containment test, or when the probe neither crosses
            // the bend nor is the segment blocked by it.
            for (com.syvoto.geom.Node bend : (List<com.syvoto.geom.Node>) (List) bends)
            {
                if (condition)
                    break;
                if (isInBounds(bend) || (!crossesBend(path.getProbe(), path.getSide(), bend) &&
                    !isBlockedByBend(segment, bend)))
                {
                    result = bendCost;
                    if (!condition)
                        break;
                }
            }
        }

        recordPenalty("punish bends in node to edge distance", result, false);
        return result;
    }

    /**
     * Returns whether the near side of the bend lies beyond the given probe, seen from the given side, and overlaps it.
     */
    private boolean crossesBend(Probe pathEnd,
                                LabelSide side, com.syvoto.geom.Node bend)
    {
        // Uses the near border of the bend, selected by offsetDirection true.
        Probe bendSide = bendSegment(bend, side, true);
        return isBeyond(bendSide, pathEnd, side) && pathEnd.overlaps(bendSide);
    }

    /**
     * Returns whether the initial probe lies beyond the other one, seen from the given side.
     */
    private boolean isBeyond(Probe initial, Probe other,
                             LabelSide side)
    {
        // For right and down, the initial probe counts as beyond when its position is at least the
        // other's, within 1e-6; for other sides, when it is at most. Example: positions 5.0 and
        // 5.0000005 give true for side right and also for side left.
        return side == LabelSide.right || side == LabelSide.down ? initial.getPosition() > other.getPosition() - 0.000001 :
            initial.getPosition() < other.getPosition() + 0.000001;
    }

    /**
     * Determines whether the segment is blocked by the given bend on its first or its second side.
     */
    private boolean isBlockedByBend(EdgeSegment segment, com.syvoto.geom.Node bend)
    {
        LabelSide side = segment.getSide();
        Probe bendSegment = bendSegment(bend, side, false);

        // A segment already beyond the bend's far border is never blocked by it.
        if (isBeyond(segment.getProbe(), bendSegment, side))
        {
            return false;
        }
        // A segment lying on the far border within 1e-6 counts as blocked.
        if (segment.getProbe().isNear(bendSegment, 0.000001))
        {
            return true;
        }
        // Otherwise the secondary probe is tested against the far border seen from the segment's
        // second side.
        side = segment.getSecondSide();
        bendSegment = bendSegment(bend, side, false);

        return isBeyond(segment.getOtherProbe(), bendSegment, side);
    }

    /**
     * Returns a probe spanning the bend's bounds along the given side, placed at one of the two borders of the bounds depending on
     * offsetDirection.
     */
    private Probe bendSegment(com.syvoto.geom.Node bend, LabelSide side, boolean offsetDirection)
    {
        BoundingBox segBounds = getLayoutContext().getGraphData().getLayout(bend);

        // Example: bend bounds x 10, y 20, width 30, height 40 on side right give a probe from 10
        // to 40 at 20 for the near border and at 60 for the far border; left swaps these
        // positions, and the other sides span y 20 to 60 at x 10 or 40.
        if (side.equals(LabelSide.right))
        {
            return new Probe(segBounds.getX(),
                segBounds.getX() + segBounds.getWidth(),
                segBounds.getY() + (offsetDirection ? 0 : segBounds.getHeight()), true);
        } else if (side.equals(LabelSide.left))
        {
            return new Probe(segBounds.getX(),
                segBounds.getX() + segBounds.getWidth(),
                segBounds.getY() + (offsetDirection ? segBounds.getHeight() : 0), true);
        } else if (side.equals(LabelSide.down))
        {
            return new Probe(segBounds.getY(),
                segBounds.getY() + segBounds.getHeight(),
                segBounds.getX() + (offsetDirection ? 0 : segBounds.getWidth()), false);
        } else
        {
            return new Probe(segBounds.getY(),
                segBounds.getY() + segBounds.getHeight(),
                segBounds.getX() + (offsetDirection ? segBounds.getWidth() : 0), false);
        }
    }

    private boolean isInBounds(com.syvoto.geom.Node bend)
    {
        // True when the bend's node bounds contain the whole edge path bounds.
        return boundsContain(bounds, bend);
    }

    private boolean boundsContain(Bounds2 bounds, com.syvoto.geom.Node bend)
    {
        Bounds2 nodeBounds = getLayoutContext().getGraphData().getBounds(bend);
        // Widens the bend's bounds by 1e-6 on every side, so edge bounds sharing a border still
        // count as contained.
        return new Bounds2(nodeBounds.getX() - 0.000001,
            nodeBounds.getY() - 0.000001, nodeBounds.getWidth() + 2 * 0.000001,
            nodeBounds.getHeight() + 2 * 0.000001).containsRect(bounds);
    }

    private static List<Object> bendsOf(Node path)
    {
        return (List<Object>) path.getData(PenaltyKeys.PATH_KEY);
    }
}
