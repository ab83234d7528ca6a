package com.syvoto.geom;

/**
 * Provides node cursors for a given graph.
 */
public interface CursorProvider {

  /**
   * Returns a node cursor for the given graph.
   * @param permutation the graph to create the cursor for
   */
  public abstract NodeCursor createCursor(NodeComparator permutation);

}
