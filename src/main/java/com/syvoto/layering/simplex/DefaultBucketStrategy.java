/*
 * Merges the layers of a source layout context into a target layout context, with a byte-coded
 * MergingPolicy choosing how they line up. applyEdgeStep turns the policy into a starting layer
 * offset and a direction flag, then calls placeChildren. placeChildren first inserts layers in
 * front of the target for a negative offset and adds layers behind it until every source layer has
 * a counterpart. It then copies each source layer's nodes into the matching target layer, in
 * source order or walking the other way.
 */
package com.syvoto.layering.simplex;

import com.syvoto.geom.Bounds;
import com.syvoto.geom.NodeStack;
import com.syvoto.geom.Node;
import com.syvoto.layout.core.GraphData;

/**
 * Merges the layers of two layout contexts according to a {@link MergingPolicy}.
 * <p/>
 * The policy determines the layer offset at which the layers of the source context are placed
 * into the target context and whether their nodes are appended to or prepended to the nodes
 * of the target layers.
 */


public class DefaultBucketStrategy implements BucketStrategy {
    /**
     * Defaults to ADD_RIGHT_TOP_ALIGNED, which puts source layer 0 onto target layer 0 and appends
     * its nodes.
     */
    public DefaultBucketStrategy() {
        this(MergingPolicy.ADD_RIGHT_TOP_ALIGNED);
    }

    public  DefaultBucketStrategy(MergingPolicy mergingPolicy) {
        super();
        setMergingPolicy(mergingPolicy);
    }

    /**
     * Byte code of the current policy; setMergingPolicy only ever stores the codes of the eight
     * policies it lists.
     */
    private byte mergingPolicy;
    /**
     * Returns the merging policy.
     *
     * @return the merging policy
     */

    public MergingPolicy getMergingPolicy() {
        return MergingPolicy.fromValue(mergingPolicy);
    }

    /**
     * Sets the merging policy.
     *
     * @param value the merging policy
     */

    public void setMergingPolicy(MergingPolicy value) {
        // A null value fails at the switch with a NullPointerException. A policy outside the eight
        // listed throws IllegalArgumentException and leaves the previous setting in place.
        switch (value) {
            case ADD_BELOW:
            case ADD_ABOVE:
            case ADD_RIGHT_TOP_ALIGNED:
            case ADD_RIGHT_CENTER_ALIGNED:
            case ADD_RIGHT_BOTTOM_ALIGNED:
            case ADD_LEFT_BOTTOM_ALIGNED:
            case ADD_LEFT_CENTER_ALIGNED:
            case ADD_LEFT_TOP_ALIGNED:
                this.mergingPolicy = (byte) value.getValue();
                break;
            default:
                throw new IllegalArgumentException("Invalid merging policy: " + (byte)value.getValue());
        }
    }


    /**
     * Merges the layers of the source context into the target context.
     * The merging policy determines the layer offset and whether the nodes are appended
     * to or prepended to the nodes of the target layers.
     */
    @Override
    public void applyEdgeStep(GraphData graph, LayerContext context, LayoutContext sourceContext, LayoutContext targetContext) {
        // With T target layers and S source layers, the offsets are: bottom aligned T-S, center
        // (T-S)/2 in integer division, top 0, ADD_ABOVE -S. Every other policy, ADD_BELOW
        // included, uses T and starts after the last target layer. Example: T=5, S=2 gives 3 for
        // bottom and 1 for center. T=2, S=5 gives -3 for bottom, so three new layers go in front
        // of the target.
        switch (getMergingPolicy()) {
            case ADD_RIGHT_BOTTOM_ALIGNED: {
                placeChildren(sourceContext, targetContext, targetContext.getLayerCount() - sourceContext.getLayerCount(), true);
                break;
            }
            case ADD_RIGHT_CENTER_ALIGNED: {
                placeChildren(sourceContext, targetContext, (targetContext.getLayerCount() - sourceContext.getLayerCount()) / 2, true);
                break;
            }
            case ADD_RIGHT_TOP_ALIGNED: {
                placeChildren(sourceContext, targetContext, 0, true);
                break;
            }
            case ADD_LEFT_TOP_ALIGNED: {
                placeChildren(sourceContext, targetContext, 0, false);
                break;
            }
            case ADD_LEFT_CENTER_ALIGNED: {
                placeChildren(sourceContext, targetContext, (targetContext.getLayerCount() - sourceContext.getLayerCount()) / 2, false);
                break;
            }
            case ADD_LEFT_BOTTOM_ALIGNED: {
                placeChildren(sourceContext, targetContext, targetContext.getLayerCount() - sourceContext.getLayerCount(), false);
                break;
            }
            case ADD_ABOVE: {
                placeChildren(sourceContext, targetContext, -sourceContext.getLayerCount(), true);
                break;
            }
            default: {
                placeChildren(sourceContext, targetContext, targetContext.getLayerCount(), true);
                break;
            }
        }
    }

    /**
     * Adds the nodes of each layer of the first context to the layer of the second context
     * that lies at the given offset, creating missing layers as needed.
     */
    private void placeChildren(LayoutContext context, LayoutContext context1, int newO, boolean ascending) {
        // For a negative offset, one new layer per missing position is inserted at index 0, each
        // taking the anchor node of the next source layer. The loop raises newO to 0, so the
        // mapping below then starts at target index 0.
        int j = 0;
        for (; newO < 0; newO++) {
            PlacementCallbacks placementCallback = context.getLayer(j++);
            context1.insertLayer(placementCallback.getAnchorNode(), 0);
        }

        for (int i = 0; i < context.getLayerCount(); i++) {
            PlacementCallbacks callback = context.getLayer(i);
            int id = i + newO;
            // Grows the target until index id exists, putting each new layer at the end with the
            // current source layer's anchor node. Example: with 2 target layers and id 4, layers
            // 2, 3 and 4 are added.
            while (context1.getLayerCount() <= id) {
                context1.insertLayer(callback.getAnchorNode(), context1.getLayerCount());
            }
            PlacementCallbacks tgtCallback = context1.getLayer(id);

            if (ascending) {
                // append the nodes in their order
                Bounds nodeInfo = callback.getKind().firstCell();
                // Follows the chain from getItems through getNext until it returns null, adding
                // each node to the target layer in that order.
                while(nodeInfo != null) {
                    Node child = (Node) nodeInfo.value();
                    tgtCallback.addNodeToLayer(child);
                    nodeInfo = nodeInfo.next();
                }
            } else {
                // walk backwards and move each added node to the front, keeping their order
                NodeStack l = tgtCallback.getKind();
                // Follows the chain from getLinks through getFollowing until it returns null. Each
                // node is added to the target layer first, and only then is the target's entry
                // from getLinks passed to addLast and addFirst.
                Bounds bucket = callback.getKind().lastCell();
                while(bucket != null) {
                    Node child = (Node) bucket.value();
                    tgtCallback.addNodeToLayer(child);
                    Bounds lx = l.lastCell();
                    l.removeCell(lx);
                    l.addFirst(lx.value());
                    bucket = bucket.prev();
                }

            }
        }
    }

}
