/*
 * Control flag of the energy package: mode is 0, and every loop that reads it runs to its end while
 * it stays 0.
 */
package com.syvoto.layout.energy;

final class Flags {
  static int mode = 0;

  private Flags() {
  }
}
