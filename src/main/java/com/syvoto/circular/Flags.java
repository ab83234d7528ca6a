/*
 * Stop flag the circular stages read at the start of their loops; while it is 0 (always, unless a
 * caller sets it) the loops run to the end, any other value makes them stop after one step.
 */
package com.syvoto.circular;

final class Flags {
  static int level = 0;

  private Flags() {
  }
}
