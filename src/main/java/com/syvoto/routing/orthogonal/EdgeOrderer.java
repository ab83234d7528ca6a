/*
 * Decides the routing order for a subset of edges by sorting a copy of them with
 * EdgePriorityComparator, which needs the graph and router configuration held here.
 */
package com.syvoto.routing.orthogonal;

import com.syvoto.geom.EdgeList;
import com.syvoto.layout.core.GraphData;

import java.util.Comparator;

/**
 * Helper for ordering the edges in the preprocessing step. 
 */
class EdgeOrderer 
{
    /**
     * Graph and config are handed to the comparator created in getSortedEdges.
     */
    GraphData graph;
    OrthogonalEdgeRouter config;
    private EdgeList edges;
    
    
    /**
     * Creates a orderer instance that sorts a sublist of edges with regard
     * to a certain layout graph and routing configuration.
     * @param graph The layout graph
     * @param edges The partial set of edges from the layout graph, which are
     * considered for sorting.
     * @param config The current configuration for the orthogonal edge routing.
     */
    public EdgeOrderer(GraphData graph, EdgeList edges, OrthogonalEdgeRouter config) 
    {
        this.graph = graph;
        this.config = config;
        this.edges = edges;
    }
    
    /**
     * Returns a copy of the internal edge list sorted according to the specifications
     * by EdgePriorityComparator.
     * <p>
     * This method does NOT change the sort order of the parameter edge list.
     * </p>
     * @see EdgePriorityComparator#compare(Object, Object)
     * @return a new instance of EdgeList sorted according to EdgePriorityComparator
     */
    public EdgeList getSortedEdges() 
    {
        Comparator comp = new EdgePriorityComparator(graph, config);
        EdgeList toBeRouted = new EdgeList(edges);
        // Edges whose source is affected come first, then edges whose target is affected, then the
        // rest. Within the limits of the scores, stronger port constraints come earlier in each
        // group.
        toBeRouted.sort(comp);
        return toBeRouted;
    }
}
