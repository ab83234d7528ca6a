package com.syvoto.layering.simplex;

import com.syvoto.layout.core.GraphData;

/**
 * A stage of a layout run.
 */
public interface StageLayouter {
	
	/**
	 * Executes this stage.
	 * @param graph the graph data object
	 * @param layout the layout context
	 * @param layer the layer data object
	 */
    void route( final GraphData graph, final LayoutContext layout, final LayerContext layer);
}
