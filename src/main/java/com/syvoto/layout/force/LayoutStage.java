/*
 * A step of a force run that works on all the run's data at once (before, during or after the
 * iterations).
 */
package com.syvoto.layout.force;

interface LayoutStage {
    void process(LayoutContext context, LayoutData data);
}
