/*
 * Holds the two keys under which an IntersectionCalculator can be registered separately for the
 * source end and the target end of edges. Both keys are typed to IntersectionCalculator, so
 * lookups through them need no cast.
 */
package com.syvoto.layout.core;

import com.syvoto.geom.TypedKey2;

/**
 * A set of constants that may be used as <em>scoped data</em> keys to define the {@link com.syvoto.layout.core.IntersectionCalculator}
 * for certain edge end points.
 */
public final class IntersectionCalculatorKeys {

  /** A {@link com.syvoto.geom.TypedKey2 data provider key} for an {@link com.syvoto.layout.core.IntersectionCalculator} that
   * provides intersection points on the source nodes.
   */
  public static final TypedKey2<IntersectionCalculator> SOURCE_INTERSECTION_CALCULATOR_DP_KEY =
      new TypedKey2<IntersectionCalculator>(IntersectionCalculatorKeys.class, "SourceIntersectionCalculatorDpKey");

  /** A {@link com.syvoto.geom.TypedKey2 data provider key} for an {@link com.syvoto.layout.core.IntersectionCalculator} that
   * provides intersection points on the target nodes.
   */
  public static final TypedKey2<IntersectionCalculator> TARGET_INTERSECTION_CALCULATOR_DP_KEY =
      new TypedKey2<IntersectionCalculator>(IntersectionCalculatorKeys.class, "TargetIntersectionCalculatorDpKey");

  /**
   * With a private constructor and a final class, the keys are reachable only as static fields and
   * no instance can be created.
   */
  private IntersectionCalculatorKeys() {
    // do not instantiate
  }
}
