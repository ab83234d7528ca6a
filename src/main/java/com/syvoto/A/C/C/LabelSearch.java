/*
 * Base of the label placement search. visitGraph makes one step per node label (NodeLabelStep) and edge label
 * (EdgeLabelStep) and lets each step list its candidates; node labels get theirs from NodeLabelCandidates. It builds the conflict
 * graph conflictGraph with one node per candidate (candidateOf the candidate, stepOf the index of
 * its step) and an edge of cost 30 (edgeCosts) between candidates of different steps whose boxes
 * overlap. A candidate's weight(PortSide) is its model weight minus a penalty for each graph node
 * and edge segment its box touches, weighed by the strategy's profile. The subclass picks at most
 * one candidate per step (pick), and every picked candidate's box and parameter are written into
 * its label.
 */
package com.syvoto.A.C.C;

import com.syvoto.geom.Bend;
import com.syvoto.geom.CoordinateIterator;
import com.syvoto.geom.CoordinateList;
import com.syvoto.geom.DataMap;
import com.syvoto.geom.Edge;
import com.syvoto.geom.EdgeCursor;
import com.syvoto.geom.EdgeMap;
import com.syvoto.geom.Node;
import com.syvoto.geom.NodeComparator;
import com.syvoto.geom.NodeCursor;
import com.syvoto.geom.NodeStack;
import com.syvoto.geom.PointPath;
import com.syvoto.layout.core.Anchorable;
import com.syvoto.layout.core.DataHolder;
import com.syvoto.layout.core.EdgeLabel;
import com.syvoto.layout.core.GraphData;
import com.syvoto.layout.core.LayoutHost;
import com.syvoto.layout.core.PortSide;

import java.util.ArrayList;
import java.util.List;
import com.syvoto.layout.core.energy.OptimizationStrategy;

/**
 * Places the labels of a graph on candidates that overlap as little as possible.
 */
public abstract class LabelSearch implements LayoutHost {

    /** Cost of a conflict edge between two overlapping candidates. */
    private static final double OVERLAP_COST = 30.0;

    /**
     * Per strategy code of OptimizationStrategy: penalty per touched node, penalty per touched edge segment, factor of
     * the candidate's model weight, and the factor conflictFactor() applied to conflict costs.
     */
    private static final double[][] PROFILES = {
            {10.0, 10.0, 10.0, 4.0},
            {20.0, 5.0, 10.0, 4.0},
            {5.0, 5.0, 10.0, 8.0},
            {5.0, 20.0, 10.0, 4.0},
            {5.0, 5.0, 40.0, 4.0},
            {10.0, 10.0, 10.0, 4.0}
    };

    NodeComparator conflictGraph;
    GraphData layoutGraph;
    DataMap stepOf;
    EdgeMap edgeCosts;
    DataMap candidateOf;
    private OptimizationStrategy strategy = OptimizationStrategy.BALANCED;

    public OptimizationStrategy getStrategy() {
        return strategy;
    }

    public void setStrategy(OptimizationStrategy strategy) {
        this.strategy = strategy;
    }

    double conflictFactor() {
        return PROFILES[strategy.code()][3];
    }

    /**
     * Weight of a candidate: higher is better.
     */
    double weight(PortSide candidate) {
        double[] profile = PROFILES[strategy.code()];
        int nodes = 0;
        for (NodeCursor nc = layoutGraph.nodes(); nc.ok(); nc.next()) {
            if (ShapeDistances.A(layoutGraph.getBounds(nc.node()), candidate.getBox()) == 0.0) {
                nodes++;
            }
        }
        int segments = 0;
        for (EdgeCursor ec = layoutGraph.edges(); ec.ok(); ec.next()) {
            Edge edge = ec.edge();
            // an edge label may lie on its own edge
            if (candidate.getOwner() instanceof EdgeLabel && layoutGraph.getEdgeFor((EdgeLabel) candidate.getOwner()) == edge) {
                continue;
            }
            PointPath path = layoutGraph.getFullPath(edge);
            for (int i = 0; i + 1 < path.size(); i++) {
                Bend segment = path.segmentAt(i);
                if (segment != null && ShapeDistances.A(candidate.getBox(), segment) == 0.0) {
                    segments++;
                }
            }
        }
        return profile[2] * candidate.getWeight() - profile[0] * nodes - profile[1] * segments;
    }

    /**
     * Weight of every candidate node of the conflict graph.
     */
    DataMap candidateWeights() {
        DataMap weights = conflictGraph.createNodeMap();
        for (NodeCursor nc = conflictGraph.nodes(); nc.ok(); nc.next()) {
            weights.setDouble(nc.node(), weight((PortSide) candidateOf.get(nc.node())));
        }
        return weights;
    }

    /**
     * Picks at most one candidate node per step, in the order of picking.
     */
    abstract NodeStack pick(PlacementStep[] steps);

    @Override
    public void visitGraph(GraphData graph) {
        layoutGraph = graph;
        List<PlacementStep> steps = new ArrayList<>();
        for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
            Anchorable[] labels = graph.getEdgesOf(nc.node());
            for (int i = 0; labels != null && i < labels.length; i++) {
                NodeLabelStep step = new NodeLabelStep(steps.size(), labels[i]);
                step.setCandidates(NodeLabelCandidates.A(graph, nc.node(), labels[i], null, step.keepsCurrent()));
                steps.add(step);
            }
        }
        for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
            EdgeLabel[] labels = graph.getNodesOf(ec.edge());
            for (int i = 0; labels != null && i < labels.length; i++) {
                EdgeLabelStep step = new EdgeLabelStep(steps.size(), labels[i]);
                step.computeCandidates(graph);
                steps.add(step);
            }
        }
        conflictGraph = new NodeComparator();
        stepOf = conflictGraph.createNodeMap();
        candidateOf = conflictGraph.createNodeMap();
        edgeCosts = conflictGraph.createEdgeMap();
        for (PlacementStep step : steps) {
            if (step.getCandidates() == null) {
                continue;
            }
            for (CoordinateIterator ci = step.getCandidates().cursor(); ci.ok(); ci.next()) {
                Node node = conflictGraph.createNode();
                candidateOf.set(node, ci.current());
                stepOf.setInt(node, step.getIndex());
            }
        }
        Node[] nodes = conflictGraph.getNodeArray();
        for (int i = 0; i < nodes.length; i++) {
            PortSide first = (PortSide) candidateOf.get(nodes[i]);
            for (int j = i + 1; j < nodes.length; j++) {
                PortSide second = (PortSide) candidateOf.get(nodes[j]);
                if (stepOf.getInt(nodes[i]) != stepOf.getInt(nodes[j])
                        && ShapeDistances.A(first.getBox().getBounds(), second.getBox()) == 0.0) {
                    edgeCosts.setDouble(conflictGraph.createEdge(nodes[i], nodes[j]), OVERLAP_COST);
                }
            }
        }
        NodeStack picked = pick(steps.toArray(new PlacementStep[steps.size()]));
        for (NodeCursor nc = picked.cursor(); nc.ok(); nc.next()) {
            PortSide candidate = (PortSide) candidateOf.get(nc.node());
            DataHolder label = (DataHolder) candidate.getOwner();
            label.setGeometry(candidate.getBox());
            label.setParameter(candidate.getParameter());
        }
        conflictGraph = null;
        layoutGraph = null;
    }
}
