/*
 * Read-write map whose keys are the nodes of a graph (see NodeComparator.createNodeMap).
 */
package com.syvoto.geom;

public interface DataMap extends GenericMap {
}
