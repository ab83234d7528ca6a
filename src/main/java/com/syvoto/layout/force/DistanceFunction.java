/*
 * Contract for a distance value computed for each node within a layout context.
 */
package com.syvoto.layout.force;

interface DistanceFunction {
    double distance(ForceNode node, LayoutContext layoutContext);
}
