/*
 * Unchecked exception for a graph that a layout cannot handle, e.g. a tree layout given a graph
 * that is not a tree.
 */
package com.syvoto.geom;

public class GraphException extends RuntimeException {
  public GraphException(String message) {
    super(message);
  }
}
