/*
 * A box registered with the layout sink together with the data it stands for.
 */
package com.syvoto.layout.portgroups;

import com.syvoto.geom.Bounds2;

/**
 * A registered box and its data.
 */
public class Obstacle {

  private final Bounds2 bounds;
  private final Object data;

  public Obstacle(Bounds2 bounds, Object data) {
    this.bounds = bounds;
    this.data = data;
  }

  public Bounds2 getBounds() {
    return bounds;
  }

  public Object getData() {
    return data;
  }
}
