/*
 * The data of one force run over a layout graph: a NodeState per node (position, displacement,
 * radius, spacing, weight, speed, factor and flags) and an EdgeState per edge (preferred length),
 * the graph's center and the movement statistics of the last iteration.
 */
package com.syvoto.layout.force;

import com.syvoto.geom.Edge;
import com.syvoto.geom.EdgeCursor;
import com.syvoto.geom.Node;
import com.syvoto.geom.NodeCursor;
import com.syvoto.layout.core.GraphData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class LayoutData implements EdgeStatistics, NodeSource {
    private final GraphData graph;
    private final Map<Object, NodeState> nodeStates = new HashMap<>();
    private final Map<Object, EdgeState> edgeStates = new HashMap<>();
    private final List<NodeState> nodes = new ArrayList<>();
    private final double edgeLength;
    private int version;
    private int count;
    private double originX;
    private double originY;
    private double mean;
    private double average = 1;
    private double deviation = 1;
    private double energy = 1;

    /**
     * Takes each node's center as its start position and half its diagonal as its radius; every
     * edge gets the given preferred length.
     */
    LayoutData(GraphData graph, double edgeLength) {
        this.graph = graph;
        this.edgeLength = edgeLength > 0 ? edgeLength : 1;
        for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
            Node node = nc.node();
            NodeState state = new NodeState(node);
            state.setX(graph.getCenterX(node));
            state.setY(graph.getCenterY(node));
            double w = graph.getWidth(node);
            double h = graph.getHeight(node);
            state.setRadius(0.5 * Math.sqrt(w * w + h * h));
            nodeStates.put(node, state);
            nodes.add(state);
        }
        for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
            Edge edge = ec.edge();
            edgeStates.put(edge, new EdgeState(edge, this.edgeLength));
        }
        count = nodes.size();
        double sx = 0;
        double sy = 0;
        for (NodeState s : nodes) {
            sx += s.getX();
            sy += s.getY();
        }
        if (!nodes.isEmpty()) {
            originX = sx / nodes.size();
            originY = sy / nodes.size();
        }
    }

    @Override
    public GraphData getGraph() {
        return graph;
    }

    NodeState getState(Node node) {
        return nodeStates.get(node);
    }

    EdgeState getState(Edge edge) {
        return edgeStates.get(edge);
    }

    @Override
    public ForceNode getLayoutNode(Node node) {
        return nodeStates.get(node);
    }

    @Override
    public EdgeState getLayoutEdge(Edge edge) {
        return edgeStates.get(edge);
    }

    /** The node state of a graph node, or null for anything else. */
    @Override
    public ForceNode getNode(Object node) {
        return nodeStates.get(node);
    }

    List<NodeState> getNodes() {
        return nodes;
    }

    int getNodeCount() {
        return nodes.size();
    }

    int getEdgeCount() {
        return edgeStates.size();
    }

    /** Changes whenever nodes are moved by an iteration. */
    int getVersion() {
        return version;
    }

    /** Number of nodes that may move. */
    void setCount(int count) {
        this.count = count;
    }

    double getOriginX() {
        return originX;
    }

    double getOriginY() {
        return originY;
    }

    /** The mean position of the nodes. */
    Vector2 getCenter() {
        double sx = 0;
        double sy = 0;
        double sz = 0;
        for (NodeState s : nodes) {
            sx += s.getX();
            sy += s.getY();
            sz += s.getZ();
        }
        int n = Math.max(1, nodes.size());
        return new Point3(sx / n, sy / n, sz / n);
    }

    /** Mean energy of the last iteration relative to the edge length, at most 1. */
    double getEnergy() {
        return energy;
    }

    @Override
    public double getMean() {
        return mean;
    }

    @Override
    public double getAverage() {
        return average;
    }

    @Override
    public double getDeviation() {
        return deviation;
    }

    @Override
    public int getCount() {
        return count;
    }

    /**
     * Takes the statistics of the iteration that just ended from the moves and energies of the
     * nodes that may move, and starts a new version.
     */
    void updateStatistics() {
        int n = 0;
        double sumEnergy = 0;
        double sumMove = 0;
        double sumMove2 = 0;
        for (NodeState s : nodes) {
            if (s.getWeight() >= 1 || s.getSpeed() == 0) {
                continue;
            }
            n++;
            double e = s.getEnergy();
            double m = Math.min(1, s.takeMove() / edgeLength);
            sumEnergy += e;
            sumMove += m;
            sumMove2 += m * m;
        }
        if (n > 0) {
            mean = sumEnergy / n;
            average = sumMove / n;
            deviation = Math.sqrt(Math.max(0, sumMove2 / n - average * average));
            energy = Math.min(1, mean / edgeLength);
        } else {
            mean = 0;
            average = 0;
            deviation = 0;
            energy = 0;
        }
        version++;
    }

    /**
     * A node of the run. Position and radius start from the node's box; forces add their
     * displacements, the mover turns the sum into a move.
     */
    static class NodeState implements ForceNode {
        private final Node node;
        private double x;
        private double y;
        private double z;
        private final Point3 displacement = new Point3();
        private double radius;
        private double spacing;
        private double weight;
        private double speed = 1;
        private double factor;
        private int steps;
        private double move;
        private ForceNode parent;
        private boolean fixed;
        private boolean selected;
        private boolean rowSlotNode;
        private boolean columnSlotNode;

        NodeState(Node node) {
            this.node = node;
        }

        @Override
        public Node getNode() {
            return node;
        }

        @Override
        public double getX() {
            return x;
        }

        void setX(double x) {
            this.x = x;
        }

        @Override
        public double getY() {
            return y;
        }

        void setY(double y) {
            this.y = y;
        }

        @Override
        public double getZ() {
            return z;
        }

        @Override
        public Vector2 getPosition() {
            return new Point3(x, y, z);
        }

        /** The sum of the displacements of the current step. */
        @Override
        public Vector2 getPoint() {
            return displacement;
        }

        /** Adds a force's displacement to the sum of the current step. */
        void setDisplacement(Vector2 v) {
            displacement.add(v);
        }

        /** Starts a new step: the displacement sum is cleared. */
        void clear() {
            displacement.reset();
        }

        /** Length of the displacement sum. */
        @Override
        public double getEnergy() {
            return displacement.length();
        }

        /**
         * Moves the node by the given vector, scaled down by its weight; a weight of 1 keeps it
         * in place.
         */
        void applyForce(Vector2 v) {
            double k = 1 - weight;
            if (k <= 0) {
                return;
            }
            double dx = v.getX() * k;
            double dy = v.getY() * k;
            double dz = v.getZ() * k;
            x += dx;
            y += dy;
            z += dz;
            move += Math.sqrt(dx * dx + dy * dy + dz * dz);
            steps++;
        }

        /** The distance moved since the last call. */
        double takeMove() {
            double m = move;
            move = 0;
            return m;
        }

        /** Number of moves so far. */
        @Override
        public double getCount() {
            return steps;
        }

        @Override
        public double getRadius() {
            return radius;
        }

        void setRadius(double radius) {
            this.radius = radius;
        }

        /** Distance kept to the nodes that hang below this one. */
        @Override
        public double getLeft() {
            return spacing;
        }

        void setSpacing(double spacing) {
            this.spacing = spacing;
        }

        @Override
        public double getMinX() {
            return x - radius;
        }

        @Override
        public double getMaxX() {
            return x + radius;
        }

        @Override
        public double getMinY() {
            return y - radius;
        }

        @Override
        public double getMaxY() {
            return y + radius;
        }

        @Override
        public double getTop() {
            return y - radius;
        }

        @Override
        public double getRight() {
            return x + radius;
        }

        @Override
        public double getHeight() {
            return 2 * radius;
        }

        @Override
        public double getMinimum() {
            return Math.min(radius, spacing);
        }

        /** 0 moves freely, 1 stays in place. */
        @Override
        public double getWeight() {
            return weight;
        }

        void setWeight(double weight) {
            this.weight = weight;
        }

        double getSpeed() {
            return speed;
        }

        void setSpeed(double speed) {
            this.speed = speed;
        }

        /** Convergence of the node in [0, 1]; at 1 it takes no step. */
        @Override
        public double getFactor() {
            return factor;
        }

        void setFactor(double factor) {
            this.factor = factor;
        }

        /** The node this one hangs below (its group), or null. */
        @Override
        public ForceNode getNext() {
            return parent;
        }

        void setParent(ForceNode parent) {
            this.parent = parent;
        }

        /** Whether the node is a group: it keeps its children around it. */
        @Override
        public boolean isFixed() {
            return fixed;
        }

        void setFixed(boolean fixed) {
            this.fixed = fixed;
        }

        /** Selected nodes exert no repulsion. */
        @Override
        public boolean isSelected() {
            return selected;
        }

        void setSelected(boolean selected) {
            this.selected = selected;
        }

        @Override
        public boolean isActive() {
            return weight < 1 && speed != 0;
        }

        @Override
        public boolean isVisible() {
            return !selected;
        }

        @Override
        public boolean isValid() {
            return !Double.isNaN(x) && !Double.isNaN(y) && !Double.isInfinite(x) && !Double.isInfinite(y);
        }

        @Override
        public boolean isRowSlotNode() {
            return rowSlotNode;
        }

        void setRowSlotNode() {
            rowSlotNode = true;
        }

        @Override
        public boolean isColumnSlotNode() {
            return columnSlotNode;
        }

        void setColumnSlotNode() {
            columnSlotNode = true;
        }
    }

    /** An edge of the run with its preferred length. */
    static class EdgeState {
        private final Edge edge;
        private double length;

        EdgeState(Edge edge, double length) {
            this.edge = edge;
            this.length = length;
        }

        Edge getEdge() {
            return edge;
        }

        double getLength() {
            return length;
        }

        void setLength(double length) {
            this.length = length;
        }
    }
}
