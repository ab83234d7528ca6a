/*
 * A map keyed by faces (DummyNode), holding objects or ints; readable as a data provider.
 */
package com.syvoto.layout.labeling;

import com.syvoto.geom.EdgeMap2;
import java.util.HashMap;

class DummyNodeMap implements EdgeMap2 {
  private final HashMap<DummyNode, Object> values = new HashMap<DummyNode, Object>();

  public void put(DummyNode face, Object value) {
    values.put(face, value);
  }

  public void put(DummyNode face, int value) {
    values.put(face, Integer.valueOf(value));
  }

  public Object getObject(DummyNode face) {
    return values.get(face);
  }

  public int getInt(DummyNode face) {
    Object v = values.get(face);
    return v instanceof Number ? ((Number) v).intValue() : 0;
  }

  /** Whether the face has an entry other than false. */
  public boolean contains(DummyNode face) {
    Object v = values.get(face);
    return v != null && !Boolean.FALSE.equals(v);
  }

  // read access by any key, so the map can be published as a data provider

  @Override
  public Object getObject(Object key) {
    return values.get(key);
  }

  @Override
  public int asInt(Object key) {
    Object v = values.get(key);
    return v instanceof Number ? ((Number) v).intValue() : 0;
  }

  @Override
  public double asDouble(Object key) {
    Object v = values.get(key);
    return v instanceof Number ? ((Number) v).doubleValue() : 0;
  }

  @Override
  public boolean asBoolean(Object key) {
    return Boolean.TRUE.equals(values.get(key));
  }

  public void clear() {
    values.clear();
  }
}
