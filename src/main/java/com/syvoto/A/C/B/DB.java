/*
 * The three distances of the orthogonal layout (mA.ř()): A between two node boxes, C between a
 * node box and an edge segment, B between two edge segments.
 */
package com.syvoto.A.C.B;

public class DB {
  int nodeDistance = 30;
  int edgeDistance = 10;
  int nodeEdgeDistance = 30;

  public void A(int distance) {
    nodeDistance = distance;
  }

  public void B(int distance) {
    edgeDistance = distance;
  }

  public void C(int distance) {
    nodeEdgeDistance = distance;
  }
}
