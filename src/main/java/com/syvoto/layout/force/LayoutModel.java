/*
 * The live model of a force layout: its run data, a weight per node and the queue of changes
 * that are applied between two iterations.
 */
package com.syvoto.layout.force;

import com.syvoto.geom.DataMap;
import com.syvoto.geom.Node;

import java.util.ArrayDeque;

class LayoutModel {
    private final LayoutData data;
    private final DataMap weights;
    private final ArrayDeque<Runnable> queue = new ArrayDeque<>();

    LayoutModel(LayoutData data) {
        this.data = data;
        this.weights = data.getGraph().createNodeMap();
    }

    void enqueue(Runnable task) {
        queue.add(task);
    }

    /** Runs the queued changes in the order they came. */
    void runPending() {
        while (!queue.isEmpty()) {
            queue.poll().run();
        }
    }

    ForceNode getLayoutNode(Node node) {
        return data.getLayoutNode(node);
    }

    DataMap getWeights() {
        return weights;
    }
}
