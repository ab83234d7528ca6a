/*
 * How EdgeRouter places the nodes marked under its ROUTE_KEY: SINGLE places them one after the
 * other while the marked nodes not yet placed stay obstacles where they are; ALL lifts every marked
 * node out first, so none of them blocks the others' places.
 */
package com.syvoto.layout.routing;

public enum GroupingMode {
  SINGLE,
  ALL
}
