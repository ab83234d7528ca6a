/*
 * The path ends of one routed edge, from the source to the target.
 */
package com.syvoto.layout.portgroups;

import java.util.ArrayList;

/**
 * The sequence of path ends of a routed edge.
 */
public class Outline {

  private final ArrayList pathEnds = new ArrayList();

  /**
   * Builds the outline of the path that ends in the given end.
   */
  public Outline(PathEnd last) {
    for (PathEnd end = last; end != null; end = end.getPrevious()) {
      pathEnds.add(0, end);
    }
  }

  public PathEnd get(int index) {
    return (PathEnd) pathEnds.get(index);
  }

  public int size() {
    return pathEnds.size();
  }

  public ArrayList getPathEnds() {
    return pathEnds;
  }
}
