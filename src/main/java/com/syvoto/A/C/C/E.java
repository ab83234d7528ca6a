/*
 * Base of the label placement search. visitGraph makes one step per node label (K) and edge label
 * (F) and lets each step list its candidates; node labels get theirs from J. It builds the conflict
 * graph Ւ with one node per candidate (ՙ the candidate, Ր the index of its step) and an edge of
 * cost 30 (ե) between candidates of different steps whose boxes overlap. A candidate's weight
 * A(PortSide) is its model weight minus a penalty for each graph node and edge segment its box
 * touches, weighed by the strategy's profile. The subclass picks at most one candidate per step
 * (D), and every picked candidate's box and parameter are written into its label.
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
public abstract class E implements LayoutHost {

    /** Cost of a conflict edge between two overlapping candidates. */
    private static final double OVERLAP_COST = 30.0;

    /**
     * Per strategy code of OptimizationStrategy: penalty per touched node, penalty per touched edge segment, factor of
     * the candidate's model weight, and the factor Ε() applied to conflict costs.
     */
    private static final double[][] PROFILES = {
            {10.0, 10.0, 10.0, 4.0},
            {20.0, 5.0, 10.0, 4.0},
            {5.0, 5.0, 10.0, 8.0},
            {5.0, 20.0, 10.0, 4.0},
            {5.0, 5.0, 40.0, 4.0},
            {10.0, 10.0, 10.0, 4.0}
    };

    NodeComparator Ւ;
    GraphData Ո;
    DataMap Ր;
    EdgeMap ե;
    DataMap ՙ;
    private OptimizationStrategy strategy = OptimizationStrategy.BALANCED;

    public OptimizationStrategy Α() {
        return strategy;
    }

    public void setStrategy(OptimizationStrategy strategy) {
        this.strategy = strategy;
    }

    double Ε() {
        return PROFILES[strategy.code()][3];
    }

    /**
     * Weight of a candidate: higher is better.
     */
    double A(PortSide candidate) {
        double[] profile = PROFILES[strategy.code()];
        int nodes = 0;
        for (NodeCursor nc = Ո.nodes(); nc.ok(); nc.next()) {
            if (A.A(Ո.getBounds(nc.node()), candidate.getBox()) == 0.0) {
                nodes++;
            }
        }
        int segments = 0;
        for (EdgeCursor ec = Ո.edges(); ec.ok(); ec.next()) {
            Edge edge = ec.edge();
            // an edge label may lie on its own edge
            if (candidate.getOwner() instanceof EdgeLabel && Ո.getEdgeFor((EdgeLabel) candidate.getOwner()) == edge) {
                continue;
            }
            PointPath path = Ո.getFullPath(edge);
            for (int i = 0; i + 1 < path.size(); i++) {
                Bend segment = path.segmentAt(i);
                if (segment != null && A.A(candidate.getBox(), segment) == 0.0) {
                    segments++;
                }
            }
        }
        return profile[2] * candidate.getWeight() - profile[0] * nodes - profile[1] * segments;
    }

    /**
     * Weight of every candidate node of the conflict graph.
     */
    DataMap Γ() {
        DataMap weights = Ւ.createNodeMap();
        for (NodeCursor nc = Ւ.nodes(); nc.ok(); nc.next()) {
            weights.setDouble(nc.node(), A((PortSide) ՙ.get(nc.node())));
        }
        return weights;
    }

    /**
     * Picks at most one candidate node per step, in the order of picking.
     */
    abstract NodeStack D(H[] steps);

    @Override
    public void visitGraph(GraphData graph) {
        Ո = graph;
        List<H> steps = new ArrayList<>();
        for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
            Anchorable[] labels = graph.getEdgesOf(nc.node());
            for (int i = 0; labels != null && i < labels.length; i++) {
                K step = new K(steps.size(), labels[i]);
                step.setCandidates(J.A(graph, nc.node(), labels[i], null, step.keepsCurrent()));
                steps.add(step);
            }
        }
        for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
            EdgeLabel[] labels = graph.getNodesOf(ec.edge());
            for (int i = 0; labels != null && i < labels.length; i++) {
                F step = new F(steps.size(), labels[i]);
                step.computeCandidates(graph);
                steps.add(step);
            }
        }
        Ւ = new NodeComparator();
        Ր = Ւ.createNodeMap();
        ՙ = Ւ.createNodeMap();
        ե = Ւ.createEdgeMap();
        for (H step : steps) {
            if (step.getCandidates() == null) {
                continue;
            }
            for (CoordinateIterator ci = step.getCandidates().cursor(); ci.ok(); ci.next()) {
                Node node = Ւ.createNode();
                ՙ.set(node, ci.current());
                Ր.setInt(node, step.getIndex());
            }
        }
        Node[] nodes = Ւ.getNodeArray();
        for (int i = 0; i < nodes.length; i++) {
            PortSide first = (PortSide) ՙ.get(nodes[i]);
            for (int j = i + 1; j < nodes.length; j++) {
                PortSide second = (PortSide) ՙ.get(nodes[j]);
                if (Ր.getInt(nodes[i]) != Ր.getInt(nodes[j])
                        && A.A(first.getBox().getBounds(), second.getBox()) == 0.0) {
                    ե.setDouble(Ւ.createEdge(nodes[i], nodes[j]), OVERLAP_COST);
                }
            }
        }
        NodeStack picked = D(steps.toArray(new H[steps.size()]));
        for (NodeCursor nc = picked.cursor(); nc.ok(); nc.next()) {
            PortSide candidate = (PortSide) ՙ.get(nc.node());
            DataHolder label = (DataHolder) candidate.getOwner();
            label.setGeometry(candidate.getBox());
            label.setParameter(candidate.getParameter());
        }
        Ւ = null;
        Ո = null;
    }
}
