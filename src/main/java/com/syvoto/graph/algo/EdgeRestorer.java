/*
 * Hides edges of a graph one at a time and later puts all of them back, the last hidden first,
 * so the graph regains the edges it had before the first add.
 */
package com.syvoto.graph.algo;

import com.syvoto.geom.Edge;
import com.syvoto.geom.EdgeList;
import com.syvoto.geom.NodeComparator;

public class EdgeRestorer
{
    private final NodeComparator graph;
    private final EdgeList hidden;

    public EdgeRestorer(final NodeComparator graph)
    {
        this.graph = graph;
        this.hidden = new EdgeList();
    }

    /**
     * Hides the edge until restore is called.
     */
    public void add(final Edge edge)
    {
        graph.hideEdge(edge);
        hidden.push(edge);
    }

    /**
     * Puts back every edge hidden by add.
     */
    public void restore()
    {
        while (!hidden.isEmpty()) {
            graph.restoreEdge(hidden.pollEdge());
        }
    }
}
