/*
 * Gives the layout node computed for a graph node.
 */
package com.syvoto.layout.force;

interface NodeSource {
    ForceNode getNode(Object node);
}
