/*
 * What node and edge labels share: the oriented box the label occupies and the parameter its
 * label model placed it with.
 */
package com.syvoto.layout.core;

import com.syvoto.geom.BoxPlacement;

public interface Positioned {
  BoxPlacement getBox();

  Object getParameter();
}
