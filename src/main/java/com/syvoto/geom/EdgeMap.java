/*
 * Read-write map whose keys are the edges of a graph (see NodeComparator.createEdgeMap).
 * setMarked and isMarked read and write its boolean value.
 */
package com.syvoto.geom;

public interface EdgeMap extends GenericMap {
  default void setMarked(Object edge, boolean marked) {
    set(edge, marked);
  }

  default boolean isMarked(Object edge) {
    return getBoolean(edge);
  }
}
