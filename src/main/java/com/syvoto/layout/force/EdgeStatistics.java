/*
 * Read view of a force run: its graph, the layout node of each node and edge, and the movement
 * statistics of the last iteration (mean node energy, average and deviation of the relative
 * movement, number of moved nodes).
 */
package com.syvoto.layout.force;

import com.syvoto.geom.Edge;
import com.syvoto.geom.Node;
import com.syvoto.layout.core.GraphData;

interface EdgeStatistics {
    GraphData getGraph();

    ForceNode getLayoutNode(Node node);

    LayoutData.EdgeState getLayoutEdge(Edge edge);

    /** Mean energy (displacement length) of the nodes. */
    double getMean();

    /** Average movement of the last iteration relative to the edge length, in [0, 1]. */
    double getAverage();

    /** Standard deviation of that relative movement, in [0, 1]. */
    double getDeviation();

    /** Number of nodes that took part in the statistics. */
    int getCount();
}
