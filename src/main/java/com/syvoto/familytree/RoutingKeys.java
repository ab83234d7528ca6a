/*
 * Edge key under which FamilyTreeLayouter marks the edges it has the orthogonal router route after
 * the layout (edges that cross the border of a group given by the caller).
 */
package com.syvoto.familytree;

import com.syvoto.geom.TypedKey2;

public final class RoutingKeys {
  public static final TypedKey2<Boolean> ROUTE_KEY = new TypedKey2<Boolean>(RoutingKeys.class, "RouteDpKey");

  private RoutingKeys() {
  }
}
