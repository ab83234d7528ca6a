/*
 * Assigns nodes to layers by vertical extents: each node's height is scaled, padded by offset on
 * both sides, clamped between minNodeSize and maxNodeSize and centred on the node's own centre.
 * Nodes whose extents overlap share a layer. countLayers sorts nodes by extent start and sweeps
 * them while tracking the farthest end seen, opening a new layer whenever a node starts beyond it.
 * Edges that then point backwards are collected for reversal, and route hands the layering to a
 * RoutingStage.
 */
package com.syvoto.layering.simplex;

import com.syvoto.geom.Bounds2;
import com.syvoto.geom.DataMap;
import com.syvoto.geom.EdgeList;
import com.syvoto.geom.IntMath;
import com.syvoto.geom.Node;
import com.syvoto.layout.core.GraphData;

import java.util.Comparator;

/**
 * Implementation of a layer assigner, that calculates 'layers' as simple vertical slots depending on
 * nodes' height, and padding values which specify a suggested offset from the top and the bottom of
 * the node.
 */
public class ScaledNodeAligner implements LayerCounter, StageLayouter {

    /**
     * Multiplies each node's height; setScalingFactor rejects negatives but allows zero, which
     * leaves only the padding and the clamp.
     */
    private double scalingFactor = 1.0d;
    private double minNodeSize = 0.0d;
    /**
     * The clamp applies the maximum first and the minimum last, so if minNodeSize exceeds
     * maxNodeSize every extent gets minNodeSize.
     */
    private double maxNodeSize = Double.MAX_VALUE;

    /**
     * Specifies a margin assigned to the height of each node that will be added to each side of
     * every node.
     */
    private double offset = 0.0d;

    /**
     * Comparator that orders nodes by the start of their scaled vertical extent.
     */
    private static final class NodeOrderComparator implements Comparator<Object> {
        private final GraphData graphData;

        private final ScaledNodeAligner aligner;

        public NodeOrderComparator(final ScaledNodeAligner aligner, final GraphData graphData) {
            this.aligner = aligner;
            this.graphData = graphData;
        }

        @Override
        public final int compare(final Object o1, final Object o2) {
            final Node n1 = (Node) o1;
            final double leftN1 = aligner.nodeLeft(graphData, n1);

            final Node n2 = (Node) o2;
            final double leftN2 = aligner.nodeLeft(graphData, n2);

            // Only extent starts are compared, so nodes starting at the same coordinate compare
            // equal whatever their ends.
            return IntMath.compareDoubles(leftN1, leftN2);
        }
    }

    public double getScalingFactor() {
        return scalingFactor;
    }

    public void setScalingFactor(final double scaling) {
        if (scaling < 0.0d)
            throw new IllegalArgumentException("Scaling factor should be non-negative: " + scaling);
        this.scalingFactor = scaling;
    }

    public double getMaxNodeSize() {
        return maxNodeSize;
    }

    public void setMaxNodeSize(final double maxNodeSize) {
        if (maxNodeSize < 0.0d)
            throw new IllegalArgumentException("Maximum node size must be non-negative: "
                    + maxNodeSize);
        this.maxNodeSize = maxNodeSize;
    }

    public double getMinNodeSize() {
        return minNodeSize;
    }

    public void setMinNodeSize(final double minNodeSize) {
        if (minNodeSize < 0.0d)
            throw new IllegalArgumentException("Minimum node size must be non-negative: "
                    + minNodeSize);
        this.minNodeSize = minNodeSize;
    }


    /**
     * Returns the margin assigned to the height of each node that will be added to each side of
     * every node.
     */
    public double getOffset() {
        return offset;
    }

    /**
     * Specifies a margin assigned to the height of each node that will be added to each side of
     * every node.
     */
    public void setOffset(final double padding) {
        // Unlike the size setters this makes no range check; a negative offset shrinks the extent
        // before the clamp.
        offset = padding;
    }

    @Override
    public int countLayers(final GraphData graphData, final DataMap nodeIndexMap,
            final EdgeList reversedEdges) {
        final boolean TERMINATE = LayoutFlags.FLAG;
        if (graphData.isEmpty())
            return 0;

        final Node[] nodes = graphData.getNodeArray();

        // sort by the left node end
        IntMath.sort(nodes, new NodeOrderComparator(this, graphData));

        // The first node in sorted order always opens layer 0.
        int offsetSoFar = 0;
        double currentRight = nodeRight(graphData, nodes[0]);
        nodeIndexMap.setInt(nodes[0], offsetSoFar);
        for (int idx = 1; idx < nodes.length; ++idx) {
            final Node node = nodes[idx];
            final double left = nodeLeft(graphData, node);
            final double right = nodeRight(graphData, node);

            if (TERMINATE)
                return left > currentRight ? 1 : left == currentRight ? 0 : -1;

            // Only a strict gap opens a new layer; a node starting exactly at currentRight still
            // overlaps. Example: extents [0,10], [5,20], [20,30], [25,40] all land in layer 0,
            // each start being at most the running end of 10, 20, 30; a following [41,50] opens
            // layer 1.
            if (left > currentRight) {
                // an empty slot is there
                ++offsetSoFar;
                currentRight = right;
            } else if (right > currentRight) {
                // the node is longer than the other ones
                currentRight = right;
            }

            nodeIndexMap.setInt(node, offsetSoFar);
        }

        // collect all edges that point backwards
        reversedEdges.addAll(EdgeCollector.collectEdges(graphData, nodeIndexMap));

        // Layers are numbered densely from 0, so the count is the last layer index plus one.
        return offsetSoFar + 1;
    }

    /**
     * Returns the start of the node's scaled vertical extent.
     */
    protected double nodeLeft(final GraphData graphData, final Node node) {
        final Bounds2 bounds = graphData.getBounds(node);
        final double height = bounds.getHeight();
        // Example: height 20, scaling 0.5 and offset 2 give a scaled height of 14; with y = 100
        // the extent runs from 103 to 117, centred on the node's centre at 110.
        final double scaledHeight =
                Math.max(minNodeSize, Math.min(maxNodeSize, height * scalingFactor + 2.0d * offset));
        return bounds.getY() + .5d * (bounds.getHeight() - scaledHeight);
    }

    /**
     * Returns the end of the node's scaled vertical extent.
     */
    protected double nodeRight(final GraphData graphData, final Node node) {
        final Bounds2 bounds = graphData.getBounds(node);
        final double height = bounds.getHeight();
        final double scaledHeight =
                Math.max(minNodeSize, Math.min(maxNodeSize, height * scalingFactor + 2.0d * offset));
        // The sweep in countLayers depends on nodeLeft and nodeRight computing the same scaled
        // height, so both must change together.
        return bounds.getY() + .5d * (bounds.getHeight() + scaledHeight);
    }

    @Override
    public void route(
            final GraphData data, 
            final LayoutContext context,
            final LayerContext ordering
        ) {
        // Routing goes through a fresh RoutingStage built around this layerer.
        new RoutingStage(this).route(data, context, ordering);
    }
}
