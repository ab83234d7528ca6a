/*
 * A position on a chain of nodes: its coordinate x, its length along the chain, the chain itself
 * and the two points (of another map) it runs between.
 */
package com.syvoto.layout.labeling;

import com.syvoto.geom.NodeStack;

class Point {
  private final int x;
  private final int length;
  private final NodeStack chain;
  private Point start;
  private Point end;

  Point(int x, int length, NodeStack chain) {
    this.x = x;
    this.length = length;
    this.chain = chain;
  }

  public int getX() {
    return x;
  }

  public int getLength() {
    return length;
  }

  public NodeStack getChain() {
    return chain;
  }

  public void setEndpoints(Point start, Point end) {
    this.start = start;
    this.end = end;
  }

  public Point getStart() {
    return start;
  }

  public Point getEnd() {
    return end;
  }
}
