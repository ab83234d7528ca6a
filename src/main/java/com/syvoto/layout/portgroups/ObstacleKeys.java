/*
 * Key of the data provider that gives each node label its obstacle penalty.
 */
package com.syvoto.layout.portgroups;

import com.syvoto.geom.TypedKey3;

/**
 * Data provider keys for routing obstacles.
 */
public final class ObstacleKeys {

  private ObstacleKeys() {
  }

  /** Penalty (double) of a node label taken as obstacle. */
  public static final TypedKey3<Double> penalty = new TypedKey3<>(Double.class, "ObstacleKeys.penalty");
}
