/*
 * Callback interface for handling one input data layer within the current layout context.
 */
package com.syvoto.layout.force;

interface LayoutDataProcessor {
    /**
     * Processes the data layer.
     *
     * @param context
     *          the current layout substrate.
     * @param current
     *          the current input data layer.
     */
    void process(LayoutContext context, LayoutData current);
}
