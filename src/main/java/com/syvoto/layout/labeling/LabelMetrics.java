/*
 * The space labels need along an edge: before (at the source), after (at the target) and in
 * total; the same three values in the distance and start/end views; the room to the left, right,
 * top and bottom; and the center offset.
 */
package com.syvoto.layout.labeling;

class LabelMetrics {
  private double start;
  private double end;
  private double total;
  private double left;
  private double right;
  private double top;
  private double bottom;
  private double center;

  public LabelMetrics copy() {
    LabelMetrics m = new LabelMetrics();
    m.start = start;
    m.end = end;
    m.total = total;
    m.left = left;
    m.right = right;
    m.top = top;
    m.bottom = bottom;
    m.center = center;
    return m;
  }

  public double getStart() {
    return start;
  }

  public void setStart(double value) {
    start = value;
  }

  public double getEnd() {
    return end;
  }

  public void setEnd(double value) {
    end = value;
  }

  public double getTotal() {
    return total;
  }

  public void setTotal(double value) {
    total = value;
  }

  public double before() {
    return start;
  }

  public double after() {
    return end;
  }

  public double extent() {
    return total;
  }

  public double getSourceDistance() {
    return start;
  }

  public void setSourceDistance(double value) {
    start = value;
  }

  public double getTargetDistance() {
    return end;
  }

  public void setTargetDistance(double value) {
    end = value;
  }

  public double getDistance() {
    return total;
  }

  public void setDistance(double value) {
    total = value;
  }

  public void setLeft(double value) {
    left = value;
  }

  public void setRight(double value) {
    right = value;
  }

  public double getTop() {
    return top;
  }

  public void setTop(double value) {
    top = value;
  }

  public double getBottom() {
    return bottom;
  }

  public void setBottom(double value) {
    bottom = value;
  }

  public double getCenter() {
    return center;
  }

  public void setCenter(double value) {
    center = value;
  }
}
