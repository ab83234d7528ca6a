/*
 * Immutable closed interval [B, A] with queries for containment, distance, overlap, nesting and
 * clamping, plus static operations that build new intervals. Every instance, including the results
 * of the static helpers, is made by the constructor. Its Math.min/Math.max calls ensure B <= A for
 * all of them, and the final fields never change afterwards.
 */
package com.syvoto.A.C.K.A;

/**
 * Closed interval of doubles. The bounds are ordered on construction.
 */
public class Y {
   // lower bound
   private final double B;
   // upper bound
   private final double A;

   /**
    * Arguments may come in either order: new Y(5, 2) yields [2, 5].
    */
   public Y(double min, double max) {
      this.B = Math.min(min, max);
      this.A = Math.max(min, max);
   }

   // lower bound
   public double A() {
      return this.B;
   }

   // upper bound
   public double D() {
      return this.A;
   }

   // center of the interval
   public double B() {
      return 0.5 * (this.B + this.A);
   }

   // whether the value lies inside the interval
   public boolean B(double v) {
      return v >= this.B && v <= this.A;
   }

   // length of the interval
   public double C() {
      return this.A - this.B;
   }

   /**
    * Overlap with zero tolerance, so intervals that only touch count: [0, 2] and [2, 5] give 0 <=
    * 5 and 2 >= 2, hence true.
    */
   public final boolean B(Y other) {
      return this.A(other, 0.0);
   }

   // whether both intervals overlap by at least the given tolerance
   public boolean A(Y other, double tolerance) {
      // A positive tolerance demands a real shared length: with tolerance 1, [0, 2] and [2, 5]
      // fail because 2 - 1 < 2.
      return this.B + tolerance <= other.A && this.A - tolerance >= other.B;
   }

   // distance of the value to the interval, 0 if inside
   public double A(double coordinate) {
      if (coordinate < this.B) {
         return this.B - coordinate;
      } else {
         return coordinate > this.A ? coordinate - this.A : 0.0;
      }
   }

   // distance between both intervals, 0 if they overlap
   public double C(Y other) {
      // [0, 1] against [3, 5]: the upper bound 1 lies below 3, giving 2. Overlapping or touching
      // intervals fall through to 0.
      if (this.A < other.B) {
         return other.B - this.A;
      } else {
         return this.B > other.A ? this.B - other.A : 0.0;
      }
   }

   /**
    * Nesting test with a fixed slack of 1.0E-6 on both sides of the other interval.
    */
   public final boolean A(Y other) {
      return this.B(other, 1.0E-6);
   }

   // whether this interval lies inside the other one, widened by epsilon
   public boolean B(Y other, double epsilon) {
      return other.B - epsilon <= this.B && other.A + epsilon >= this.A;
   }

   // clamps the value to the interval
   public double C(double v) {
      if (v < this.B) {
         return this.B;
      } else {
         return v > this.A ? this.A : v;
      }
   }

   // whether this interval lies completely before the other one
   public boolean E(Y other) {
      return this.A < other.B;
   }

   // whether this interval lies completely after the other one
   public boolean D(Y other) {
      return this.B > other.A;
   }

   public String toString() {
      return "[" + this.B + ", " + this.A + "]";
   }

   /**
    * Equality of both bounds within 1.0E-6, unlike equals, which compares exactly.
    */
   public final boolean F(Y other) {
      return this.C(other, 1.0E-6);
   }

   // whether both bounds differ by less than eps
   public boolean C(Y other, double eps) {
      return Math.abs(this.B - other.B) < eps && Math.abs(this.A - other.A) < eps;
   }

   // intersection of both intervals, or null if they are disjoint
   public static final Y C(Y a, Y b) {
      // Touching intervals overlap under A(b, 0.0), so [0, 2] and [2, 5] intersect in the
      // zero-length [2, 2].
      return !a.A(b, 0.0) ? null : new Y(Math.max(a.B, b.B), Math.min(a.A, b.A));
   }

   // smallest interval covering both intervals
   public static final Y B(Y a, Y b) {
      return new Y(Math.min(a.B, b.B), Math.max(a.A, b.A));
   }

   // smallest interval covering the interval and the value
   public static final Y D(Y r, double v) {
      return new Y(Math.min(r.B, v), Math.max(r.A, v));
   }

   // gap between both intervals, or null if they overlap
   public static final Y D(Y a, Y b) {
      // For [0, 1] and [3, 5], oMax is 1 and oMin is 3, so the gap is [1, 3]. Touching intervals
      // give oMax == oMin and a zero-length gap rather than null.
      double oMax = Math.min(a.A, b.A);
      double oMin = Math.max(a.B, b.B);
      return oMax > oMin ? null : new Y(oMax, oMin);
   }

   // rectangle spanned by an x and a y interval
   public static final com.syvoto.A.B.u A(Y xDimension, Y yDimension) {
      // The origin is the pair of lower bounds and the size is the two lengths.
      return new com.syvoto.A.B.u(xDimension.B, yDimension.B, xDimension.C(), yDimension.C());
   }

   public boolean equals(Object o) {
      if (this == o) {
         return true;
      } else if (o != null && this.getClass() == o.getClass()) {
         Y range = (Y)o;
         // Comparison goes through A, so -0.0 and 0.0 are unequal while two NaN bounds are equal.
         if (A(range.A, this.A) != 0) {
            return false;
         } else {
            return A(range.B, this.B) == 0;
         }
      } else {
         return false;
      }
   }

   public int hashCode() {
      // Zero bounds hash to 0 directly, so [-0.0, x] and [0.0, x] share a hash even though equals
      // tells them apart, which the hash contract allows.
      long temp = this.B != 0.0 ? Double.doubleToLongBits(this.B) : 0L;
      int result = (int)(temp ^ temp >>> 32);
      temp = this.A != 0.0 ? Double.doubleToLongBits(this.A) : 0L;
      return 31 * result + (int)(temp ^ temp >>> 32);
   }

   // compares like Double.compare
   private static int A(double d1, double d2) {
      if (d1 > d2) {
         return 1;
      } else if (d1 < d2) {
         return -1;
      } else {
         // Reached when neither < nor > holds, as for -0.0 against 0.0 or any NaN. The raw bit
         // patterns then order -0.0 below 0.0 and NaN above every other value.
         long l1 = Double.doubleToLongBits(d1);
         long l2 = Double.doubleToLongBits(d2);
         return l1 == l2 ? 0 : (l1 > l2 ? 1 : -1);
      }
   }
}
