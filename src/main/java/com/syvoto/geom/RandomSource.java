/*
 * Seeded random numbers, so that a layout run repeats for the same seed: java.util.Random with its
 * ranged draws nextInt(origin, bound) and nextDouble(origin, bound) (bound excluded), plus an
 * in-place shuffle.
 */
package com.syvoto.geom;

import java.util.Random;

public class RandomSource extends Random {
  public RandomSource(long seed) {
    super(seed);
  }

  /**
   * Puts the elements into a random order (Fisher-Yates).
   */
  public void shuffle(Object[] elements) {
    for (int i = elements.length - 1; i > 0; i--) {
      int j = nextInt(i + 1);
      Object t = elements[i];
      elements[i] = elements[j];
      elements[j] = t;
    }
  }
}
