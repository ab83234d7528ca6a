/*
 * Declares acceptance tests for a label layout graph and a graph.
 */
package com.syvoto.layout.labeling;

import com.syvoto.geom.NodeComparator;

interface PlanarityCheck {
    boolean acceptsInfo(LabelLayoutGraph lli);

    boolean acceptsGraph(NodeComparator nc);
}
