/*
 * A part of a force layout that registers its stages and forces with the routing context of a
 * run.
 */
package com.syvoto.layout.force;

abstract class RoutingStage {
    /**
     * Registers the stage's parts; this base keeps the context's batch processing on.
     */
    public void configure(RoutingContext context) {
        context.setEnabled(true);
    }
}
