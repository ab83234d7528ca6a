/*
 * Stores a fixed grid of ints indexed [x][y]; indices outside the grid throw.
 */
package com.syvoto.layout.labeling;

class IntMatrix {

  private int[][] cells;

  public IntMatrix(int size) {
    cells = new int[size][size];
  }

  public IntMatrix(int width, int height) {
    cells = new int[width][height];
  }

  public void set(int x, int y, int newValue) {
    cells[x][y] = newValue;
  }

  public int get(int x, int y) {
    return cells[x][y];
  }

  /**
   * Both points supply their x coordinate, p's as the first index and q's as the second.
   */
  public int get(Point p, Point q) {
    return get(p.getX(), q.getX());
  }
}
