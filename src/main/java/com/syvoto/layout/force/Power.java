/*
 * Integer powers of doubles by repeated squaring, as the force formulas use them.
 */
package com.syvoto.layout.force;

final class Power {
    private Power() {
    }

    static double pow(double base, int exponent) {
        if (exponent < 0) {
            return 1 / pow(base, -exponent);
        }
        double result = 1;
        double b = base;
        for (int e = exponent; e > 0; e >>= 1) {
            if ((e & 1) != 0) {
                result *= b;
            }
            b *= b;
        }
        return result;
    }
}
