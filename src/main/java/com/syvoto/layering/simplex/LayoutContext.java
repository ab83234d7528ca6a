/*
 * The ordered list of layers of a layering: the count, the layer at an index, inserting a layer of
 * a given kind at an index, removing one, and an empty list over the same node data.
 */
package com.syvoto.layering.simplex;

public interface LayoutContext {
  int getLayerCount();

  PlacementCallbacks getLayer(int index);

  PlacementCallbacks insertLayer(PlacementMode kind, int index);

  void removeLayer(int index);

  LayoutContext createEmpty();
}
