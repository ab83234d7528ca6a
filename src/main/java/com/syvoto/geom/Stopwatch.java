/*
 * Measures the time that passed since it was created, in milliseconds.
 */
package com.syvoto.geom;

/**
 * A simple stopwatch.
 */
public class Stopwatch {
  private final long start = System.currentTimeMillis();

  /**
   * Returns the milliseconds since this stopwatch was created.
   */
  public long elapsed() {
    return System.currentTimeMillis() - start;
  }
}
