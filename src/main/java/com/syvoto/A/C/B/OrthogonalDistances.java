/*
 * The three distances of the orthogonal layout (OrthogonalLayout.getDistances()): between two
 * node boxes, between a node box and an edge segment, between two edge segments.
 */
package com.syvoto.A.C.B;

public class OrthogonalDistances {
  int nodeDistance = 30;
  int edgeDistance = 10;
  int nodeEdgeDistance = 30;

  public void setNodeDistance(int distance) {
    nodeDistance = distance;
  }

  public void setEdgeDistance(int distance) {
    edgeDistance = distance;
  }

  public void setNodeEdgeDistance(int distance) {
    nodeEdgeDistance = distance;
  }
}
