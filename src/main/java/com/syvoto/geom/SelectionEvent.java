/*
 * An event on a graph: its kind and the element or object it concerns.
 */
package com.syvoto.geom;

public class SelectionEvent {
  private final GraphEventType type;
  private final Object data;

  public SelectionEvent(GraphEventType type, Object data) {
    this.type = type;
    this.data = data;
  }

  public GraphEventType getType() {
    return type;
  }

  public Object getData() {
    return data;
  }
}
