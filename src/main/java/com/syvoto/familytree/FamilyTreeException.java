/*
 * Thrown when the graph given to FamilyTreeLayouter is not a family tree: a family node with more
 * than two parents, or an edge joining two individuals or two families directly.
 */
package com.syvoto.familytree;

public class FamilyTreeException extends RuntimeException {

  public FamilyTreeException(String message) {
    super(message);
  }
}
