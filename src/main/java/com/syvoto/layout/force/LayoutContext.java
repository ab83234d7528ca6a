/*
 * The context of a force run that forces, stages and damping policies read: the run's parts and
 * data, its random source, iteration count, damping value, start time, spacings and the
 * listeners that process batches of node steps. The readable getters derive from the accessors a
 * delegating context overrides.
 */
package com.syvoto.layout.force;

import com.syvoto.geom.BatchListener;
import com.syvoto.geom.RandomSource;

import java.util.List;

class LayoutContext {
    private RoutingContext routing;
    private LayoutData layout;
    private RandomSource random;
    private long start;
    private double magnitude;
    private int iteration;
    private double edgeSpacing;
    private double nodeDistance;
    private final LayoutRun run = new LayoutRun();
    private final BatchListener batches = new SequentialBatches();

    /** For contexts that delegate every accessor. */
    LayoutContext() {
    }

    LayoutContext(RoutingContext routing, LayoutData layout, long seed, double edgeSpacing, double nodeDistance) {
        this.routing = routing;
        this.layout = layout;
        this.random = new RandomSource(seed);
        this.edgeSpacing = edgeSpacing;
        this.nodeDistance = nodeDistance;
        this.start = System.currentTimeMillis();
    }

    RoutingContext graph() {
        return routing;
    }

    /** Start time of the run in milliseconds. */
    public long stamp() {
        return start;
    }

    /** The damping value of the last evaluation, in [0, 1]. */
    public double magnitude() {
        return magnitude;
    }

    void setMagnitude(double magnitude) {
        this.magnitude = magnitude;
    }

    public EdgeStatistics getStatistics() {
        return layout;
    }

    void setLayout(LayoutData layout) {
        this.layout = layout;
    }

    /** Number of iterations done. */
    public int size() {
        return iteration;
    }

    void setSize(int size) {
        this.iteration = size;
    }

    public RandomSource random() {
        return random;
    }

    /** Current time in milliseconds. */
    public long timestamp() {
        return System.currentTimeMillis();
    }

    LayoutData getLayoutData() {
        return layout;
    }

    /** Preferred edge length. */
    public double weight() {
        return edgeSpacing;
    }

    /** Preferred distance between nodes. */
    public double offset() {
        return nodeDistance;
    }

    /** Processes small batches of node steps. */
    BatchListener ports() {
        return batches;
    }

    /** Processes large batches of node steps. */
    BatchListener routes() {
        return batches;
    }

    /**
     * Ends an iteration: counts it and the node steps taken, and updates the statistics of the
     * layout data.
     */
    void flush() {
        run.add(layout.getNodeCount());
        layout.updateStatistics();
        iteration++;
    }

    int getIteration() {
        return size();
    }

    long getElapsedTime() {
        return timestamp() - stamp();
    }

    double getEdgeSpacing() {
        return weight();
    }

    double getNodeDistance() {
        return offset();
    }

    /** The node steps taken so far. */
    LayoutRun getNodeMap() {
        return run;
    }

    /** Runs the steps of a batch one after the other, in order. */
    private static final class SequentialBatches implements BatchListener {
        @Override
        public void processBatch(List<Object> events) {
            for (Object event : events) {
                ((Runnable) event).run();
            }
        }

        @Override
        public void shutdown() {
            // a sequential run needs no clean-up
        }
    }
}
