/*
 * The bundling settings of one edge: whether it is bundled with other edges and whether it runs
 * reversed in its bundle. LayoutSettings holds the default one; per-edge ones are registered
 * under LayoutSettings.BUNDLE_KEY.
 */
package com.syvoto.layout.core;

public class BundleData {
  private boolean bundled;
  private boolean reversed;

  public BundleData() {
  }

  /**
   * Creates a copy of the given settings.
   */
  public BundleData(BundleData other) {
    this.bundled = other.bundled;
    this.reversed = other.reversed;
  }

  public boolean isBundled() {
    return bundled;
  }

  public void setBundled(boolean bundled) {
    this.bundled = bundled;
  }

  public boolean isReversed() {
    return reversed;
  }

  public void setReversed(boolean reversed) {
    this.reversed = reversed;
  }
}
