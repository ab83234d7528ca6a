/*
 * A coordinate variable on one axis (a Locator): of a node or of an edge segment. Locations of
 * one Anchor share their coordinate.
 */
package com.syvoto.layout.labeling;

class Location {
  Anchor anchor;
  int value;

  public int getValue() {
    return value;
  }
}
