/*
 * Rounds doubles to a given number of decimal places with floor, ceiling or half-up rounding, all
 * through one BigDecimal helper.
 */
package com.syvoto.routing.orthogonal;

import java.math.BigDecimal;

/**
 * Provides methods for applying various rounding strategies to
 * <code>double</code> precision floating point values, based on
 * {@link java.math.BigDecimal}.
 */
final class DecimalRounding
{

  /**
   * The first seven powers of ten, indexed by their logarithm.
   */
  private static final int[] POWERS_OF_TEN =
  {
    1, 10, 100, 1000, 10000, 100000, 1000000
  };

  private DecimalRounding(){}

  static double roundFloor(double value, int decimalCount)
  {
    // Floor rounds toward negative infinity: roundFloor(-1.25, 1) gives -1.3.
    return roundToScale(value, decimalCount, BigDecimal.ROUND_FLOOR);
  }

  static double roundCeiling(double value, int decimalCount)
  {
    return roundToScale(value, decimalCount, BigDecimal.ROUND_CEILING);
  }

  static double roundHalfUp(double value, int decimalCount)
  {
    return roundToScale(value, decimalCount, BigDecimal.ROUND_HALF_UP);
  }

  /**
   * Rounds the supplied <code>value</code> to the given decimal scale using
   * the given rounding <code>mode</code>, applied to the decimal string
   * representation of the value.
   *
   * @param value      the value to be rounded
   * @param scale      the scale of the result
   * @param roundingMode one of the <code>BigDecimal</code> rounding modes
   * @return the rounded value
   */
  private static double roundToScale(double value, int scale, int roundingMode)
  {
    // Building the BigDecimal from Double.toString rounds the shortest decimal form rather than
    // the exact binary value: roundHalfUp(2.675, 2) sees 2.675 and yields 2.68. NaN and infinities
    // make the constructor throw NumberFormatException.
    return new BigDecimal(Double.toString(value)).setScale(scale, roundingMode).doubleValue();
  }
}
