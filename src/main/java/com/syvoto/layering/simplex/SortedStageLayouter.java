/*
 * Splits the nodes into buckets by the integer that PortCounter writes into a temporary node map
 * and runs the delegate once per bucket. Each run gets a new context from createEmpty, and the
 * bucket strategy's applyEdgeStep then receives it together with the original context. A
 * RouteBuilder is given the map value of each bucket's first node before that bucket's run, and it
 * is finished after the last run. The finally block disposes of the temporary map on every exit,
 * including the early return.
 */
package com.syvoto.layering.simplex;

import com.syvoto.layout.core.GraphData;
import com.syvoto.geom.DataMap;
import com.syvoto.geom.EdgeMap2;
import com.syvoto.geom.IntMath;
import com.syvoto.geom.Node;
import com.syvoto.geom.NodeCursor;
import com.syvoto.geom.NodeStack;
import com.syvoto.geom.PortCounter;
import com.syvoto.geom.RouteBuilder;

import java.util.Comparator;

/**
 * Distributes the nodes into buckets, optionally sorts the buckets and runs the
 * delegate once per bucket, letting the bucket strategy combine the results.
 */
public class SortedStageLayouter implements StageLayouter{
    private StageLayouter delegate;
    private BucketStrategy bucketStrategy;
    private Comparator<Object> comparator;

    public SortedStageLayouter(StageLayouter delegate) {
        this(delegate, new DefaultBucketStrategy(), null);
    }

    public SortedStageLayouter(StageLayouter delegate, BucketStrategy bucketStrategy, Comparator<Object> sortComparator) {
        if(delegate == null || bucketStrategy == null)
            throw new IllegalArgumentException();
        this.comparator = sortComparator;
        this.bucketStrategy = bucketStrategy;
        this.delegate = delegate;
    }

    @Override
    public void route(GraphData graph, LayoutContext context, LayerContext layerContext) {
        StageLayouter delegate = getDelegate();
        BucketStrategy bucketStrategy = getBucketStrategy();

        DataMap nodePortMapper = graph.createNodeMap();
        try {
            int portCount = PortCounter.count(graph, nodePortMapper);
            // With a single bucket the delegate runs once on the original context.
            if(portCount == 1) {
                delegate.route(graph, context, layerContext);
                return;
            }

            // The bucket index is each node's value in nodePortMapper, so that value must lie
            // between 0 and portCount - 1.
            NodeStack[] buckets = new NodeStack[portCount];
            for(int i = 0; i < buckets.length; i++) buckets[i] = new NodeStack();

            for(NodeCursor nodes = graph.nodes(); nodes.ok(); nodes.next()) {
                Node node = nodes.node();
                int port = nodePortMapper.getInt(node);
                buckets[port].add(node);
            }

            // Sorting reorders the buckets, so the loop below runs the delegate in comparator
            // order.
            sortBuckets(buckets, nodePortMapper);

            RouteBuilder builder = new RouteBuilder(graph, nodePortMapper);

            // layout stage for each bucket
            for(int i = 0; i < buckets.length; i++) {
                builder.add(nodePortMapper.get(buckets[i].firstNode()));

                LayoutContext newContext = context.createEmpty();

                delegate.route(graph, newContext, layerContext);
                bucketStrategy.applyEdgeStep(graph, layerContext, newContext, context);
            }

            builder.finish();
        } finally {
            graph.disposeNodeMap(nodePortMapper);
        }
    }

    /**
     * Sorts the bucket array in place with the comparator; with no comparator the buckets stay in
     * port-value order.
     */
    protected void sortBuckets(NodeStack[] stacks, EdgeMap2 edgeMap) {
        Comparator comparator = getComparator();
        if(comparator != null)
            IntMath.sort(stacks, comparator);
    }

    public StageLayouter getDelegate() {
        return delegate;
    }

    public void setDelegate(StageLayouter delegate) {
        if(delegate == null)
            throw new IllegalArgumentException();
        this.delegate = delegate;
    }

    public BucketStrategy getBucketStrategy() {
        return bucketStrategy;
    }

    public void setBucketStrategy(BucketStrategy bucketStrategy) {
        if(bucketStrategy == null)
            throw new IllegalArgumentException();
        this.bucketStrategy = bucketStrategy;
    }

    public Comparator<Object> getComparator() {
        return comparator;
    }

    /**
     * A null comparator turns bucket sorting off.
     */
    public void setComparator(Comparator<Object> comparator) {
        this.comparator = comparator;
    }
}
