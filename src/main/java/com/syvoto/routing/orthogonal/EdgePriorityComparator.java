/*
 * Orders edges so that the more constrained ones come first: every score is zero or negative, and
 * lower scores sort first. An edge scores a large bonus if its source is affected, or a smaller
 * one if only its target is. On top of that, each end adds the value of its strongest port
 * constraint.
 */
package com.syvoto.routing.orthogonal;

import com.syvoto.geom.Edge;
import com.syvoto.geom.IntMath;
import com.syvoto.layout.core.PortConstraint;
import com.syvoto.layout.core.PortSide3;
import com.syvoto.layout.core.GraphData;

import java.util.Comparator;
import java.util.Iterator;

/**
 * Comparator that compares edges by a score computed from whether their end nodes
 * are affected and from the port constraints at their ends.
 */
@SuppressWarnings("unchecked")
class EdgePriorityComparator implements Comparator<Object> 
{
    /**
     * The node weights outweigh any port score, because one end adds at most -16. For example, an
     * affected target with a required one-side constraint at each end scores -64-15-15=-94, which
     * still ranks behind -128 for an affected source.
     */
    private static final int PRIORITY_NODE_SOURCE = -128;
    private static final int PRIORITY_NODE_TARGET = -64;
    private static final int PRIORITY_PARALLEL = -16;
    private static final int PRIORITY_ADJACENT = -4;
    private static final int PRIORITY_UNIT = -1;
    private static final int PRIORITY_NONE = 0;

    private GraphData graph;
    private OrthogonalEdgeRouter config;

    public EdgePriorityComparator(GraphData graph, OrthogonalEdgeRouter config) {
        this.graph = graph;
        this.config = config;
    }

    @Override
    public int compare(Object o1, Object o2) {
        int score1 = edgeScore((Edge)o1);
        int score2 = edgeScore((Edge)o2);
        return IntMath.compareInts(score1, score2);
    }
    
    private int edgeScore(Edge edge) 
    {
        int score = PRIORITY_NONE;
        // Only one node weight ever applies, because an affected source skips the target check.
        if (config.isAffectedNode(edge.source())){
            score += PRIORITY_NODE_SOURCE;
        } else if (config.isAffectedNode(edge.target())){
            score += PRIORITY_NODE_TARGET;
        } 
        return score +  minPathScore(PortConstraintUtils.getPortConstraints(graph, edge, true)) +
            minPathScore(PortConstraintUtils.getPortConstraints(graph, edge, false));
    }
    
    private int minPathScore(Iterable portConstraints)
    {
        int min = PRIORITY_NONE;
        if (portConstraints != null){
            for (Iterator it = portConstraints.iterator(); it.hasNext();){        
                PortConstraint pc = (PortConstraint)it.next();
                boolean required = pc.isFixed();
                // Required constraints start at -16 and optional ones at -4, and each allowed side
                // adds 1. A required constraint allowing NORTH and SOUTH scores -14, and an
                // optional one allowing all four sides scores 0.
                int value = required ? PRIORITY_PARALLEL : PRIORITY_ADJACENT;
                // each permitted side weakens the constraint
                if (pc.hasSide(PortSide3.NORTH)) {
                    value++;
                }
                if (pc.hasSide(PortSide3.SOUTH)) {
                    value++;
                }
                if (pc.hasSide(PortSide3.WEST)) {
                    value++;
                }
                if (pc.hasSide(PortSide3.EAST)) {
                    value++;
                }
                // Keeps the strongest constraint. Because min starts at 0, a null or empty
                // constraint list adds nothing.
                min = Math.min(value,min);
            }
        }
        return min;
    }
}
