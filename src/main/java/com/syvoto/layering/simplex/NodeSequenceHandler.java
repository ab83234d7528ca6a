/*
 * Declares lookups and insertions of nodes, and of edges between two node objects, with each
 * result given as an IntValueHolder.
 */
package com.syvoto.layering.simplex;

public interface NodeSequenceHandler {

    public Object getKey();

    public void reset();

    public IntValueHolder getEdgeBetween(Object node1,Object node2);
    /**
     * The three-argument getEdgeBetweenAt and findEdgeAt forward to their four-argument forms with
     * 0 as the last index, so implementations only supply the four-argument versions.
     */
    public default IntValueHolder getEdgeBetweenAt(Object node1,Object node2, int index){
       return getEdgeBetweenAt(node1, node2, index,0);
    }
    public IntValueHolder getEdgeBetweenAt(Object node1,Object node2, int index, int index2);
    public IntValueHolder findEdge(Object node1,Object node2);
    public default IntValueHolder findEdgeAt(Object node1,Object node2, int index){
       return findEdgeAt(node1, node2, index,0);
    }
    public IntValueHolder findEdgeAt(Object node1,Object node2, int index, int index2);
    public IntValueHolder addEdge(Object node1,Object node2);

    public IntValueHolder getNodeAt(Object node);
    public IntValueHolder  addNode(Object node);
    public void removeNode(Object n);

}
