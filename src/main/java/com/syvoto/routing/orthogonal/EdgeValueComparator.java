/*
 * Sorts edges in ascending order of a numeric value stored for one end of each edge. The end is
 * picked by calling getEndpoint with the node given at construction. The value comes from the
 * SizeValue payload of the SizeTable.SizeEntry that the EdgeMap2 returns for that end node.
 */
package com.syvoto.routing.orthogonal;

import com.syvoto.geom.Edge;
import com.syvoto.geom.EdgeMap2;
import com.syvoto.geom.Node;

import java.util.Comparator;

/**
 * Comparator that compares edges based on values assigned to their
 * endpoints (given by SizeTable.SizeValue data objects). 
 */

class EdgeValueComparator implements Comparator<Object> 
{
    /**
     * Node passed to Edge.getEndpoint to choose which end of each compared edge is looked up.
     */
    private Node key;
    private EdgeMap2 dataProvider;
    
    /**
     * Creates a comparator that looks up the values of the edge endpoints
     * determined by the given node in the given data provider.
     * @param sourceEnd the node used to determine the endpoint of each edge
     * @param dataProvider the data provider holding the size entries
     */
    public EdgeValueComparator(Node sourceEnd, EdgeMap2 dataProvider) {
        this.key = sourceEnd;
        this.dataProvider = dataProvider;
    }
    
    @Override
    public int compare(Object o1, Object o2) {
        Edge e1 = (Edge)o1;
        Edge e2 = (Edge)o2;
        Node np1 = e1.opposite(key);
        Node np2 = e2.opposite(key);
        // Every looked-up end node needs an entry whose value is a SizeValue: if getObject returns
        // null, the getValue call below throws, and any other type fails the cast.
        SizeTable.SizeEntry se1 = (SizeTable.SizeEntry)dataProvider.getObject(np1);
        SizeTable.SizeEntry se2 = (SizeTable.SizeEntry)dataProvider.getObject(np2);
        double d1 = ((SizeTable.SizeValue)se1.getValue()).value;
        double d2 = ((SizeTable.SizeValue)se2.getValue()).value;
        return d1 < d2 ? -1 : d1 > d2 ? 1 : 0;
    }
    

}
