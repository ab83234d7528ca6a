/*
 * Charges every foreign mapping slot the summed label cost stored on the edge's node, scaled by
 * the label cost setting; a scale of zero or below disables it.
 */
package com.syvoto.layout.portgroups;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

/**
 * Penalizes edges crossing the labels of nodes along their path.
 */
class LabelPenalty extends PortHandlerBase
{
    private double scale;
    private boolean enabled;

    @Override
    protected void onInit(PenaltyContext ctx)
    {
        super.onInit(ctx);
        this.scale = getRouteContext().getSettings().getPenaltySettings().getLabelCost();
        this.enabled = scale > 0;
    }

    @Override
    void calculateSegmentCosts(PathEnd path,
                               Node edge, Probe[] foreignProbes, EdgeSegment[] segments, double[] foreignMapping,
                               double[] threshold)
    {
        // The cost depends on the node alone, not on a segment, so the same value fills the whole
        // array; a zero cost leaves the array untouched.
        double cost = labelOverlapCost(edge);

        recordPenaltyFlag("punish node label crossing", cost, false);
        if (cost > 0)
        {
            Arrays.fill(foreignMapping, cost);
        }
    }

    private double labelOverlapCost(Node path)
    {
        boolean condition = PortHandlerBase.loopGuard;
        if (!enabled)
        {
            return 0;
        } else
        {
            // Each entry is a Double; example: entries 0.5 and 1.5 with scale 2 give 4.
            List costs = (List) path.getData(PenaltyKeys.LABEL_KEY);
            // A missing or empty list costs nothing.
            if (costs == null || costs.size() == 0)
            {
                return 0;
            } else
            {
                double result = 0;
                for (Iterator iterator = costs.iterator(); iterator.hasNext();)
                {
                    double cost = ((Double) iterator.next()).doubleValue();
                    result += cost * this.scale;
                    if (condition)
                        break;
                }
                return result;
            }
        }
    }
}
