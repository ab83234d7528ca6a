/*
 * A plain any-key map (hash map) with the GenericMap accessors; the sweep maps its sight patches
 * to their data with it.
 */
package com.syvoto.routing.orthogonal;

import com.syvoto.geom.GenericMap;

import java.util.HashMap;

public class ObjectMap implements GenericMap {
  private final HashMap<Object, Object> data = new HashMap<>();

  public ObjectMap() {
  }

  @Override
  public Object get(Object key) {
    return data.get(key);
  }

  @Override
  public void set(Object key, Object value) {
    data.put(key, value);
  }
}
