/*
 * Holds the switch that EdgeOrdering reads before its labelled fall-through blocks; it stays false,
 * so each block ends with its own break.
 */
package com.syvoto.layering.simplex;

final class Flags {
  static boolean enabled = false;

  private Flags() {
  }
}
