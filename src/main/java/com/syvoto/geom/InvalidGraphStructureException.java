/*
 * Thrown when a graph lacks the structure an algorithm requires (for instance it is not a tree).
 */
package com.syvoto.geom;

public class InvalidGraphStructureException extends GraphException {
  public InvalidGraphStructureException(String message) {
    super(message);
  }
}
