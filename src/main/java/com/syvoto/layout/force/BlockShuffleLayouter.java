/*
 * Moves nodes in blocks of about a third of the graph, walking a cached node array in order. In
 * each block, nodes with a factor of exactly 1 only get a fresh factor from the strategy; the rest
 * take a step. Steps run either as ShuffleTask batches given to the context's batch listeners or,
 * when the routing context is disabled, directly one node at a time. Each stepped node is then
 * finished through the mapper, and the array is reordered after every block. The array and block
 * size are rebuilt whenever the layout's version changes.
 */
package com.syvoto.layout.force;

import com.syvoto.geom.BatchListener;
import com.syvoto.geom.Node;
import com.syvoto.geom.RandomSource;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Processes the nodes block by block: applies the forces to the nodes of a block,
 * running them through the context's batch listeners when enabled, and reorders the
 * nodes between blocks.
 */
class BlockShuffleLayouter extends AbstractLayoutConfig {

    /**
     * Determines the energy threshold above which a node is swapped into a following block when shuffling.
     */
    private double ratio = 0.25;

    /**
     * Selects the energy-driven reordering in shuffleRange; when false, nodes are swapped with
     * random positions instead.
     */
    private boolean shuffle;
    /**
     * Set by prepareNodes to node count / 3 + 1.
     */
    private int blockSize;

    /**
     * Holds the layout version the array was built for; -1 after reset forces a rebuild.
     */
    private int cachedVersion;

    /**
     * Processing order of the nodes, reordered in place by swap after each block.
     */
    private Node[] nodeOrder;

    /**
     * Scratch result reused by finishNode, which execute calls directly rather than through the
     * tasks.
     */
    private ForceResult accumulator = new Point3();

    BlockShuffleLayouter() {
        this(false);
    }

    BlockShuffleLayouter(boolean shuffle) {
        this.shuffle = shuffle;
    }

    public double getRatio() {
        return ratio;
    }

    public void setRatio(double ratio) {
        this.ratio = ratio;
    }

    public boolean getShuffle() {
        return shuffle;
    }

    public void setShuffle(boolean shuffle) {
        this.shuffle = shuffle;
    }

    @Override
    public void reset() {
        nodeOrder = null;
        cachedVersion = -1;
    }

    @Override
    public void execute(final LayoutContext context) {
        final LayoutData layout = context.getLayoutData();

        // Rebuilds on first use, after reset, or once the layout's version has changed.
        if (nodeOrder == null || cachedVersion != layout.getVersion()) {
            nodeOrder = prepareNodes(layout);
        }

        if (context.graph().isEnabled()) {
            ArrayList queue = new ArrayList(nodeOrder.length);
            for (int s = 0; s < nodeOrder.length; s += blockSize) {
                queue.clear();

                // Clamps the last block to the array end; with 10 nodes the block size is 4, so
                // the blocks are 0..3, 4..7 and 8..9.
                final int e = Math.min(s + blockSize - 1, nodeOrder.length - 1);

                for (int i = s; i <= e; ++i) {
                    LayoutData.NodeState p = layout.getState(nodeOrder[i]);
                    // Nodes with a factor of exactly 1 take no step and only receive a new factor;
                    // the rest are queued.
                    if (p.getFactor() == 1) {
                        p.clear();
                        p.setFactor(strategy.distance(p, context));
                    } else {
                        // Each task gets its own DelegatingContext and therefore its own random
                        // sequence.
                        queue.add(new ShuffleTask(this, p, context));
                    }
                }
                // small batches and large batches are handed to different listeners
                if (queue.size() < 10) {
                    context.ports().processBatch(queue);
                } else {
                    context.routes().processBatch(queue);
                }

                // Finishing runs after processBatch returns, in queue order, using the shared
                // accumulator.
                for (Iterator iterator = queue.iterator(); iterator.hasNext(); ) {
                    ShuffleTask task = (ShuffleTask) iterator.next();
                    finishNode(task.getItem(), context);
                }

                // Reordering happens only after the whole block has been stepped and finished.
                shuffleRange(s, e, context);
            }
        } else {
            for (int i = 0; i < nodeOrder.length; ++i) {
                LayoutData.NodeState p = layout.getState(nodeOrder[i]);

                if (p.getFactor() == 1) {
                    p.clear();
                    p.setFactor(strategy.distance(p, context));
                } else {
                    applyStep(p, context);
                }
            }

            // The second pass re-reads each factor, so a node whose factor the first pass replaced
            // with a value other than 1 is finished here too; each finished node triggers a
            // one-node shuffleRange.
            for (int k = 0; k < nodeOrder.length; ++k) {
                LayoutData.NodeState p = layout.getState(nodeOrder[k]);

                if (p.getFactor() != 1) {
                    finishNode(p, context);
                    shuffleRange(k, k, context);
                }
            }
        }
    }

