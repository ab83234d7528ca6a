/*
 * Measures the time that passed since it was created or last reset, in milliseconds.
 */
package com.syvoto.geom;

/**
 * A simple stopwatch.
 */
public class Stopwatch {
  private long start = System.currentTimeMillis();

  /**
   * Starts the measurement anew.
   */
  public void reset() {
    start = System.currentTimeMillis();
  }

  /**
   * Returns the milliseconds since this stopwatch was created.
   */
  public long elapsed() {
    return System.currentTimeMillis() - start;
  }
}
