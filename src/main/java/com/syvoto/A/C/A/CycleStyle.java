/*
 * Cycle style of OrganicLayout: CIRCULAR puts a component that is one simple cycle on a
 * circle, in the order the forces left its nodes around their centre.
 */
package com.syvoto.A.C.A;

public enum CycleStyle {
  CIRCULAR
}
