/*
 * Non-instantiable holder for the shared tolerance used in floating point comparisons.
 */
package com.syvoto.layout.force;

/**
 * Some common values to enable correct comparisons between floating point numbers.
 */
final class Tolerance {

    /**
     * A precision criterion for comparing floating point numbers.
     */
    public static final double EPSILON = 0.001;

    private Tolerance() {
    }

}
