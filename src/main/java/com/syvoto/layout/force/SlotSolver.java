/*
 * Sets up grid slots for a layout graph before a run and applies them to it afterwards.
 */
package com.syvoto.layout.force;

import com.syvoto.layout.core.GraphData;

interface SlotSolver {
    void initSlots(GraphData graph);

    void applySlots(GraphData graph);
}
