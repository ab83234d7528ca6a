/*
 * Holds a numeric tolerance constant; the private constructor prevents instantiation.
 */
package com.syvoto.A.C.G;

final class Tolerances {

    /**
     * Numeric tolerance.
     */
    public static final double EPSILON = 0.01d;

    private Tolerances() {
    }
}
