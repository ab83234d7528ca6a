/*
 * Declares one step that DefaultBucketStrategy uses to merge a source context's layers into a
 * target context.
 */
package com.syvoto.layering.simplex;

import com.syvoto.layout.core.GraphData;

public interface BucketStrategy {
    void applyEdgeStep(GraphData graph, LayerContext context, LayoutContext sourceContext, LayoutContext targetContext);
}
