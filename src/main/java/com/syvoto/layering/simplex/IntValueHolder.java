/*
 * Wraps one int that getValue reads and setValue replaces.
 */
package com.syvoto.layering.simplex;

public interface IntValueHolder {
    int getValue();
    void setValue(int i);
}
