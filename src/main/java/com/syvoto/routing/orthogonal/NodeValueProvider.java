package com.syvoto.routing.orthogonal;

import com.syvoto.geom.DataProvider;

import java.util.HashMap;

/**
 * Data provider that keeps an arbitrary value for each Port in a HashMap, filled through setValue
 * and read back through getObject.
 */
class NodeValueProvider extends DataProvider {
  private HashMap nodeValues = new HashMap();

  public NodeValueProvider() {
  }

  /**
   * Tells whether this DataProvider defines data for the specified item
   */
  public boolean defines(Object dataHolder) {
    // Every Port counts as defined, even one that was never given a value, and getObject then
    // returns null for it.
    if (dataHolder instanceof Port) {
      return true;
    }
    return false;
  }

  /**
   * Returns the data object for the specified data holder.
   */
  @Override
  public Object getObject(Object dataHolder) {
    return nodeValues.get(dataHolder);
  }

  public void setValue(Port dataHolder, Object value) {
    nodeValues.put(dataHolder, value);
  }
}
