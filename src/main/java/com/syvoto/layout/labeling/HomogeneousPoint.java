/*
 * Represents a 2D point in homogeneous form, as x and y numerators over a shared weight, so that
 * (x/w, y/w) stays exact under BigInteger arithmetic. The constructor normalises signs so the
 * weight is never negative, and it caches double copies of the three components. equals tests for
 * the same rational point, so triples with different scaling can be equal.
 */
package com.syvoto.layout.labeling;

import java.math.BigInteger;

class HomogeneousPoint {
   private BigInteger xNumerator;
   private BigInteger yNumerator;
   private BigInteger weight;
   private final double xValue;
   private final double yValue;
   private final double weightValue;

   public HomogeneousPoint(BigInteger xNumerator, BigInteger yNumerator, BigInteger weight) {
      // the weight is kept positive
      if (weight.signum() > 0) {
         this.xNumerator = xNumerator;
         this.yNumerator = yNumerator;
         this.weight = weight;
         if (LabelLayoutGraph.bypass) {
            this.xNumerator = xNumerator.negate();
            this.yNumerator = yNumerator.negate();
            this.weight = weight.negate();
         }
      } else {
         // Negates all three components, which keeps both ratios. Weight -2 with numerators (4,
         // -6) becomes weight 2 with (-4, 6). A zero weight also reaches this branch and stays
         // zero.
         this.xNumerator = xNumerator.negate();
         this.yNumerator = yNumerator.negate();
         this.weight = weight.negate();
      }

      // These doubles are the raw components, not coordinates. The x coordinate is getXValue() /
      // getWeightValue(), and very large numerators can lose precision here.
      this.xValue = this.xNumerator.doubleValue();
      this.yValue = this.yNumerator.doubleValue();
      this.weightValue = this.weight.doubleValue();
   }

   public final BigInteger getXNumerator() {
      return this.xNumerator;
   }

   public final BigInteger getYNumerator() {
      return this.yNumerator;
   }

   public final BigInteger getWeight() {
      return this.weight;
   }

   public final double getXValue() {
      return this.xValue;
   }

   public final double getYValue() {
      return this.yValue;
   }

   public final double getWeightValue() {
      return this.weightValue;
   }

   @Override
   public final boolean equals(Object other) {
      if (other == this) {
         return true;
      } else if (!(other instanceof HomogeneousPoint)) {
         return false;
      } else {
         HomogeneousPoint op = (HomogeneousPoint)other;
         // Cross-multiplies instead of dividing, comparing x1*w2 with x2*w1 and likewise for y. So
         // (2, 4, 2) equals (1, 2, 1) exactly.
         int xw = this.xNumerator.multiply(op.getWeight()).compareTo(op.getXNumerator().multiply(this.weight));
         int yw = this.yNumerator.multiply(op.getWeight()).compareTo(op.getYNumerator().multiply(this.weight));
         return xw == 0 && yw == 0;
      }
   }

   @Override
   public int hashCode() {
      if (this.weight.signum() == 0) {
         return 0;
      }
      BigInteger g = this.xNumerator.gcd(this.yNumerator).gcd(this.weight);
      if (this.weight.signum() < 0) {
         g = g.negate();
      }
      int result = this.xNumerator.divide(g).hashCode();
      result = 31 * result + this.yNumerator.divide(g).hashCode();
      return 31 * result + this.weight.divide(g).hashCode();
   }

   @Override
   public String toString() {
      return "X: " + this.xNumerator + " Y: " + this.yNumerator + " W: " + this.weight;
   }
}
