/*
 * Holds an ordered list of edges with an integer index, starting at 0, and a weight, starting at
 * 10, and prints them as text.
 */
package com.syvoto.layout.labeling;

import com.syvoto.geom.Edge;
import com.syvoto.geom.EdgeCursor;
import com.syvoto.geom.EdgeList;

/**
  * A sequence of edges with an index and a weight.
  */

class BendPath {

  private EdgeList points;
  private int index;
  private Integer weight = 10;

  public BendPath() {
    points = new EdgeList();
  }

  public Integer getWeight() {
    return weight;
  }

  public void setWeight(Integer aWeight) {
    weight = aWeight;
  }

  public int getIndex() {
    return index;
  }

  public void setIndex(int aValue) {
    index = aValue;
  }

  public void addPoint(Edge aPoint) {
    points.add(aPoint);
  }

  public EdgeCursor pointIterator() {
    return points.cursor();
  }

  /**
   * Counts every edge except two; for example, 5 edges give 3, and fewer than 2 edges give a
   * negative count.
   */
  public int segmentCount() {
    return points.size() - 2;
  }

  @Override
  public String toString() {
    // Prints the edges separated by spaces, then the index and weight, as in "a b =3[10]".
    String result = "";
    for (EdgeCursor ec = pointIterator();ec.ok();ec.next()) {
      result += ec.edge() + " ";

      if (LabelLayoutGraph.flag)
        return result;
    }
    result += "=" + index + "[" + weight + "]";
    return result;
  }
}
