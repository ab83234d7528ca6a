/*
 * Counts the node steps of a force run.
 */
package com.syvoto.layout.force;

class LayoutRun {
    private long steps;

    void add(int steps) {
        this.steps += steps;
    }

    long size() {
        return steps;
    }
}