    /**
     * Reorders nodeOrder once positions s..e have been processed, comparing node energies against the
     * mean from the context's edge statistics.
     */
    private void shuffleRange(final int s, final int e, final LayoutContext context) {
        final EdgeStatistics stats = context.getStatistics();
        final double mean = stats.getMean();

        if (shuffle) {
            final int offset = e - s + 1;

            for (int i = s; i <= e; ++i) {
                // A node whose energy exceeds mean × (2 − ratio) is swapped one block length
                // ahead, wrapping around the array; with mean 4 and ratio 0.25 the threshold is 7.
                if (stats.getLayoutNode(nodeOrder[i]).getEnergy() > mean * (2 - ratio)) {
                    swap(i, (i + offset) % nodeOrder.length);
                }
            }
            // With more than two nodes, each position of the block may, when the draw returns 1,
            // trigger a swap of two positions drawn from just past the block, taken modulo the
            // array length.
            if (nodeOrder.length > 2) {
                for (int i = s; i <= e; ++i) {
                    if (context.random().nextInt(0, 2) == 1) {
                        swap(context.random().nextInt(e + 1, e + blockSize) % nodeOrder.length,
                                context.random().nextInt(e + 1, e + blockSize) % nodeOrder.length);
                    }
                }
            }
        } else {
            for (int i = s; i <= e; ++i) {
                // Swaps each position of the block with the position returned by nextInt(i + 1).
                swap(i, context.random().nextInt(i + 1));
            }
        }
    }

    /**
     * Clears the node, then passes it through every force in the inherited nodes list, handing
     * each force's result to setDisplacement with the two hooks called around it. A fresh
     * accumulator per call keeps tasks from sharing the field one.
     */
    protected void applyStep(LayoutData.NodeState p, final LayoutContext context) {
        p.clear();

        ForceResult accumulator = new Point3();

        for (int i = 0, n = nodes.size(); i < n; ++i) {
            Force force = (Force) nodes.get(i);
            accumulator.reset();
            onNodeStart(p);
            p.setDisplacement(force.computeDisplacement(p, context, accumulator));

            onStepStart(force);
        }
    }

    /**
     * Sets the node's factor from the strategy, then lets the mapper write into the reset shared
     * accumulator.
     */
    private void finishNode(LayoutData.NodeState state, LayoutContext context) {
        state.setFactor(strategy.distance(state, context));
        accumulator.reset();
        mapper.apply(state, context, accumulator);
    }

    private Node[] prepareNodes(LayoutData layout) {
        cachedVersion = layout.getVersion();
        // Integer division plus one keeps blocks non-empty, even for a graph with fewer than three
        // nodes.
        blockSize = layout.getGraph().nodeCount() / 3 + 1;

        return layout.getGraph().getNodeArray();
    }

    /**
     * @param state the vertex that moves.
     */
    protected void onNodeStart(LayoutData.NodeState state) {}

    /**
     * @param force the force that has just been applied.
     */
    protected void onStepStart(Force force) {

    }

    private void swap(int i, int j) {
        // Swapping a position with itself is skipped.
        if (i != j) {
            Node tmp = nodeOrder[j];
            nodeOrder[j] = nodeOrder[i];
            nodeOrder[i] = tmp;
        }
    }

    /**
     * Forwards every call to the wrapped context except random(), which returns a private
     * RandomSource seeded with one draw from the wrapped context's random. Creating one advances
     * the shared random once; the task's later draws leave it alone.
     */
    static class DelegatingContext extends LayoutContext {
        private final LayoutContext delegate;
        private RandomSource random;

        DelegatingContext(LayoutContext context) {
            delegate = context;
            random = new RandomSource(context.random().nextInt());
        }

        @Override
        RoutingContext graph() {
            return delegate.graph();
        }

        @Override
        public long stamp() {
            return delegate.stamp();
        }

        @Override
        public double magnitude() {
            return delegate.magnitude();
        }

        @Override
        void setMagnitude(double magnitude) {
            delegate.setMagnitude(magnitude);
        }

        @Override
        public EdgeStatistics getStatistics() {
            return delegate.getStatistics();
        }

        @Override
        void setLayout(LayoutData result) {
            delegate.setLayout(result);
        }

        @Override
        public int size() {
            return delegate.size();
        }

        @Override
        void setSize(int size) {
            delegate.setSize(size);
        }

        @Override
        public RandomSource random() {
            return random;
        }

        @Override
        public long timestamp() {
            return delegate.timestamp();
        }

        @Override
        LayoutData getLayoutData() {
            return delegate.getLayoutData();
        }

        @Override
        public double weight() {
            return delegate.weight();
        }

        @Override
        public double offset() {
            return delegate.offset();
        }

        @Override
        BatchListener ports() {
            return delegate.ports();
        }

        @Override
        BatchListener routes() {
            return delegate.routes();
        }

        @Override
        void flush() {
            delegate.flush();
        }
    }

    /**
     * Runnable given to the batch listeners; running it performs applyStep for one node with the
     * task's private context.
     */
    static class ShuffleTask implements Runnable {

        private LayoutData.NodeState item;
        private LayoutContext context;
        private final BlockShuffleLayouter owner;

        ShuffleTask(BlockShuffleLayouter owner, LayoutData.NodeState item, LayoutContext context) {
            this.owner = owner;
            this.item = item;
            this.context = new DelegatingContext(context);
        }

        public LayoutData.NodeState getItem() {
            return item;
        }

        @Override
        public void run() {
            owner.applyStep(item, context);
        }
    }
}
