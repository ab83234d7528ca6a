/*
 * Callback invoked with graph data, layout and layer contexts, and a side callback.
 */
package com.syvoto.layering.simplex;

import com.syvoto.layout.core.GraphData;

public interface RouteCallback {
    void route(GraphData graph, LayoutContext layout, LayerContext layer, SideCallback sideless);
}
