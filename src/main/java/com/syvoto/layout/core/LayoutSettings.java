/*
 * Layout-wide edge bundling settings: the default BundleData for edges that have none of their
 * own. Per-edge BundleData are read from the graph under BUNDLE_KEY.
 */
package com.syvoto.layout.core;

import com.syvoto.geom.TypedKey2;

public class LayoutSettings {
  /**
   * Key of the per-edge BundleData.
   */
  public static final TypedKey2<BundleData> BUNDLE_KEY = new TypedKey2<BundleData>(LayoutSettings.class, "BundleDpKey");

  private final BundleData bundleOptions = new BundleData();

  private double spacing = 10;

  /**
   * The default bundling settings, used for edges without BundleData; not bundled unless set.
   */
  public BundleData getBundleOptions() {
    return bundleOptions;
  }

  /**
   * Distance between neighbouring edges of a bundle; 10 by default.
   */
  public double getSpacing() {
    return spacing;
  }
}
