/*
 * The edge routing style SimplexLayouter applies: orthogonal edges get a horizontal segment
 * between the layers, the other styles a straight line between the ports.
 */
package com.syvoto.familytree;

import com.syvoto.layering.simplex.RoutingStyle;

public class EdgeRoutingStyle {
  private final RoutingStyle style;

  public EdgeRoutingStyle(RoutingStyle style) {
    this.style = style;
  }

  public RoutingStyle getStyle() {
    return style;
  }

  public boolean isOrthogonal() {
    return style == RoutingStyle.ORTHOGONAL;
  }
}
