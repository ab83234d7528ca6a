/*
 * Star style of OrganicLayout: RADIAL lays out a component that is a star (one centre
 * joined to every other node, which are leaves) with the centre in the middle and the leaves in
 * rings around it.
 */
package com.syvoto.A.C.A;

public enum StarStyle {
  RADIAL
}
